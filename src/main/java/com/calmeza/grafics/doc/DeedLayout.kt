package com.calmeza.grafics.doc

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * Wraps the document's text into words and lines, breaks lines to fit the
 * measure and paginates, all through a [Measurer].
 *
 * Coordinates come out already on the page, in points: x from the page's left
 * edge, y down from the top edge.
 */
object DeedLayout {

    // Points per twip.
    const val TWIP = 1f / 20f

    // Default margin: 1440 twips.
    const val MARGIN_PT = TWIP * 1440f

    // Default tab interval: 720 twips.
    const val TAB_PT = TWIP * 720f

    // Size factor for superscript and subscript text.
    const val SCRIPT_SCALE = 0.65f

    // Width of table rules, in points.
    const val RULE_PT = 0.5f

    /** Measures text for the layout; callers supply one matching their fonts. */
    interface Measurer {
        fun width(text: String, font: String, bold: Boolean, sizePt: Float): Float
        fun lineHeight(font: String, sizePt: Float): Float
        fun ascent(font: String, sizePt: Float): Float
    }

    // A positioned run of text: x and baseline in page points, plus the line's
    // height. Run is null for pieces with no source run, such as list labels
    // and footer furniture.
    class Piece(
        val text: String, val x: Float, val baseline: Float,
        val font: String, val bold: Boolean, val sizePt: Float,
        val width: Float, val height: Float,
        val run: DeedDoc.Run?, val para: DeedDoc.Para?,
        val runOffset: Int, val italic: Boolean = false, val underline: Boolean = false,
        val rise: Float = 0f, val strike: Boolean = false,
    ) {
        /**
         * Copies the piece with a new baseline and height; all else is kept.
         */
        fun onLine(baseline: Float, height: Float) =
            Piece(text, x, baseline, font, bold, sizePt, width, height,
                run, para, runOffset, italic, underline, rise, strike)
    }

    // A table cell's box on one page; [edges] holds the border bits it draws.
    class CellBox(
        val left: Float, val top: Float, val right: Float, val bottom: Float,
        val table: DeedDoc.Table? = null, val row: Int = 0,
        val gridStart: Int = 0, val gridEnd: Int = 0, val edges: Int = 0,
        val rowEnd: Int = row + 1,
    )

    // A picture's bytes at its place on the page.
    class PicturePlace(
        val picture: DeedDoc.Picture, val bytes: ByteArray,
        val left: Float, val top: Float, val width: Float, val height: Float,
    )

    // A straight line on the page, in points.
    class Rule(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val width: Float)

    class Page(
        val pieces: MutableList<Piece> = mutableListOf(),
        val cells: MutableList<CellBox> = mutableListOf(),
        val pictures: MutableList<PicturePlace> = mutableListOf(),
        val rules: MutableList<Rule> = mutableListOf(),
    ) {
        // This page's footer line and page number, kept apart from [pieces].
        val furniture: MutableList<Piece> = mutableListOf()
        /**
         * Furniture is drawn after the body pieces.
         */
        val drawn: List<Piece> get() = if (furniture.isEmpty()) pieces else pieces + furniture

        // printed page number
        var number = 0

        // footer and page-number slots
        var numberBox: FloatArray? = null
        var numberX = 0f
        var numberPiece: Piece? = null
        var footerBox: FloatArray? = null
        var footerLine: FooterLine? = null

        // the block whose footer starts on this page
        var footerBlock: DeedDoc.Block? = null

        // the area below the text, from the bottom margin to the page edge
        var footArea: FloatArray? = null

        // the block whose page-number restart starts on this page
        var restartBlock: DeedDoc.Block? = null

        // Where the page's content begins: the block, and for a paragraph or
        // table carried over from the previous page the run, offset or row.
        var startBlock: DeedDoc.Block? = null
        var startRun: DeedDoc.Run? = null
        var startOffset = 0
        var startRow = 0

        /**
         * A page counts as started once a block has claimed it.
         */
        internal val started get() = startBlock != null
    }

    // The laid-out pages with the page size and margins, in points.
    class Sheet(
        val pages: List<Page>, val widthPt: Float, val heightPt: Float,
        val marginsPt: FloatArray = floatArrayOf(MARGIN_PT, MARGIN_PT, MARGIN_PT, MARGIN_PT),
    )

    /** Lay out and paginate a parsed document into points. */
    fun paginate(doc: DeedDoc.Doc, m: Measurer): Sheet {
        /**
         * Example: 12240 twips are 612 pt.
         */
        val wPt = doc.pageWidthTwips * TWIP
        val hPt = doc.pageHeightTwips * TWIP
        val mx = doc.marginLeftTwips * TWIP
        val my = doc.marginTopTwips * TWIP
        val textW = wPt - mx - doc.marginRightTwips * TWIP
        // The footer line and page number sit in the bottom margin; when they
        // need more room than the margin gives, the text area shrinks to fit.
        val face = if (doc.pageNumbers) PageNumbers.face(doc) else null
        /**
         * The slot is sized for the tallest footer used anywhere, so every page reserves the same
         * room.
         */
        val footLines = (listOf(doc.footerLine) + doc.blocks.map { it.footerStart })
            .mapNotNull { Footers.norm(it) }
        val numberH = face?.let { m.lineHeight(it.font, it.sizePt) } ?: 0f
        val lineH = footLines.maxOfOrNull { m.lineHeight(it.font, it.sizePt) } ?: 0f
        val slotH = numberH + lineH
        val slotTop = doc.footerDistanceTwips * TWIP
        /**
         * Example: a 72 pt margin with slot top 36 and slotH 28 needs 64, so the margin stays 72.
         * With slotH 40 the slot needs 76, and the text area shrinks by 4.
         */
        val boxBottom =
            if (slotH > 0f) maxOf(doc.marginBottomTwips * TWIP, slotTop + slotH)
            else doc.marginBottomTwips * TWIP
        val textH = hPt - my - boxBottom
        /**
         * A default tab of zero or less falls back to 720 twips, 36 pt.
         */
        val defTab = (doc.defaultTabTwips.takeIf { it > 0 } ?: 720) * TWIP

        val pages = mutableListOf<Page>()
        var page = Page()
        var y = my
        val counter = doc.numbering.Counter()
        val hugs = doc.word?.hugsMargin == true

        /**
         * Adds the current page to the list and resets y to the top margin.
         */
        fun newPage() { pages.add(page); page = Page(); y = my }

        // Summed height of the rows a merged cell spans.
        fun across(heights: FloatArray, ri: Int, down: Int): Float =
            (ri until ri + down).sumOf { heights[it].toDouble() }.toFloat()

        fun bottomOf(tops: FloatArray, heights: FloatArray, ri: Int): Float = tops[ri] + heights[ri]

        for ((bi, block) in doc.blocks.withIndex()) {
            // Block 0 sets no restartBlock, so the first page starts at firstPageNumber.
            if (face != null && bi > 0 && block.pageNumberStart != null) {
                // Page numbering restarts with this block, on a fresh page.
                if (page.started) newPage()
                page.restartBlock = block
            }
            // A new footer takes effect from a fresh page.
            if (bi > 0 && block.footerStart != null) {
                if (page.started) newPage()
                page.footerBlock = block
            }
            when (block) {
                is DeedDoc.PageBreak -> {
                    // A page that holds only the break still starts at it.
                    if (!page.started) page.startBlock = block
                    newPage()
                }
                // Raw blocks take no space in the layout.
                is DeedDoc.RawBlock -> {}
                is DeedDoc.Picture -> {
                    // A picture whose bytes are missing is skipped.
                    val bytes = doc.media[block.key] ?: continue
                    var w = block.widthTwips * TWIP
                    var h = block.heightTwips * TWIP
                    // A picture with no extent is skipped.
                    if (w <= 0f || h <= 0f) continue
                    // Scale down to fit the text area, never up.
                    val scale = minOf(1f, textW / w, textH / h)
                    w *= scale; h *= scale
                    y += block.spaceBefore * TWIP
                    // Move to a new page unless this one is still empty.
                    if (y + h > my + textH + 0.5f && (page.pieces.isNotEmpty() || page.pictures.isNotEmpty()))
                        newPage()
                    val left = when (block.align) {
                        "left" -> mx
                        "right" -> mx + textW - w
                        else -> mx + (textW - w) / 2f
                    }
                    if (!page.started) page.startBlock = block
                    page.pictures.add(PicturePlace(block, bytes, left, y, w, h))
                    y += h + block.spaceAfter * TWIP
                }
                is DeedDoc.Para -> {
                    if (block.pageBreakBefore && (page.pieces.isNotEmpty() || page.pictures.isNotEmpty())) newPage()
                    val marker = counter.next(block.numId, block.ilvl)
                    val def = doc.numbering.level(block.numId, block.ilvl)
                    y += block.spaceBefore * TWIP
                    val lines = layoutParagraph(block, mx, textW, defTab, marker, def, m)
                    for ((li, line) in lines.withIndex()) {
                        // A form feed sets pageBefore on the line after it, forcing a page break
                        // there.
                        if (line.pageBefore || y + line.height > my + textH) newPage()
                        if (!page.started) {
                            page.startBlock = block
                            // A page that begins partway through the paragraph
                            // records the run and offset where it resumes.
                            if (li > 0) {
                                val piece = line.pieces.firstOrNull { it.run != null }
                                if (piece != null) { page.startRun = piece.run; page.startOffset = piece.runOffset }
                            }
                        }
                        // Pieces come laid with baseline 0; the real baseline is the line's top
                        // plus its ascent.
                        for (pc in line.pieces) page.pieces.add(pc.onLine(y + line.ascent, line.height))
                        y += line.height
                    }
                    y += block.spaceAfter * TWIP
                }
                is DeedDoc.Table -> {
                    val laid = block.rows.mapIndexed { ri, row -> layoutRow(block, ri, row, mx, textW, defTab, hugs, m) }
                    val heights = FloatArray(laid.size) { laid[it].height }
                    // A merged cell whose text is taller than the rows it spans
                    // grows the last of those rows.
                    for ((ri, l) in laid.withIndex()) for (b in l.cells) {
                        if (b.down > 1) {
                            val have = across(heights, ri, b.down)
                            // Example: rows of 20 and 15 pt give 35; text of 50 pt adds 15, making
                            // the last row 30.
                            if (b.textH > have) heights[ri + b.down - 1] += b.textH - have
                        }
                    }
                    val pageOf = arrayOfNulls<Page>(laid.size)
                    val tops = FloatArray(laid.size)
                    for ((ri, l) in laid.withIndex()) {
                        // Keep a row with the rows its merged cells span,
                        // unless together they are taller than the text area.
                        val together = l.cells.maxOfOrNull { if (it.down > 1) across(heights, ri, it.down) else 0f } ?: 0f
                        // Example: a row of 20 pt whose merged cell spans 80 pt needs 80 pt free.
                        // If the span is taller than textH, only the row's own height counts.
                        val need = maxOf(heights[ri], if (together <= textH) together else 0f)
                        // The y > my check keeps a row that does not fit on the page where it is,
                        // when nothing sits above it, so an oversize row never forces an endless
                        // run of new pages.
                        if (y + need > my + textH && y > my + 0.5f) newPage()
                        if (!page.started) {
                            page.startBlock = block
                            page.startRow = ri
                        }
                        // Row pieces already carry their baseline within the row, so only the
                        // row's top is added.
                        for (pc in l.pieces) page.pieces.add(pc.onLine(y + pc.baseline, pc.height))
                        pageOf[ri] = page
                        tops[ri] = y
                        y += heights[ri]
                    }
                    // Each cell is drawn once per page its rows fall on. Edge
                    // bits: 1 top, 2 left, 4 bottom, 8 right. Every piece gets
                    // the sides, the first the top, the last the bottom.
                    for ((ri, l) in laid.withIndex()) for (b in l.cells) {
                        // down is 0 for a cell merged away into the one above. Its box is drawn by
                        // that cell.
                        if (b.down == 0) continue
                        // A merged cell's bottom edge comes from its last cell.
                        val ends = if (b.down > 1) block.mergeFoot(ri, b.ci) else intArrayOf(ri, b.ci)
                        val edges = block.edges(ri, b.ci)
                        val foot = if (b.down > 1) block.edges(ends[0], ends[1]) else edges
                        var start = ri
                        while (start <= ends[0]) {
                            var end = start
                            // Extend the piece while the next row landed on the same Page object;
                            // a page change splits the cell into another box.
                            while (end < ends[0] && pageOf[end + 1] === pageOf[start]) end++
                            var e = edges and 0xa
                            if (start == ri) e = e or (edges and 1)
                            if (end == ends[0]) e = e or (foot and 4)
                            val p = pageOf[start]!!
                            val top = tops[start]
                            val bottom = bottomOf(tops, heights, end)
                            // rowEnd is the row just past the merged span.
                            p.cells.add(CellBox(b.left, top, b.right, bottom, block, ri, b.gridStart, b.gridEnd, e, ri + b.down))
                            if (e and 1 != 0)
                                p.rules.add(Rule(b.left, top, b.right, top, RULE_PT))
                            if (e and 4 != 0)
                                p.rules.add(Rule(b.left, bottom, b.right, bottom, RULE_PT))
                            if (e and 2 != 0)
                                p.rules.add(Rule(b.left, top, b.left, bottom, RULE_PT))
                            if (e and 8 != 0)
                                p.rules.add(Rule(b.right, top, b.right, bottom, RULE_PT))
                            start = end + 1
                        }
                    }
                }
            }
        }
        pages.add(page)

        // Footer furniture: each page wears the last footer started on or
        // before it.
        val footRight = wPt - doc.marginRightTwips * TWIP
        /**
         * The footer carries forward from page to page until a block starts a new one.
         */
        var footer: FooterLine? = Footers.norm(doc.footerLine)
        for (pg in pages) {
            pg.footerBlock?.footerStart?.let { footer = Footers.norm(it) }
            pg.footerLine = footer
            pg.footArea = floatArrayOf(mx, hPt - boxBottom, footRight, hPt)
            footer?.let { ft ->
                // The footer line sits above the page number.
                val h = m.lineHeight(ft.font, ft.sizePt)
                // Example: page 792, slot top 36, number 14 and footer 14 put the footer top at
                // 728.
                val top = hPt - slotTop - numberH - h
                val baseline = top + m.ascent(ft.font, ft.sizePt)
                val font = ft.font
                val bold = ft.bold
                val sz = ft.sizePt
                val lText = Footers.oneLine(ft.left).trimEnd()
                val cText = Footers.oneLine(ft.center).trim()
                val rText = Footers.oneLine(ft.right).trimStart()
                val lw = if (lText.isEmpty()) 0f else m.width(lText, font, bold, sz)
                val cw = if (cText.isEmpty()) 0f else m.width(cText, font, bold, sz)
                val rw = if (rText.isEmpty()) 0f else m.width(rText, font, bold, sz)
                // Centre and right parts are pushed right rather than overlap.
                val cx = maxOf(mx + lw, mx + textW / 2f - cw / 2f)
                val rx = maxOf(cx + cw, footRight - rw)
                if (lText.isNotEmpty()) pg.furniture.add(Piece(lText, mx, baseline, font, bold, sz, lw, h, null, null, 0))
                if (cText.isNotEmpty()) pg.furniture.add(Piece(cText, cx, baseline, font, bold, sz, cw, h, null, null, 0))
                if (rText.isNotEmpty()) pg.furniture.add(Piece(rText, rx, baseline, font, bold, sz, rw, h, null, null, 0))
                pg.footerBox = floatArrayOf(mx, top, footRight, top + h)
            }
        }
        if (face != null) {
            // Page numbers at the right margin, at the footer distance.
            val numberTop = hPt - slotTop - numberH
            val numberBase = numberTop + m.ascent(face.font, face.sizePt)
            var next = doc.firstPageNumber
            for (pg in pages) {
                pg.restartBlock?.pageNumberStart?.let { next = it }
                pg.number = next++
                val text = "${PageNumbers.LABEL}${pg.number}"
                val tw = m.width(text, face.font, false, face.sizePt)
                val nx = footRight - tw
                val piece = Piece(text, nx, numberBase, face.font, false, face.sizePt, tw, numberH, null, null, 0)
                pg.furniture.add(piece)
                pg.numberPiece = piece
                pg.numberBox = floatArrayOf(nx, numberTop, footRight, numberTop + numberH)
                // numberX is where the number itself begins, after the "Page | " prefix.
                pg.numberX = nx + m.width(PageNumbers.LABEL, face.font, false, face.sizePt)
            }
        }
        /**
         * Margins are given left, top, right, bottom.
         */
        return Sheet(pages, wPt, hPt,
            floatArrayOf(mx, my, doc.marginRightTwips * TWIP, doc.marginBottomTwips * TWIP))
    }

    // Applies the paragraph's line spacing rule to one laid line.
    private fun spaced(l: Laid, p: DeedDoc.Para): Laid {
        // For the default rule, line is in 240ths of the natural height. Example: 360 gives 1.5
        // times, so a 14 pt line becomes 21 pt.
        val h = when (p.lineRule) {
            "exact" -> p.line * TWIP
            "atLeast" -> max(l.height, p.line * TWIP)
            else -> l.height * p.line / 240f
        }
        // Returns the same instance when the height is unchanged, keeping its pageBefore.
        if (abs(h - l.height) < 0.005f) return l
        // The added height goes above the text: the ascent grows by the same amount. When "exact"
        // shrinks the line, the ascent is clamped at 0.
        return Laid(l.pieces, h, (l.ascent + (h - l.height)).coerceAtLeast(0f), l.cells)
            .also { it.pageBefore = l.pageBefore }
    }

    private fun layoutParagraph(
        p: DeedDoc.Para, mL: Float, textW: Float, tabPt: Float, label: String?,
        level: Numbering.Level?, m: Measurer,
    ): List<Laid> {
        val left = mL + p.indentLeft * TWIP
        val right = mL + textW - p.indentRight * TWIP
        // The first line starts at left plus firstLine minus hanging; a hanging indent pulls it
        // left of the rest.
        val firstLeft = left + (p.firstLine - p.hanging) * TWIP
        // With a hanging indent, the first tab on the first line stops at the left indent.
        val stops = Stops(mL, tabPt, p.tabs, if (p.hanging > 0) left else null)
        var textStart = firstLeft
        var labelPiece: Piece? = null
        if (label != null) {
            val sz = p.emptySizeHalfPt / 2f
            val w = m.width(label, p.emptyFont, p.markBold, sz)
            val labelX = when (level?.jc) {
                "right" -> firstLeft - w
                "center" -> firstLeft - w / 2f
                else -> firstLeft
            }
            labelPiece = Piece(label, labelX, 0f, p.emptyFont, p.markBold, sz, w,
                m.lineHeight(p.emptyFont, sz), null, null, 0)
            val labelEnd = labelX + w
            // With no suffix given, text after the label starts at the next tab stop.
            textStart = when (level?.suffix ?: "tab") {
                "nothing" -> labelEnd
                "space" -> labelEnd + m.width(" ", p.emptyFont, p.markBold, sz)
                else -> stops.next(labelEnd).first
            }
        }

        // Puts the list label in front of the first line.
        fun withLabel(lines: List<Laid>): List<Laid> {
            val lp = labelPiece ?: return lines
            val first = lines.first()
            // The label joins the first line, and the line takes the taller of the two heights.
            val head = Laid(listOf(lp) + first.pieces, max(first.height, lp.height), first.ascent)
                .also { it.pageBefore = first.pageBefore }
            return listOf(head) + lines.drop(1)
        }

        val blankRun = p.runs.firstOrNull()
        // This is also true of a paragraph with no runs, which then uses the empty style.
        if (p.runs.all { it.text.isEmpty() }) {
            // An empty paragraph still takes a line and holds a caret anchor.
            val sz = blankRun?.let { it.sizeHalfPt / 2f } ?: (p.emptySizeHalfPt / 2f)
            val font = blankRun?.font ?: p.emptyFont
            val bold = blankRun?.bold ?: false
            val at = if (label != null) textStart else when (p.align) {
                "center" -> (firstLeft + right) / 2f
                "right" -> right
                else -> firstLeft
            }
            val anchor = Piece("", at, 0f, font, bold, sz, 0f, m.lineHeight(font, sz), blankRun, p, 0)
            val blank = Laid(listOf(anchor), m.lineHeight(font, sz), m.ascent(font, sz))
            return withLabel(listOf(spaced(blank, p)))
        }
        val head = p.runs.firstOrNull()
        // The seed styles an empty first line, as when the paragraph opens with a break.
        val seed = head?.let { Break(it, p, it.font, it.bold, it.sizeHalfPt / 2f, 0) }
        val lines = layoutFlow(wordsOf(p.runs, p, m), textStart, left, right, p.align, m, stops, seed)
        return withLabel(lines.map { spaced(it, p) })
    }

    private fun layoutFlow(
        words: List<Any?>, firstLeft: Float, left: Float, right: Float,
        align: String?, m: Measurer, stops: Stops, seed: Break? = null,
    ): List<Laid> {
        val out = ArrayList<Laid>()
        var line = ArrayList<Word>()
        var lineLeft = firstLeft
        var used = 0f
        var anchor: Break? = seed
        var pageNext = false

        fun flush(last: Boolean) {
            val laid = place(line, lineLeft, right - lineLeft, align, last, anchor, stops, m)
            laid.pageBefore = pageNext
            pageNext = false
            out.add(laid)
            line = ArrayList()
            // Lines after the first start at the plain left indent rather than firstLeft.
            lineLeft = left
            used = 0f
            anchor = null
        }

        // Where the word would start on the current line, relative to its left edge.
        fun startOf(w: Word): Float {
            var u = used
            if (w.tabsBefore > 0) {
                // A space typed before a tab is counted only when the line already holds words.
                if (line.isNotEmpty() && w.spaceBeforeTab) u += m.width(" ", w.font, w.bold, w.sizePt)
                var pen = lineLeft + u
                repeat(w.tabsBefore) { pen = stops.next(pen).first }
                u = pen - lineLeft
            }
            // Spaces at the start of a wrapped line are dropped unless the word led the paragraph
            // or follows a tab.
            if (w.spaces > 0 && (line.isNotEmpty() || w.leading || w.tabsBefore > 0))
                u += w.spaces * m.width(" ", w.font, w.bold, w.sizePt)
            return u
        }

        for (item in words) {
            if (item is Break) {
                flush(true)
                anchor = item
                pageNext = item.page
                continue
            }
            val w = item as Word
            var at = startOf(w)
            // Only a word preceded by a space or tab may begin a new line. A word joined to the
            // previous one must move with it.
            val breakable = w.text.isNotEmpty() && (w.spaceBefore || w.tabsBefore > 0)
            if (line.isNotEmpty() && breakable && at + w.width > right - lineLeft + 0.01f) {
                flush(false)
                at = startOf(w)
            } else if (line.isNotEmpty() && !breakable && w.text.isNotEmpty() &&
                at + w.width > right - lineLeft + 0.01f
            ) {
                // The word continues the previous one: move the whole joined
                // tail to the next line if there is a break point before it.
                var k = line.size - 1
                // Walk back to the first word of the chain joined without a space or tab. If the
                // chain starts the line (k reaches 0), there is no earlier break point and the
                // word stays and overflows.
                while (k > 0 && !line[k].spaceBefore && line[k].tabsBefore <= 0) k--
                if (k > 0) {
                    val tail = ArrayList(line.subList(k, line.size))
                    line = ArrayList(line.subList(0, k))
                    flush(false)
                    for (t in tail) {
                        val a = startOf(t)
                        line.add(t)
                        used = a + t.width
                    }
                    at = startOf(w)
                }
            }
            line.add(w)
            used = at + w.width
        }
        // Flushes a final line when words remain, when the flow produced nothing, or after a
        // trailing break, so a break at the end still gets its own line.
        if (line.isNotEmpty() || out.isEmpty() || anchor != null) flush(true)
        return out
    }

    // Positions one line's words: tabs, spaces, alignment and justification.
    private fun place(
        line: List<Word>, x0: Float, avail: Float, align: String?, last: Boolean,
        anchor: Break?, stops: Stops, m: Measurer,
    ): Laid {
        if (line.isEmpty()) {
            // An empty line with no anchor gets no pieces but still takes a Calibri 12 pt height.
            val font = anchor?.font ?: "Calibri"
            val sz = anchor?.sizePt ?: 12f
            val ax = when (align) {
                "center" -> x0 + avail / 2f
                "right" -> x0 + avail
                else -> x0
            }
            val pieces = if (anchor == null) emptyList() else listOf(
                Piece("", ax, 0f, font, anchor.bold, sz, 0f, m.lineHeight(font, sz),
                    anchor.run, anchor.para, anchor.runOffset)
            )
            return Laid(pieces, m.lineHeight(font, sz), m.ascent(font, sz))
        }

        fun spaceW(w: Word) = m.width(" ", w.font, w.bold, w.sizePt)

        // Width of the spaces in front of word i.
        fun gapOf(i: Int): Float {
            val w = line[i]
            return if (w.spaces > 0 && (i > 0 || w.leading || w.tabsBefore > 0)) w.spaces * spaceW(w) else 0f
        }

        // Width from word [from] up to the next tabbed word.
        fun segment(from: Int): Float {
            var wdt = 0f
            for (i in from until line.size) {
                val w = line[i]
                if (i > from && w.tabsBefore > 0) break
                wdt += gapOf(i) + w.width
            }
            return wdt
        }

        // Line height and ascent follow the word with the largest point size, whatever its font.
        val tallest = line.maxByOrNull { it.sizePt }!!
        val height = m.lineHeight(tallest.font, tallest.sizePt)
        val ascent = m.ascent(tallest.font, tallest.sizePt)
        // With no tabbed word this is 0. Word 0 never stretches either way, since nothing sits
        // before it to widen.
        val lastTab = line.indexOfLast { it.tabsBefore > 0 }.coerceAtLeast(0)
        val xs = FloatArray(line.size)
        var x = x0
        for ((i, w) in line.withIndex()) {
            if (w.tabsBefore > 0) {
                if (i > 0 && w.spaceBeforeTab) x += spaceW(w)
                // All tabs but the last move along the grid. Only the last stop's kind sets the
                // alignment.
                repeat(w.tabsBefore - 1) { x = stops.next(x).first }
                val (pos, kind) = stops.next(x)
                // Example: a center stop at 200 with a 40 pt segment starts it at 180, but never
                // left of the current pen.
                x = when (kind) {
                    "center" -> maxOf(x, pos - segment(i) / 2f)
                    "end", "right", "decimal" -> maxOf(x, pos - segment(i))
                    else -> pos
                }
            }
            x += gapOf(i)
            xs[i] = x
            x += w.width
        }
        val tail = line.last()
        // A trailing empty word holding only spaces does not count toward the natural width, so
        // alignment ignores trailing spaces.
        val natural = x - x0 - (if (tail.text.isEmpty() && tail.tabsBefore == 0) gapOf(line.size - 1) else 0f)
        // Justification only stretches the spaces after the last tab.
        val gaps = (lastTab + 1 until line.size).sumOf {
            // A word with spaceBefore counts at least one gap even if its own spaces count is 0.
            if (line[it].spaceBefore) line[it].spaces.coerceAtLeast(1) else 0
        }
        val slack = avail - natural
        // Example: 30 pt of slack over 6 gaps adds 5 pt per gap. The last line of a paragraph and
        // lines before a break are not stretched.
        val extra = if (align == "both" && !last && gaps > 0 && slack > 0f) slack / gaps else 0f
        val shift = when (align) {
            "center" -> (avail - natural) / 2f
            "right" -> avail - natural
            else -> 0f
        }.coerceAtLeast(0f)
        val pieces = ArrayList<Piece>(line.size)
        var stretch = 0f
        for ((i, w) in line.withIndex()) {
            // stretch accumulates, so each word moves by the extra space of every gap before it.
            if (i > lastTab && w.spaceBefore) stretch += extra * w.spaces.coerceAtLeast(1)
            pieces.add(Piece(w.text, xs[i] + shift + stretch, 0f, w.font, w.bold, w.sizePt,
                w.width, height, w.run, w.para, w.runOffset, w.italic, w.underline, w.rise, w.strike))
        }
        return Laid(pieces, height, ascent)
    }

    // Splits runs into measured words, with line and page breaks as [Break]s.
    private fun wordsOf(runs: List<DeedDoc.Run>, para: DeedDoc.Para?, m: Measurer): List<Any> {
        val out = ArrayList<Any>()
        var sawSpace = false
        var atStart = true
        var tabs = 0
        var spaces = 0
        var spaceBeforeTab = false
        var lastRun: DeedDoc.Run? = null

        // Emits pending tabs and spaces as an empty word.
        fun gap(r: DeedDoc.Run, at: Int) {
            if (tabs == 0 && spaces == 0) return
            out.add(Word("", r, para, r.font, r.bold, r.sizeHalfPt / 2f, !atStart && sawSpace, at, tabs,
                spaces = spaces, leading = atStart, spaceBeforeTab = spaceBeforeTab))
            tabs = 0
            spaces = 0
            spaceBeforeTab = false
        }

        fun trailingTabs() {
            val r = lastRun ?: return
            gap(r, r.text.length)
        }

        for (r in runs) {
            val sz = r.sizeHalfPt / 2f
            // uppercaseChar maps each char to one char, so the caps text keeps the run's length
            // and word offsets still index the source run text.
            val t = if (r.caps) String(CharArray(r.text.length) { r.text[it].uppercaseChar() }) else r.text
            var i = 0
            while (i < t.length) {
                val ch = t[i]
                when (ch) {
                    '\n', '\u000C' -> {
                        if (tabs > 0 || spaces > 0) {
                            lastRun = r
                            gap(r, i)
                        }
                        // runOffset points past the break char, where the next line resumes. Only
                        // a form feed requests a new page.
                        out.add(Break(r, para, r.font, r.bold, sz, i + 1, ch == '\u000C'))
                        i++
                        sawSpace = false
                        atStart = true
                        tabs = 0
                        spaces = 0
                        spaceBeforeTab = false
                    }
                    '\t' -> {
                        // Spaces typed before the first tab are noted, then dropped as width,
                        // since the tab jumps past them.
                        if (spaces > 0 && tabs == 0) spaceBeforeTab = true
                        tabs++
                        spaces = 0
                        i++
                    }
                    ' ' -> {
                        sawSpace = true
                        spaces++
                        i++
                    }
                    else -> {
                        val start = i
                        while (i < t.length && t[i] != ' ' && t[i] != '\n' && t[i] != '\t' && t[i] != '\u000C') i++
                        val shown = if (r.vertAlign != null) sz * SCRIPT_SCALE else sz
                        val rise = when (r.vertAlign) {
                            "superscript" -> sz * 0.33f
                            "subscript" -> -sz * 0.14f
                            else -> 0f
                        }
                        val word = Word(t.substring(start, i), r, para, r.font, r.bold, shown,
                            !atStart && sawSpace, start, tabs, r.italic, r.underline, rise, r.strike,
                            spaces, atStart, spaceBeforeTab)
                        // Width is measured at the shown size, so scripts take their reduced
                        // width.
                        word.width = m.width(word.text, r.font, r.bold, shown)
                        out.add(word)
                        sawSpace = false
                        atStart = false
                        tabs = 0
                        spaces = 0
                        spaceBeforeTab = false
                    }
                }
            }
            // Only runs with text become lastRun, so trailing tabs or spaces attach to the last
            // run that had text.
            if (t.isNotEmpty()) lastRun = r
        }
        trailingTabs()
        return out
    }

    // Lays out one table row; pieces are relative to the row's top.
    private fun layoutRow(
        t: DeedDoc.Table, ri: Int, row: DeedDoc.Row, mL: Float, textW: Float, tabPt: Float,
        hug: Boolean, m: Measurer,
    ): Laid {
        // Example: with no column widths, a 468 pt text width gives 9360 twips for the table.
        val total = t.colWidths.sum().takeIf { it > 0 } ?: Math.round(textW / TWIP)
        val padL = t.padLeft.coerceAtLeast(0) * TWIP
        val padR = t.padRight.coerceAtLeast(0) * TWIP
        var x = when (t.align) {
            "center" -> mL + (textW - total * TWIP) / 2f
            "right" -> mL + textW - total * TWIP
            else -> mL + t.indentTwips * TWIP - (if (hug) 0f else padL)
        }
        val pieces = ArrayList<Piece>()
        val boxes = ArrayList<CellSpan>()
        var height = 0f
        var grid = 0
        for ((ci, c) in row.cells.withIndex()) {
            // A cell with no width takes an equal share of the total.
            val w = (if (c.widthTwips > 0) c.widthTwips else total / max(1, row.cells.size)) * TWIP
            val inL = x + padL
            // The inner box stays at least 1 pt wide when padding exceeds the cell.
            val inR = max(inL + 1f, x + w - padR)
            val head = c.runs.firstOrNull()
            val seed = head?.let { Break(it, null, it.font, it.bold, it.sizeHalfPt / 2f, 0) }
            val lines = if (c.runs.isEmpty())
                // An empty cell takes one Calibri 12 pt line.
                listOf(Laid(emptyList(), m.lineHeight("Calibri", 12f), m.ascent("Calibri", 12f)))
            else
                layoutFlow(wordsOf(c.runs, null, m), inL, inL, inR, c.align, m, Stops(inL, tabPt), seed)
            // Hidden cells still advance x and the grid, but their text is not placed.
            val hidden = t.mergedAway(ri, ci)
            val down = if (hidden) 0 else t.rowsDown(ri, ci)
            var cy = 0f
            for (ln in lines) {
                if (!hidden) {
                    for (p in ln.pieces) pieces.add(p.onLine(cy + ln.ascent, ln.height))
                }
                cy += ln.height
            }
            // A cell merged downward only needs its first line in this row.
            val own = if (down > 1) lines.firstOrNull()?.height ?: 0f else cy
            if (own > height) height = own
            boxes.add(CellSpan(x, x + w, grid, grid + c.span, ci, down, cy))
            grid += c.span
            x += w
        }
        // Ascent is 0 because each piece already has its baseline set within the row.
        return Laid(pieces, height, 0f, boxes)
    }

    // A line or page break in the word stream, with the style of the run it came from.
    private class Break(
        val run: DeedDoc.Run?, val para: DeedDoc.Para?, val font: String, val bold: Boolean,
        val sizePt: Float, val runOffset: Int, val page: Boolean = false,
    )

    // A table cell's horizontal extent in one row, with its vertical span and text height.
    private class CellSpan(
        val left: Float, val right: Float, val gridStart: Int, val gridEnd: Int,
        val ci: Int, val down: Int, val textH: Float,
    )

    // A laid-out line, or a table row with its cells.
    private class Laid(
        val pieces: List<Piece>, val height: Float, val ascent: Float,
        val cells: List<CellSpan> = emptyList(),
    ) {
        /**
         * Set when a page break precedes this line.
         */
        var pageBefore = false
    }

    // Tab stops: custom stops, an optional hanging-indent stop, then the default grid.
    private class Stops(
        val origin: Float, val interval: Float,
        tabs: List<WordContext.TabStop> = emptyList(), val hangAt: Float? = null,
    ) {
        /**
         * Bar and clear stops are dropped. Positions are measured from origin, the left margin,
         * not the paragraph indent.
         */
        private val custom: List<Pair<Float, String>> = tabs
            .filter { it.kind != "bar" && it.kind != "clear" }
            .map { (origin + it.pos * TWIP) to it.kind }
            .sortedBy { it.first }

        // The first stop beyond [x] and its alignment.
        fun next(x: Float): Pair<Float, String> {
            // The hanging-indent stop counts only while it is still ahead of the pen, and wins
            // when it comes before the next custom or grid stop.
            val hang = hangAt?.takeIf { it > x + 0.01f }
            val c = custom.firstOrNull { it.first > x + 0.01f }
            if (c != null) return if (hang != null && hang < c.first) hang to "left" else c
            // Example: origin 72, interval 36, x 100 gives n = 1 and a stop at 108. At exactly
            // 108, n = 2 and the stop is 144, always strictly past x.
            val n = floor((x - origin) / interval) + 1f
            val grid = origin + n * interval
            return if (hang != null && hang < grid) hang to "left" else grid to "left"
        }
    }

    // One measured word with the tabs and spaces in front of it.
    private class Word(
        val text: String, val run: DeedDoc.Run?, val para: DeedDoc.Para?, val font: String,
        val bold: Boolean, val sizePt: Float, val spaceBefore: Boolean, val runOffset: Int,
        val tabsBefore: Int = 0, val italic: Boolean = false, val underline: Boolean = false,
        val rise: Float = 0f, val strike: Boolean = false, val spaces: Int = 0,
        val leading: Boolean = false, val spaceBeforeTab: Boolean = false,
    ) {
        var width = 0f
    }
}
