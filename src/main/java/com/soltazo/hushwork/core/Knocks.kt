/*
 * Maps each knock pattern to its answer day; KnockCalendar.roll draws one pair.
 */
package com.soltazo.hushwork.core

/** '.' = short knock, '-' = long. */
object Knocks {
    val table = listOf(
        "..-" to 4, ".-." to 9, "-.." to 13,
        "--." to 17, ".--" to 21, "-.-" to 26,
        "...-" to 6, "..--" to 11, ".-.-" to 15,
        "-..." to 19, "--.." to 24, ".-.." to 30,
    )
}
