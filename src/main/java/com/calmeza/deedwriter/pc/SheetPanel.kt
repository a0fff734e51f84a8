package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.WordMotion
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Line2D
import java.awt.geom.Rectangle2D
import java.util.IdentityHashMap
import javax.swing.JComponent
import javax.swing.Scrollable
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import kotlin.math.abs

/**
 * The pages of the document, one under the other, with the caret and the selection.
 *
 * The document is laid out again right after every change ([relayout]), so what the next event
 * sees is always the layout of the document as it is. Positions are a run and an offset in it;
 * the caret and the selection's anchor are two such positions. The window does the editing that
 * needs its undo, clipboard and dialogs; the keys for moving and typing are handled here.
 */
class SheetPanel(private val window: DeedWindow) : JComponent(), Scrollable {

    var doc: DeedDoc.Doc = DeedDoc.Doc()
        set(v) { field = v; caretRun = null; anchorRun = null; relayout() }

    var sheet: DeedLayout.Sheet = DeedLayout.Sheet(listOf(DeedLayout.Page()), 612f, 792f)
        private set

    /** Pixels per point. */
    var zoom = 1.25f
        set(v) { field = v.coerceIn(0.4f, 4f); revalidate(); repaint() }

    var caretRun: DeedDoc.Run? = null
        private set
    var caretOffset = 0
        private set
    /** The paragraph the caret is in, when it is in one; found anew, as edits move runs between paragraphs. */
    val caretPara: DeedDoc.Para? get() = caretRun?.let { doc.paraOf(it) }
    private var anchorRun: DeedDoc.Run? = null
    private var anchorOffset = 0
    /** Where Up and Down aim, so a walk past short lines comes back to its column. */
    private var goalX: Float? = null
    private var caretOn = true
    private val blink = Timer(530) { caretOn = !caretOn; caretRepaint() }

    override fun addNotify() { super.addNotify(); blink.start() }
    override fun removeNotify() { blink.stop(); super.removeNotify() }

    /** Reading order of the runs, for comparing positions. */
    private var order = IdentityHashMap<DeedDoc.Run, Int>()
    private val measure = Render.Measure()

    init {
        isFocusable = true
        focusTraversalKeysEnabled = false
        cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
                if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger) { window.sheetMenu(e); return }
                if (!SwingUtilities.isLeftMouseButton(e)) return
                val at = pageAt(e.x, e.y)
                if (at != null && e.clickCount == 1 && window.sheetClick(at.first, at.second, at.third)) return
                val hit = hit(e.x, e.y) ?: return
                place(hit.first, hit.second, e.isShiftDown)
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger) window.sheetMenu(e)
            }

            override fun mouseDragged(e: MouseEvent) {
                if (!SwingUtilities.isLeftMouseButton(e)) return
                val hit = hit(e.x, e.y) ?: return
                place(hit.first, hit.second, true)
                scrollRectToVisible(Rectangle(e.x, e.y, 1, 1))
            }
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) = pressed(e)
            override fun keyTyped(e: KeyEvent) = typed(e)
        })
    }

    // ---- layout and geometry ----------------------------------------------------

    /** Lays the document out again; every paragraph gets a run for the caret to stand in first. */
    fun relayout() {
        for (b in doc.blocks) if (b is DeedDoc.Para) b.ensureRun()
        sheet = DeedLayout.paginate(doc, measure)
        order = IdentityHashMap<DeedDoc.Run, Int>().also { m -> doc.runs().forEachIndexed { i, r -> m[r] = i } }
        if (caretRun != null && caretRun !in order) caretRun = null
        if (anchorRun != null && anchorRun !in order) anchorRun = null
        if (caretRun == null) doc.runs().firstOrNull()?.let { setCaret(it, 0, null) }
        revalidate()
        repaint()
    }

    val pageWidthPx: Float get() = sheet.widthPt * zoom
    val pageHeightPx: Float get() = sheet.heightPt * zoom

    /** The pages' left edge in this panel: centred, or at the gap when the panel is narrower. */
    fun pageLeft(): Float = maxOf(GAP, (width - pageWidthPx) / 2f)

    fun pageTop(i: Int): Float = GAP + i * (pageHeightPx + GAP)

    override fun getPreferredSize() = Dimension(
        (pageWidthPx + 2 * GAP).toInt(), (GAP + sheet.pages.size * (pageHeightPx + GAP)).toInt())

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    override fun getScrollableUnitIncrement(r: Rectangle, o: Int, d: Int) = 24
    override fun getScrollableBlockIncrement(r: Rectangle, o: Int, d: Int) =
        if (o == SwingConstants.VERTICAL) r.height - 24 else r.width - 24
    override fun getScrollableTracksViewportWidth() = parent != null && parent.width > preferredSize.width
    override fun getScrollableTracksViewportHeight() = parent != null && parent.height > preferredSize.height

    /** The page under a point of this panel, and the point on it in points. */
    internal fun pageAt(x: Int, y: Int): Triple<Int, Float, Float>? {
        val i = ((y - GAP) / (pageHeightPx + GAP)).toInt()
        if (i !in sheet.pages.indices) return null
        val px = (x - pageLeft()) / zoom
        val py = (y - pageTop(i)) / zoom
        if (px < 0 || py < 0 || px > sheet.widthPt || py > sheet.heightPt) return null
        return Triple(i, px, py)
    }

    private fun pieceTop(p: DeedLayout.Piece) = p.baseline - p.height * 0.78f
    private fun pieceBottom(p: DeedLayout.Piece) = p.baseline + p.height * 0.22f

    /** The width of the first [n] characters of a piece. */
    private fun widthTo(p: DeedLayout.Piece, n: Int) =
        Render.width(p.text.substring(0, n.coerceIn(0, p.text.length)), p.font, p.bold, p.sizePt)

    /** The offset in [p]'s run nearest to x (in points). */
    private fun offsetAt(p: DeedLayout.Piece, x: Float): Int {
        var best = 0
        var bestD = Float.MAX_VALUE
        for (k in 0..p.text.length) {
            val d = abs(p.x + widthTo(p, k) - x)
            if (d < bestD) { bestD = d; best = k }
        }
        return p.runOffset + best
    }

    /** The position at a point on page [page], or null when the page holds no text. */
    private fun hitOn(page: Int, x: Float, y: Float): Pair<DeedDoc.Run, Int>? {
        val pg = sheet.pages.getOrNull(page) ?: return null
        // Inside a cell only that cell's pieces count.
        val box = pg.cells.firstOrNull { x >= it.left && x <= it.right && y >= it.top && y <= it.bottom }
        val pieces = pg.pieces.filter { it.run != null && (box == null || it.x >= box.left - 1f && it.x <= box.right) }
            .ifEmpty { pg.pieces.filter { it.run != null } }
        if (pieces.isEmpty()) return null
        fun vDist(p: DeedLayout.Piece) = if (y < pieceTop(p)) pieceTop(p) - y else if (y > pieceBottom(p)) y - pieceBottom(p) else 0f
        val near = pieces.minOf { vDist(it) }
        val line = pieces.filter { vDist(it) - near < 0.01f }
        val lineBase = line.minOf { it.baseline }
        val onLine = line.filter { abs(it.baseline - lineBase) < 0.01f }
        val p = onLine.firstOrNull { x >= it.x && x <= it.x + it.width }
            ?: onLine.minByOrNull { minOf(abs(it.x - x), abs(it.x + it.width - x)) }!!
        return p.run!! to offsetAt(p, x)
    }

    private fun hit(x: Int, y: Int): Pair<DeedDoc.Run, Int>? {
        val i = ((y - GAP) / (pageHeightPx + GAP)).toInt().coerceIn(0, sheet.pages.size - 1)
        return hitOn(i, (x - pageLeft()) / zoom, (y - pageTop(i)) / zoom)
    }

    /** Where a position is drawn: page, piece, and x in points. */
    private class Spot(val page: Int, val piece: DeedLayout.Piece, val x: Float)

    private fun spotOf(run: DeedDoc.Run, off: Int): Spot? {
        var before: Spot? = null
        var after: Spot? = null
        for ((i, pg) in sheet.pages.withIndex()) for (p in pg.pieces) {
            if (p.run !== run) continue
            val end = p.runOffset + p.text.length
            if (off in p.runOffset until end || off == end && p.text.isNotEmpty() || off == p.runOffset && p.text.isEmpty())
                return Spot(i, p, p.x + widthTo(p, off - p.runOffset))
            // In the spaces between pieces: past the end of the one before, or short of the one after.
            val space = Render.width(" ", p.font, p.bold, p.sizePt)
            if (p.runOffset <= off) before = Spot(i, p, p.x + p.width + (off - end).coerceAtLeast(0) * space)
            else if (after == null) after = Spot(i, p, p.x - (p.runOffset - off) * space)
        }
        if (before != null || after != null) return before ?: after
        // A run with no piece of its own: the end of the run before it in its box, or the start
        // of the one after.
        val box = doc.containerOf(run) ?: return null
        val k = box.indexOfFirst { it === run }
        for (j in k - 1 downTo 0) lastSpot(box[j])?.let { return it }
        for (j in k + 1 until box.size) firstSpot(box[j])?.let { return it }
        return null
    }

    private fun firstSpot(r: DeedDoc.Run): Spot? {
        for ((i, pg) in sheet.pages.withIndex()) pg.pieces.firstOrNull { it.run === r }?.let { return Spot(i, it, it.x) }
        return null
    }

    private fun lastSpot(r: DeedDoc.Run): Spot? {
        for (i in sheet.pages.indices.reversed()) sheet.pages[i].pieces.lastOrNull { it.run === r }
            ?.let { return Spot(i, it, it.x + it.width) }
        return null
    }

    /** The page the caret is on, counted from 0. */
    fun caretPageIndex(): Int? = caretRun?.let { spotOf(it, caretOffset) }?.page

    /** The piece holding the caret, placed on the whole sheet: its baseline counts the pages above. */
    fun testCaretPiece(): DeedLayout.Piece? {
        val s = caretRun?.let { spotOf(it, caretOffset) } ?: return null
        return s.piece.onLine(s.page * sheet.heightPt + s.piece.baseline, s.piece.height)
    }

    // ---- caret and selection ----------------------------------------------------

    private fun rank(r: DeedDoc.Run, off: Int): Long = (order[r] ?: -1).toLong() * 1_000_000L + off

    /** Puts the caret at [off] in [run]; [para], the paragraph a caller knows holds it, the sheet finds itself. */
    fun setCaret(run: DeedDoc.Run, off: Int, @Suppress("UNUSED_PARAMETER") para: DeedDoc.Para?) {
        caretRun = run
        caretOffset = off.coerceIn(0, run.text.length)
        anchorRun = null
        goalX = null
        caretOn = true
        window.caretMoved()
        repaint()
    }

    /** Selects from [a] at [ao] to [b] at [bo]; the caret stands at [b]. */
    fun setSelection(a: DeedDoc.Run, ao: Int, b: DeedDoc.Run, bo: Int) {
        setCaret(b, bo, null)
        anchorRun = a
        anchorOffset = ao.coerceIn(0, a.text.length)
        repaint()
    }

    /** Moves the caret there, extending the selection from where it was when [extend]. */
    private fun place(run: DeedDoc.Run, off: Int, extend: Boolean) {
        val ar = anchorRun ?: caretRun
        val ao = if (anchorRun != null) anchorOffset else caretOffset
        setCaret(run, off, null)
        if (extend && ar != null && !(ar === run && ao == caretOffset)) { anchorRun = ar; anchorOffset = ao }
        ensureCaretVisible()
    }

    /** The selection in reading order: start run, offset, end run, offset; null without one. */
    fun selectionSpan(): Array<Any?>? {
        val a = anchorRun ?: return null
        val c = caretRun ?: return null
        if (a === c && anchorOffset == caretOffset) return null
        return if (rank(a, anchorOffset) <= rank(c, caretOffset)) arrayOf(a, anchorOffset, c, caretOffset)
        else arrayOf(c, caretOffset, a, anchorOffset)
    }

    fun selectedText(): String {
        val s = selectionSpan() ?: return ""
        val a = s[0] as DeedDoc.Run; val ao = s[1] as Int
        val b = s[2] as DeedDoc.Run; val bo = s[3] as Int
        val out = StringBuilder()
        var last: DeedDoc.Run? = null
        for (r in doc.runs().subList(order[a]!!, order[b]!! + 1)) {
            // Cells of one row part with a tab, everything else with a line end.
            if (last != null && doc.containerOf(r) !== doc.containerOf(last)) {
                val t = doc.tableOf(r)
                out.append(if (t != null && t === doc.tableOf(last) && t.locate(r)!![0] == t.locate(last)!![0]) '\t' else '\n')
            }
            last = r
            if (r.rawXml != null) continue
            val from = if (r === a) ao else 0
            val to = if (r === b) bo else r.text.length
            if (to > from) out.append(r.text, from, to)
        }
        return out.toString()
    }

    fun selectAll() {
        val runs = doc.runs()
        if (runs.isEmpty()) return
        setSelection(runs.first(), 0, runs.last(), runs.last().text.length)
    }

    fun ensureCaretVisible() {
        val s = caretRun?.let { spotOf(it, caretOffset) } ?: return
        val x = pageLeft() + s.x * zoom
        val y = pageTop(s.page) + pieceTop(s.piece) * zoom
        scrollRectToVisible(Rectangle(x.toInt() - 20, y.toInt() - 20, 40, (s.piece.height * zoom).toInt() + 40))
    }

    private fun caretRepaint() {
        val s = caretRun?.let { spotOf(it, caretOffset) } ?: return
        val x = pageLeft() + s.x * zoom
        val y = pageTop(s.page) + pieceTop(s.piece) * zoom
        repaint(Rectangle(x.toInt() - 2, y.toInt() - 2, 5, (s.piece.height * zoom).toInt() + 5))
    }

    // ---- moving -----------------------------------------------------------------

    private fun move(to: Pair<DeedDoc.Run, Int>?, extend: Boolean, keepGoal: Boolean = false) {
        to ?: return
        val g = goalX
        place(to.first, to.second, extend)
        if (keepGoal) goalX = g
    }

    /** One character to the left or right, across runs, paragraphs and cells. */
    private fun step(dir: Int): Pair<DeedDoc.Run, Int>? {
        val run = caretRun ?: return null
        val off = caretOffset
        if (dir < 0 && off > 0) return run to off - 1
        if (dir > 0 && off < run.text.length) return run to off + 1
        val runs = doc.runs()
        val box = doc.containerOf(run)
        var k = order[run] ?: return null
        while (true) {
            k += dir
            val r = runs.getOrNull(k) ?: return null
            val same = doc.containerOf(r) === box
            // Within a paragraph the end of one run is the start of the next, so one more step.
            if (same && r.text.isEmpty()) continue
            return if (dir > 0) r to (if (same) minOf(1, r.text.length) else 0)
            else r to (if (same) r.text.length - 1 else r.text.length).coerceAtLeast(0)
        }
    }

    /** The position one character or word away, for the delete keys. */
    internal fun neighbour(dir: Int, word: Boolean): Pair<DeedDoc.Run, Int>? {
        val run = caretRun ?: return null
        return if (word) WordMotion.move(doc.runs(), { doc.containerOf(it) }, run, caretOffset, dir) else step(dir)
    }

    /** The lines of one run list (a paragraph or a cell): page, baseline and the pieces on it. */
    private class Line(val page: Int, val baseline: Float, val pieces: List<DeedLayout.Piece>)

    private fun linesOf(box: List<DeedDoc.Run>): List<Line> {
        val set = box.toCollection(java.util.Collections.newSetFromMap(IdentityHashMap()))
        val out = ArrayList<Line>()
        for ((i, pg) in sheet.pages.withIndex()) {
            pg.pieces.filter { it.run != null && it.run in set }.groupBy { it.baseline }.toSortedMap()
                .forEach { (b, ps) -> out += Line(i, b, ps) }
        }
        return out
    }

    private fun onLine(l: Line, x: Float): Pair<DeedDoc.Run, Int> {
        val p = l.pieces.firstOrNull { x >= it.x && x <= it.x + it.width }
            ?: l.pieces.minByOrNull { minOf(abs(it.x - x), abs(it.x + it.width - x)) }!!
        return p.run!! to offsetAt(p, x)
    }

    /** The run list the caret moves into from above or below: a paragraph, or the cell of a row under [x]. */
    private fun boxOf(b: DeedDoc.Block?, x: Float, down: Boolean): List<DeedDoc.Run>? = when (b) {
        is DeedDoc.Para -> b.runs
        is DeedDoc.Table -> {
            val rows = if (down) b.rows.indices else b.rows.indices.reversed()
            rows.firstNotNullOfOrNull { cellUnder(b, it, x) }
        }
        else -> null
    }

    /** The cell of row [ri] whose box holds [x], or the nearest; null when the row shows none. */
    private fun cellUnder(t: DeedDoc.Table, ri: Int, x: Float): List<DeedDoc.Run>? {
        val boxes = sheet.pages.flatMap { it.cells }.filter { it.table === t && ri in it.row until it.rowEnd }
        val box = boxes.firstOrNull { x >= it.left && x <= it.right }
            ?: boxes.minByOrNull { minOf(abs(it.left - x), abs(it.right - x)) } ?: return null
        // A merged cell shows in the row where it starts.
        val ci = t.rows[box.row].cells.indices.firstOrNull { t.gridStart(t.rows[box.row], it) == box.gridStart } ?: return null
        return t.rows[box.row].cells[ci].runs
    }

    /** One line up or down, keeping to the column: inside a cell, to the cell under it, then past the table. */
    private fun lineStep(dir: Int): Pair<DeedDoc.Run, Int>? {
        val run = caretRun ?: return null
        val here = spotOf(run, caretOffset) ?: return null
        val x = goalX ?: here.x
        goalX = x
        val box = doc.containerOf(run) ?: return null
        val lines = linesOf(box)
        val at = lines.indexOfFirst { it.page == here.page && abs(it.baseline - here.piece.baseline) < 0.01f }
        lines.getOrNull(at + dir)?.let { if (at >= 0) return onLine(it, x) }
        val down = dir > 0
        var next: List<DeedDoc.Run>? = null
        val t = doc.tableOf(run)
        if (t != null) {
            val at = t.locate(run)!!
            val g = t.gridStart(t.rows[at[0]], at[1])
            var r = if (down) at[0] + t.rowsDown(at[0], at[1]) else at[0] - 1
            while (next == null && r in t.rows.indices) {
                val row = t.rows[r]
                // The cell over the same grid column; a merged one is met where it starts.
                val k = row.cells.indices.lastOrNull { t.gridStart(row, it) <= g }
                if (k != null && !t.mergedAway(r, k)) next = row.cells[k].runs else r += dir
            }
        }
        var bi = doc.blocks.indexOfFirst { it === (t ?: doc.paraOf(run)) }
        while (next == null) {
            bi += dir
            if (bi !in doc.blocks.indices) return null
            next = boxOf(doc.blocks[bi], x, down)
        }
        val ls = linesOf(next)
        if (ls.isEmpty()) return next.first() to 0
        return onLine(if (down) ls.first() else ls.last(), x)
    }

    /** A page up or down, at the same place on that page; past the last page, the document's end. */
    private fun pageStep(dir: Int): Pair<DeedDoc.Run, Int>? {
        val run = caretRun ?: return null
        val here = spotOf(run, caretOffset) ?: return null
        val now = rank(run, caretOffset)
        var i = here.page + dir
        while (i in sheet.pages.indices) {
            val hit = hitOn(i, goalX ?: here.x, here.piece.baseline)
            if (hit != null && (if (dir > 0) rank(hit.first, hit.second) > now else rank(hit.first, hit.second) < now)) return hit
            i += dir
        }
        val runs = doc.runs()
        return if (dir > 0) runs.last().let { it to it.text.length } else runs.first() to 0
    }

    private fun lineEnd(end: Boolean): Pair<DeedDoc.Run, Int>? {
        val run = caretRun ?: return null
        val here = spotOf(run, caretOffset) ?: return null
        val box = doc.containerOf(run) ?: return null
        val line = linesOf(box).firstOrNull { it.page == here.page && abs(it.baseline - here.piece.baseline) < 0.01f } ?: return null
        val p = if (end) line.pieces.maxBy { it.x } else line.pieces.minBy { it.x }
        return p.run!! to p.runOffset + if (end) p.text.length else 0
    }

    /** Up (-1) or Down (1), as the arrow keys do. */
    fun testLineKey(dir: Int) = move(lineStep(dir), false, keepGoal = true)

    /** Page Up (-1) or Page Down (1), as the keys do. */
    fun testPageKey(dir: Int) = move(pageStep(dir), false, keepGoal = true)

    private fun pressed(e: KeyEvent) {
        val shift = e.isShiftDown
        val word = Platform.wordKeyDown(e)
        when (e.keyCode) {
            KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT -> {
                val dir = if (e.keyCode == KeyEvent.VK_LEFT) -1 else 1
                val span = selectionSpan()
                if (span != null && !shift && !word) {
                    // An arrow on a selection goes to that end of it.
                    val k = if (dir < 0) 0 else 2
                    move((span[k] as DeedDoc.Run) to (span[k + 1] as Int), false)
                } else move(neighbour(dir, word), shift)
            }
            KeyEvent.VK_UP, KeyEvent.VK_DOWN -> move(lineStep(if (e.keyCode == KeyEvent.VK_UP) -1 else 1), shift, true)
            KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN -> move(pageStep(if (e.keyCode == KeyEvent.VK_PAGE_UP) -1 else 1), shift, true)
            KeyEvent.VK_HOME, KeyEvent.VK_END -> {
                val end = e.keyCode == KeyEvent.VK_END
                if (Platform.shortcutDown(e)) {
                    val runs = doc.runs()
                    move(if (end) runs.last().let { it to it.text.length } else runs.first() to 0, shift)
                } else move(lineEnd(end), shift)
            }
            KeyEvent.VK_BACK_SPACE -> window.deleteKey(-1, word)
            KeyEvent.VK_DELETE -> window.deleteKey(1, word)
            KeyEvent.VK_ENTER -> window.enterKey(shift, Platform.shortcutDown(e))
            KeyEvent.VK_TAB -> if (!e.isControlDown && !e.isMetaDown) window.typeText("\t")
            else -> return
        }
        e.consume()
    }

    private fun typed(e: KeyEvent) {
        val c = e.keyChar
        // Shortcuts and menu letters belong to the menus (AltGr and the Mac's Option still type);
        // control characters to the keys above.
        if (c < ' ' || c == '\u007F' || e.isControlDown && !e.isAltDown || e.isAltDown && !e.isControlDown && !Platform.isMac
            || e.isMetaDown) return
        window.typeText(c.toString())
        e.consume()
    }

    // ---- painting ---------------------------------------------------------------

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        Render.hints(g, true)
        val clip = g.clipBounds ?: Rectangle(0, 0, width, height)
        val span = selectionSpan()
        val caret = if (isFocusOwner && caretOn && span == null) caretRun?.let { spotOf(it, caretOffset) } else null
        for ((i, page) in sheet.pages.withIndex()) {
            val left = pageLeft()
            val top = pageTop(i)
            if (top > clip.y + clip.height || top + pageHeightPx < clip.y) continue
            g.color = Theme.pageShadow
            g.fill(Rectangle2D.Float(left + 2f, top + 3f, pageWidthPx, pageHeightPx))
            g.color = Theme.paper
            g.fill(Rectangle2D.Float(left, top, pageWidthPx, pageHeightPx))
            g.color = Theme.pageEdge
            g.stroke = BasicStroke(1f)
            g.draw(Rectangle2D.Float(left, top, pageWidthPx, pageHeightPx))
            val pg = g.create() as Graphics2D
            pg.translate(left.toDouble(), top.toDouble())
            pg.scale(zoom.toDouble(), zoom.toDouble())
            if (span != null) paintSelection(pg, page, span)
            Render.drawPage(pg, page, Theme.pageInk)
            window.paintPage(pg, page)
            if (caret != null && caret.page == i) {
                pg.color = Theme.caret
                pg.stroke = BasicStroke(1.5f / zoom)
                pg.draw(Line2D.Float(caret.x, pieceTop(caret.piece), caret.x, pieceBottom(caret.piece)))
            }
            pg.dispose()
        }
        g.dispose()
    }

    private fun paintSelection(g: Graphics2D, page: DeedLayout.Page, span: Array<Any?>) {
        val a = rank(span[0] as DeedDoc.Run, span[1] as Int)
        val b = rank(span[2] as DeedDoc.Run, span[3] as Int)
        g.color = Color(Theme.caret.red, Theme.caret.green, Theme.caret.blue, 80)
        for (p in page.pieces) {
            val r = p.run ?: continue
            val from = maxOf(a, rank(r, p.runOffset))
            val to = minOf(b, rank(r, p.runOffset + p.text.length))
            if (to <= from) continue
            val x0 = p.x + widthTo(p, (from - rank(r, p.runOffset)).toInt())
            val x1 = p.x + widthTo(p, (to - rank(r, p.runOffset)).toInt())
            g.fill(Rectangle2D.Float(x0, pieceTop(p), x1 - x0, pieceBottom(p) - pieceTop(p)))
        }
    }

    companion object {
        /** The desk showing around and between the pages, in pixels. */
        const val GAP = 24f
    }
}
