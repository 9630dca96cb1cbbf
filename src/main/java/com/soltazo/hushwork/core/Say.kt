/*
 * Maps each Silk, Tine and Finish to its display word. Each when lists every constant, so a
 * constant added to an enum stops compilation here.
 */
package com.soltazo.hushwork.core

/** Display words for the puzzle's enums. */
object Say {
    fun silk(s: Silk): String = when (s) {
        Silk.CRIMSON -> "red"; Silk.SAFFRON -> "yellow"; Silk.INDIGO -> "blue"
        Silk.IVORY -> "white"; Silk.SOOT -> "black"; Silk.VERDIGRIS -> "green"
    }
    fun tine(t: Tine): String = when (t) {
        Tine.ROSE -> "Pink"; Tine.SAFFRON -> "Yellow"
        Tine.VERDIGRIS -> "Green"; Tine.INDIGO -> "Blue"
    }
    fun finish(f: Finish): String = when (f) {
        Finish.BRASS -> "brass"; Finish.SILVER -> "steel"
        Finish.VERMILION -> "red"; Finish.INDIGO -> "blue"
    }
}
