package com.calmeza.grafics.doc

/**
 * Deletes a selection that covers whole pages, together with the blank blocks
 * around it that sit on the same pages.
 *
 * A block is taken only if it is blank and lies on one of the selected pages
 * (or its page is unknown). Tables and pictures always count as content and
 * stop the walk. Raw blocks in the deleted range are kept, and the last page
 * number start and footer start of the range move to the block that follows.
 *
 * Without a layout the deletion is only made when both ends of the range sit
 * on hard page boundaries.
 */
object PageDelete {

    fun wholePages(
        d: DeedDoc.Doc,
        a: DeedDoc.Run, ao: Int, b: DeedDoc.Run, bo: Int,
        /** The layout the positions refer to. Optional; without it only
         * deletions bounded by hard page starts on both sides are made. */
        sheet: DeedLayout.Sheet? = null
    ): Pair<DeedDoc.Run, Int>? {
        val blocks = d.blocks
        val sa0 = d.blockIndexOf(a)
        val sb0 = d.blockIndexOf(b)
        // The selection must reach past its first block; a range within a single block is refused.
        if (sa0 < 0 || sb0 <= sa0) return null
        // The selection must start at the beginning of its first block's text
        // and end at the end of its last block's text.
        val headRuns = runsOf(blocks[sa0])
        val ha = headRuns.indexOfFirst { it === a }
        // Any text in the first run before the offset refuses the deletion.
        if (ha < 0 || a.text.take(ao).isNotEmpty()) return null
        if (headRuns.take(ha).any { it.text.isNotEmpty() }) return null
        val tailRuns = runsOf(blocks[sb0])
        val tb = tailRuns.indexOfFirst { it === b }
        if (tb < 0 || b.text.drop(bo).isNotEmpty()) return null
        if (tailRuns.drop(tb + 1).any { it.text.isNotEmpty() }) return null

        // The pages the selection spans; -1 when there is no layout.
        val pages = sheet?.let { Pages(d, it) }
        // With a layout, the non-local return refuses the whole deletion when the start cannot be
        // tied to the top of a page; without one, -1 is unused because onThesePages accepts every
        // block.
        val p0 = pages?.let { it.topOf(a, ao) ?: return null } ?: -1
        val p1 = pages?.let { it.bottomOf(b, bo) ?: return null } ?: -1

        // ── Boundary before the start: walk back over blank blocks on the
        // selected pages until a page break, a block that starts a page, or
        // the start of the document.
        var sa = sa0
        // When the first selected block itself starts a page, the backward walk is skipped.
        var hardTop = startsPage(blocks[sa0])
        var i = sa0 - 1
        while (!hardTop) {
            if (i < 0) { hardTop = true; break }
            val x = blocks[i]
            if (x is DeedDoc.PageBreak) { hardTop = true; break }
            if (hasContent(x) || !onThesePages(pages, p0, p1, x)) break
            sa = i
            // A block that starts a page is still taken, and the walk stops at it; a page break
            // met in the walk is left in place.
            if (startsPage(x)) hardTop = true
            i--
        }
        // ── Boundary after the end: walk forward over blank blocks on the
        // selected pages until a page break, a block that starts a page, or
        // the end of the document.
        var sc = sb0
        var closing: Int? = null
        var hardBottom = false
        i = sb0 + 1
        while (true) {
            if (i >= blocks.size) { hardBottom = true; break }
            val x = blocks[i]
            // The closing break is only recorded here; it is added to the range below, and only
            // when the top is hard.
            if (x is DeedDoc.PageBreak) { closing = i; hardBottom = true; break }
            if (startsPage(x)) { hardBottom = true; break }
            if (hasContent(x) || !onThesePages(pages, p0, p1, x)) break
            sc = i; i++
        }
        // First block of the selection, read before anything is removed.
        val head = blocks[sa0] as? DeedDoc.Para
        // Without a layout, only delete when both ends are hard page boundaries.
        if (pages == null && (!hardTop || !hardBottom)) return null

        // The closing page break goes along with a page that starts hard.
        if (hardTop && closing != null) sc = closing
        // When the deletion runs to the end of the document, the page break
        // in front of it goes too.
        if (hardTop && i >= blocks.size && sa > 0 && blocks[sa - 1] is DeedDoc.PageBreak) sa--

        // Raw blocks in the deleted range are kept; the last page number start
        // and footer start in the range move to the block that follows it.
        val orphan = blocks.subList(sa, sc + 1).filterIsInstance<DeedDoc.RawBlock>()
        val lastNumberStart = blocks.subList(sa, sc + 1)
            .lastOrNull { it.pageNumberStart != null }
            ?.pageNumberStart
        val lastFooterStart = blocks.subList(sa, sc + 1)
            .lastOrNull { it.footerStart != null }
            ?.footerStart
        blocks.subList(sa, sc + 1).clear()
        blocks.addAll(sa, orphan)
        // Existing marks on the following block win; only missing ones are filled from the range.
        blocks.getOrNull(sa + orphan.size)?.let {
            if (it.pageNumberStart == null) it.pageNumberStart = lastNumberStart
            if (it.footerStart == null) it.footerStart = lastFooterStart
        }
        // Put the caret on the first run from the cut onward.
        val caretRun = blocks.drop(sa).firstNotNullOfOrNull { firstRun(it) }
        if (caretRun != null) return caretRun to 0
        // Otherwise at the end of the last paragraph, adding one when the
        // document no longer ends in a paragraph.
        val last = blocks.lastOrNull { it !is DeedDoc.RawBlock && it !is DeedDoc.PageBreak }
        if (last !is DeedDoc.Para) {
            val np = DeedDoc.Para()
            // Settings are copied from the first selected paragraph only when no content block is
            // left.
            if (head != null && last == null) np.takeSettingOf(head)
            // An emptied document gets a run copied from a; otherwise the run takes the new
            // paragraph's empty size and font.
            val n = if (last == null) a.like("") else DeedDoc.Run("", false, np.emptySizeHalfPt, np.emptyFont)
            np.runs.add(n)
            blocks.add(np)
            return np.runs.first() to 0
        }
        val r = last.runs.lastOrNull() ?: last.ensureRun()
        return r to r.text.length
    }

    private fun runsOf(b: DeedDoc.Block): List<DeedDoc.Run> = when (b) {
        is DeedDoc.Para -> b.runs
        is DeedDoc.Table -> b.runs()
        else -> emptyList()
    }

    /** Whether the block carries content: tables and pictures always do,
     * other blocks only when one of their runs has text. */
    private fun hasContent(b: DeedDoc.Block): Boolean = when (b) {
        is DeedDoc.Table, is DeedDoc.Picture -> true
        else -> runsOf(b).any { it.text.isNotEmpty() }
    }

    /**
     * Markup that decides where later content lands: a forced page break
     * before a paragraph, a page number restart, or a footer change.
     */
    private fun startsPage(b: DeedDoc.Block): Boolean =
        (b is DeedDoc.Para && b.pageBreakBefore)
            || b.pageNumberStart != null
            || b.footerStart != null

    private fun firstRun(b: DeedDoc.Block): DeedDoc.Run? = when (b) {
        is DeedDoc.Para -> b.ensureRun()
        is DeedDoc.Table -> b.runs().firstOrNull()
        else -> null
    }

    // ── Per-page knowledge from the rendering ───────────────────────────────

    /** Which page each part of [d] was placed on, and where the text of each
     * page begins and ends, taken from a rendered sheet. */
    private class Pages(d: DeedDoc.Doc, sheet: DeedLayout.Sheet) {
        private val base = HashMap<DeedDoc.Run, Int>()
        private val text: String
        private val spans = ArrayList<IntArray>() // page, first offset, end offset
        /** First page each block appears on, including blocks without text. */
        private val pageOfBlock = HashMap<DeedDoc.Block, Int>()

        init {
            val sb = StringBuilder()
            // Each run maps to its offset in the joined text; for runs "ab" and "cde" the offsets
            // are 0 and 2.
            for (r in d.runs()) { base[r] = sb.length; sb.append(r.text) }
            text = sb.toString()
            // Table owning each table run.
            val tableOf = HashMap<DeedDoc.Run, DeedDoc.Table>()
            for (blk in d.blocks)
                if (blk is DeedDoc.Table) for (r in blk.runs()) tableOf[r] = blk
            for ((n, page) in sheet.pages.withIndex()) {
                var first = Int.MAX_VALUE
                var last = -1
                for (p in page.pieces) {
                    // A piece's paragraph is attributed even when it has no text.
                    val owner = p.para
                    // putIfAbsent keeps the first page a block appears on when it spans several
                    // pages.
                    if (owner != null) pageOfBlock.putIfAbsent(owner, n)
                    val run = p.run ?: continue
                    // A table is attributed by way of its cells.
                    tableOf[run]?.let { pageOfBlock.putIfAbsent(it, n) }
                    val s = base[run] ?: continue
                    first = minOf(first, s + p.runOffset)
                    last = maxOf(last, s + p.runOffset + p.text.length)
                }
                // Table cells and pictures count even when they carry no text.
                for (c in page.cells) c.table?.let { pageOfBlock.putIfAbsent(it, n) }
                for (pic in page.pictures) pageOfBlock.putIfAbsent(pic.picture, n)
                // A page with no text from a known run gets no span, so topOf and bottomOf can
                // never return it.
                if (last >= 0) spans.add(intArrayOf(n, first, last))
            }
        }

        /** The page this block was put on, or null if the renderer never put
         * it anywhere. */
        fun pageOf(b: DeedDoc.Block): Int? = pageOfBlock[b]

        /** True when [x] is not after [y] and only whitespace lies between them. */
        private fun blank(x: Int, y: Int) = x <= y && text.substring(x, y).isBlank()

        /** The page whose text begins after the given position with only
         * whitespace between, and not before the previous page's text ends. */
        fun topOf(r: DeedDoc.Run, off: Int): Int? {
            val start = base[r] ?: return null
            val x = start + off
            // Example: spans [0,0,10] and [1,12,20] with whitespace at 10..12; x=10 skips span 0,
            // because 10 > 0, and matches span 1, because 10..12 is blank and 10 >= 10, giving
            // page 1.
            val k = spans.indices.firstOrNull { k ->
                blank(x, spans[k][1]) && (k == 0 || x >= spans[k - 1][2])
            }
            return k?.let { spans[it][0] }
        }

        /** The page whose text ends before the given position with only
         * whitespace between, and not after the next page's text begins. */
        fun bottomOf(r: DeedDoc.Run, off: Int): Int? {
            val start = base[r] ?: return null
            val y = start + off
            // With the same spans, y=12 matches span 0, because 10..12 is blank and 12 <= 12,
            // giving page 0.
            val k = spans.indices.firstOrNull { k ->
                blank(spans[k][2], y) && (k == spans.size - 1 || y <= spans[k + 1][1])
            }
            return k?.let { spans[it][0] }
        }
    }

    // ── Where things are on the pages they occupy ───────────────────────────

    /** True when there is no layout, the block's page is unknown, or the
     * block lies on one of the pages [p0]..[p1]. */
    private fun onThesePages(pages: Pages?, p0: Int, p1: Int, b: DeedDoc.Block): Boolean {
        // A block the renderer never placed is treated as being on the selected pages.
        val p = pages?.pageOf(b) ?: return true
        return p in p0..p1
    }
}
