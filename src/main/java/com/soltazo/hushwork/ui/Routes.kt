/*
 * Builds navigation route strings; fixed routes are constants, and the others fill in path and
 * query arguments.
 */
package com.soltazo.hushwork.ui

/** Navigation route names, with builders for the argument-bearing routes. */
object Routes {
    const val TITLE = "title"
    const val HOME = "home"
    fun brief(tier: Int) = "brief/$tier"
    /** `quick` is passed as the `q` query argument. */
    fun box(seed: Int, quick: Boolean = false) = "box/$seed?q=$quick"
    /**
     * custom takes a Long seed, so custom(3L, true) gives "custom/3?q=true".
     */
    fun custom(seed: Long, quick: Boolean = false) = "custom/$seed?q=$quick"
    const val LEDGER = "ledger"
    const val ALMANAC = "almanac"
    const val WORKSHOP = "workshop"
    const val SETTINGS = "settings"
}
