/*
 * Maps each glyph index from 0 to 27 to a list of drawing primitives in a unit square, and renders
 * them as SVG markup. shape supplies the primitives for an index. svg wraps them in a root element
 * whose view box is that same unit square, and primSvg turns each primitive into one SVG element,
 * so coordinates are written without scaling. names gives labels in the same index order, and
 * columns groups indices into six lists of seven, with some indices appearing in more than one
 * list. No state is kept between calls.
 */
package com.soltazo.hushwork.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * 28 glyphs as vector shapes in normalised coordinates (0..1), plus an SVG
 * string builder.
 */
object Glyphs {

    /** Names of the 28 glyphs, by index. */
    val names = listOf(
        "ring", "crescent", "trident", "hook", "spiral", "keyhole",
        "hourglass", "bolt", "twin arch", "crossed ring", "spire", "sparkle",
        "boxed dot", "split peak", "ripples", "ladder",
        "loop", "sun", "bow", "comb", "swan", "lantern",
        "cross-ends", "chevrons", "horseshoe",
        "pennant", "knot", "tally",
    )

    /**
     * Derived from names, so it follows that list, while shape handles only the fixed indices 0 to
     * 27.
     */
    val count: Int get() = names.size

    /** Glyph indices for each of the six on-disc columns. */
    val columns = listOf(
        listOf(0, 7, 11, 3, 19, 15, 24),
        listOf(12, 1, 3, 20, 8, 16, 4),
        listOf(5, 13, 2, 21, 9, 17, 7),
        listOf(14, 6, 22, 11, 26, 10, 18),
        listOf(25, 9, 0, 23, 4, 27, 14),
        listOf(1, 19, 6, 13, 22, 20, 21),
    )

    /**
     * Builds a new list on each call; any index outside 0..27 throws IllegalStateException through
     * error.
     */
    fun shape(i: Int): List<Prim> = when (i) {
        0 -> listOf(Circ(0.5f, .5f, .32f), Circ(.5f, .5f, .07f, true))
        1 -> listOf(Arc(.52f, .5f, .32f, 70f, 220f), Arc(.66f, .5f, .24f, 100f, 160f))
        2 -> listOf(Ln(.5f, .2f, .5f, .86f), Arc(.5f, .3f, .26f, 0f, 180f),
            Ln(.24f, .3f, .24f, .18f), Ln(.76f, .3f, .76f, .18f), Ln(.38f, .72f, .62f, .72f))
        3 -> listOf(Ln(.6f, .16f, .6f, .62f), Arc(.44f, .62f, .16f, 0f, 180f), Circ(.72f, .2f, .06f, true))
        4 -> listOf(Arc(.5f, .5f, .08f, 0f, 180f), Arc(.46f, .5f, .14f, 180f, 180f),
            Arc(.52f, .5f, .22f, 0f, 180f), Arc(.44f, .5f, .3f, 180f, 180f))
        5 -> listOf(Circ(.5f, .38f, .15f), Poly(listOf(.42f, .5f, .34f, .84f, .66f, .84f, .58f, .5f)))
        6 -> listOf(Poly(listOf(.26f, .16f, .74f, .16f, .26f, .84f, .74f, .84f), true),
            Ln(.2f, .16f, .8f, .16f), Ln(.2f, .84f, .8f, .84f))
        7 -> listOf(Poly(listOf(.6f, .12f, .34f, .52f, .62f, .48f, .38f, .88f)))
        8 -> listOf(Arc(.33f, .6f, .16f, 180f, 180f), Arc(.67f, .6f, .16f, 180f, 180f),
            Ln(.17f, .6f, .17f, .82f), Ln(.83f, .6f, .83f, .82f), Ln(.5f, .6f, .5f, .82f))
        9 -> listOf(Circ(.5f, .5f, .32f), Ln(.3f, .3f, .7f, .7f), Ln(.7f, .3f, .3f, .7f))
        10 -> listOf(Poly(listOf(.32f, .4f, .5f, .14f, .68f, .4f)), Ln(.5f, .14f, .5f, .86f), Ln(.32f, .86f, .68f, .86f))
        11 -> listOf(Poly(listOf(.5f, .12f, .58f, .42f, .88f, .5f, .58f, .58f, .5f, .88f, .42f, .58f, .12f, .5f, .42f, .42f), true))
        12 -> listOf(Poly(listOf(.22f, .22f, .78f, .22f, .78f, .78f, .22f, .78f), true), Circ(.5f, .5f, .08f, true))
        13 -> listOf(Poly(listOf(.5f, .16f, .84f, .82f, .16f, .82f), true), Ln(.5f, .16f, .5f, .82f))
        14 -> listOf(Arc(.32f, .38f, .14f, 180f, 180f), Arc(.6f, .38f, .14f, 0f, 180f),
            Arc(.32f, .66f, .14f, 180f, 180f), Arc(.6f, .66f, .14f, 0f, 180f))
        15 -> listOf(Ln(.3f, .14f, .3f, .86f), Ln(.7f, .14f, .7f, .86f),
            Ln(.3f, .32f, .7f, .32f), Ln(.3f, .5f, .7f, .5f), Ln(.3f, .68f, .7f, .68f))
        16 -> listOf(Arc(.5f, .34f, .16f, 90f, 360f), Ln(.5f, .5f, .5f, .7f), Arc(.66f, .7f, .16f, 90f, 90f))
        // Adds one Circ and then eight Ln entries, one per 45 degree step, with points at radius
        // .26 and .38 around (.5, .5); for k = 2 the angle is 90 degrees, so cos is about 0 and
        // sin is 1, giving (.5, .76) and (.5, .88).
        17 -> buildList {
            add(Circ(.5f, .5f, .17f))
            for (k in 0 until 8) {
                val a = Math.toRadians(k * 45.0)
                add(
                    Ln(
                        .5f + cos(a).toFloat() * .26f, .5f + sin(a).toFloat() * .26f,
                        .5f + cos(a).toFloat() * .38f, .5f + sin(a).toFloat() * .38f,
                    )
                )
            }
        }
        18 -> listOf(Poly(listOf(.16f, .26f, .84f, .74f, .84f, .26f, .16f, .74f), true))
        19 -> listOf(
            Ln(.16f, .3f, .84f, .3f), Ln(.24f, .3f, .24f, .76f), Ln(.4f, .3f, .4f, .76f),
            Ln(.56f, .3f, .56f, .76f), Ln(.72f, .3f, .72f, .76f),
        )
        20 -> listOf(Arc(.42f, .34f, .16f, 90f, 270f), Arc(.42f, .66f, .16f, 270f, -270f), Circ(.66f, .2f, .06f, true))
        21 -> listOf(Poly(listOf(.5f, .14f, .78f, .5f, .5f, .86f, .22f, .5f), true), Ln(.22f, .5f, .78f, .5f))
        22 -> listOf(Ln(.5f, .2f, .5f, .8f), Ln(.2f, .5f, .8f, .5f), Circ(.5f, .14f, .06f),
            Circ(.5f, .86f, .06f), Circ(.14f, .5f, .06f), Circ(.86f, .5f, .06f))
        23 -> listOf(Poly(listOf(.2f, .22f, .46f, .5f, .2f, .78f)), Poly(listOf(.5f, .22f, .76f, .5f, .5f, .78f)))
        24 -> listOf(Arc(.5f, .46f, .28f, 160f, 220f), Ln(.24f, .56f, .24f, .84f), Ln(.76f, .56f, .76f, .84f))
        25 -> listOf(Ln(.3f, .12f, .3f, .88f), Poly(listOf(.3f, .16f, .76f, .3f, .3f, .46f), true, true))
        26 -> listOf(Circ(.5f, .32f, .16f), Circ(.5f, .66f, .2f))
        27 -> listOf(Ln(.3f, .2f, .3f, .8f), Ln(.45f, .2f, .45f, .8f),
            Ln(.6f, .2f, .6f, .8f), Ln(.18f, .74f, .78f, .3f))
        else -> error("glyph $i")
    }

    /** Standalone SVG for glyph [i], drawn in a 0..1 view box at [px] pixels. */
    fun svg(i: Int, px: Int = 44, stroke: String = "#2a1a12"): String {
        val sb = StringBuilder()
        // A view box of 0 0 1 1 lets normalised coordinates go in as they are, while width and
        // height set the pixel size; stroke-width .075 is in view-box units, so it scales with px.
        sb.append(
            "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 1 1' width='$px' height='$px' " +
                "fill='none' stroke='$stroke' stroke-width='.075' stroke-linecap='round' " +
                "stroke-linejoin='round'>"
        )
        // Elements are appended in list order, so later primitives paint over earlier ones.
        shape(i).forEach { p -> sb.append(primSvg(p, stroke)) }
        sb.append("</svg>")
        return sb.toString()
    }

    /**
     * Filled shapes reuse the stroke colour as their fill, so they match the outline colour.
     */
    fun primSvg(p: Prim, stroke: String): String = when (p) {
        is Ln -> "<line x1='${p.x1}' y1='${p.y1}' x2='${p.x2}' y2='${p.y2}'/>"
        is Circ -> if (p.fill) "<circle cx='${p.cx}' cy='${p.cy}' r='${p.r}' fill='$stroke' stroke='none'/>"
        else "<circle cx='${p.cx}' cy='${p.cy}' r='${p.r}'/>"
        is Arc -> {
            val a0 = Math.toRadians(p.start.toDouble())
            val a1 = Math.toRadians((p.start + p.sweep).toDouble())
            // A sweep of 359.9 degrees or more becomes a plain circle, because an SVG arc whose
            // start and end points coincide draws nothing.
            if (abs(p.sweep) >= 359.9f) "<circle cx='${p.cx}' cy='${p.cy}' r='${p.r}'/>"
            else {
                // Angles are measured from the positive x axis; because SVG's y axis points down,
                // increasing angles turn clockwise on screen.
                val x0 = p.cx + p.r * Math.cos(a0)
                val y0 = p.cy + p.r * Math.sin(a0)
                val x1 = p.cx + p.r * Math.cos(a1)
                val y1 = p.cy + p.r * Math.sin(a1)
                // Worked case: start 70 with sweep 220 ends at 290 degrees; 220 exceeds 180, so
                // the large-arc flag is 1, while a sweep of exactly 180 keeps it at 0.
                val large = if (abs(p.sweep) > 180f) 1 else 0
                // A positive sweep sets flag 1 to follow increasing angles; a negative one such as
                // -270 gives 0 and runs the other way.
                val sw = if (p.sweep > 0) 1 else 0
                "<path d='M${x0.fmt()} ${y0.fmt()} A${p.r} ${p.r} 0 $large $sw ${x1.fmt()} ${y1.fmt()}'/>"
            }
        }
        is Poly -> {
            // Reads the flat list as x, y pairs: the first pair starts with M and each later pair
            // with L.
            val d = buildString {
                var k = 0
                while (k < p.pts.size) {
                    append(if (k == 0) "M" else "L")
                    append(p.pts[k]); append(' '); append(p.pts[k + 1]); append(' ')
                    k += 2
                }
                // Z joins the last point back to the first; the outline stroke still comes from
                // the root element.
                if (p.closed) append('Z')
            }
            if (p.fill) "<path d='$d' fill='$stroke'/>" else "<path d='$d'/>"
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator under any default locale; only computed arc
     * endpoints go through this, and other values use Float's own toString.
     */
    private fun Double.fmt(): String = String.format(Locale.ROOT, "%.4f", this)
}
