package com.calmeza.grafics.doc

import kotlin.jvm.internal.Ref

/**
 * Page numbering: the footer shows a label followed by the PAGE field, and blocks can restart the numbering at a given value.
 */
object PageNumbers {
    /** The footer's literal text, shown before the page field. */
    const val LABEL = "Page | "
    /**
     * Kept lowercase because the collected text is lowercased before comparing.
     */
    private const val FIELD = "{page}"

    /** 720 twips, a 0.5in footer distance. */
    const val FOOTER_TWIPS = 720

    /**
     * What the footer writer needs: the runs' most used typeface and, within it, the most common size in half points.
     */
    class Face(val font: String, val sizeHalfPt: Int) {
        val sizePt get() = sizeHalfPt / 2f
    }

    fun face(d: DeedDoc.Doc): Face {
        val chars = LinkedHashMap<String, Int>()
        val sizes = LinkedHashMap<String, MutableMap<Int, Int>>()
        for (r in d.runs()) {
            if (r.text.isEmpty()) continue
            chars[r.font] = (chars[r.font] ?: 0) + r.text.length
            sizes.getOrPut(r.font) { LinkedHashMap() }[r.sizeHalfPt] =
                (sizes.getOrPut(r.font) { LinkedHashMap() }[r.sizeHalfPt] ?: 0) + r.text.length
        }
        // Ties go to the font seen first, because the map keeps run order.
        val font = chars.maxByOrNull { it.value }?.key
            // no text at all: fall back to the first paragraph's empty-run font
            ?: (d.blocks.filterIsInstance<DeedDoc.Para>().firstOrNull()?.emptyFont ?: "Calibri")
        val size = sizes[font]?.maxByOrNull { it.value }?.key ?: 24
        // Clamped to 16–24 half points (8–12pt), so a common size of 28 becomes 24.
        return Face(font, size.coerceIn(16, 24))
    }

    /** Switches page numbers on, with the standard footer distance. */
    fun turnOn(d: DeedDoc.Doc) {
        d.pageNumbers = true
        d.footerDistanceTwips = FOOTER_TWIPS
    }

    fun turnOff(d: DeedDoc.Doc) {
        d.pageNumbers = false
        // Every restart is cleared, so switching back on numbers from 1.
        d.firstPageNumber = 1
        for (b in d.blocks) b.pageNumberStart = null
    }

    /** What page `index` should carry: the given number, else the number of the page before it plus one. */
    private fun wanted(sheet: DeedLayout.Sheet, index: Int, number: Int?): Int =
        number ?: if (index == 0) 1 else sheet.pages[index - 1].number + 1

    /** Whether [setNumber] would change anything. */
    fun wouldChange(sheet: DeedLayout.Sheet, index: Int, number: Int?): Boolean {
        val p = sheet.pages.getOrNull(index) ?: return false
        return wanted(sheet, index, number) != p.number
    }

    /**
     * Choose what page `index` shows; null takes one above the page before it.
     */
    fun setNumber(d: DeedDoc.Doc, sheet: DeedLayout.Sheet, index: Int, number: Int?) {
        if (!wouldChange(sheet, index, number)) return
        val want = wanted(sheet, index, number)
        // Page 0 has no page before it, so its number lives on the document.
        if (index == 0) { d.firstPageNumber = want; return }
        val p = sheet.pages[index]
        val follows = sheet.pages[index - 1].number + 1
        val own = p.restartBlock
        if (own != null) {
            // a block already restarting the numbering on this page is edited in place
            own.pageNumberStart = if (want != follows) want else null
            return
        }
        blockStarting(d, p).pageNumberStart = want
    }

    /**
     * A block of its own starting the page: a paragraph or table is cut where the page begins, and a page without any block gets a new paragraph.
     */
    fun blockStarting(d: DeedDoc.Doc, page: DeedLayout.Page): DeedDoc.Block {
        val s = page.startBlock
        val b: DeedDoc.Block = when {
            s == null -> {
                // the page has no block yet: add a paragraph modeled on the last one
                val before = d.blocks.lastOrNull { it is DeedDoc.Para } as? DeedDoc.Para
                val para = before?.another(before.emptySizeHalfPt, before.emptyFont)
                    ?.also { it.numId = null; it.ilvl = 0 }
                    ?: DeedDoc.Para()
                d.blocks.add(para)
                para
            }
            s is DeedDoc.Para && page.startRun != null ->
                // the page opens inside this paragraph, so cut it there
                cutParagraph(d, s, page.startRun!!, page.startOffset)
            s is DeedDoc.Table && page.startRow > 0 -> cutTable(d, s, page.startRow)
            else -> s
        }
        pageBreakToBlock(d, b)
        return b
    }

    /**
     * Splits the paragraph at `run`/`offset`; the tail becomes a plain paragraph taking over the spacing after, and the head loses a trailing newline.
     */
    private fun cutParagraph(d: DeedDoc.Doc, p: DeedDoc.Para, run: DeedDoc.Run, offset: Int): DeedDoc.Block {
        // If the split yields nothing, the whole paragraph starts the page.
        val tail = d.splitParagraph(run, offset)?.first?.let { d.paraOf(it) } ?: return p
        // The tail drops list numbering, indents and space before, and takes over the head's space
        // after, so the spacing between them is unchanged.
        tail.numId = null; tail.ilvl = 0; tail.hanging = 0; tail.firstLine = 0; tail.spaceBefore = 0
        tail.spaceAfter = p.spaceAfter
        p.spaceAfter = 0
        p.runs.lastOrNull { it.text.isNotEmpty() }?.let { last ->
            if (last.text.endsWith("\n")) last.text = last.text.dropLast(1)
        }
        return tail
    }

    /** The rows from `row` on move to a copy of the table placed right after it; the copy starts the page. */
    private fun cutTable(d: DeedDoc.Doc, t: DeedDoc.Table, row: Int): DeedDoc.Block {
        val tail = DocFiles.copyTable(d, t)
        // With 5 rows and row 2, the original keeps rows 0–1 and the copy keeps rows 2–4.
        repeat(t.rows.size - row) { t.rows.removeAt(row) }
        repeat(row) { tail.rows.removeAt(0) }
        // each half's merges are tidied after the cut
        t.tidyMerges()
        tail.tidyMerges()
        // Found by identity, since two blocks may compare equal.
        val at = d.blocks.indexOfFirst { it === t }
        d.blocks.add(at + 1, tail)
        return tail
    }

    /**
     * Moves a page break ending the paragraph before `b` into a page-break block of its own; a paragraph left without text is replaced by that block.
     */
    private fun pageBreakToBlock(d: DeedDoc.Doc, b: DeedDoc.Block) {
        val i = d.blocks.indexOfFirst { it === b }
        // Returns early when b is first or not in the list, since getOrNull gives null for a
        // negative index.
        val opener = d.blocks.getOrNull(i - 1) as? DeedDoc.Para ?: return
        val run = opener.runs.lastOrNull { it.text.isNotEmpty() } ?: return
        // A trailing form feed in the run is the page break being moved.
        if (!run.text.endsWith('\u000C')) return
        if (run.text.length == 1) opener.runs.removeAll { it === run }
        else { run.text = run.text.dropLast(1); run.rawXml = null }
        if (opener.runs.all { it.text.isEmpty() }) {
            // the paragraph held only the break: replace it, keeping its numbering and footer starts
            val page = DeedDoc.PageBreak()
            page.pageNumberStart = opener.pageNumberStart; page.footerStart = opener.footerStart
            d.blocks[i - 1] = page
            return
        }
        // Inserted at i, so the break sits between the opener and b.
        d.blocks.add(i, DeedDoc.PageBreak())
    }

    /** Whether the footer xml shows only the label followed by the page field; unparsable xml is not. */
    fun isPageNumberFooter(xml: String): Boolean {
        return try {
            val sb = StringBuilder()
            walkFooter(Ref.BooleanRef(), sb, MiniXml.parse(xml))
            fun String.norm() = filterNot { it.isWhitespace() }.lowercase()
            // Whitespace and case are ignored, so a label "page |" followed by a PAGE field gives
            // "page|{page}" on both sides.
            sb.toString().norm() == LABEL.norm() + FIELD
        } catch (e: Exception) {
            false
        }
    }

    /** Collects the footer's literal text, with page fields written as [FIELD] and field results skipped. */
    private fun walkFooter(inResult: Ref.BooleanRef, sb: StringBuilder, n: MiniXml.Node) {
        // The Ref carries the in-result state across recursion, because a field's separate and end
        // markers sit in different runs. Text between them is the cached page number, which is
        // skipped so it can't spoil the match.
        for (c in n.children) when (c.local) {
            "fldChar" -> when (c.attr("fldCharType")) {
                "separate" -> inResult.element = true
                "end" -> inResult.element = false
            }
            "t" -> if (!inResult.element) sb.append(c.text())
            "instrText" -> if (PAGE_FIELD.containsMatchIn(c.text())) sb.append(FIELD)
            "fldSimple" -> {
                val instr = c.attr("instr") ?: ""
                // A matched fldSimple's children are its result text, so they aren't walked.
                if (PAGE_FIELD.containsMatchIn(instr)) sb.append(FIELD) else walkFooter(inResult, sb, c)
            }
            // property elements hold no visible text
            "pPr", "rPr", "sdtPr" -> {}
            else -> walkFooter(inResult, sb, c)
        }
    }

    /** Matches a PAGE field instruction. */
    private val PAGE_FIELD = Regex("(^|\\s)PAGE(\\s|$)")

}
