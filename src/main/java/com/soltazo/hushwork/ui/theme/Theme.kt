/*
 * Builds the app's Material 3 look from the Hush palette and two bundled fonts. A variable poster
 * font is pinned to three weights, and a typewriter font is added for small body and label text.
 * These fonts feed a custom type scale, and Hush colours feed a dark colour scheme. HushTheme
 * hands both to MaterialTheme for its content. hushAppearance builds a separate SoltazoAppearance
 * from the same palette, mostly night and cream tones plus one literal brown.
 */
package com.soltazo.hushwork.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.soltazo.design.SoltazoAppearance
import com.soltazo.hushwork.R

// Variable font instance pinned to the given weight axis value.
private fun shoulders(w: Int): Font =
    Font(R.font.big_shoulders, FontWeight(w), variationSettings = FontVariation.Settings(FontVariation.weight(w)))

/**
 * Each entry fixes the variable font's weight axis to the declared weight, so a style asking for
 * Black (900) or ExtraBold (800) matches an instance that really renders that heavy.
 */
val Poster: FontFamily = FontFamily(
    shoulders(700),
    shoulders(800),
    shoulders(900),
)

val Typewriter: FontFamily = FontFamily(Font(R.font.special_elite, FontWeight.Normal))

/**
 * Styles not passed here keep Material's defaults. bodyLarge and bodyMedium set no fontFamily, so
 * they do not use Typewriter.
 */
val HushType = Typography(
    // Poster display
    displayLarge = TextStyle(fontFamily = Poster, fontWeight = FontWeight.Black, fontSize = 64.sp, lineHeight = 62.sp),
    displayMedium = TextStyle(fontFamily = Poster, fontWeight = FontWeight.Black, fontSize = 46.sp, lineHeight = 46.sp),
    displaySmall = TextStyle(fontFamily = Poster, fontWeight = FontWeight.Black, fontSize = 34.sp, lineHeight = 36.sp),
    headlineMedium = TextStyle(fontFamily = Poster, fontWeight = FontWeight.Black, fontSize = 28.sp, letterSpacing = 0.5.sp, lineHeight = 30.sp),
    titleLarge = TextStyle(fontFamily = Poster, fontWeight = FontWeight.ExtraBold, fontSize = 22.sp, letterSpacing = 0.5.sp, lineHeight = 25.sp),
    // Typewriter body
    titleMedium = TextStyle(fontFamily = Typewriter, fontSize = 15.sp, lineHeight = 21.sp),
    bodyLarge = TextStyle(fontSize = 17.sp, lineHeight = 25.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 21.sp),
    labelLarge = TextStyle(fontFamily = Poster, fontWeight = FontWeight.Black, fontSize = 21.sp, letterSpacing = 2.sp, lineHeight = 24.sp),
    labelMedium = TextStyle(fontFamily = Typewriter, fontSize = 12.sp, letterSpacing = 1.sp),
)

@Composable
fun HushTheme(content: @Composable () -> Unit) {
    // primary, secondary and outline all map to mustard, so accents and outlines share one colour.
    // Any scheme slot not named keeps darkColorScheme's default.
    val scheme = darkColorScheme(
        primary = Hush.mustard,
        onPrimary = Hush.night,
        secondary = Hush.mustard,
        onSecondary = Hush.night,
        background = Hush.night,
        onBackground = Hush.cream,
        surface = Hush.night2,
        onSurface = Hush.cream,
        surfaceVariant = Hush.night3,
        onSurfaceVariant = Hush.creamDeep,
        error = Hush.red,
        outline = Hush.mustard,
    )
    // The caller's content is passed straight through, so only composables inside it see this
    // scheme and type scale.
    MaterialTheme(colorScheme = scheme, typography = HushType, content = content)
}

/** Soltazo appearance built from the Hush palette. */
fun hushAppearance() = SoltazoAppearance(
    ink = Hush.night,
    paper = Hush.cream,
    bg = Hush.night2,
    panel = Hush.night3,
    panelInk = Hush.cream,
    muted = Hush.cream,
    rule = Hush.creamDeep,
    accent = Hush.night,
    hush = Color(0xFF5A4F42),
    coverLight = Hush.night.copy(alpha = 0.35f),
    coverDark = Hush.night.copy(alpha = 0.18f),
    danger = Hush.red,
    false,
)
