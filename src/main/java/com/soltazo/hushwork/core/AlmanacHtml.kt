/*
 * Renders the Almanac pages into a single HTML string. render writes a fixed head with inline CSS,
 * then a nav bar with one link per page key, then one section per page. Each section's blocks are
 * turned into markup by block, and page text passes through esc first. Glyph, tray and knock
 * blocks draw their content from Glyphs, Trays and Knocks, and tray charts are built as inline SVG
 * by traySvg.
 */
package com.soltazo.hushwork.core

// One self-contained HTML page rendered from the Almanac pages. Diagrams are inline SVG.
object AlmanacHtml {

    /**
     * Ampersands are replaced first so that the entities added for < and > are not escaped a
     * second time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    fun render(): String = buildString {
        append("""<!doctype html><html lang="en"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>Hushwork: The Dossier</title><style>
:root{--paper:#f1e6cf;--folder:#d9b87a;--ink:#1b1712;--soft:#5a4f42;--red:#c8262e;--mus:#c98a24}
*{box-sizing:border-box}body{margin:0;background:#141210;color:var(--ink);font:16px/1.6 'Courier New',Courier,monospace}
main{max-width:760px;margin:0 auto;background:var(--paper);padding:30px 22px 60px;border-top:18px solid var(--folder)}
header{padding:8px 0 18px;border-bottom:3px solid var(--ink);margin-bottom:10px;position:relative}
header h1{font:900 40px/1 Impact,'Arial Narrow',sans-serif;letter-spacing:.02em;margin:6px 0;text-transform:uppercase}
.stamp{position:absolute;right:0;top:6px;transform:rotate(8deg);border:3px solid var(--red);color:var(--red);font:900 16px Impact,sans-serif;letter-spacing:.1em;padding:4px 10px}
.kicker{color:var(--red);font-weight:bold;letter-spacing:.12em}
nav{display:flex;flex-wrap:wrap;gap:6px;margin:12px 0 0}nav a{color:var(--ink);border:1.5px solid var(--ink);padding:3px 9px;text-decoration:none;font-size:13px}
section{border-top:2px dashed var(--soft);padding-top:18px;margin-top:30px;page-break-inside:avoid}
h2{font:900 30px/1.05 Impact,'Arial Narrow',sans-serif;margin:0 0 4px;text-transform:uppercase;letter-spacing:.02em}h2 .num{color:var(--red);margin-right:10px}.lede{color:var(--soft);margin:0 0 12px}
h3{font-size:14px;letter-spacing:.14em;text-transform:uppercase;margin:18px 0 6px;color:var(--red)}
ol{padding-left:26px;margin:6px 0}li{margin:5px 0}.note{border:2px solid var(--ink);background:#fff8e6;padding:8px 12px;margin:12px 0;font-size:15px}
table{border-collapse:collapse;width:100%;margin:10px 0;font-size:15px}th,td{border:1.5px solid var(--ink);padding:6px 8px;text-align:left}th{background:var(--folder);font-size:12px;letter-spacing:.08em;text-transform:uppercase}
.cols{display:grid;grid-template-columns:repeat(6,1fr);gap:6px}.col{border:1.5px solid var(--ink);padding:4px;text-align:center;background:#fff8e6}.col b{display:block;color:var(--red)}.col svg{display:block;margin:4px auto}
.trays{display:grid;grid-template-columns:repeat(auto-fill,minmax(160px,1fr));gap:12px}.tray{text-align:center;font-size:13px;color:var(--soft)}
.knocks{display:grid;grid-template-columns:repeat(auto-fill,minmax(150px,1fr));gap:8px}.knock{border:1.5px solid var(--ink);padding:8px;display:flex;justify-content:space-between;align-items:center;background:#fff8e6}.knock span{font:900 24px Impact,sans-serif}
.d{display:inline-block;width:12px;height:12px;border-radius:6px;background:var(--ink);margin-right:5px}.l{display:inline-block;width:34px;height:12px;border-radius:6px;background:var(--ink);margin-right:5px}
footer{margin-top:40px;text-align:center;color:var(--soft);font-size:13px}
@media print{body{background:#fff}main{max-width:none;border:0}nav{display:none}}
</style></head><body><main>
<header><div class="kicker">HUSHWORK &middot; ${Almanac.EDITION.uppercase()}</div><h1>The Dossier</h1><div>For the crew. The safecracker must not see these pages.</div><div class="stamp">EYES ONLY</div><nav>""")
        // Each link's href is "#" plus the page key, which matches the section id written below so
        // the link jumps to that page.
        for (p in Almanac.pages) append("""<a href="#${p.id}">${esc(p.title)}</a>""")
        append("</nav></header>")
        for (p in Almanac.pages) {
            // The red numeral span is written only when the page has a numeral; otherwise the
            // heading holds just the title.
            append("""<section id="${p.id}"><h2>"""); if (p.tag.isNotEmpty()) append("""<span class="num">${p.tag}</span>""")
            append(esc(p.title)); append("</h2>")
            append("""<p class="lede">${esc(p.subtitle)}</p>""")
            for (b in p.body) append(block(b))
            append("</section>")
        }
        append("""<footer>Hushwork by Marrowlight. A game; every place, person and lock in it is made up.</footer></main></body></html>""")
    }

    /**
     * Maps one block to an HTML fragment. GlyphColumns, TrayCharts and KnockChart are matched as
     * single objects rather than with is. A Swatches block renders as an empty string.
     */
    private fun block(b: Block): String = when (b) {
        is Para -> "<p>${esc(b.text)}</p>"
        is Note -> """<div class="note">${esc(b.text)}</div>"""
        is Rules -> "<h3>${esc(b.title)}</h3><ol>" + b.list.joinToString("") { "<li>${esc(it)}</li>" } + "</ol>"
        is Table -> {
            // The header row is left out when every head cell is empty, and also when head has no
            // cells at all, since any returns false on an empty list.
            val h = if (b.head.any { it.isNotEmpty() }) "<tr>" + b.head.joinToString("") { "<th>${esc(it)}</th>" } + "</tr>" else ""
            val r = b.rows.joinToString("") { row -> "<tr>" + row.joinToString("") { "<td>${esc(it)}</td>" } + "</tr>" }
            "<table>$h$r</table>"
        }
        is Swatches -> ""
        GlyphColumns -> {
            // Columns are labelled by position, so a seventh glyph column would index past this
            // list and throw.
            val labels = listOf("A", "B", "C", "D", "E", "F")
            val cols = Glyphs.columns.mapIndexed { i, c ->
                "<div class=\"col\"><b>${labels[i]}</b>" + c.joinToString("") { Glyphs.svg(it, 40, "#1b1712") } + "</div>"
            }
            "<div class=\"cols\">" + cols.joinToString("") + "</div>"
        }
        TrayCharts -> {
            // Plans are numbered from 1 in the order of Trays.all.
            val ts = Trays.all.mapIndexed { i, t -> """<div class="tray">${traySvg(t)}<div>Plan ${i + 1}</div></div>""" }
            "<div class=\"trays\">" + ts.joinToString("") + "</div>"
        }
        // In each pattern a '-' draws a long bar and any other character draws a dot; the value
        // paired with the pattern is shown beside it.
        KnockChart -> {
            "<div class=\"knocks\">" + Knocks.table.joinToString("") { (p, d) ->
                val dots = p.map { if (it == '-') "<i class=\"l\"></i>" else "<i class=\"d\"></i>" }
                """<div class="knock"><div>${dots.joinToString("")}</div><span>$d</span></div>"""
            } + "</div>"
        }
    }

    // A tray chart drawn as an inline SVG string: bit 2 marks an east wall, bit 4 a south wall.
    fun traySvg(t: Tray): String {
        // Cells are 24 units wide with 6 units of padding, so the square is 6*24+12 = 156 units on
        // each side.
        val s = 24; val pad = 6; val w = 6 * s + pad * 2
        val sb = StringBuilder()
        sb.append("<svg xmlns='http://www.w3.org/2000/svg' width='$w' height='$w' viewBox='0 0 $w $w'>")
        sb.append("<rect x='2' y='2' width='${w - 4}' height='${w - 4}' fill='#fff8e6' stroke='#1b1712' stroke-width='3'/>")
        // The 36 cells run row by row. For example, cell 14 is in column 2 and row 2, so its
        // corner is at (54, 54) and its centre at (66, 66).
        for (c in 0..35) {
            val x = (c % 6) * s + pad; val y = (c / 6) * s + pad
            sb.append("<circle cx='${x + s / 2}' cy='${y + s / 2}' r='2' fill='#b8a07a'/>")
            if (t.jewels.contains(c)) sb.append("<circle cx='${x + s / 2}' cy='${y + s / 2}' r='7' fill='#c8262e' stroke='#1b1712' stroke-width='2'/>")
            val wl = t.walls[c]
            // An east wall in the last column is skipped because the outer border rectangle
            // already draws that edge.
            if ((wl and 2) != 0 && c % 6 != 5) sb.append("<line x1='${x + s}' y1='$y' x2='${x + s}' y2='${y + s}' stroke='#c8262e' stroke-width='3' stroke-linecap='round'/>")
            // A south wall in the bottom row is skipped for the same reason.
            if ((wl and 4) != 0 && c / 6 != 5) sb.append("<line x1='$x' y1='${y + s}' x2='${x + s}' y2='${y + s}' stroke='#c8262e' stroke-width='3' stroke-linecap='round'/>")
        }
        sb.append("</svg>"); return sb.toString()
    }
}
