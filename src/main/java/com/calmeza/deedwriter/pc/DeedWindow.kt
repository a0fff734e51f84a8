package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.Docx
import com.calmeza.grafics.doc.DocxPackage
import com.calmeza.grafics.doc.FooterLine
import com.calmeza.grafics.doc.Footers
import com.calmeza.grafics.doc.RichClip
import com.calmeza.grafics.doc.TableDelete
import java.awt.BorderLayout
import java.awt.Graphics2D
import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.io.IOException
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JToolBar
import javax.swing.TransferHandler
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * A document window: the menus, the toolbar, the pages in a scroll pane and the status line.
 *
 * It owns the document, the package it came in and the file it is saved to, and every change
 * goes through [edit], which keeps the step for Undo, lays the pages out again and marks the
 * document changed.
 */
class DeedWindow : JFrame("Word Editor") {

    /** A question about the footer line of a page: the line it shows and the pages a new one could go on. */
    class FooterAsk(val page: Int, val pages: Int, val line: FooterLine?)

    private var doc: DeedDoc.Doc = DeedDoc.Doc()
    private var pkg: DocxPackage? = null
    /** The file Save writes; null until the document has one. */
    private var file: File? = null
    private var name = "Untitled"
    private var dirty = false
        set(v) { field = v; updateTitle() }

    private val sheet = SheetPanel(this)
    private val scroll = JScrollPane(sheet)
    private val status = StatusLabel()
    private val toolbar = JToolBar().apply { isFloatable = false; isRollover = true }

    // ---- the test's view of the window ----
    val testSheet: SheetPanel get() = sheet
    val testDoc: DeedDoc.Doc? get() = doc
    val testStatus: String get() = status.text
    val testDocName: String get() = name
    val testDirty: Boolean get() = dirty
    /** Answers the window's yes-or-no questions in place of the dialog, when set. */
    var testAsk: ((String) -> Boolean)? = null
    fun testUndo() = undo()
    fun testPaste() = paste()

    /** The clipboard that copies and pastes go through: the system's, unless a check sets its own. */
    var clipboard: () -> Clipboard = { Toolkit.getDefaultToolkit().systemClipboard }

    private val finder by lazy { FindReplace(this, sheet, { doc }, ::beginEdit, { endEdit(null) }, ::say) }
    fun testSave(f: File) { saveTo(f) }

    init {
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close()
        })
        scroll.viewport = ThemedViewport().also { it.view = sheet }
        scroll.border = null
        scroll.verticalScrollBar.unitIncrement = 24

        val fileMenu = JMenu("File").apply { setMnemonic('F') }
        fileMenu.add(item(action("control N", "New", "new") { DeedWindow().start(null) }))
        fileMenu.add(item(action("control O", "Open…", "open") { chooseAndOpen() }))
        fileMenu.add(RecentFiles.menu({ open(it) }, { tell(it) }))
        fileMenu.addSeparator()
        fileMenu.add(item(action("control S", "Save", "save") { save() }))
        fileMenu.add(item(action("control shift S", "Save As…", "save") { saveAs() }))
        fileMenu.addSeparator()
        fileMenu.add(item(action("control W", "Close", "close") { close() }))
        fileMenu.addSeparator()
        fileMenu.add(JMenuItem("About Word Editor").apply { addActionListener { showAbout() } })

        val editMenu = JMenu("Edit").apply { setMnemonic('E') }
        editMenu.add(item(action("control Z", "Undo", "undo") { undo() }))
        editMenu.add(item(action("control Y", "Redo", "redo") { redo() }))
        editMenu.addSeparator()
        editMenu.add(item(action("control X", "Cut", "cut") { cut() }))
        editMenu.add(item(action("control C", "Copy", "copy") { copy() }))
        editMenu.add(item(action("control V", "Paste", "paste") { paste() }))
        editMenu.add(item(action("control A", "Select all", "selectAll") { sheet.selectAll() }))
        editMenu.addSeparator()
        editMenu.add(item(action("control F", "Find…", "find") { finder.open(false) }))
        editMenu.add(item(action("control H", "Replace…", "find") { finder.open(true) }))
        editMenu.add(item(action("F3", "Find next", "find") { finder.findNext() }))

        jMenuBar = JMenuBar().apply { add(fileMenu); add(editMenu) }

        for (a in listOf(
            action(null, "New", "new") { DeedWindow().start(null) },
            action(null, "Open", "open") { chooseAndOpen() },
            action(null, "Save", "save") { save() },
        )) toolbar.add(a).apply { isFocusable = false }
        toolbar.addSeparator()
        for (a in listOf(action(null, "Undo", "undo") { undo() }, action(null, "Redo", "redo") { redo() }))
            toolbar.add(a).apply { isFocusable = false }

        val statusPanel = StatusPanel().apply {
            border = javax.swing.BorderFactory.createEmptyBorder(3, 10, 3, 10)
            add(status, BorderLayout.CENTER)
        }
        contentPane.add(toolbar, BorderLayout.NORTH)
        contentPane.add(scroll, BorderLayout.CENTER)
        contentPane.add(statusPanel, BorderLayout.SOUTH)

        // Documents dropped on the window open; pictures go in at the caret.
        val drop = object : TransferHandler() {
            override fun canImport(s: TransferSupport) = s.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
            override fun importData(s: TransferSupport): Boolean {
                if (!canImport(s)) return false
                @Suppress("UNCHECKED_CAST")
                val files = s.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                files.forEach { dropped(it) }
                return true
            }
        }
        sheet.transferHandler = drop
        scroll.transferHandler = drop
        updateTitle()
    }

    private fun action(accel: String?, label: String, icon: String, fn: () -> Unit) =
        KeyedAction(accel, label, fn, Icons.Vector(icon, 18))

    private fun item(a: KeyedAction) = JMenuItem(a).apply { if (a.getValue(javax.swing.Action.SMALL_ICON) != null) icon = null }

    /** Shows the window with [f] open, or a new blank document. */
    fun start(f: File?) {
        if (f == null || !load(f)) blank()
        setSize(1180, 860)
        setLocationRelativeTo(null)
        extendedState = MAXIMIZED_BOTH
        isVisible = true
        sheet.requestFocusInWindow()
    }

    private fun blank() {
        val opened = DocFiles.open(Docx.minimal())!!
        show(opened.doc, opened.pkg, null, "Untitled")
    }

    private fun show(d: DeedDoc.Doc, p: DocxPackage?, f: File?, n: String) {
        doc = d; pkg = p; file = f; name = n
        undos.clear(); redos.clear()
        sheet.doc = d
        dirty = false
        d.runs().firstOrNull()?.let { sheet.setCaret(it, 0, null) }
    }

    /** Reads [f] into this window; false, with the reason told, when it cannot be read. */
    private fun load(f: File): Boolean {
        val opened = try { DocFiles.open(f.readBytes()) } catch (e: IOException) { null }
        if (opened == null) {
            tell("${f.name} could not be opened: it is not a Word document or a PDF saved by Word Editor.")
            return false
        }
        show(opened.doc, opened.pkg, f, f.nameWithoutExtension)
        RecentFiles.add(f)
        say("Opened ${f.name}")
        return true
    }

    /** True once the window holds a document of its own: a file, or changes. */
    val holdsDocument: Boolean get() = file != null || dirty

    /** A file handed over by the system: into this window when it holds nothing, else a new one. */
    fun openFromSystem(f: File) {
        if (ExcelWindow.isSpreadsheet(f)) { ExcelWindow.open(f); return }
        if (holdsDocument) DeedWindow().start(f) else load(f)
    }

    /** Opens [f]: a spreadsheet in its own window, a document here when this one is empty. */
    private fun open(f: File) {
        if (ExcelWindow.isSpreadsheet(f)) { if (ExcelWindow.open(f) != null) RecentFiles.add(f); return }
        if (holdsDocument) DeedWindow().start(f) else load(f)
    }

    private fun dropped(f: File) {
        val n = f.name.lowercase()
        if (n.endsWith(".docx") || n.endsWith(".pdf") || ExcelWindow.isSpreadsheet(f)) open(f)
        else say("${f.name} is not a document Word Editor opens.")
    }

    private fun chooseAndOpen() {
        val ch = JFileChooser(RecentFiles.list().firstOrNull()?.parentFile)
        ch.fileFilter = FileNameExtensionFilter("Documents (.docx, .pdf, .xlsx)", "docx", "pdf", "xlsx")
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) open(ch.selectedFile)
    }

    // ---- saving ----

    /** Saves to the document's file, or asks for one; false when it was not saved. */
    private fun save(): Boolean {
        val f = file?.takeIf { it.name.endsWith(".docx", true) } ?: return saveAs()
        return saveTo(f)
    }

    private fun saveAs(): Boolean {
        val ch = JFileChooser(file?.parentFile ?: RecentFiles.list().firstOrNull()?.parentFile)
        ch.fileFilter = FileNameExtensionFilter("Word document (.docx)", "docx")
        ch.selectedFile = File(ch.currentDirectory, "$name.docx")
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false
        var f = ch.selectedFile
        if (!f.name.endsWith(".docx", true)) f = File(f.parentFile, f.name + ".docx")
        if (f.exists() && file?.absoluteFile != f.absoluteFile && JOptionPane.showConfirmDialog(this,
                "${f.name} is there already. Replace it?", "Save As", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false
        return saveTo(f)
    }

    /** Writes the document to [f] through a temporary file, so a failed save leaves the old one whole. */
    private fun saveTo(f: File): Boolean {
        return try {
            val bytes = DocFiles.bytes(doc, pkg)
            val tmp = File(f.absoluteFile.parentFile, f.name + ".part")
            tmp.writeBytes(bytes)
            if (f.exists() && !f.delete()) { tmp.delete(); throw IOException("${f.name} is open in another program — close it and try again.") }
            if (!tmp.renameTo(f)) throw IOException("could not write ${f.name}")
            // Saved once, the package is the one in the file.
            pkg = DocxPackage.read(bytes)
            file = f
            name = f.nameWithoutExtension
            dirty = false
            RecentFiles.add(f)
            say("Saved ${f.name}")
            true
        } catch (e: IOException) {
            tell("${f.name} was not saved: ${e.message}")
            false
        }
    }

    // ---- closing ----

    /** Whether the window may go: asks to save changes first. */
    private fun mayClose(): Boolean {
        if (!dirty) return true
        val q = "Save the changes to $name?"
        testAsk?.let { return if (it(q)) save() else true }
        return when (JOptionPane.showConfirmDialog(this, q, "Word Editor",
            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
            JOptionPane.YES_OPTION -> save()
            JOptionPane.NO_OPTION -> true
            else -> false
        }
    }

    /** Asked when the application quits: true when this window may close. */
    fun mayQuit(): Boolean = mayClose()

    private fun close() {
        if (!mayClose()) return
        dispose()
        exitIfNoWindowsLeft()
    }

    fun showAbout() {
        JOptionPane.showMessageDialog(this,
            "Word Editor\nDeeds, forms and letters, saved as Word documents and PDFs.\n\nJava ${System.getProperty("java.version")}",
            "About Word Editor", JOptionPane.INFORMATION_MESSAGE)
    }

    private fun updateTitle() {
        title = (if (dirty) "• " else "") + "$name — Word Editor"
    }

    /** A line in the status bar. */
    private fun say(s: String) { status.text = s }

    /** A message that needs an answer. */
    private fun tell(s: String) = JOptionPane.showMessageDialog(this, s, "Word Editor", JOptionPane.INFORMATION_MESSAGE)

    // ---- editing and undo ----

    /** A step to undo to: the document as XML, its footers, and the caret by run index. */
    private class Snap(val xml: String, val footers: Map<String, Footers.Own>, val run: Int, val off: Int)

    private val undos = ArrayDeque<Snap>()
    private val redos = ArrayDeque<Snap>()
    /** True while typed letters add to the step the first one began. */
    private var typing = false
    /** True while an edit runs, so its own caret moves do not end the typing step. */
    private var editing = false

    private fun snap(): Snap {
        val own = if (Footers.wears(doc)) Footers.plan(doc).parts
            .mapNotNull { p -> Footers.read(p.xml, doc.word)?.let { p.id to it } }.toMap() else emptyMap()
        return Snap(DeedDoc.toXml(doc), own, doc.runs().indexOfFirst { it === sheet.caretRun }, sheet.caretOffset)
    }

    private fun restore(s: Snap) {
        val d = DeedDoc.parse(s.xml, doc.word, doc.media, doc.numbering, s.footers)
        doc = d
        sheet.doc = d
        d.runs().getOrNull(s.run)?.let { sheet.setCaret(it, s.off, null) }
        dirty = true
        sheet.ensureCaretVisible()
    }

    /** Opens an undo step: the document as it is now. */
    private fun beginEdit() {
        typing = false
        undos.addLast(snap())
        if (undos.size > 300) undos.removeFirst()
        redos.clear()
    }

    /** Closes an edit: the pages laid out again, the document changed, [what] on the status line. */
    private fun endEdit(what: String?) {
        sheet.relayout()
        dirty = true
        what?.let { say(it) }
        sheet.ensureCaretVisible()
    }

    /** Runs [change] as one undo step. */
    private fun edit(what: String?, change: () -> Unit) {
        editing = true
        try {
            beginEdit()
            change()
        } finally {
            editing = false
        }
        endEdit(what)
    }

    private fun undo() = travel(undos, redos, "undo", "Undone.")
    private fun redo() = travel(redos, undos, "redo", "Redone.")

    /** Goes back to the last step of [from], keeping the document as it is now on [to]. */
    private fun travel(from: ArrayDeque<Snap>, to: ArrayDeque<Snap>, what: String, done: String) {
        val s = from.removeLastOrNull() ?: run { say("Nothing to $what."); return }
        to.addLast(snap())
        typing = false
        restore(s)
        say(done)
    }

    /** Called by the sheet whenever the caret moves. */
    internal fun caretMoved() {
        if (!editing) typing = false
    }

    private fun caret(to: Pair<DeedDoc.Run, Int>?) {
        to?.let { sheet.setCaret(it.first, it.second, null) }
    }

    /** Deletes the selection; returns where the caret goes, or null without a selection. */
    private fun deleteSelection(): Pair<DeedDoc.Run, Int>? {
        val s = sheet.selectionSpan() ?: return null
        return TableDelete.deleteSpan(doc, s[0] as DeedDoc.Run, s[1] as Int, s[2] as DeedDoc.Run, s[3] as Int, sheet.sheet)
    }

    /** Puts [s] in at the caret, in the caret run's format; a word and its space make one undo step. */
    internal fun typeText(s: String) {
        val run0 = sheet.caretRun ?: return
        if (!typing || sheet.selectionSpan() != null) beginEdit()
        editing = true
        try {
            val (run, off) = deleteSelection() ?: (run0 to sheet.caretOffset)
            caret(insert(run, off, s))
        } finally {
            editing = false
        }
        typing = !s.endsWith(" ") && s != "\t" && s != "\n"
        endEdit(null)
    }

    /** Inserts [s] at [off] in [run]; returns the caret after it. */
    private fun insert(run: DeedDoc.Run, off: Int, s: String): Pair<DeedDoc.Run, Int> {
        val box = doc.containerOf(run) ?: return run to off
        val at = box.indexOfFirst { it === run }
        // An object, or the end of a cell paragraph, keeps its own run: the text goes beside it.
        if (run.rawXml != null || run.paraBreak && off >= run.text.length) {
            val n = run.like(s).also { it.paraBreak = false }
            box.add(if (off > 0) at + 1 else at, n)
            return n to s.length
        }
        run.text = run.text.substring(0, off) + s + run.text.substring(off)
        return run to off + s.length
    }

    /** Backspace (-1) or Delete (1): the selection, else one character or word, across paragraph ends. */
    internal fun deleteKey(dir: Int, word: Boolean) {
        if (sheet.selectionSpan() != null) { edit(null) { caret(deleteSelection()) }; return }
        val run = sheet.caretRun ?: return
        val off = sheet.caretOffset
        val para = doc.paraOf(run)
        val atStart = para != null && para.runs.takeWhile { it !== run }.all { it.text.isEmpty() } && off == 0
        // Backspace at the start of a list item takes the number off first.
        if (dir < 0 && atStart && para!!.numId != null) { edit("List number taken off") { para.numId = null }; return }
        // Next to a page break or a picture, the key takes that block.
        if (para != null) {
            val i = doc.blocks.indexOfFirst { it === para }
            val atEnd = para.runs.dropWhile { it !== run }.drop(1).all { it.text.isEmpty() } && off >= run.text.length
            val side = if (dir < 0 && atStart) doc.blocks.getOrNull(i - 1) else if (dir > 0 && atEnd) doc.blocks.getOrNull(i + 1) else null
            if (side is DeedDoc.PageBreak || side is DeedDoc.Picture) {
                edit(if (side is DeedDoc.PageBreak) "Page break taken out" else "Picture taken out") {
                    doc.passOnPageNumber(side); doc.blocks.remove(side)
                }
                return
            }
        }
        val to = sheet.neighbour(dir, word) ?: return
        edit(null) {
            caret(if (dir < 0) TableDelete.deleteSpan(doc, to.first, to.second, run, off, sheet.sheet)
                else TableDelete.deleteSpan(doc, run, off, to.first, to.second, sheet.sheet))
        }
    }

    /** Enter: a new paragraph; with Shift a line break, with Ctrl a page break. */
    internal fun enterKey(shift: Boolean, ctrl: Boolean) {
        if (shift) { typeText("\n"); return }
        edit(if (ctrl) "Page break put in" else null) {
            val (run, off) = deleteSelection() ?: (sheet.caretRun ?: return@edit) to sheet.caretOffset
            val para = doc.paraOf(run)
            // Enter on an empty list item ends the list.
            if (!ctrl && para != null && para.numId != null && para.plainText().isEmpty()) { para.numId = null; return@edit }
            val next = doc.splitParagraph(run, off) ?: return@edit
            if (ctrl && para != null) doc.blocks.add(doc.blocks.indexOfFirst { it === para } + 1, DeedDoc.PageBreak())
            caret(next)
        }
    }

    // ---- the clipboard ----

    /** Our copy on the clipboard: the plain text, and the fragment's marker for Word Editor windows. */
    private class Copied(private val text: String, private val marker: ByteArray?) : Transferable {
        override fun getTransferDataFlavors() = listOfNotNull(DataFlavor.stringFlavor, marker?.let { FRAGMENT }).toTypedArray()
        override fun isDataFlavorSupported(f: DataFlavor) = f in transferDataFlavors
        override fun getTransferData(f: DataFlavor): Any = when {
            f == DataFlavor.stringFlavor -> text
            f == FRAGMENT && marker != null -> marker.inputStream()
            else -> throw UnsupportedFlavorException(f)
        }
    }

    /** Puts the selection on the clipboard; false when nothing is selected. */
    private fun copy(): Boolean {
        val s = sheet.selectionSpan() ?: run { say("Select something to copy first."); return false }
        val plain = sheet.selectedText()
        RichClip.copy(doc, s[0] as DeedDoc.Run, s[1] as Int, s[2] as DeedDoc.Run, s[3] as Int, plain)
        clipboard().setContents(Copied(plain, RichClip.encode()), null)
        say("Copied ${plain.length} character${if (plain.length == 1) "" else "s"}")
        return true
    }

    private fun cut() {
        if (copy()) edit("Cut") { caret(deleteSelection()) }
    }

    /** Pastes, in this order: a copy from Word, one from Word Editor, a picture, plain text. */
    private fun paste() {
        val cb = clipboard()
        val text = (try { cb.getData(DataFlavor.stringFlavor) as? String } catch (e: Exception) { null })
            ?.replace("\r\n", "\n")?.replace('\r', '\n').orEmpty()
        val word = try { WordPaste.fragment(cb, text) } catch (e: Exception) { null }
        if (word != null) { edit("Pasted from Word…") { pasteFragment(word) }; return }
        val own = (try { (cb.getData(FRAGMENT) as? java.io.InputStream)?.use { it.readBytes() } } catch (e: Exception) { null })
            ?.let { RichClip.decode(it, text) } ?: RichClip.matching(text)
        if (own != null) { edit("Pasted") { pasteFragment(own) }; return }
        val image = try { cb.getData(DataFlavor.imageFlavor) as? Image } catch (e: Exception) { null }
        if (image != null && text.isEmpty()) { insertPicture(Pictures.pngOf(image), "the picture"); return }
        if (text.isEmpty()) { say("There is nothing on the clipboard to paste."); return }
        edit("Pasted ${text.length} character${if (text.length == 1) "" else "s"}") { pasteFragment(plainFragment(text)) }
    }

    /** Plain text as a fragment in the caret's format: a paragraph a line. */
    private fun plainFragment(text: String): RichClip.Fragment {
        val run = sheet.caretRun ?: DeedDoc.Run("")
        val lines = text.split('\n')
        return RichClip.Fragment(lines.mapIndexed { i, l ->
            RichClip.Part(if (l.isEmpty()) emptyList() else listOf(run.like(l).also { it.paraBreak = false }),
                null, i > 0, toEnd = i < lines.size - 1)
        }, text, doc)
    }

    /** Puts [f] in at the caret, in place of the selection. */
    private fun pasteFragment(f: RichClip.Fragment) {
        val (run, off) = deleteSelection() ?: (sheet.caretRun ?: return) to sheet.caretOffset
        caret(RichClip.paste(doc, f, run, off))
    }

    /** Puts a picture in at the caret, as wide as its pixels at 96 to the inch but no wider than the text. */
    private fun insertPicture(raw: ByteArray, what: String) {
        val p = Pictures.prepare(raw) ?: run { say("Word Editor cannot read $what as a picture."); return }
        val text = doc.pageWidthTwips - doc.marginLeftTwips - doc.marginRightTwips
        var w = p.width * 15L
        var h = p.height * 15L
        if (w > text) { h = h * text / w; w = text.toLong() }
        val key = DocFiles.newPictureKey(doc)
        val part = RichClip.Part(emptyList(), null, true, block = DeedDoc.Picture(key, w.toInt(), h.toInt()))
        edit("Put in $what") { pasteFragment(RichClip.Fragment(listOf(part), "", doc, media = mapOf(key to p.bytes))) }
    }

    /** The sheet's right-click menu. */
    internal fun sheetMenu(e: MouseEvent) {
        val menu = JPopupMenu()
        menu.add(JMenuItem("Cut").apply { addActionListener { cut() } })
        menu.add(JMenuItem("Copy").apply { addActionListener { copy() } })
        menu.add(JMenuItem("Paste").apply { addActionListener { paste() } })
        menu.show(sheet, e.x, e.y)
    }

    /** A click on page [page] at ([x], [y]) in points: true when the window took it. */
    internal fun sheetClick(page: Int, x: Float, y: Float): Boolean = false

    /** Draws what the window adds over a page, in page points. */
    internal fun paintPage(g: Graphics2D, page: DeedLayout.Page) {}

    companion object {
        /** The clipboard flavor of a Word Editor copy: RichClip's marker bytes. */
        private val FRAGMENT = DataFlavor("application/x-word-editor-fragment;class=java.io.InputStream", "Word Editor fragment")
    }
}
