/*
 * Checks that the almanac renders as one self-contained HTML document with a link and section per
 * page, and that a tray chart's SVG draws only the inner walls and one circle per jewel.
 */
package com.soltazo.hushwork.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AlmanacHtmlTest {
    /**
     * Slides a window of s's length over the string and counts exact matches, so overlapping
     * matches count too.
     */
    private fun String.count(s: String) = windowed(s.length).count { it == s }

    @Test fun rendersEveryPageInOneSelfContainedDocument() {
        val html = AlmanacHtml.render()
        assertTrue(html.startsWith("<!doctype html>")); assertTrue(html.endsWith("</html>"))
        assertEquals(Almanac.pages.size, html.count("<section id="))
        for (p in Almanac.pages) {
            assertTrue(p.id, html.contains("""<a href="#${p.id}">""") && html.contains("""<section id="${p.id}">"""))
            // Each rules block must appear as an ordered list with &, < and > escaped, & first so
            // the entities added after it are not escaped again.
            for (b in p.body.filterIsInstance<Rules>()) assertTrue(html.contains("<ol>" + b.list.joinToString("") { "<li>${it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</li>" }))
        }
        assertEquals(Glyphs.columns.size, html.count("<div class=\"col\">"))
        assertTrue(html.contains("Plan ${Trays.all.size}</div>"))
        assertEquals(Knocks.table.size, html.count("<div class=\"knock\">"))
        // Nothing is fetched: no scripts, images or linked sheets.
        assertFalse(html.contains(" src=") || html.contains("<link") || html.contains("<script"))
    }

    @Test fun trayChartDrawsInnerEastAndSouthWallsOnly() {
        val t = Trays.all[3]
        val svg = AlmanacHtml.traySvg(t)
        // Over the 36 cells of the 6×6 tray, counts closed east sides outside the last column (c %
        // 6 == 5) and closed south sides outside the last row (c / 6 == 5); outer walls must draw
        // no line.
        val inner = (0..35).sumOf { c ->
            (if (!t.open(c, Dir.E) && c % 6 != 5) 1 else 0) + (if (!t.open(c, Dir.S) && c / 6 != 5) 1 else 0)
        }
        assertEquals(inner, svg.count("<line"))
        assertEquals(t.jewels.size, svg.count("r='7'"))
    }
}
