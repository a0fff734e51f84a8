/*
 * Paints a ruler strip above the sheet and turns presses and drags on it into edits of paragraph
 * indents, tab stops or table column edges. Positions are stored in twips measured from the left
 * margin; xOf and twipsAt convert between those and pixels using the page's left edge, its left
 * margin and the zoom. A press records a Grab and snapshots the indents, tabs and table widths of
 * the current selection. Each drag event then recomputes values from that snapshot rather than
 * stepping from the previous event. Changes are bracketed by rulerBegin, then rulerChanged after
 * each edit, then rulerEnd on release; with no host the ruler only paints and shows nothing to
 * grab.
 */
package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.WordContext

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.util.IdentityHashMap

import javax.swing.JComponent
import javax.swing.SwingUtilities

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The horizontal ruler: the indents and tab stops of the current paragraph, or the column
 * edges of the current table row.
 *
 * The top half holds the first-line indent; the bottom half holds the hanging, left and
 * right indents and the tab stops. Column edges are painted and hit across the full height.
 *
 * It talks to the document only through [host]. Tab stops belong to the paragraph; dragging
 * one more than 14px above or below the ruler removes it.
 */
class HRuler(private val sheet: SheetPanel, private val host: RulerHost? = null) : JComponent() {
    /**
     * One adapter serves both the click and the motion listener, so press, drag and release share
     * the grab fields below.
     */
    init {
        val mouse = object : MouseAdapter() {
            override fun mouseMoved(e: MouseEvent) {
                val g = hit(e.x, e.y)
                toolTipText = tipFor(g)
                // A boundary is a vertical line, so the arrows that mean "left-right" belong on it.
                cursor = Cursor.getPredefinedCursor(
                    if (g?.kind == Kind.COLUMN || g?.kind == Kind.TABLE_LEFT) Cursor.E_RESIZE_CURSOR
                    else Cursor.DEFAULT_CURSOR
                )
            }

            override fun mousePressed(e: MouseEvent) {
                val h = host ?: return
                if (!SwingUtilities.isLeftMouseButton(e)) return
                // The grab is cleared, so the release that follows returns early and never calls
                // rulerEnd. The host only learns whether a tab stop lay under the pointer.
                if (e.clickCount == 2) {
                    grab = null
                    val g = hit(e.x, e.y)
                    h.rulerDoubleClick(g?.kind == Kind.TAB)
                    return
                }
                var g = hit(e.x, e.y)
                downX = e.x
                moved = false
                // The snapshots are rebuilt on every press, so paragraphs from an earlier gesture
                // are never edited.
                start.clear()
                startTabs.clear()
                if (g == null) {
                    // Inside the text area with nothing under the pointer: a click sets a stop.
                    // Outside it, or over a table, it is deliberately a no-op.
                    val p = h.rulerParagraph() ?: return
                    if (h.rulerTable() != null) return
                    // Alt turns snapping off. With snapping, a raw 200 twips becomes
                    // round(200/90)*90 = 180.
                    val twips = twipsAt(e.x, snap = !e.isAltDown)
                    // A new stop must lie strictly inside the text width; position 0 and the right
                    // edge are refused.
                    if (twips <= 0 || twips >= h.rulerTextWidthTwips) return
                    h.rulerBegin()
                    for (q in h.rulerParagraphs()) {
                        // The stop goes into every selected paragraph, replacing any stop at
                        // exactly that position, and each list stays sorted by position.
                        setTabs(q, (q.tabs.filterNot { it.pos == twips } + WordContext.TabStop(twips, TabKind.current)).sortedBy { it.pos })
                    }
                    h.rulerChanged()
                    // The new stop becomes the grab, so the same press can drag it. Setting moved
                    // makes the release call rulerEnd, closing the rulerBegin opened above.
                    g = Grab(Kind.TAB, twips)
                    moved = true
                }
                grab = g
                for (q in h.rulerParagraphs()) {
                    // The array order is left, right, first line, hanging; the drag code reads
                    // s[0] to s[3] by these positions.
                    start[q] = intArrayOf(q.indentLeft, q.indentRight, q.firstLine, q.hanging)
                    startTabs[q] = q.tabs
                }
                tabNow = g.pos
                // The widths are cloned so each drag applies its delta to the widths at press
                // time, not to widths already changed by earlier drag events.
                h.rulerTable()?.let { (t, _) ->
                    tableFrom = t.colWidths.clone()
                    tableIndentFrom = t.indentTwips
                }
                repaint()
            }

            override fun mouseDragged(e: MouseEvent) {
                val h = host ?: return
                val g = grab ?: return
                if (!moved) {
                    // ~2px of travel is a click, not a nudge.
                    if (abs(e.x - downX) < 2 && abs(e.y) < height + 14) return
                    moved = true
                    h.rulerBegin()
                }
                val snap = !e.isAltDown
                val tw = twipsAt(e.x, snap)
                val max = h.rulerTextWidthTwips
                val minLeft = -h.rulerMarginLeftTwips
                val primary = h.rulerParagraph()
                // The paragraphs edited are those captured at press, not whatever is selected now.
                val ps = start.keys.toList()
                val keep = MIN_TEXT // never let an indent reach the far edge

                when (g.kind) {
                    Kind.FIRST -> for (q in ps) {
                        // The left indent stays as it was at press. The first-line position is
                        // clamped between minus the left margin and max minus the right indent
                        // minus keep; with max 9360 and right 0, that is at most 9000.
                        val s = start[q]!!
                        setFirst(q, s[0], tw.coerceIn(minLeft, max - s[1] - keep))
                    }
                    Kind.HANG -> for (q in ps) {
                        val s = start[q]!!
                        // This is the first line's position at press, held fixed while the left
                        // indent moves. For example, left 720 with hanging 360 gives first = 360;
                        // dragging left to 1080 then gives hanging 720.
                        val first = s[0] + s[2] - s[3]
                        val newLeft = tw.coerceIn(minLeft, max - s[1] - keep)
                        q.indentLeft = newLeft
                        setFirst(q, newLeft, first)
                    }
                    Kind.LEFT -> {
                        // The drag is measured against the primary paragraph's starting left
                        // indent. Every paragraph shifts by the same delta, so differing indents
                        // move together.
                        val s0 = primary?.let { start[it] } ?: start.values.firstOrNull() ?: return
                        val d = tw - s0[0]
                        for (q in ps) {
                            val s = start[q]!!
                            val newLeft = (s[0] + d).coerceIn(minLeft, max - s[1] - keep)
                            q.indentLeft = newLeft
                            setFirst(q, newLeft, newLeft + (s[2] - s[3])) // moving the block keeps the lead
                        }
                    }
                    Kind.RIGHT -> for (q in ps) {
                        val s = start[q]!!
                        // The right indent is a distance back from the text's right edge: tw 8640
                        // with max 9360 gives 720. It may go negative into the right margin. It
                        // must stay keep twips right of both the left indent and the first line.
                        q.indentRight = (max - tw).coerceIn(-h.rulerMarginRightTwips, max - maxOf(s[0], s[0] + s[2] - s[3]) - keep)
                    }
                    Kind.TAB -> {
                        // Dragging the stop well above or below the ruler takes it out.
                        val off = e.y > height + 14 || e.y < -14
                        // A stop kept on the ruler stays strictly inside 1 to max - 1.
                        tabNow = if (off) null else tw.coerceIn(1, max - 1)
                        for (q in ps) {
                            val s = startTabs[q] ?: continue
                            // The grabbed stop is found by its press-time position in each
                            // snapshot, and paragraphs without it are skipped. Because the work
                            // starts from the snapshot, dragging a removed stop back onto the
                            // ruler brings it back with its kind.
                            val stop = s.find { it.pos == g.pos } ?: continue
                            // Removal is by identity, so only that one entry goes, even if another
                            // has equal fields.
                            val rest = s.filterNot { it === stop }
                            setTabs(q, (if (tabNow == null) rest else rest.filterNot { it.pos == tabNow } + WordContext.TabStop(tabNow!!, stop.kind)).sortedBy { it.pos })
                        }
                    }
                    Kind.TABLE_LEFT -> {
                        val (t, _) = h.rulerTable() ?: return
                        val from = tableFrom ?: return
                        // The delta in twips is the pixel travel since the press, scaled as the
                        // inverse of xOf.
                        val delta = Math.round((e.x - downX) / sheet.zoom / DeedLayout.TWIP)
                        // The delta is snapped, not the absolute edge, so the edge moves in
                        // 90-twip steps from where it began: a delta of 130 gives round(1.44)*90 =
                        // 90.
                        h.rulerMoveTableLeft(t, tableIndentFrom, from, if (snap) Math.round(delta / SNAP.toFloat()) * SNAP else delta)
                    }
                    Kind.COLUMN -> {
                        val (t, _) = h.rulerTable() ?: return
                        val from = tableFrom ?: return
                        val delta = Math.round((e.x - downX) / sheet.zoom / DeedLayout.TWIP)
                        // g.pos is the last grid column of the cell to the left of this edge. The
                        // host bounds the table's total width.
                        t.dragBoundary(from, g.pos, if (snap) Math.round(delta / SNAP.toFloat()) * SNAP else delta, h.rulerMaxTableWidth(t))
                    }
                }
                h.rulerChanged()
                repaint()
            }

            override fun mouseReleased(e: MouseEvent) {
                val h = host ?: return
                // A press that grabbed nothing, or a double-click, leaves nothing to finish.
                if (grab == null) return
                grab = null
                tableFrom = null
                // rulerEnd runs only when rulerBegin ran, so the two always pair.
                if (moved) h.rulerEnd()
                repaint()
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
    }

    /**
     * The height is fixed at 22px, and the width is at least the sheet's preferred width.
     */
    override fun getPreferredSize(): Dimension =
        Dimension(sheet.width.coerceAtLeast(sheet.preferredSize.width), 22)

    /**
     * Index 0 of marginsPt is the left margin and index 2 the right, as the painting below also
     * uses them.
     */
    private fun marginX(): Float = sheet.pageLeft() + sheet.sheet.marginsPt[0] * sheet.zoom
    private fun xOf(twips: Int): Float = marginX() + twips * DeedLayout.TWIP * sheet.zoom
    /**
     * This is the inverse of xOf. Without snapping, it rounds to the nearest twip.
     */
    private fun twipsAt(x: Int, snap: Boolean): Int {
        val raw = (x - marginX()) / sheet.zoom / DeedLayout.TWIP
        return if (snap) Math.round(raw / SNAP) * SNAP else raw.roundToInt()
    }

    private enum class Kind { FIRST, HANG, LEFT, RIGHT, TAB, COLUMN, TABLE_LEFT }
    /**
     * For TAB, pos is the stop's position in twips; for COLUMN, it is a grid column. It is unused
     * for other kinds.
     */
    private class Grab(val kind: Kind, val pos: Int = 0)

    private var grab: Grab? = null
    private var downX = 0
    private var moved = false
    /**
     * Paragraphs are keyed by reference, so two paragraphs with equal contents keep separate
     * snapshots.
     */
    private val start = IdentityHashMap<DeedDoc.Para, IntArray>()
    /**
     * These lists stay valid as snapshots because the drag code only ever assigns new lists to
     * p.tabs.
     */
    private var startTabs = IdentityHashMap<DeedDoc.Para, List<WordContext.TabStop>>()
    private var tabNow: Int? = null
    private var tableFrom: IntArray? = null
    private var tableIndentFrom = 0

    /**
     * This is the first line's absolute position: left 720 with firstLine 360 gives 1080, and with
     * hanging 360 gives 360.
     */
    private fun firstOf(p: DeedDoc.Para) = p.indentLeft + p.firstLine - p.hanging

    /** The edges of the table's cells in [row]: the leftmost edge (paired with -1), then each
     *  cell's right edge paired with its last grid column. */
    private fun columnEdges(t: DeedDoc.Table, row: Int): List<Pair<Float, Int>> {
        // Cells come from every page, limited to this table and to cells spanning the row. Only
        // one cell is kept per starting grid column.
        val cells = sheet.sheet.pages.flatMap { it.cells }.filter { it.table === t && row in it.row until it.rowEnd }.distinctBy { it.gridStart }
        if (cells.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<Float, Int>>()
        val left = cells.minOf { it.left }
        out += Pair(left, -1)
        // Sorting by left edge lists the edges from left to right.
        cells.sortedBy { it.left }.forEach { out += Pair(it.right, it.gridEnd - 1) }
        return out
    }

    /**
     * Finds the handle under ([x], [y]): over a table only a column edge, otherwise a tab stop
     * or an indent marker, each only inside its own half of the strip.
     */
    private fun hit(x: Int, y: Int): Grab? {
        val h = height
        val tol = 5f
        // Over a table only column edges are hit, across the whole height; no stop or
        // indent is drawn there.
        val table = host?.rulerTable()
        if (table != null) {
            val (t, row) = table
            val z = sheet.zoom
            val left = sheet.pageLeft()
            // The nearest edge is hit within 7px, in sheet units scaled by zoom.
            val (cx, col) = columnEdges(t, row).minByOrNull { abs(left + it.first * z - x) } ?: return null
            if (abs(left + cx * z - x) > tol + 2f) return null
            // Only the leftmost edge carries -1.
            return if (col < 0) Grab(Kind.TABLE_LEFT) else Grab(Kind.COLUMN, col)
        }

        val p = host?.rulerParagraph() ?: return null
        val w = host.rulerTextWidthTwips

        fun inLower() = y >= h / 2

        // Lower half: tab stops come first.
        if (inLower()) {
            // Bar and clear stops are never hit, matching the painting, and a stop is hit only in
            // the bottom 10px.
            p.tabs.filter { it.kind != "bar" && it.kind != "clear" }.minByOrNull { abs(xOf(it.pos) - x) }?.let {
                if (abs(xOf(it.pos) - x) <= tol && y >= h - 10) return Grab(Kind.TAB, it.pos)
            }
        }

        // The right indent gives way to a tab stop lying under it.
        if (abs(xOf(w - p.indentRight) - x) <= tol && inLower()) return Grab(Kind.RIGHT)

        // Upper half: the first-line indent.
        if (abs(xOf(firstOf(p)) - x) <= tol && y < h / 2) return Grab(Kind.FIRST)
        // In the upper half, a miss here falls through to null.
        if (abs(xOf(p.indentLeft) - x) <= tol) {
            if (inLower()) {
                // The foot at the very bottom moves the whole left indent; the triangle
                // above it moves the hanging indent.
                if (y >= h - 7) return Grab(Kind.LEFT)
                return Grab(Kind.HANG)
            }
        }
        return null
    }

    /**
     * Over empty ruler, a tip appears only where a click would add a stop.
     */
    private fun tipFor(g: Grab?): String? = when (g?.kind) {
        null -> if (host?.rulerParagraph() != null && host?.rulerTable() == null)
            "Click to set a ${TabKind.NAMES[TabKind.current]?.lowercase()} here" else null
        Kind.FIRST -> "First line indent"
        Kind.HANG -> "Hanging indent"
        Kind.LEFT -> "Left indent"
        Kind.RIGHT -> "Right indent"
        Kind.TAB -> "${TabKind.NAMES[host?.rulerParagraph()?.tabs?.firstOrNull { it.pos == g.pos }?.kind] ?: "Tab"} — drag it, or drag it off the ruler to take it away"
        Kind.COLUMN -> "Move table column"
        Kind.TABLE_LEFT -> "Move the table's left edge"
    }

    /**
     * The first line is stored as an offset from the left indent, as firstLine or hanging, never
     * both nonzero. For example, left 720 with first 360 gives hanging 360.
     */
    private fun setFirst(p: DeedDoc.Para, left: Int, first: Int) {
        val diff = first - left
        if (diff >= 0) { p.firstLine = diff; p.hanging = 0 } else { p.hanging = -diff; p.firstLine = 0 }
    }

    private fun setTabs(p: DeedDoc.Para, tabs: List<WordContext.TabStop>) {
        p.tabs = tabs
    }

    override fun paintComponent(g0: Graphics) {
        // A copy is used so the hints and stroke set here do not leak to other painting; it is
        // disposed at the end.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val h = height.toFloat()
        g.color = RULER_BG
        g.fillRect(0, 0, width, height)
        val left = sheet.pageLeft(); val w = sheet.pageWidthPx; val m = sheet.sheet.marginsPt; val z = sheet.zoom
        g.color = RULER_MARGIN
        // The margins are shaded from 3px down, leaving a thin top band.
        g.fill(Rectangle2D.Float(left, 3f, m[0] * z, h - 3f))
        g.fill(Rectangle2D.Float(left + w - m[2] * z, 3f, m[2] * z, h - 3f))
        g.color = RULER_TEXT
        g.fill(Rectangle2D.Float(left + m[0] * z, 3f, w - (m[0] + m[2]) * z, h - 3f))
        ticks(g, left, w, Render.INCH_PT * z, h, true)

        if (host != null) {
            val table = host.rulerTable()
            if (table != null) {
                // Over a table, each column edge gets a ridged handle, and no indents or stops are
                // drawn.
                for ((cx, _) in columnEdges(table.first, table.second)) {
                    val handleX = left + cx * z
                    g.color = RULER_MARGIN
                    g.fill(Rectangle2D.Float(handleX - 4f, 4f, 8f, h - 7f))
                    g.color = RULER_INK
                    g.draw(Rectangle2D.Float(handleX - 4f, 4f, 8f, h - 7f))
                    for (k in 0 until 3) g.draw(Line2D.Float(handleX - 2f, 8f + k * 4f, handleX + 2f, 8f + k * 4f))
                }
            } else {
                host.rulerParagraph()?.let { p -> paintParagraph(g, p, host, h) }
            }
        }
        g.dispose()
    }

    private fun paintParagraph(g: Graphics2D, p: DeedDoc.Para, host: RulerHost, h: Float) {
        val w = host.rulerTextWidthTwips
        // Default-stop ticks are drawn only after the last explicit stop, with 720 used when the
        // host reports no positive step. With w 9360 and a stop at 1000, ticks fall at 1440
        // through 8640.
        val lastExplicit = p.tabs.maxOfOrNull { it.pos } ?: 0
        val step = host.rulerDefaultTabTwips.takeIf { it > 0 } ?: 720
        g.color = Theme.rulerDefaultTab
        g.stroke = BasicStroke(1f)
        for (t in step until w step step) if (t > lastExplicit) g.draw(Line2D.Float(xOf(t), h - 3f, xOf(t), h - 1f))
        p.tabs.forEach { if (it.kind != "bar" && it.kind != "clear") TabKind.draw(g, it.kind, xOf(it.pos), h, Theme.rulerTab) }

        val pen = Color(244, 246, 249)
        val ink = Color(58, 70, 86)
        val firstX = xOf(firstOf(p)); val leftX = xOf(p.indentLeft); val rightX = xOf(w - p.indentRight)
        triD(g, pen, ink, firstX, 2f)       // first line (upper zone)
        triU(g, pen, ink, leftX, h - 13f)   // hanging indent
        g.color = pen
        // This box is the left-indent foot that hit matches in the bottom 7px.
        g.fill(Rectangle2D.Float(leftX - 4.5f, h - 7f, 9f, 5f))
        g.color = ink
        g.draw(Rectangle2D.Float(leftX - 4.5f, h - 7f, 9f, 5f))
        triU(g, pen, ink, rightX, h - 8f)   // right indent
    }

    private fun triD(g: Graphics2D, pen: Color, ink: Color, x: Float, top: Float) {
        // triD points down from top, and triU points up from bot.
        val s = Path2D.Float().apply { moveTo(x - 4.5f, top); lineTo(x + 4.5f, top); lineTo(x, top + 6f) }
        s.closePath(); g.color = pen; g.fill(s); g.color = ink; g.draw(s)
    }

    private fun triU(g: Graphics2D, pen: Color, ink: Color, x: Float, bot: Float) {
        val s = Path2D.Float().apply { moveTo(x, bot); lineTo(x - 4.5f, bot + 6f); lineTo(x + 4.5f, bot + 6f) }
        s.closePath(); g.color = pen; g.fill(s); g.color = ink; g.draw(s)
    }

    private companion object {
        const val SNAP = 90 // twips, 1/16"
        /**
         * MIN_TEXT is the least text width, in twips, that the indent drags leave between the
         * indents.
         */
        const val MIN_TEXT = 360
    }
}
