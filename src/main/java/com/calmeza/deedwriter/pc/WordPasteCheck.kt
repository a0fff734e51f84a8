package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.CompoundFile
import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.RichClip

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.io.File

import javax.swing.SwingUtilities

/**
 * Checks pasting a copy from Microsoft Word: each sample directory's copy is
 * pasted into the target document at an empty line, mid-clause and in a table
 * cell, saved and opened again; then the same copy goes through the window's
 * paste, its undo, and pastes of plain text and of an Embed Source that is not
 * a Word document.
 */
object WordPasteCheck {

    /**
     * Counts failed checks across all samples; the exit status depends on it.
     */
    private var fails = 0
    private fun expect(what: String, ok: Boolean, detail: String = "") {
        if (!ok) fails++
        println((if (ok) "  ok    " else "  FAIL  ") + what + (if (!ok && detail.isNotEmpty()) "   [$detail]" else ""))
    }

    /** The docx of a sample directory and the plain text beside it, or null when there is none. */
    private fun load(dir: File): Pair<ByteArray, String>? {
        File(dir, "Embed Source.bin").takeIf { it.isFile }?.let { es ->
            val docx = CompoundFile.stream(es.readBytes(), "Package") ?: return null
            val plain = String(File(dir, "#13.bin").readBytes(), Charsets.UTF_16LE)
                .substringBefore('\u0000')   // the text ends at the first zero
            // Line ends become "\n" to match text(d).
            return docx to plain.replace("\r\n", "\n")
        }
        File(dir, "p.docx").takeIf { it.isFile }?.let {
            return it.readBytes() to File(dir, "plain.txt").readText(Charsets.UTF_8)
                .removePrefix("\uFEFF").replace("\r\n", "\n")
        }
        return null
    }

    /**
     * Blocks join with "\n", table rows with "\n" and cells with "\t", so a sample's plain text
     * compares straight against this; at() has to build the same string for its offsets to line
     * up.
     */
    private fun text(d: DeedDoc.Doc): String = d.blocks.joinToString("\n") { b ->
        when (b) {
            is DeedDoc.Para -> b.plainText()
            is DeedDoc.Table -> b.rows.joinToString("\n") { it.cells.joinToString("\t") { c -> c.runs.joinToString("") { it.text } } }
            is DeedDoc.PageBreak -> "\u000C"
            else -> ""
        }
    }

    private fun face(r: DeedDoc.Run) =
        "${r.font}/${r.sizeHalfPt}/" + (if (r.bold) "b" else "") + (if (r.italic) "i" else "") +
            (if (r.underline) "u" else "") + (if (r.caps) "c" else "")

    private fun setting(p: DeedDoc.Para) =
        "${p.align} L${p.indentLeft} R${p.indentRight} H${p.hanging} F${p.firstLine} " +
            "B${p.spaceBefore} A${p.spaceAfter} ${p.line}${p.lineRule}"

    /** The label a paragraph shows on the page, or "" when it shows none. */
    private fun labelsOf(d: DeedDoc.Doc, paras: List<DeedDoc.Para>): List<String> {
        val pages = DeedLayout.paginate(d, Render.Measure()).pages
        return paras.map { p ->
            var text = ""
            for (pg in pages) {
                val first = pg.pieces.firstOrNull { it.para === p } ?: continue
                val labelPiece = pg.pieces.firstOrNull {
                    // A label piece has neither run nor paragraph, sits on the paragraph's first
                    // baseline within half a point, and lies to its left; only the first page
                    // holding the paragraph is searched.
                    it.run == null && it.para == null &&
                        kotlin.math.abs(it.baseline - first.baseline) < 0.5f && it.x < first.x
                }
                text = labelPiece?.text ?: ""; break
            }
            text
        }
    }

    /** The caret's position in text(d), or -1 when the run is not in the document. */
    private fun at(d: DeedDoc.Doc, run: DeedDoc.Run, off: Int): Int {
        // Builds text(d) with the same separators until the run is reached, so the result is an
        // index into a string taken from text(d) before the paste.
        val t = StringBuilder()
        d.blocks.forEachIndexed { k, b ->
            if (k > 0) t.append('\n')
            when (b) {
                is DeedDoc.Para -> for (r in b.runs) { if (r === run) return t.length + off; t.append(r.text) }
                is DeedDoc.Table -> b.rows.forEachIndexed { ri, row ->
                    if (ri > 0) t.append('\n')
                    row.cells.forEachIndexed { ci, c ->
                        if (ci > 0) t.append('\t')
                        for (r in c.runs) { if (r === run) return t.length + off; t.append(r.text) }
                    }
                }
                is DeedDoc.PageBreak -> t.append('\u000C')
                else -> {}
            }
        }
        return -1
    }

    fun live() {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        // An unreadable clipboard counts as no text.
        val text = try { cb.getData(DataFlavor.stringFlavor) as? String } catch (e: Exception) { null } ?: ""
        val es = try { WordPaste.embedSource(cb) } catch (e: Exception) { println("Embed Source: $e"); null }
        println("clipboard: ${text.length} characters of text; Embed Source: ${es?.size ?: "none"} bytes")
        val docx = es?.let { CompoundFile.stream(it, "Package") }
        println("Package in it: ${docx?.size ?: "none"} bytes")
        // exit does not return as far as the compiler knows; the return makes f non-null below.
        val f = WordPaste.fragment(cb, text)
            ?: run { println("FAIL  no copy from Word on the clipboard"); System.exit(1); return }
        val first = f.parts.firstOrNull { it.runs.isNotEmpty() }
        println(
            "PASS  a copy from Word: ${f.parts.size} parts; first line " +
            "\"${first?.runs?.joinToString("") { it.text }?.take(50)}\" ${first?.setting?.align}, " +
            "bold ${first?.runs?.all { it.bold || it.text.isBlank() }}, " +
            "${first?.runs?.firstOrNull()?.font} ${first?.runs?.firstOrNull()?.sizePt} pt")
        System.exit(0)
    }

    fun run(target: File, out: File, clips: List<File>) {
        out.mkdirs()
        println("Paste from Microsoft Word check")

        var firstClip: Pair<ByteArray, String>? = null
        for (dir in clips) {
            val clip = load(dir); expect("${dir.name}: Word's package read (${dir.listFiles()?.joinToString { it.name }})", clip != null)
            if (clip == null) continue
            if (dir.name == "s-paras") firstClip = clip
            val (docx, plain) = clip
            val src = DocFiles.open(docx)!!.doc
            val srcTables = src.blocks.count { it is DeedDoc.Table }   // tables in Word's copy

            val frag = RichClip.fromWord(docx, plain)
            expect("${dir.name}: read as a paste (${frag?.parts?.size} parts${if (frag?.isCells == true) ", cells" else ""})", frag != null)
            if (frag == null) continue

            for (where in listOf("empty line", "mid-clause", "table cell")) {
                // The target is opened again for every placement, so each paste starts from the
                // same document.
                val opened = DocFiles.open(target.readBytes())!!
                val d = opened.doc
                val label = "${dir.name} → $where"
                val (run, off) = when (where) {
                    "empty line" -> {     // the first empty line after the first words
                        val i = d.blocks.indexOfFirst { it is DeedDoc.Para && it.plainText().isNotBlank() }
                        val blank = d.blocks.drop(i + 1)
                            .firstOrNull { it is DeedDoc.Para && it.runs.all { r -> r.text.isEmpty() } } as DeedDoc.Para
                        // An empty paragraph may have no run, and the caret needs one to sit at
                        // offset 0.
                        blank.ensureRun() to 0
                    }
                    "mid-clause" -> {     // a long line, caret in the middle
                        val p = d.blocks.filterIsInstance<DeedDoc.Para>().first { p -> p.runs.any { it.text.length > 30 } }
                        // Offset 12 in a run longer than 30 characters keeps the caret inside the
                        // run, not at either end.
                        p.runs.first { it.text.length > 30 } to 12
                    }
                    else -> {
                        val t = d.blocks.filterIsInstance<DeedDoc.Table>()
                            .first { t -> t.rows.any { r -> r.cells.any { c -> c.runs.any { it.text.length > 4 } } } }
                        val c = t.rows.flatMap { it.cells }.first { it.runs.any { r -> r.text.length > 4 } }
                        c.runs.first { it.text.length > 4 } to 2
                    }
                }
                val before = text(d)
                // Taken before the paste, because the paste changes d and the run's place in it.
                val pos = at(d, run, off)
                val tablesBefore = d.blocks.count { it is DeedDoc.Table }
                val paraBefore = d.paraOf(run)
                val settingBefore = paraBefore?.let { setting(it) }
                // Decides below whether Word's first paragraph stands whole or merged into the
                // caret's line.
                val wasEmpty = paraBefore?.runs?.all { it.text.isEmpty() } ?: false

                val end = RichClip.paste(d, frag, run, off)
                expect("$label: pasted", end != null)

                // Without tables, the document reads as before with Word's text at the
                // caret; the sample made from p.docx alone also gains a line break.
                val after = text(d)
                if (srcTables == 0 && where != "table cell") {
                    val proxy = File(dir, "p.docx").isFile && !File(dir, "Embed Source.bin").isFile
                    // For example, before "abc", pos 1 and plain "X" give "aXbc", or "aX\nbc" for
                    // a sample made from p.docx alone.
                    val want = before.substring(0, pos) + plain +
                        (if (proxy) "\n" else "") + before.substring(pos)
                    expect("$label: the text is Word's, at the caret",
                        after == want, "diff at ${after.zip(want).indexOfFirst { it.first != it.second }}: " +
                            "…${after.drop(maxOf(0, after.zip(want).indexOfFirst { it.first != it.second } - 20)).take(60)}…")
                } else {
                    // With a table, or pasted into a cell, every line of Word's text is
                    // still somewhere in the document.
                    val lines = plain.split('\n', '\t').map { it.trim() }.filter { it.length > 3 }
                    val missing = lines.filter { !after.contains(it) }
                    expect("$label: every line of Word's text is in the document",
                        missing.isEmpty(), missing.take(3).joinToString(" | "))
                }

                // Every run keeps what Word shows in it, by what is in it.
                val have = d.runs().filter { it.text.isNotBlank() }
                    .map { "${it.text}|${face(it)}" }.toHashSet()
                // Runs holding only the object replacement character are left out of the
                // comparison.
                val srcRuns = src.runs().filter { it.text.isNotBlank() && it.text != "\uFFFC" }
                val lost = srcRuns.filter { "${it.text}|${face(it)}" !in have }
                expect("$label: every run keeps Word's font, size, bold, italic, underline (${srcRuns.size} runs)",
                    lost.isEmpty(), lost.take(3).joinToString(" | ") { "'${it.text.take(30)}' ${face(it)}" })

                // Paragraph settings and numbering; a fragment from cells has no whole
                // paragraph to compare.
                if (where != "table cell" && !frag.isCells) {
                    val paras = src.blocks.filterIsInstance<DeedDoc.Para>()
                    // Word's last paragraph joined the caret's line unless the plain text ends in
                    // a newline, and its first took the caret's paragraph unless that was empty,
                    // so neither is compared whole.
                    val whole = paras.dropLast(if (plain.endsWith("\n")) 0 else 1)
                        .drop(if (wasEmpty) 0 else 1)   // its first line took the caret's paragraph
                        .filter { it.plainText().isNotBlank() }
                    val targetParas = d.blocks.filterIsInstance<DeedDoc.Para>()
                    val wrong = whole.filter { s ->
                        // any paragraph of the document ending in its text, with the same setting, will do
                        targetParas.none {
                            // endsWith, because the caret's paragraph can keep its own text in
                            // front of Word's.
                            it.plainText().endsWith(s.plainText()) && setting(it) == setting(s)
                        }
                    }
                    expect("$label: each whole paragraph is set as in Word (${whole.size})",
                        wrong.isEmpty(), wrong.take(2).joinToString(" | ") {
                            "'${it.plainText().take(25)}' ${setting(it)} vs " +
                                "${targetParas.firstOrNull { p -> p.plainText().endsWith(it.plainText()) }
                                    ?.let(::setting) ?: "none"}"
                        })

                    // Words from inside one paragraph, without a setting of their own,
                    // leave the caret's line as it was.
                    if (paras.size == 1 && !plain.endsWith("\n")) {
                        // Without a pPr element the paragraph carries no setting of its own to
                        // bring in.
                        if (paras[0].rawXml?.contains("<w:pPr") != true) {
                            expect("$label: words out of a paragraph leave the line's setting as it was",
                                paraBefore?.let { setting(it) } == settingBefore)
                        }
                    }

                    // Word's numbered paragraphs stay numbered, in as many lists as Word had.
                    val listed = paras.drop(if (wasEmpty) 0 else 1).filter { it.numId != null && it.plainText().isNotBlank() }
                    if (listed.isNotEmpty()) {
                        // matched in order, from the caret's paragraph on
                        var from = targetParas.indexOfFirst { it === paraBefore }.coerceAtLeast(0)
                        val got = listed.mapNotNull { s ->
                            val k = (from until targetParas.size).firstOrNull { targetParas[it].plainText().endsWith(s.plainText()) }
                            if (k != null) from = k + 1
                            k?.let { targetParas[it] }
                        }
                        expect("$label: Word's ${listed.size} numbered paragraphs stay numbered, in one list",
                            got.size == listed.size && got.all { it.numId != null } &&
                                got.mapNotNull { it.numId }.toSet().size == listed.mapNotNull { it.numId }.toSet().size,
                            got.joinToString { "${it.numId}/${it.ilvl}" })
                        // and each shows a label of its own on the page
                        val labels = labelsOf(d, got)
                        expect("$label: …numbered on the page ${labels.joinToString(" ")}",
                            labels.size == got.size && labels.all { it.isNotBlank() } &&
                                labels.distinct().size == labels.size, labels.joinToString())
                    }
                }

                // Word's tables arrive as tables
                if (srcTables > 0 && where == "empty line") {
                    expect("$label: Word's table is a table here ($srcTables)",
                        d.blocks.count { it is DeedDoc.Table } == tablesBefore + srcTables,
                        "${d.blocks.count { it is DeedDoc.Table } - tablesBefore}")
                }

                // Saved, opened again, and saved once more
                val bytes = DocFiles.bytes(d, opened.pkg)
                val back = DocFiles.open(bytes)!!.doc
                expect("$label: saved and opened again, the same text", text(back) == after)
                // A second save of the reopened document must give the same XML, so saving reaches
                // a fixed point.
                val again = DocFiles.bytes(back, DocFiles.open(bytes)!!.pkg)
                expect("$label: and saved again, nothing changes",
                    DeedDoc.toXml(DocFiles.open(again)!!.doc) == DeedDoc.toXml(back))
                // Only the empty-line result is kept on disk, one file per sample.
                if (where == "empty line") File(out, "${dir.name}.docx").writeBytes(bytes)
            }
        }

        // Then the same through the window, on a clipboard of its own.
        val es = clips.map { File(it, "Embed Source.bin") }.firstOrNull { it.isFile && it.parentFile.name == "s-paras" }
            ?: clips.map { File(it, "Embed Source.bin") }.firstOrNull { it.isFile }
        if (es != null) {
            val plain = String(File(es.parentFile, "#13.bin").readBytes(), Charsets.UTF_16LE)
                .substringBefore('\u0000').replace("\r\n", "\n")
            val cb = Clipboard("check")
            lateinit var w: DeedWindow
            try {
                onEdt {
                    // Not focusable and placed off the screen, so the check does not take the
                    // user's focus.
                    w = DeedWindow(); w.focusableWindowState = false; w.setSize(1180, 900)
                    w.setLocation(-30000, -30000)     // off the screen
                    // The window pastes from this private clipboard, never the system one.
                    w.clipboard = { cb }
                    w.start(target)
                }
                Thread.sleep(400)
                onEdt {
                    caretOnBlank(w)
                    cb.setContents(WordPaste.Copy(plain, es.readBytes()), null)
                    w.testPaste()
                }
                // A later invokeAndWait runs after the events the paste put on the queue, so the
                // status is read once they have run.
                onEdt { expect("window: Ctrl+V with Word's copy says so", w.testStatus.startsWith("Pasted from Word"), w.testStatus) }
                onEdt {
                    // its first line came in bold and centred
                    val d = w.testDoc!!
                    val title = d.blocks.filterIsInstance<DeedDoc.Para>().firstOrNull {
                        it.plainText().startsWith(plain.substringBefore('\n').trim().take(20)) && it.align == "center"
                    }
                    expect("window: its first line came in centred and bold, as in Word",
                        title != null && title.runs.filter { !it.text.isBlank() }.all { it.bold })
                }
                onEdt { w.testUndo() }
                onEdt {
                    val d = w.testDoc!!
                    // Passes only if Word's first line is gone after the undo, or the target
                    // document held that line before the paste.
                    expect("window: one Undo takes the whole paste out", if (text(d).contains(plain.substringBefore('\n').trim().take(20))) {
                        text(DocFiles.open(target.readBytes())!!.doc).contains(plain.substringBefore('\n').trim().take(20))
                    } else true)
                }
                onEdt {      // and text with no Word copy beside it pastes as text
                    caretOnBlank(w); cb.setContents(StringSelection("Plain words from elsewhere"), null); w.testPaste()
                }
                // "Plain words from elsewhere" is 26 characters.
                onEdt { expect("window: text with no Word copy beside it is pasted as text", w.testStatus.startsWith("Pasted 26 character"), w.testStatus) }
                // and an Embed Source that is not a Word document pastes as its plain text
                onEdt {
                    caretOnBlank(w)
                    cb.setContents(WordPaste.Copy("A1\tB1", ByteArray(600) { 7 }), null)
                    w.testPaste()
                }
                // "A1\tB1" is 5 characters with the tab.
                onEdt { expect("window: an \"Embed Source\" that is not a Word document is pasted as its text", w.testStatus.startsWith("Pasted 5 character"), w.testStatus) }
            } finally {
                onEdt { w.dispose() }
            }
        }

        println(if (fails == 0) "PASS  paste from Word" else "FAIL  paste from Word: $fails")
        // Exits 1 when any check failed, so a calling script sees the result.
        System.exit(if (fails == 0) 0 else 1)
    }

    /**
     * Blocks until the block has run on the event thread; invokeAndWait throws if called from that
     * thread itself.
     */
    private fun onEdt(b: () -> Unit) = SwingUtilities.invokeAndWait(b)

    /** Puts the caret on the first empty line after the document's first words. */
    private fun caretOnBlank(w: DeedWindow) {
        val d = w.testDoc!!
        val i = d.blocks.indexOfFirst { it is DeedDoc.Para && it.plainText().isNotBlank() }
        val blank = d.blocks.drop(i + 1).filterIsInstance<DeedDoc.Para>()
            .first { p -> p.runs.all { it.text.isEmpty() } }
        w.testSheet.setCaret(blank.ensureRun(), 0, blank)
    }
}
