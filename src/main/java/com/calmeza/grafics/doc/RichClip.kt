package com.calmeza.grafics.doc

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.lang.ref.WeakReference

/** Rich cut and copy: keeps the most recent cut as document parts
 *  (paragraphs, which may open or end inside a paragraph, tables and
 *  other blocks), carries it through the clipboard as a marker, and
 *  rebuilds it at the caret on paste. */
object RichClip {

    /** One piece of a fragment: runs of a paragraph, a table, or another block. */
    class Part(
        val runs: List<DeedDoc.Run>,
        /** Paragraph settings to apply: null=leave the paragraph alone. */
        val setting: DeedDoc.Para?,
        /** The part starts at a paragraph's own start. */
        val fromStart: Boolean,
        /** When set, the part is a table. */
        val table: DeedDoc.Table? = null,
        /** The part ends the paragraph it was cut from, so it may donate
         *  its settings. */
        val toEnd: Boolean = true,
        /** Any other block, kept whole. */
        val block: DeedDoc.Block? = null,
        /** The block's footer start, kept for whole documents. */
        val footerStart: FooterLine? = null
    )

    class Fragment(
        val parts: List<Part>,
        /** The plain text the fragment was cut as. */
        val plain: String,
        source: DeedDoc.Doc,
        /** The numbering its list ids refer to. */
        val numbering: Numbering = source.numbering,
        /** Pictures a part may carry. */
        val media: Map<String, ByteArray> = emptyMap()) {
        /** The document it came from, held weakly. */
        private val src = WeakReference(source)
        /** The source document's Word context, used to re-read tables. */
        private val word = source.word
        /**
         * This is null once the source document has been collected.
         */
        val source: DeedDoc.Doc? get() = src.get()
        /**
         * The test is object identity, not equal content.
         */
        fun from(d: DeedDoc.Doc): Boolean = src.get() === d
        /** A standalone copy of a table, re-read through its XML. */
        fun copyOf(t: DeedDoc.Table): DeedDoc.Table =
            DeedDoc.parse(DeedDoc.toXml(DeedDoc.Doc(arrayListOf(t))),
                word, HashMap(media), numbering)
                .blocks.filterIsInstance<DeedDoc.Table>().first()
        /** The fragment is a single table part: a cell selection. */
        val isCells: Boolean get() = parts.size == 1 && parts[0].table != null
    }

    /**
     * The marker starts with this string. Markers that begin otherwise do not decode.
     */
    private const val MAGIC = "WordEditorClip/1"
    /**
     * Only one cut is kept. Each copy replaces it, and an invalid range clears it.
     */
    private var last: Fragment? = null

    /** Keeps the selection from [a] at [ao] to [b] at [bo] as the current
     *  cut; [plain] is its text. An invalid range clears the cut. */
    fun copy(d: DeedDoc.Doc, a: DeedDoc.Run, ao: Int, b: DeedDoc.Run, bo: Int, plain: String) {
        val runs = d.runs()
        val i = runs.indexOfFirst { it === a }
        val j = runs.indexOfFirst { it === b }
        // This also covers b not found, since j is then -1 and so below i.
        if (i < 0 || j < i) { last = null; return }
        val ta = d.tableOf(a)
        if (ta != null && ta === d.tableOf(b)) {
            val la = ta.locate(a)!!
            val lb = ta.locate(b)!!
            if (la[0] == lb[0] && la[1] == lb[1]) {
                // Within one cell: just the selected text.
                val box = ta.rows[la[0]].cells[la[1]].runs
                val ia = box.indexOfFirst { it === a }
                val ib = box.indexOfFirst { it === b }
                val out = ArrayList<DeedDoc.Run>()
                for (n in ia..ib) {
                    val r = box[n]
                    // Runs with raw XML are not copied.
                    if (r.rawXml != null) continue
                    val from = if (n == ia) ao.coerceIn(0, r.text.length) else 0
                    val to = if (n == ib) bo.coerceIn(0, r.text.length) else r.text.length
                    if (to > from) out += r.like(r.text.substring(from, to)).also { it.paraBreak = false }
                }
                // Text from inside one cell neither opens nor closes a paragraph, so pasting it
                // never changes paragraph settings.
                last = Fragment(listOf(Part(out, null, false, toEnd = false)), plain, d)
                return
            }
            // Across cells of one table: the covered cells as a table.
            last = Fragment(listOf(Part(emptyList(), null, true, cellsOf(d, ta, la, lb))), plain, d)
            return
        }
        val ba = d.blockIndexOf(a)
        val bb = d.blockIndexOf(b)
        if (ba < 0 || bb < ba) { last = null; return }
        val parts = ArrayList<Part>()
        val media = HashMap<String, ByteArray>()
        for (k in ba..bb) {
            when (val blk = d.blocks[k]) {
                is DeedDoc.Table -> {
                    // If the cut's start run is not found in the table, the copy starts at its
                    // first row.
                    val first = if (k == ba) blk.locate(a)?.get(0) ?: 0 else 0
                    val lastRow = if (k == bb) blk.locate(b)?.get(0) ?: (blk.rows.size - 1)
                        else blk.rows.size - 1
                    val copy = DocFiles.copyTable(d, blk)
                    keepRows(copy, first, lastRow)
                    parts += Part(emptyList(), null, true, copy)
                }
                is DeedDoc.Para -> {
                    // Paragraphs after the first use -1 and those before the last use runs.size,
                    // so every run of inner paragraphs falls in the range.
                    val ia = if (k == ba) blk.runs.indexOfFirst { it === a } else -1
                    val ib = if (k == bb) blk.runs.indexOfFirst { it === b } else blk.runs.size
                    val out = ArrayList<DeedDoc.Run>()
                    for ((n, r) in blk.runs.withIndex()) {
                        if (n >= ia && n <= ib && r.rawXml == null) {
                            val from = if (n == ia) ao.coerceIn(0, r.text.length) else 0
                            // Only the end paragraph is cut at bo; elsewhere ib is runs.size and
                            // never matches a run index.
                            val to = if (n == ib && k == bb) bo.coerceIn(0, r.text.length) else r.text.length
                            if (to > from) out += r.like(r.text.substring(from, to)).also { it.paraBreak = false }
                        }
                    }
                    // Whether nothing of the paragraph lies before / after the selection.
                    val fromStart = if (k == ba) blk.runs.take(ia.coerceAtLeast(0)).all { it.text.isEmpty() }
                        && a.text.take(ao).isEmpty() else true
                    val toEnd = if (k == bb) blk.runs.drop(ib + 1).all { it.text.isEmpty() }
                        && b.text.drop(bo).isEmpty() else true
                    parts += Part(out, settingOf(blk), fromStart, toEnd = toEnd)
                }
                is DeedDoc.PageBreak -> parts += Part(emptyList(), null, true, block = DeedDoc.PageBreak())
                is DeedDoc.Picture -> {
                    // The picture's bytes travel with the fragment, so it can be pasted after the
                    // source document is gone.
                    d.media[blk.key]?.let { media[blk.key] = it }
                    parts += Part(emptyList(), null, true,
                        block = DeedDoc.Picture(blk.key, blk.widthTwips, blk.heightTwips, blk.align))
                }
                is DeedDoc.RawBlock -> {}
            }
        }
        last = Fragment(parts, plain, d, d.numbering, media)
    }

    /** The kept cut, if [text] is the text it was cut as. */
    fun matching(text: String): Fragment? =
        last?.takeIf { norm(it.plain) == norm(text) }
    /**
     * CRLF and lone CR become LF and trailing line breaks are ignored, so "a\r\n" and "a" count as
     * the same text.
     */
    private fun norm(s: String) = s.replace("\r\n", "\n").replace('\r', '\n').trimEnd('\n')

    /** The kept cut as clipboard marker bytes: its text and a document of its parts. */
    fun encode(): ByteArray? {
        val f = last ?: return null
        val doc = DeedDoc.Doc()
        val lists = HashMap<Int, Int?>()
        for (p in f.parts) {
            val t = p.table
            if (t != null) {
                // The table is re-read through XML, so the marker document shares no objects with
                // the source.
                val nt = f.copyOf(t)
                DocFiles.loosen(nt)
                doc.blocks += nt
                continue
            }
            val b = p.block
            if (b != null) {
                freshBlock(doc, f, b)?.let { doc.blocks += it }
                continue
            }
            val s = p.setting
            // Without settings, the paragraph gets 24 half-points (12 pt) Calibri.
            val np = DeedDoc.Para(emptySizeHalfPt = s?.emptySizeHalfPt ?: 24,
                emptyFont = s?.emptyFont ?: "Calibri")
            if (s != null) {
                np.takeSettingOf(s)
                np.pageBreakBefore = s.pageBreakBefore
                np.src = null
                // Lists are imported into the new document's numbering.
                np.numId = s.numId?.let { id ->
                    lists.getOrPut(id) { doc.numbering.importList(f.numbering, id) }
                }
                if (np.numId == null) np.ilvl = 0
            }
            for (r in p.runs) np.runs += r.like(r.text).apply { src = null }
            doc.blocks += np
        }
        val docx = DocFiles.bytes(doc, null)
        val bos = ByteArrayOutputStream()
        // Field order is the marker format: magic, the two flags, then length-prefixed UTF-8 text
        // and docx bytes. decode reads them back in the same order.
        DataOutputStream(bos).use { out ->
            out.writeUTF(MAGIC)
            // Whether the first part opens and the last part closes a paragraph.
            out.writeBoolean(f.parts.firstOrNull()?.fromStart ?: true)
            out.writeBoolean(f.parts.lastOrNull()?.toEnd ?: true)
            val txt = f.plain.toByteArray(Charsets.UTF_8)
            out.writeInt(txt.size); out.write(txt)
            out.writeInt(docx.size); out.write(docx)
        }
        return bos.toByteArray()
    }

    /** Reads marker bytes made by [encode]; null when they are not a marker
     *  or do not belong to [text]. */
    fun decode(bytes: ByteArray, text: String): Fragment? = try {
        DataInputStream(ByteArrayInputStream(bytes)).use { inp ->
            if (inp.readUTF() != MAGIC) return null
            val fromStart = inp.readBoolean(); val toEnd = inp.readBoolean()
            // A negative length or short data throws, and the catch below turns that into null.
            val pl = ByteArray(inp.readInt()); inp.readFully(pl)
            val plain = String(pl, Charsets.UTF_8)
            // The marker only counts for the text it was written with.
            if (norm(plain) != norm(text)) return null
            val db = ByteArray(inp.readInt()); inp.readFully(db)
            val doc = DocFiles.open(db)?.doc ?: return null
            // Only the outer ends of the marker take the stored flags; inner paragraphs are always
            // whole. With 3 paragraphs and both flags false, the first gets fromStart false, the
            // middle one is whole, and the last gets toEnd false.
            val count = doc.blocks.size
            val parts = doc.blocks.mapIndexedNotNull { bi, b ->
                when (b) {
                    is DeedDoc.Table -> Part(emptyList(), null, true, b)
                    is DeedDoc.PageBreak,
                    is DeedDoc.Picture -> Part(emptyList(), null, true, block = b)
                    is DeedDoc.Para -> Part(
                        b.runs.toList(), settingOf(b),
                        bi > 0 || fromStart, toEnd = bi < count - 1 || toEnd)
                    is DeedDoc.RawBlock -> null
                }
            }
            Fragment(parts, plain, doc,
                doc.numbering, doc.media.toMap())
        }
    } catch (_: Exception) { null }

    /** A fragment from Word's clipboard document [docx], whose text is [plain]. */
    fun fromWord(docx: ByteArray, plain: String): Fragment? {
        // Both a parse failure and an unreadable file give null.
        val doc = try { DocFiles.open(docx)?.doc } catch (_: Exception) { null } ?: return null
        val blocks = doc.blocks.filter { it !is DeedDoc.RawBlock }.toMutableList()
        // An empty last paragraph after a table is dropped unless Word
        // states its paragraph properties.
        (blocks.lastOrNull() as? DeedDoc.Para)?.let { p ->
            if (blocks.size > 1 && blocks[blocks.size - 2] is DeedDoc.Table
                && p.runs.all { it.text.isEmpty() } && !fromWordStated(p))
                // A blank paragraph after a table is removed only when its XML carries no
                // paragraph properties of its own.
                blocks.removeAt(blocks.size - 1)
        }
        if (blocks.isEmpty()) return null
        // Text ending in a line break ends with a whole paragraph.
        val endsWithMark = plain.endsWith("\n") || plain.endsWith("\r")
        val parts = ArrayList<Part>()
        for ((bi, b) in blocks.withIndex()) when (b) {
            is DeedDoc.Table -> parts += Part(emptyList(), null, true, b)
            is DeedDoc.PageBreak,
            is DeedDoc.Picture -> parts += Part(emptyList(), null, true, block = b)
            is DeedDoc.Para -> {
                // Only the last paragraph may be left open.
                val open = bi >= blocks.size - 1 && !endsWithMark && !fromWordStated(b)
                val runs = b.runs.filter { it.rawXml == null }
                parts += Part(runs, if (open) null else settingOf(b),
                    !open, toEnd = !open)
            }
            is DeedDoc.RawBlock -> {}
        }
        // The closing line break opens an empty paragraph after the last one.
        if (endsWithMark && blocks.last() is DeedDoc.Para)
            // A trailing line break adds an empty part that does not close, so text after the
            // caret starts a new paragraph.
            parts += Part(emptyList(), null, true, toEnd = false)
        return Fragment(parts, plain, doc, doc.numbering, doc.media.toMap())
    }

    /** A whole Word document as a fragment: every block, without the
     *  trailing empty paragraphs. */
    fun document(docx: ByteArray): Fragment? {
        val doc = try { DocFiles.open(docx)?.doc } catch (_: Exception) { null } ?: return null
        val blocks = doc.blocks.filter { it !is DeedDoc.RawBlock }.toMutableList()
        // At least one block always remains, even if it is blank.
        while (blocks.size > 1) {
            val p = blocks.last() as? DeedDoc.Para
            // Trimming stops at a non-paragraph, a paragraph holding raw XML runs, or one with
            // visible text. A whitespace-only paragraph is trimmed.
            if (p == null || p.runs.any { it.rawXml != null } || p.plainText().isNotBlank()) break
            blocks.removeAt(blocks.size - 1)
        }
        val parts = blocks.mapNotNull { b ->
            when (b) {
                is DeedDoc.Table -> Part(emptyList(), null, true, b,
                    footerStart = b.footerStart)
                is DeedDoc.PageBreak,
                is DeedDoc.Picture -> Part(emptyList(), null, true, block = b,
                    footerStart = b.footerStart)
                is DeedDoc.Para -> Part(b.runs.filter { it.rawXml == null },
                    settingOf(b), true, toEnd = true, footerStart = b.footerStart)
                is DeedDoc.RawBlock -> null
            }
        }
        if (parts.isEmpty()) return null
        for (p in parts) {
            val t = p.table ?: continue
            // These tables lose their lines, which otherwise come only from the style.
            if (ruledByWordsDefaultOnly(t)) t.borders = false
        }
        return Fragment(parts, "", doc, doc.numbering, doc.media.toMap())
    }

    /** Whether the table's lines come only from Word's "Table Grid" style:
     *  no table borders of its own and no cell edges set. */
    private fun ruledByWordsDefaultOnly(t: DeedDoc.Table): Boolean {
        val kids = t.src?.children ?: return false
        val style = kids.firstOrNull { it.first == "tblStyle" }?.second as? String
            ?: return false
        // The style value is matched with its quotes. Any table-level border element means the
        // table has lines of its own.
        if (!style.contains("\"TableGrid\"") || kids.any { it.first == "tblBorders" })
            return false
        return t.rows.all { row -> row.cells.all { it.edgeOn == 0 && it.edgeOff == 0 } }
    }

    /** The run where additions at the document's end go, after trimming
     *  trailing blank paragraphs to one; true when content other than a
     *  page break stands before it. */
    fun endForAdding(d: DeedDoc.Doc): Pair<DeedDoc.Run, Boolean> {
        // A paragraph counts as blank only with no page break before, no page-number or footer
        // start, and only empty runs without raw XML.
        fun blank(b: DeedDoc.Block) = b is DeedDoc.Para && !b.pageBreakBefore
            && b.pageNumberStart == null && b.footerStart == null
            && b.runs.all { it.text.isEmpty() && it.rawXml == null }
        var i = d.blocks.size
        while (i > 0 && blank(d.blocks[i - 1])) i--
        val before = d.blocks.getOrNull(i - 1)
        if (before != null && before !is DeedDoc.PageBreak) {
            // All but one of the trailing blank paragraphs are removed. With content in blocks
            // 0..4 and blanks at 5, 6 and 7, blocks 6 and 7 go.
            while (d.blocks.size > i + 1) d.blocks.removeAt(d.blocks.size - 1)
            // A new paragraph copies the size and font of the document's last run.
            val lastRun = d.runs().lastOrNull()
            val para = d.blocks.getOrNull(i) as? DeedDoc.Para
                ?: DeedDoc.Para(emptySizeHalfPt = lastRun?.sizeHalfPt ?: 24,
                    emptyFont = lastRun?.font ?: "Calibri").also { d.blocks.add(it) }
            return para.ensureRun() to true
        }
        // After a page break, or in a document of only blanks, the trailing blanks are not
        // trimmed.
        val para = d.blocks.getOrNull(i) as? DeedDoc.Para ?: run {
            val p = DeedDoc.Para()
            d.blocks.add(i, p)
            p
        }
        return para.ensureRun() to false
    }

    /** A copy of a page break or picture for [d], the picture's bytes
     *  stored in [d]'s media under a free key. */
    private fun freshBlock(d: DeedDoc.Doc, f: Fragment, b: DeedDoc.Block): DeedDoc.Block? =
        when (b) {
            is DeedDoc.PageBreak -> DeedDoc.PageBreak()
            is DeedDoc.Picture -> {
                val bytes = f.media[b.key] ?: d.media[b.key]
                if (bytes == null) null else {
                    var nk = if (b.key.startsWith("rIdDw")) b.key else DocFiles.newPictureKey(d)
                    var k = 1
                    // A key already holding different bytes gets a numbered name, while equal
                    // bytes reuse the key. "img.png" becomes "img-1.png", then "img-2.png". A key
                    // without a dot, like "pic", becomes "pic-1.png".
                    while (d.media[nk] != null && !d.media[nk].contentEquals(bytes))
                        nk = "${b.key.substringBeforeLast('.')}-${k++}.${b.key.substringAfterLast('.', "png")}"
                    d.media[nk] = bytes
                    DeedDoc.Picture(nk, b.widthTwips, b.heightTwips, b.align)
                }
            }
            else -> null
        }

    /** Where a pasted form begins: its top block, the block index it starts
     *  from, and the paragraph for the caret. */
    class FormTop(val top: DeedDoc.Block?, val from: Int, val caret: DeedDoc.Para?)

    /** The top of a fragment pasted at [line]: when the fragment opens with
     *  a picture or table and one follows the empty line, the line is
     *  removed, or on a new page shrunk to a minimal spacer. */
    fun topOfForm(d: DeedDoc.Doc, line: DeedDoc.Para?, f: Fragment, newPage: Boolean): FormTop {
        val i = d.blocks.indexOfFirst { it === line }
        val first = f.parts.firstOrNull()
        /**
         * Only a picture or table at the fragment's start lets the empty line be dropped.
         */
        val standsFirst = first != null && (first.block is DeedDoc.Picture || first.table != null)
        val after = d.blocks.getOrNull(i + 1)
        if (line == null || i < 0 || !standsFirst
                || after !is DeedDoc.Picture && after !is DeedDoc.Table)
            return FormTop(line, i, firstParaFrom(d, i))
        val empty = line.runs.none { it.text.isNotEmpty() || it.rawXml != null }
            && line.pageNumberStart == null
        if (!empty) return FormTop(line, i, firstParaFrom(d, i))
        if (!newPage) {
            d.blocks.removeAt(i)
            // After the removal, index i holds the picture or table that followed the line, so it
            // becomes the top.
            return FormTop(d.blocks[i], i, firstParaFrom(d, i))
        }
        line.runs.clear()
        /**
         * The spacer line is 2 half-points high with single line spacing (240 with "auto") and no
         * list, so it takes almost no room on the new page.
         */
        line.runs.add(DeedDoc.Run("", false, 2, line.emptyFont))
        line.emptySizeHalfPt = 2
        line.spaceBefore = 0
        line.spaceAfter = 0
        line.line = 240
        line.lineRule = "auto"
        line.numId = null
        line.ilvl = 0
        /**
         * The spacer stays, so the form starts one block further on.
         */
        return FormTop(line, i + 1, firstParaFrom(d, i + 1))
    }

    /** The first paragraph at or after block [k]. */
    private fun firstParaFrom(d: DeedDoc.Doc, k: Int): DeedDoc.Para? {
        if (k < 0) return null
        return d.blocks.drop(k).firstOrNull { it is DeedDoc.Para } as? DeedDoc.Para
    }

    /** Runs pasted within their own document keep src; in another document it is cleared. */
    internal fun pasteFresh(sameDoc: Boolean, r: DeedDoc.Run) = r.like(r.text).apply { if (!sameDoc) src = null }

    /** Pastes the fragment at the caret; returns the caret's new place. */
    fun paste(d: DeedDoc.Doc, f: Fragment, run: DeedDoc.Run, off: Int)
            : Pair<DeedDoc.Run, Int>? {
        val sameDoc = f.from(d)
        val fresh = PasteFresh(sameDoc)
        // List ids of another document are imported once each.
        val lists = HashMap<Int, Int?>()
        // List ids are kept within the same document. From elsewhere they are imported, and a
        // paragraph left without a list falls back to level 0.
        fun pasteSetting(p: DeedDoc.Para, s: DeedDoc.Para) {
            p.takeSettingOf(s)
            p.pageBreakBefore = s.pageBreakBefore
            if (!sameDoc) {
                p.src = null
                p.numId = s.numId?.let { nid ->
                    lists.getOrPut(nid) { d.numbering.importList(f.numbering, nid) }
                }
                if (p.numId == null) p.ilvl = 0
            }
        }
        // A cell selection fills the target's cells only when the cells it would cover are empty.
        // Otherwise it falls through to the block paste below, and outside any table it goes in as
        // a new table.
        if (f.isCells) {
            val cells = f.parts[0].table!!
            val target = d.tableOf(run)
                ?: return insertTableAt(d, freshTable(d, f, cells), run, off)
            // A caret run the table cannot locate ends the paste with null.
            val at = target.locate(run) ?: return null
            if (cellsEmpty(target, at, cells)) return pasteIntoCells(d, target, at, cells, fresh)
        }
        val parts = f.parts.filter {
            // Empty text parts are kept only among several parts, where they stand for paragraph
            // breaks. A lone empty part leaves nothing and the paste returns null.
            it.table != null || it.block != null || it.runs.isNotEmpty() || f.parts.size > 1 }
        if (parts.isEmpty()) return null
        fun pasteIsText(p: Part) = p.table == null && p.block == null
        val para = d.paraOf(run)
        // Anything but a single text part is pasted as blocks: the caret's
        // paragraph is split, the parts go in between.
        if (para != null && !(parts.size == 1 && pasteIsText(parts[0]))) {
            val at = d.blocks.indexOfFirst { it === para }
            val ri = para.runs.indexOfFirst { it === run }
            if (at < 0 || ri < 0) return null
            // The caret paragraph's settings are captured before a leading part may overwrite
            // them, so the tail and parts without settings keep the original ones.
            val keep = DeedDoc.Para().also { it.takeSettingOf(para) }
            // The tail starts at this run index. A caret inside a run splits it, and the second
            // half starts at ri + 1.
            val cut = when { off <= 0 -> ri; off >= run.text.length -> ri + 1
                else -> { d.splitAt(run, off); ri + 1 } }
            val tail = ArrayList(para.runs.subList(cut, para.runs.size))
            // A head with nothing visible lets the first part's settings replace the paragraph's
            // own.
            val emptyHead = para.runs.subList(0, cut).all { it.text.isEmpty() }
            while (para.runs.size > cut) para.runs.removeAt(para.runs.size - 1)
            // A leading text part joins the caret's paragraph, a trailing
            // one joins the tail.
            val head = parts.first().takeIf { pasteIsText(it) }
            // A single text part is never both head and last, so its runs are not pasted twice.
            val last = parts.last().takeIf { pasteIsText(it) && parts.size > 1 && it !== head }
            val mid = parts.filter { it !== head && it !== last }
            if (head != null) {
                if (emptyHead) {
                    para.runs.removeAll { it.text.isEmpty() }
                    head.setting?.let { pasteSetting(para, it) }
                }
                for (r in head.runs) para.runs += fresh(r)
            }
            // The caret paragraph is never left without a run.
            if (para.runs.isEmpty()) para.runs += run.like("")
            var pos = at + 1
            for (p in mid) {
                val pt = p.table
                if (pt != null) {
                    val t = freshTable(d, f, pt)
                    d.blocks.add(pos++, t); continue
                }
                val pb = p.block
                if (pb != null) {
                    freshBlock(d, f, pb)?.let { b -> d.blocks.add(pos++, b) }
                    continue
                }
                val s = p.setting
                val np = DeedDoc.Para(emptySizeHalfPt = s?.emptySizeHalfPt ?: run.sizeHalfPt,
                    emptyFont = s?.emptyFont ?: run.font)
                // Without settings of its own, a part takes those of the
                // caret's paragraph.
                if (s != null) pasteSetting(np, s) else np.takeSettingOf(keep)
                for (r in p.runs) np.runs += fresh(r)
                if (np.runs.isEmpty()) np.runs += run.like("")
                d.blocks.add(pos++, np)
            }
            val np = DeedDoc.Para(emptySizeHalfPt = run.sizeHalfPt, emptyFont = run.font).also {
                it.takeSettingOf(keep) }
            // The last part's settings apply when it closes its paragraph
            // and no text follows it.
            (last?.takeIf { it.toEnd && tail.all { it.text.isEmpty() } }?.setting)
                ?.let { pasteSetting(np, it)
                    np.emptySizeHalfPt = it.emptySizeHalfPt
                    np.emptyFont = it.emptyFont }
            val hd = (last?.runs?.map(fresh).orEmpty())
            np.runs += hd
            np.runs += tail
            if (np.runs.isEmpty()) np.runs += run.like("")
            d.blocks.add(pos, np)
            return hd.lastOrNull()?.let { it to it.text.length }
                ?: (np.runs.first() to 0)
        }
        // This is taken before the runs go in, because afterwards the paragraph is no longer
        // empty.
        val wasEmpty = para != null && para.runs.all { it.text.isEmpty() }
        // A single text part or no paragraph: everything goes in as runs,
        // parts separated by line breaks, table cells by tabs.
        val pieces = ArrayList<DeedDoc.Run>()
        // Pictures and page breaks are dropped here. Each later part is preceded by a line break
        // shaped like its first run, or like the caret run.
        parts.filter { it.block == null }.forEachIndexed { idx, p ->
            if (idx > 0) pieces += (p.runs.firstOrNull() ?: run).like("\n")
                .apply { if (!sameDoc) src = null }
            val t = p.table
            if (t != null) {
                t.rows.forEachIndexed { ri, row ->
                    if (ri > 0) pieces += run.like("\n")
                    row.cells.forEachIndexed { ci, c ->
                        if (ci > 0) pieces += run.like("\t")
                        for (r in c.runs) if (r.rawXml == null) pieces += fresh(r)
                    }
                }
            } else {
                for (r in p.runs) pieces += fresh(r)
            }
        }
        val result = insertRuns(d, run, off, pieces) ?: return null
        // An empty paragraph takes the settings of a part that opens a paragraph.
        if (para != null && wasEmpty && parts[0].fromStart) parts[0].setting?.let { pasteSetting(para, it) }
        return result
    }

    /** A fresh copy of the fragment's table, loosened when it comes from
     *  another document. */
    private fun freshTable(d: DeedDoc.Doc, f: Fragment, t: DeedDoc.Table): DeedDoc.Table {
        val nt = f.copyOf(t)
        // Tables pasted within their own document keep their ties; only tables from elsewhere are
        // loosened.
        if (!f.from(d)) DocFiles.loosen(nt)
        return nt
    }

    /** Whether the cells [cells] would cover, from [at] on, hold no text. */
    private fun cellsEmpty(target: DeedDoc.Table, at: IntArray, cells: DeedDoc.Table): Boolean {
        cells.rows.forEachIndexed { i, srow ->
            val row = target.rows.getOrNull(at[0] + i) ?: return@forEachIndexed
            for (j in 0 until srow.cells.size) {
                val c = row.cells.getOrNull(at[1] + j) ?: break
                if (c.runs.any { it.text.isNotEmpty() }) return false
            }
        }
        return true
    }

    /** Pastes a table into empty cells, from the cell where the caret is. */
    private fun pasteIntoCells(d: DeedDoc.Doc, target: DeedDoc.Table, at: IntArray,
                               cells: DeedDoc.Table, fresh: (DeedDoc.Run) -> DeedDoc.Run)
            : Pair<DeedDoc.Run, Int>? {
        var end: Pair<DeedDoc.Run, Int>? = null
        cells.rows.forEachIndexed { i, srow ->
            val r = at[0] + i
            // Rows are appended until row r exists.
            while (r >= target.rows.size)
                target.insertRow(target.rows.size, target.rows.size - 1)
            val row = target.rows[r]
            for ((j, sc) in srow.cells.withIndex()) {
                val c = row.cells.getOrNull(at[1] + j) ?: break
                // Cells merged into a neighbour are skipped, so the merge survives.
                if (target.mergedAway(r, at[1] + j)) continue
                val runs = sc.runs.filter { it.rawXml == null }.map(fresh)
                c.runs.clear()
                // An empty source cell still leaves one empty run, shaped like its first run or
                // else 24 half-points.
                if (runs.isEmpty()) c.runs += fresh(sc.runs.firstOrNull()
                    ?: DeedDoc.Run("", false, 24)).apply { text = "" }
                else c.runs += runs
                c.align = sc.align
                end = c.runs.last().let { it to it.text.length }
            }
        }
        // This is null when no cell was written.
        return end
    }

    /** Inserts a table at the caret: before the paragraph when the caret is
     *  at its start, after it at its end, otherwise splitting it. */
    private fun insertTableAt(d: DeedDoc.Doc, t: DeedDoc.Table,
        run: DeedDoc.Run, off: Int): Pair<DeedDoc.Run, Int>? {
        val para = d.paraOf(run) ?: return null
        val at = d.blocks.indexOfFirst { it === para }
        if (at < 0) return null
        // This counts characters before the caret in the paragraph. Runs "ab" and "cde" with the
        // caret at 1 in the second give 3.
        val before = para.runs.takeWhile { it !== run }.sumOf { it.text.length } +
            off.coerceIn(0, run.text.length)
        val total = para.runs.sumOf { it.text.length }
        when {
            total == 0 -> d.blocks.add(at, t)          // a table in an empty line
            before == 0 -> d.blocks.add(at, t)          // caret at the paragraph's start
            before >= total -> d.insertTable(t, at, run.sizeHalfPt, run.font)   // after the text
            else -> { val q = d.splitParagraph(run, off) ?: return null
                val qp = d.paraOf(q.first) ?: return null
                val i = d.blocks.indexOfFirst { it === qp }
                // The table goes before the paragraph that holds the split-off second half.
                d.blocks.add(i, t) }
        }
        return t.rows.lastOrNull()?.cells?.lastOrNull()?.runs?.lastOrNull()
            ?.let { it to it.text.length }
    }

    /** Inserts the runs at the caret; returns the place after the last one. */
    private fun insertRuns(d: DeedDoc.Doc, run: DeedDoc.Run, off: Int,
                           pieces: List<DeedDoc.Run>): Pair<DeedDoc.Run, Int>? {
        // With nothing to insert, the caret stays where it was.
        if (pieces.isEmpty()) return run to off
        val box = d.containerOf(run) ?: return null
        val i = box.indexOfFirst { it === run }
        if (i < 0) return null
        val at = when {
            off <= 0 -> i
            off >= run.text.length -> i + 1
            else -> { d.splitAt(run, off); i + 1 }
        }
        box.addAll(at, pieces)
        // An empty caret run is dropped once other runs have come in.
        if (run.text.isEmpty() && run.rawXml == null && box.size > pieces.size)
            box.removeAll { it === run }
        val last = pieces.last()
        return last to last.text.length
    }

    /** Whether the paragraph's source XML carries its own paragraph properties. */
    private fun fromWordStated(p: DeedDoc.Para) = p.rawXml?.contains("<w:pPr") == true

    /** An empty paragraph carrying the settings of [p]. */
    private fun settingOf(p: DeedDoc.Para) = DeedDoc.Para(
        emptySizeHalfPt = p.emptySizeHalfPt, emptyFont = p.emptyFont).also {
            it.takeSettingOf(p); it.pageBreakBefore = p.pageBreakBefore }

    /** A copy of the table cut to the rows between the two cells and, when
     *  they are in one row, to the grid columns they span. */
    private fun cellsOf(d: DeedDoc.Doc, t: DeedDoc.Table,
                        la: IntArray, lb: IntArray): DeedDoc.Table {
        val nt = DocFiles.copyTable(d, t)
        val first = minOf(la[0], lb[0]); val last = maxOf(la[0], lb[0])
        keepRows(nt, first, last)
        if (first == last) {
            val row = nt.rows[0]
            val c0 = minOf(la[1], lb[1]); val c1 = maxOf(la[1], lb[1])
            val g0 = nt.gridStart(row, c0)
            // This is the last grid column the end cell covers. A cell starting at grid column 2
            // with span 2 gives g1 = 3.
            val g1 = nt.gridStart(row, c1) + row.cells[c1].span - 1
            // Columns are deleted right to left, and the right side before the left, so g0 and g1
            // still name the same grid columns while deleting. With 5 grid columns, g0 1 and g1 2,
            // columns 4 and 3 go first, then column 0.
            for (g in nt.colWidths.size - 1 downTo g1 + 1) nt.deleteColumn(g)
            for (g in g0 - 1 downTo 0) nt.deleteColumn(g)
        }
        return nt
    }

    /** Keeps only rows [from]..[to] of the table. */
    private fun keepRows(t: DeedDoc.Table, from: Int, to: Int) {
        while (t.rows.size > to + 1) t.rows.removeAt(t.rows.size - 1)
        // Trailing rows go first so that row indices from..to still point at the same rows. The
        // leading count is capped so at least one row survives. With 5 rows, from 1 and to 2, rows
        // 3 and 4 are removed and then row 0, which leaves the old rows 1 and 2.
        repeat(from.coerceAtMost(t.rows.size - 1)) { t.rows.removeAt(0) }
        t.tidyMerges()
    }
}
