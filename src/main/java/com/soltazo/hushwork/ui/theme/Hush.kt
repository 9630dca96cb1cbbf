/*
 * Holds the app's fixed colour constants as ARGB literals in a single object, grouped as dark
 * surfaces, paper tones, brass, alarm reds, teal, metals and wire or lamp accents. The theme code
 * reads these by name to build the Material colour scheme and the Soltazo appearance.
 */
package com.soltazo.hushwork.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * "Quiet Work" palette. Warm paper + mustard brass + a red
 * burglar-alarm "hush" state, on dark ink.
 */
object Hush {
    // surfaces (dark)
    val night = Color(0xFF141210)      // ink / text-on-color
    /**
     * night, night2 and night3 step from darkest to lighter. The theme uses them for background,
     * surface and surfaceVariant.
     */
    val night2 = Color(0xFF1F1B17)
    val night3 = Color(0xFF2B2520)

    // paper
    val cream = Color(0xFFF1E6CF)
    val creamDeep = Color(0xFFDCCBA8)
    val manila = Color(0xFFD9B87A)

    // brass
    val mustard = Color(0xFFE8A33D)
    val mustardDeep = Color(0xFFB9771F)
    val rust = Color(0xFFD2502A)

    // hush / burglar alarm
    val red = Color(0xFFC8262E)
    val redDeep = Color(0xFF7E1419)
    val police = Color(0xFF2D5DA8)

    // safe / teal
    val teal = Color(0xFF3FAF97)
    val tealDeep = Color(0xFF23695A)
    val safe = Color(0xFF1F4A3E)
    val safeLit = Color(0xFF2C6553)
    val safeDark = Color(0xFF12302A)

    // metal
    val gold = Color(0xFFD9B45A)
    val goldDeep = Color(0xFF9E7A2E)
    val brass = Color(0xFFC9973F)
    val steel = Color(0xFFB8C2C6)
    val steelDeep = Color(0xFF6B777C)
    /**
     * This is the only colour here with partial alpha: 0x66 is 102 of 255, which is about 40%
     * opaque black.
     */
    val shadow = Color(0x66000000)

    // neutral / accents
    val muted = Color(0xFF9C8E77)
    val wireRed = Color(0xFFD03A35)
    val wireYellow = Color(0xFFF2C230)
    val wireBlue = Color(0xFF3566C8)
    val wireWhite = Color(0xFFF4EEDF)
    val wireBlack = Color(0xFF2A2522)
    val wireGreen = Color(0xFF3E9B5C)
    val pink = Color(0xFFEC7B9C)
    val amber = Color(0xFFF29B38)
    val tealLamp = Color(0xFF3FC2B0)
    val white = Color(0xFFF8F4EA)
}
