/*
 * Lists the icon kinds; their order sets each constant's ordinal.
 */
package com.soltazo.hushwork.ui

/** Icons drawn by the game. */
enum class Glyph {
    BACK, PAUSE, PLAY, COG, BOOK, LEDGER, WRENCH, RETRY, HOME, CLOSE, LEFT, RIGHT,
    LOCK, SHARE, CHECK, PRINT, PHONE, TORCH,
}
