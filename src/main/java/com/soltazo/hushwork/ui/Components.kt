/*
 * The shared pieces every screen builds from: the sound and reduce-motion locals, a frame clock,
 * the staggered reveal, roman numerals, poster headings, tags, glyph and cut-paper buttons, panels
 * and the dossier card. Buttons play their effect through LocalSound when tapped; surfaces are cut
 * paper drawn with paperRect.
 */
package com.soltazo.hushwork.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.composed
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.soltazo.hushwork.audio.Sfx
import com.soltazo.hushwork.audio.Sound
import com.soltazo.hushwork.ui.theme.Hush

/**
 * A static local whose default throws, so reading LocalSound.current anywhere outside a provider
 * fails at composition. TagButton, CutButton and Panel all read it, so each must sit under a
 * provider.
 */
val LocalSound = staticCompositionLocalOf<Sound> { error("LocalSound is provided by AppRoot") }
/**
 * Defaults to false, so without a provider every reveal animates.
 */
val LocalReduceMotion = staticCompositionLocalOf { false }

/** Milliseconds since this call first entered the composition, moved on every frame. */
@Composable
fun rememberClock(): State<Long> {
    // The state is remembered, so recompositions keep the same counter. The effect keyed on Unit
    // starts once per entry into the composition. The first frame's time becomes the start, so the
    // first value written is 0. The loop has no exit of its own and stops only when the effect is
    // cancelled on leaving the composition. Any reader of the value recomposes or redraws on every
    // frame.
    val t = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        val start = withFrameMillis { it }
        while (true) withFrameMillis { t.longValue = it - start }
    }
    return t
}

/** Fades and lifts the element in, [index] steps after the first; shown at once with reduce motion. */
fun Modifier.reveal(index: Int): Modifier = composed {
    // composed gives every element its own Animatable and effect. The flag is read only when the
    // Animatable is first created, so a later change of the local does not restart or skip a
    // reveal already under way.
    val reduce = LocalReduceMotion.current
    // With reduce motion the value starts at 1, so the element is fully shown from its first
    // frame. Otherwise it starts at 0: invisible and drawn 18 dp low.
    val a = remember { Animatable(if (reduce) 1f else 0f) }
    LaunchedEffect(Unit) { revealStep(reduce, a, index) }
    // The offset shrinks as the value rises: at 0 it is 18 dp, at 0.5 it is 9 dp, and at 1 the
    // element sits in place.
    graphicsLayer { alpha = a.value; translationY = (1f - a.value) * 18.dp.toPx() }
}

/**
 * Greedy conversion over values in descending order, with the subtractive pairs listed as their
 * own marks. For example, 1994 takes M (994 left), CM (94), XC (4), then IV, giving MCMXCIV. Zero
 * or a negative n gives an empty string.
 */
fun roman(n: Int): String {
    val marks = listOf(1000 to "M", 900 to "CM", 500 to "D", 400 to "CD", 100 to "C", 90 to "XC",
        50 to "L", 40 to "XL", 10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I")
    var left = n
    return buildString { for ((v, s) in marks) while (left >= v) { append(s); left -= v } }
}

/**
 * The spacer is square, so inside a Row it also adds height, and inside a Column it also adds
 * width.
 */
@Composable
fun Gap(size: Dp) = Spacer(Modifier.size(size))

/** A poster heading. */
@Composable
fun Display(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.displayMedium,
    color: Color = Hush.cream,
    textAlign: TextAlign = TextAlign.Center,
) = Text(text, modifier, color = color, style = style, textAlign = textAlign)

/** A small label on a coloured strip, optionally outlined. */
@Composable
fun Tag(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Hush.mustard,
    ink: Color = Hush.night,
    border: Color? = null,
) {
    // The border is chained after the paper, so it is drawn on top of it.
    val edge = if (border != null) Modifier.border(1.5.dp, border) else Modifier
    // paperRect is given no shadow and no roughness, so its jitter is always zero and the
    // text-length seed changes nothing: the strip is a plain rectangle.
    Box(modifier.drawBehind { paperRect(Rect(Offset.Zero, size), color, text.length, 0f) }.then(edge)) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = ink,
            style = MaterialTheme.typography.labelMedium)
    }
}

/** A square button that shows [glyph] and speaks [label]. */
@Composable
fun TagButton(
    glyph: Glyph,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    sfx: Sfx = Sfx.TAP,
    background: Color = Hush.night2,
    ink: Color = Hush.cream,
) {
    val sound = LocalSound.current
    // Inside drawBehind, this.size is the draw scope's pixel size. Written without "this", it
    // would resolve to the size parameter in Dp. Roughness is left at zero, so the square is drawn
    // with straight edges over a 2 dp shadow, and the glyph-ordinal seed has no effect.
    Box(
        modifier.size(size)
            .drawBehind { paperRect(Rect(Offset.Zero, this.size), background, glyph.ordinal, 2.dp.toPx()) }
            .clickable { sound.play(sfx); onClick() }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { GlyphIcon(glyph, ink, Modifier.size(size * 0.5f)) }
}

/** A wide cut-paper button: [label] over an optional [sub] line, led by an optional glyph. */
@Composable
fun CutButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    sub: String? = null,
    glyph: Glyph? = null,
    primary: Boolean = false,
    color: Color = if (primary) Hush.mustard else Hush.cream,
    ink: Color = Hush.night,
    sfx: Sfx = Sfx.TAP,
) {
    // The default colour is computed from primary, which is declared before it: mustard for
    // primary buttons and cream otherwise, unless a caller passes a colour.
    val sound = LocalSound.current
    Row(
        modifier.defaultMinSize(minHeight = if (primary) 60.dp else 50.dp)
            .drawBehind { paperRect(Rect(Offset.Zero, size), color, label.length, 3.dp.toPx(), 1.dp.toPx()) }
            .clickable { sound.play(sfx); onClick() }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        if (glyph != null) {
            GlyphIcon(glyph, ink, Modifier.size(20.dp))
            Gap(10.dp)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The label is shown in upper case. PlayDriver.tap still finds "Crack it" because it
            // matches text while ignoring case.
            Text(label.uppercase(), color = ink, style = MaterialTheme.typography.labelLarge)
            if (sub != null) Text(sub, color = ink, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A cut-paper surface, tappable when [onClick] is given. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color = Hush.night2,
    seed: Int = 0,
    content: @Composable BoxScope.() -> Unit,
) {
    val sound = LocalSound.current
    // Without onClick, no clickable modifier is added at all, so the panel has no click action in
    // the semantics tree.
    val tap = if (onClick != null) Modifier.clickable { sound.play(Sfx.TAP); onClick() } else Modifier
    Box(modifier.drawBehind { paperRect(Rect(Offset.Zero, size), color, seed, 4.dp.toPx(), 1.5.dp.toPx()) }.then(tap),
        content = content)
}

/** A cream dossier sheet, with a strip of tape across its top edge when [tapeTop] is set. */
@Composable
fun DossierCard(modifier: Modifier = Modifier, tapeTop: Boolean = true, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.drawBehind {
        // The seed is fixed at 17, so every dossier card has the same rough outline.
        paperRect(Rect(Offset.Zero, size), Hush.cream, 17, 5.dp.toPx(), 1.5.dp.toPx())
        // The tape runs from 38% to 62% of the width. It starts 8 dp above the top edge and is 18
        // dp tall, so 10 dp of it lies on the card. drawBehind does not clip, so the part above
        // the card still shows. It is drawn after the paper, so it sits on top.
        if (tapeTop) drawRect(Hush.manila.copy(alpha = 0.7f), Offset(size.width * 0.38f, -8.dp.toPx()),
            Size(size.width * 0.24f, 18.dp.toPx()))
    }, content = content)
}

/** One plain solid shape for each icon. */
@Composable
fun GlyphIcon(glyph: Glyph, tint: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    val w = size.width
    val h = size.height
    // Takes three points as six fractions of the canvas, given in x, y order.
    fun tri(vararg p: Float) = Path().apply {
        moveTo(p[0] * w, p[1] * h); lineTo(p[2] * w, p[3] * h); lineTo(p[4] * w, p[5] * h); close()
    }
    // Several glyphs share one shape: BACK and LEFT match, and so do the three circle glyphs. Only
    // the button's label tells them apart.
    when (glyph) {
        Glyph.BACK, Glyph.LEFT -> drawPath(tri(0.75f, 0.1f, 0.75f, 0.9f, 0.2f, 0.5f), tint)
        Glyph.PLAY, Glyph.RIGHT -> drawPath(tri(0.25f, 0.1f, 0.25f, 0.9f, 0.8f, 0.5f), tint)
        Glyph.PAUSE -> {
            drawRect(tint, Offset(w * 0.2f, h * 0.1f), Size(w * 0.2f, h * 0.8f))
            drawRect(tint, Offset(w * 0.6f, h * 0.1f), Size(w * 0.2f, h * 0.8f))
        }
        Glyph.CLOSE -> {
            drawLine(tint, Offset(w * 0.15f, h * 0.15f), Offset(w * 0.85f, h * 0.85f), w * 0.18f)
            drawLine(tint, Offset(w * 0.85f, h * 0.15f), Offset(w * 0.15f, h * 0.85f), w * 0.18f)
        }
        // The three points are closed into a triangle and stroked at 16% of the width, not filled.
        Glyph.CHECK -> drawPath(tri(0.1f, 0.5f, 0.4f, 0.9f, 0.9f, 0.15f), tint, style = Stroke(w * 0.16f))
        Glyph.LOCK, Glyph.BOOK, Glyph.LEDGER, Glyph.PRINT, Glyph.PHONE ->
            drawRect(tint, Offset(w * 0.15f, h * 0.15f), Size(w * 0.7f, h * 0.7f))
        Glyph.SHARE, Glyph.HOME, Glyph.TORCH -> drawPath(tri(0.5f, 0.1f, 0.9f, 0.85f, 0.1f, 0.85f), tint)
        // With no centre given, the circle sits in the middle of the canvas.
        Glyph.COG, Glyph.WRENCH, Glyph.RETRY -> drawCircle(tint, w * 0.4f)
    }
}

/** [text] on one line, its style's size shrunk step by step, down to [maxSize] of it, until it fits. */
@Composable
fun FitLineText(text: String, style: TextStyle, color: Color, maxSize: Float) {
    // Keyed on text, so a new string starts again at full size. Each layout that overflows lowers
    // the scale by 0.05, which triggers a new layout, until the line fits or the scale reaches
    // maxSize. For example, with maxSize 0.8 the steps are 1.0, 0.95, 0.9, 0.85, then 0.8. A
    // maxSize of 1 or more never shrinks the text.
    var scale by remember(text) { mutableFloatStateOf(1f) }
    Text(
        text, color = color, maxLines = 1, softWrap = false,
        style = style.copy(fontSize = style.fontSize * scale),
        onTextLayout = { if (it.hasVisualOverflow && scale > maxSize) scale = (scale - 0.05f).coerceAtLeast(maxSize) },
    )
}
