/*
 * Draws the wiretap mechanism in three parts placed by knockGeo: a radio with a grille and lamp, a
 * scrollable day strip, and a TUNE button. KnockCalendar supplies the lamp state and current day,
 * and MechUi supplies the drag offset, the active wheel and the last press time, which is compared
 * with wall.
 */
package com.soltazo.hushwork.game

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.TextMeasurer
import com.soltazo.hushwork.core.KnockCalendar
import com.soltazo.hushwork.ui.paperDisc
import com.soltazo.hushwork.ui.paperRect
import com.soltazo.hushwork.ui.theme.Hush

private fun DrawScope.drawWiretap(
    m: KnockCalendar,
    st: MechUi,
    wall: Long,
    u: Float,
    tm: TextMeasurer,
) {
    val g = knockGeo(size.width, size.height)

    // — radio: rejilla + lámpara —
    paperRect(g.radio, Color(0xFF5B4632), 1200, u * 0.4f, u * 0.2f)
    val grille = Rect(
        g.radio.left + u, g.radio.top + u,
        g.radio.left + g.radio.width * 0.55f, g.radio.bottom - u,
    )
    drawRect(Hush.night3, grille.topLeft, grille.size)
    for (k in 0 until 7) {
        // Each of the seven bars sits at the middle of its own equal band of the grille.
        val gy = grille.top + (k + 0.5f) * grille.height / 7f
        drawLine(
            Hush.night, Offset(grille.left + u * 0.5f, gy),
            Offset(grille.right - u * 0.5f, gy), strokeWidth = u * 0.3f,
        )
    }
    val lr = minOf(g.radio.height * 0.27f, u * 2.4f)
    if (m.lit) drawCircle(Hush.mustard.copy(alpha = 0.45f), lr * 2.2f, g.lamp)
    paperDisc(g.lamp, lr, if (m.lit) Hush.mustard else Color(0xFF3A2C1E), 1201, u * 0.2f)
    if (m.lit) drawCircle(Color(0xFFFFF0C0), lr * 0.45f, g.lamp)
    // When the lamp is unlit the label is empty, so no text shows.
    textAt(
        this, tm, if (m.lit) (if (m.litLong) "LONG" else "SHORT") else "",
        typed(u * 0.55f / density, Hush.cream), Offset(g.lamp.x, g.lamp.y + lr * 1.38f),
    )

    // — tira de días desplazable —
    val s = g.strip
    paperRect(s, Hush.cream, 1210, u * 0.35f, u * 0.12f)
    // Drag moves the strip only while wheel 0 is active, clamped to 11% of the strip width either
    // way.
    val off = if (st.wheel == 0) st.dy.coerceIn(-s.width * 0.11f, s.width * 0.11f) else 0f
    clipRect(s.left, s.top, s.right, s.bottom) {
        for (i in -2..2) {
            // día del mes con vuelta circular 1..31
            val n = (m.day - 1 + i + 31) % 31 + 1
            val cx = s.center.x + i * s.width * 0.24f + off
            // At i = ±2 with no drag, cx is 0.48 width from centre, so prox = 1 - 0.48/0.6 = 0.2,
            // giving a small, faint number.
            val prox = (1f - kotlin.math.abs(cx - s.center.x) / (s.width * 0.6f)).coerceIn(0f, 1f)
            textAt(
                this, tm, "$n",
                poster(
                    s.height * (0.3f + 0.3f * prox) / density,
                    Hush.night.copy(alpha = prox),
                    900,
                ),
                Offset(cx, s.center.y),
            )
        }
    }
    // ventana roja + botón
    drawRect(
        Hush.red, Offset(s.center.x - s.width * 0.12f, s.top + u * 0.3f),
        Size(s.width * 0.24f, s.height - u * 0.6f), style = Stroke(u * 0.3f),
    )
    val pr = g.pin
    // The button draws as pressed for 220 after st.pinAt, in wall's units.
    val press = wall - st.pinAt < 220
    paperDisc(pr.center, pr.width * if (press) 0.44f else 0.48f, Hush.red, 1220, if (press) 0f else u * 0.35f)
    textAt(this, tm, "TUNE", poster((pr.width * 0.2f) / density, Hush.cream, 900), pr.center)
}
