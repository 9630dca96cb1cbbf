/*
 * Draws the letter-wheel lock panel and works out the square layout of the maze board, both from
 * the canvas size. drawTumblers takes each wheel's letters and position from LetterWheels, the
 * drag state from MechUi and the time since the lever was pulled. It places all of these on
 * rectangles from wheelsGeo. A drag on a drum moves only that drum's letters, and a st.wheel of 5
 * stands for the lever instead.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import com.soltazo.hushwork.core.LetterWheels
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin

private fun DrawScope.drawTumblers(m: LetterWheels, st: MechUi, sinceLever: Long, u: Float, tm: TextMeasurer) {
    val g = wheelsGeo(size.width, size.height)
    paperRect(
        Rect(
            g.drums[0].left - u * 0.7f,
            g.drums[0].top - u * 0.7f,
            g.drums[4].right + u * 0.7f,
            g.drums[0].bottom + 0.7f * u
        ),
        Hush.brass, 900, u * 0.4f, u * 0.2f
    )
    g.drums.forEachIndexed { i, r ->
        drawRect(Hush.cream, r.topLeft, r.size)
        // колесо, которое сейчас тянут, сдвигается не больше чем на 20% высоты
        val off = if (st.wheel == i) st.dy.coerceIn(-r.height * 0.2f, r.height * 0.2f) else 0f
        clipRect(r.left, r.top, r.right, r.bottom) {
            // пять видимых букв вокруг текущей позиции колеса
            for (k in -2 until 3) {
                // Each wheel holds six letters. Adding 6 keeps the index non-negative when pos + k
                // drops below zero, so pos 1 with k -2 gives 5.
                val ch = m.wheels[i][(m.pos[i] + k + 6) % 6]
                val y = r.center.y + k * r.height * 0.27f + off
                // Letters fade with distance from the centre. With no drag, the outer letters at k
                // ±2 sit 0.54 h away, so fade is about 0.13. Size then runs from 55% to 100% of
                // its full value, and alpha is fade squared.
                val fade = 1f - abs(y - r.center.y) / (r.height * 0.62f)
                if (fade <= 0f) continue
                val style = poster(
                    r.width * 0.72f * (0.45f * fade + 0.55f) / density,
                    Hush.night.copy(alpha = (fade * fade).coerceIn(0f, 1f)),
                    900
                )
                textAt(tm, ch.toString(), style, Offset(r.center.x, y))
            }
        }
        // The dark bands over the top and bottom 28% and the red lines at ±0.17 h frame the middle
        // letter.
        drawRect(Hush.night.copy(alpha = 0.35f), r.topLeft, Size(r.width, r.height * 0.28f))
        drawRect(
            Hush.night.copy(alpha = 0.35f),
            Offset(r.left, r.bottom - r.height * 0.28f),
            Size(r.width, r.height * 0.28f)
        )
        drawLine(
            Hush.red,
            Offset(r.left, r.center.y - r.height * 0.17f),
            Offset(r.right, r.center.y - r.height * 0.17f),
            u * 0.14f
        )
        drawLine(
            Hush.red,
            Offset(r.left, r.center.y + r.height * 0.17f),
            Offset(r.right, r.center.y + r.height * 0.17f),
            u * 0.14f
        )
    }

    val lv = g.lever
    paperRect(
        Rect(lv.center.x - lv.width * 0.16f, lv.top, lv.center.x + lv.width * 0.16f, lv.bottom),
        Hush.night3, 910, u * 0.2f, u * 0.1f
    )
    // A lever pull plays as a half sine over 500 ms, peaking at 1 after 250 ms and returning to 0.
    // A live drag, capped at 0.6 of the lever height, wins when it is larger.
    val pulled = if (sinceLever in 0L..500L) sin(sinceLever / 500f * 3.1415927f) else 0f
    val drag = if (st.wheel == 5) (st.dy / lv.height).coerceIn(0f, 0.6f) else 0f
    // The knob travels from 0.6 width below the top to 0.6 width above the bottom, and the
    // animation covers at most 85% of that span.
    val ky = lv.top + lv.width * 0.6f + (lv.height - lv.width * 1.2f) * max(0.85f * pulled, drag)
    paperRect(
        Rect(lv.center.x - lv.width * 0.1f, lv.top + lv.width * 0.3f, lv.center.x + lv.width * 0.1f, ky),
        Hush.steel, 911, u * 0.2f, u * 0.05f
    )
    paperDisc(Offset(lv.center.x, ky), lv.width * 0.44f, Hush.red, 912, u * 0.35f)
    drawCircle(
        Color.White.copy(alpha = 0.25f),
        lv.width * 0.12f,
        Offset(lv.center.x - lv.width * 0.13f, ky - lv.width * 0.14f)
    )
}

private fun mazeGeo(w: Float, h: Float): MazeGeo {
    val u = minOf(w, h) / 20f
    val board = minOf(w - u * 5f, h - u * 5.6f)
    // The board is six cells by six.
    val cell = board / 6f
    val left = (w - board) / 2f
    // For a 400 x 800 canvas this gives u 20, board 300, cell 50, left 50 and top 266.
    val top = u * 3.6f + (h - u * 5.6f - board) / 2f   // сверху отступ 3.6u, снизу 2u
    return MazeGeo(Rect(Offset(left, top), Size(board, board)), cell)
}
