package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.Docx
import com.calmeza.grafics.doc.DocxPackage
import com.calmeza.grafics.doc.FooterLine
import com.calmeza.grafics.doc.Footers
import com.calmeza.grafics.doc.ListMenu
import com.calmeza.grafics.doc.Numbering
import com.calmeza.grafics.doc.PageNumbers
import com.calmeza.grafics.doc.ParaSpacing
import com.calmeza.grafics.doc.RichClip
import com.calmeza.grafics.doc.SpellWords
import com.calmeza.grafics.doc.TableDelete
import com.calmeza.grafics.doc.TextFace
import com.calmeza.grafics.doc.WordContext
import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Path2D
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
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JCheckBoxMenuItem
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.ScrollPaneConstants
import javax.swing.SpinnerNumberModel
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JToolBar
import javax.swing.TransferHandler
import javax.swing.event.MenuEvent
import javax.swing.event.MenuListener
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * A document window: the menus, the toolbar, the pages in a scroll pane and the status line.
 *
 * It owns the document, the package it came in and the file it is saved to, and every change
 * goes through [edit], which keeps the step for Undo, lays the pages out again and marks the
 * document changed.
 */
class DeedWindow : JFrame("Word Editor"), RulerHost {

    /**
     * A question about a page's footer: the line it shows, of [pages] pages, and its page number
     * when the click was on that. The answer gives the line and the pages it goes on, or the number.
     */
    class FooterAsk(val page: Int, val pages: Int, val line: FooterLine?, val number: Int?) {
        class Answer(val line: FooterLine?, val from: Int, val to: Int, val number: Int? = null)
    }

    /** Asks the footer questions: the footer dialog, unless a check answers them itself. */
    var footerAsk: (FooterAsk) -> FooterAsk.Answer? = { footerDialog(it) }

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
    private val hruler = HRuler(sheet, this)
    private val vruler = VRuler(sheet)
    /** The fonts offered: the common ones first, then the others installed. */
    private val fonts = Render.COMMON + Render.installedFamilies().filter { it !in Render.COMMON }
    private val fontBox = JComboBox(fonts.toTypedArray())
        .apply { isEditable = true; maximumRowCount = 20; prototypeDisplayValue = "Bookman Old Style" }
    private val sizeBox = JComboBox(arrayOf("8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48", "72"))
        .apply { isEditable = true; prototypeDisplayValue = "888" }
    /** The toolbar's character buttons, each with what it reads off a [TextFace]. */
    private val faceButtons = ArrayList<Pair<JToggleButton, (TextFace) -> Boolean>>()
    private val alignButtons = ArrayList<Pair<JToggleButton, String>>()
    /** Set while the boxes are brought in line with the caret, so that does not count as a choice. */
    private var quiet = false
    /** The table the user selected whole, which Delete takes whole. */
    private var selectedTable: DeedDoc.Table? = null

    // ---- the test's view of the window ----
    val testSheet: SheetPanel get() = sheet
    val testToolbar: JToolBar get() = toolbar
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

    private val pageNumberItem = JCheckBoxMenuItem("Page numbers").apply {
        addActionListener { setPageNumbers(isSelected) }
    }
    val testPageNumberItem: AbstractButton get() = pageNumberItem

    private val templatesMenu = JMenu("Templates").apply {
        setMnemonic('m')
        addMenuListener(object : MenuListener {
            // Filled as it opens, so a template made meanwhile shows as yours.
            override fun menuSelected(e: MenuEvent) { removeAll(); templateItems().forEach { add(it) } }
            override fun menuDeselected(e: MenuEvent) {}
            override fun menuCanceled(e: MenuEvent) {}
        })
    }
    val testTemplatesMenu: JMenu get() = templatesMenu
    private val templateButton = JButton(Icons.Vector("template", 18)).apply {
        toolTipText = "Templates: the forms, and your own"
        isFocusable = false
        addActionListener { templatePopup().show(this, 0, height) }
    }
    val testTemplateT: JButton get() = templateButton

    private val finder by lazy { FindReplace(this, sheet, { doc }, ::beginEdit, { endEdit(null) }, ::say) }
    fun testSave(f: File) { saveTo(f) }

    init {
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = close()
        })
        scroll.viewport = ThemedViewport().also { it.view = sheet }
        scroll.border = null
        scroll.setColumnHeaderView(hruler)
        scroll.setRowHeaderView(vruler)
        scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, TabKindButton())
        scroll.verticalScrollBar.unitIncrement = 24

        // The File and Edit actions the toolbar shows too.
        val newAction = action("control N", "New", "new") { DeedWindow().start(null) }
        val openAction = action("control O", "Open…", "open") { chooseAndOpen() }
        val saveAction = action("control S", "Save", "save") { save() }
        val pdfAction = action(null, "Save as PDF…", "pdf") { savePdf() }
        val printAction = action("control P", "Print…", "print") { print() }
        val shareAction = action(null, "Share…", "share") { share() }
        val wordAction = action(null, "Open in Microsoft Word", "word") { openInWord() }
        val undoAction = action("control Z", "Undo", "undo") { undo() }
        val redoAction = action("control Y", "Redo", "redo") { redo() }

        val fileMenu = JMenu("File").apply { setMnemonic('F') }
        fileMenu.add(item(newAction))
        fileMenu.add(item(openAction))
        fileMenu.add(RecentFiles.menu(::openFromSystem) { tell(it) })
        fileMenu.addSeparator()
        fileMenu.add(item(saveAction))
        fileMenu.add(item(action("control shift S", "Save As…", "save") { saveAs() }))
        fileMenu.add(item(pdfAction))
        fileMenu.addSeparator()
        fileMenu.add(item(printAction))
        fileMenu.add(item(shareAction))
        fileMenu.add(item(wordAction))
        fileMenu.addSeparator()
        fileMenu.add(item(action("control W", "Close", "close") { close() }))
        fileMenu.addSeparator()
        fileMenu.add(JMenuItem("About Word Editor").apply { addActionListener { showAbout() } })

        val editMenu = JMenu("Edit").apply { setMnemonic('E') }
        editMenu.add(item(undoAction))
        editMenu.add(item(redoAction))
        editMenu.addSeparator()
        editMenu.add(item(action("control X", "Cut", "cut") { cut() }))
        editMenu.add(item(action("control C", "Copy", "copy") { copy() }))
        editMenu.add(item(action("control V", "Paste", "paste") { paste() }))
        editMenu.add(item(action("control A", "Select all", "selectAll") { sheet.selectAll() }))
        editMenu.addSeparator()
        editMenu.add(item(action("control F", "Find…", "find") { finder.open(false) }))
        editMenu.add(item(action("control H", "Replace…", "find") { finder.open(true) }))
        editMenu.add(item(action("F3", "Find next", "find") { finder.findNext() }))

        val formatMenu = JMenu("Format").apply { setMnemonic('o') }
        formatMenu.add(item(action("control D", "Font…", "font") { fontDialog() }))
        formatMenu.add(item(action(null, "Paragraph…", "paragraph") { paragraphDialog() }))
        formatMenu.add(item(action(null, "Tabs…", "paragraph") { tabsDialog() }))
        formatMenu.addSeparator()
        for ((label, accel, icon, get, face) in FACES) {
            val a = action(accel, label, icon) { toggleFace(label, get, face) }
            formatMenu.add(item(a))
            faceButtons += JToggleButton(a).apply { text = null; toolTipText = label; isFocusable = false } to get
        }
        formatMenu.addSeparator()
        for ((align, label, icon, accel) in ALIGNS) {
            val a = action(accel, label, icon) { setAlign(align, label) }
            formatMenu.add(item(a))
            alignButtons += JToggleButton(a).apply { text = null; toolTipText = label; isFocusable = false } to align
        }
        val spacing = JMenu("Line spacing")
        for ((line, label) in LINES) spacing.add(JMenuItem(label).apply { addActionListener { setLineSpacing(line) } })
        formatMenu.add(spacing)
        val lists = JMenu("Lists")
        for ((label, style) in ListMenu.STYLES) lists.add(JMenuItem(label).apply { addActionListener { applyList(style) } })
        lists.addSeparator()
        lists.add(JMenuItem("No list").apply { addActionListener { removeList() } })
        lists.add(JMenuItem("Restart numbering").apply { addActionListener { restartList() } })
        formatMenu.add(lists)

        val insertMenu = JMenu("Insert").apply { setMnemonic('I') }
        insertMenu.add(item(action(null, "Table…", "table") { tableDialog() }))
        insertMenu.add(item(action(null, "Picture…", "picture") { pictureDialog() }))
        insertMenu.add(JMenuItem("Page break").apply { addActionListener { enterKey(false, true) } })
        insertMenu.addSeparator()
        insertMenu.add(pageNumberItem)

        val tableMenu = JMenu("Table").apply { setMnemonic('T') }
        tableMenu.add(JMenuItem("Borders on or off").apply { addActionListener { tableEdit("Borders") { it.borders = !it.hasBorders } } })
        tableMenu.add(JMenuItem("Table properties…").apply { addActionListener { tableProperties() } })
        tableMenu.addSeparator()
        tableMenu.add(JMenuItem("Insert row below").apply { addActionListener { insertRow() } })
        tableMenu.add(JMenuItem("Delete column").apply { addActionListener { deleteColumn() } })
        tableMenu.add(JMenuItem("Select table").apply { addActionListener { selectTable() } })

        val viewMenu = JMenu("View").apply { setMnemonic('V') }
        viewMenu.add(item(action("control ADD", "Zoom in", "zoomIn") { zoom(1.25f) }))
        viewMenu.add(item(action("control MINUS", "Zoom out", "zoomOut") { zoom(0.8f) }))
        viewMenu.addSeparator()
        val black = JCheckBoxMenuItem("Black paper", Theme.blackPaper).apply {
            isEnabled = Theme.dark
            addActionListener { Theme.blackPaper = isSelected }
        }
        viewMenu.add(JCheckBoxMenuItem("Dark mode", Theme.dark).apply {
            addActionListener { Theme.set(isSelected); black.isEnabled = isSelected }
        })
        viewMenu.add(black)
        viewMenu.add(JCheckBoxMenuItem("Check spelling", Spelling.enabled).apply {
            addActionListener { Spelling.enabled = isSelected; sheet.repaint() }
        })
        // The right-click menu of Windows' Explorer, and the shortcuts: there only.
        val windows = JMenu("Windows").apply { isVisible = Platform.isWindows }
        windows.add(JMenuItem("Add “Open with Word Editor” to the right-click menu").apply { addActionListener { register(false) } })
        windows.add(JMenuItem("Take “Open with Word Editor” off the right-click menu").apply { addActionListener { register(true) } })
        windows.add(JMenuItem("Make the Word Editor shortcuts").apply { addActionListener { shortcuts() } })
        viewMenu.add(windows)

        jMenuBar = JMenuBar().apply {
            add(fileMenu); add(templatesMenu); add(editMenu); add(formatMenu); add(insertMenu); add(tableMenu); add(viewMenu)
        }

        for (a in listOf(newAction, openAction, saveAction, pdfAction, printAction, shareAction, wordAction))
            toolbar.add(a).apply { isFocusable = false; toolTipText = a.getValue(javax.swing.Action.NAME) as String }
        toolbar.add(templateButton)
        toolbar.addSeparator()
        for (a in listOf(undoAction, redoAction)) toolbar.add(a).apply { isFocusable = false }
        toolbar.addSeparator()
        fontBox.maximumSize = fontBox.preferredSize
        sizeBox.maximumSize = sizeBox.preferredSize
        // Enter in a box fires its choice, then "comboBoxEdited" with the same value: one step a choice.
        fontBox.addActionListener { if (!quiet && it.actionCommand != "comboBoxEdited") (fontBox.selectedItem as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { applyFace(TextFace(font = it), "Font $it") } }
        sizeBox.addActionListener { if (!quiet && it.actionCommand != "comboBoxEdited") (sizeBox.selectedItem as? String)?.trim()?.toIntOrNull()?.takeIf { it in 1..200 }
            ?.let { applyFace(TextFace(sizePt = it), "Size $it pt") } }
        toolbar.add(fontBox); toolbar.add(sizeBox)
        toolbar.addSeparator()
        faceButtons.forEach { toolbar.add(it.first) }
        toolbar.addSeparator()
        alignButtons.forEach { toolbar.add(it.first) }
        val lineButton = toolbar.componentCount
        toolbar.add(action(null, "Line spacing", "lineSpacing") {
            JPopupMenu().apply { for ((line, label) in LINES) add(JMenuItem(label).apply { addActionListener { setLineSpacing(line) } }) }
                .show(toolbar, toolbar.getComponent(lineButton).x, toolbar.height)
        }).apply { isFocusable = false }
        toolbar.addSeparator()
        toolbar.add(action(null, "Numbered list", "numbered") { toggleList(Numbering.ListStyle.NUMBER) }).isFocusable = false
        toolbar.add(action(null, "Bulleted list", "bulleted") { toggleList(Numbering.ListStyle.BULLET) }).isFocusable = false
        toolbar.add(action(null, "Insert table", "table") { tableDialog() }).isFocusable = false
        toolbar.add(action(null, "Insert picture", "picture") { pictureDialog() }).isFocusable = false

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
        appear()
    }

    private fun appear() {
        // A size given before keeps; the window opens maximised over it.
        if (width == 0) { setSize(1180, 860); setLocationRelativeTo(null) }
        extendedState = MAXIMIZED_BOTH
        isVisible = true
        sheet.requestFocusInWindow()
        Spelling.load { sheet.repaint() }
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
        pageNumberItem.isSelected = d.pageNumbers
        d.runs().firstOrNull()?.let { sheet.setCaret(it, 0, null) }
    }

    /** The document in [f]; null, with the reason told, when it cannot be read. */
    private fun read(f: File): DocFiles.Opened? =
        (try { DocFiles.open(f.readBytes()) } catch (e: IOException) { null })
            ?: run { tell("${f.name} could not be opened: it is not a Word document or a PDF saved by Word Editor."); null }

    /** Shows [f] in this window; false when it cannot be read. */
    private fun load(f: File, opened: DocFiles.Opened? = read(f)): Boolean {
        if (opened == null) return false
        show(opened.doc, opened.pkg, f, f.nameWithoutExtension)
        RecentFiles.add(f)
        say("Opened ${f.name}")
        return true
    }

    /** True once the window holds a document of its own: a file, or changes. */
    val holdsDocument: Boolean get() = file != null || dirty

    /**
     * Opens [f], handed over by the system or chosen here: a spreadsheet in its own window, a
     * document in this one when it holds nothing, else in a new one.
     */
    fun openFromSystem(f: File) {
        if (ExcelWindow.isSpreadsheet(f)) { ExcelWindow.open(f); return }
        if (!holdsDocument) { load(f); return }
        // A new window only for a file that can be read.
        val opened = read(f) ?: return
        DeedWindow().apply { load(f, opened); appear() }
    }

    private fun dropped(f: File) {
        val n = f.name.lowercase()
        if (Pictures.isPictureFile(f)) insertPicture(f.readBytes(), f.name)
        else if (n.endsWith(".docx") || n.endsWith(".pdf") || ExcelWindow.isSpreadsheet(f)) openFromSystem(f)
        else say("${f.name} is not a document Word Editor opens.")
    }

    /** A file chooser for [filter], in the document's folder, else the last file's. */
    private fun chooser(filter: FileNameExtensionFilter) =
        JFileChooser(file?.parentFile ?: RecentFiles.list().firstOrNull()?.parentFile).apply { fileFilter = filter }

    private fun chooseAndOpen() {
        val ch = chooser(FileNameExtensionFilter("Documents (.docx, .pdf, .xlsx)", "docx", "pdf", "xlsx"))
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) openFromSystem(ch.selectedFile)
    }

    // ---- saving ----

    /** Saves to the document's file, or asks for one; false when it was not saved. */
    private fun save(): Boolean {
        val f = file ?: return saveAs()
        // A document opened from its PDF is saved as that PDF again.
        if (f.name.endsWith(".pdf", true)) return writePdf(f)
        return saveTo(f)
    }

    private fun saveAs(): Boolean {
        val ch = chooser(FileNameExtensionFilter("Word document (.docx)", "docx"))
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
    private class Snap(val xml: String, val footers: Map<String, Footers.Own>, val runIndex: Int, val off: Int)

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
        d.runs().getOrNull(s.runIndex)?.let { sheet.setCaret(it, s.off, null) }
        pageNumberItem.isSelected = d.pageNumbers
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

    /** Closes an edit: the pages laid out again, the boxes and rulers shown anew, the document changed, [what] on the status line. */
    private fun endEdit(what: String?) {
        sheet.relayout()
        showFormat(); hruler.repaint(); vruler.repaint()
        pageNumberItem.isSelected = doc.pageNumbers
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
        // Within an edit, endEdit shows the format once the change is done.
        if (!editing) { typing = false; selectedTable = null; showFormat() }
        hruler.repaint()
    }

    private fun caret(to: Pair<DeedDoc.Run, Int>?) {
        to?.let { sheet.setCaret(it.first, it.second, null) }
    }

    /** Deletes the selection; returns where the caret goes, or null without a selection. */
    private fun deleteSelection(): Pair<DeedDoc.Run, Int>? {
        val s = sheet.selectionSpan() ?: return null
        return TableDelete.deleteSpan(doc, s[0] as DeedDoc.Run, s[1] as Int, s[2] as DeedDoc.Run, s[3] as Int, sheet.sheet, selectedTable)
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
        // "1. ", "a) ", "* " and the like typed at a paragraph's start begin a list, as a step of its own.
        val para = sheet.caretPara
        val style = if (s == " " && para != null && para.numId == null) ListMenu.AUTO[para.plainText()] else null
        if (style != null && para!!.runs.last() === sheet.caretRun && sheet.caretOffset == sheet.caretRun!!.text.length)
            edit("A list begun — Undo takes it back to what was typed") {
                para.runs.forEach { it.text = "" }
                listOn(listOf(para), style)
                caret(para.runs.first() to 0)
            }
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
        edit(null) {
            val (run, off) = deleteSelection() ?: (sheet.caretRun ?: return@edit) to sheet.caretOffset
            val para = doc.paraOf(run)
            // Enter on an empty list item ends the list.
            if (!ctrl && para != null && para.numId != null && para.plainText().isEmpty()) { para.numId = null; return@edit }
            val next = doc.splitParagraph(run, off) ?: return@edit
            if (ctrl && para != null) { doc.blocks.add(doc.blocks.indexOfFirst { it === para } + 1, DeedDoc.PageBreak()); say("Page break put in") }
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
        val text = rulerTextWidthTwips
        var w = p.width * 15L
        var h = p.height * 15L
        if (w > text) { h = h * text / w; w = text.toLong() }
        val key = DocFiles.newPictureKey(doc)
        val part = RichClip.Part(emptyList(), null, true, block = DeedDoc.Picture(key, w.toInt(), h.toInt()))
        edit("Put in $what") { pasteFragment(RichClip.Fragment(listOf(part), "", doc, media = mapOf(key to p.bytes))) }
    }

    // ---- formatting ----

    /** The top-level paragraphs the selection covers, or the caret's. */
    private fun selectedParas(): List<DeedDoc.Para> {
        val s = sheet.selectionSpan()
        if (s == null) return listOfNotNull(sheet.caretPara)
        val from = doc.blockIndexOf(s[0] as DeedDoc.Run)
        val to = doc.blockIndexOf(s[2] as DeedDoc.Run)
        return doc.blocks.subList(from, to + 1).filterIsInstance<DeedDoc.Para>()
    }

    /** The runs the selection covers, cut at its ends, and selected again as they now are. */
    private fun selectionRuns(): List<DeedDoc.Run> {
        val s = sheet.selectionSpan() ?: return emptyList()
        var a = s[0] as DeedDoc.Run; val ao = s[1] as Int
        var b = s[2] as DeedDoc.Run; val bo = s[3] as Int
        // Ends that touch nothing of their run leave it out.
        val skipFirst = a !== b && ao >= a.text.length
        val skipLast = a !== b && bo <= 0
        // The end is cut first, so the start's offset still holds in a run they share.
        if (bo in 1 until b.text.length) doc.splitAt(b, bo)
        if (ao in 1 until a.text.length) doc.splitAt(a, ao).let { if (b === a) b = it; a = it }
        val runs = doc.runs()
        val out = runs.subList(runs.indexOfFirst { it === a }, runs.indexOfFirst { it === b } + 1)
            .drop(if (skipFirst) 1 else 0).dropLast(if (skipLast) 1 else 0).filter { it.rawXml == null }
        if (out.isNotEmpty()) sheet.setSelection(out.first(), 0, out.last(), out.last().text.length)
        return out
    }

    /** Lays [face] over the selection; with none, over an empty line's mark or what is typed next. */
    private fun applyFace(face: TextFace, what: String) {
        val run = sheet.caretRun ?: return
        edit(what) {
            if (sheet.selectionSpan() != null) { selectionRuns().forEach { face.applyTo(it) }; return@edit }
            val para = doc.paraOf(run)
            if (para != null && para.plainText().isEmpty()) {
                face.applyToMark(para)
                para.runs.forEach { face.applyTo(it) }
                return@edit
            }
            // An empty run of the new face at the caret takes what is typed next.
            val box = doc.containerOf(run) ?: return@edit
            val off = sheet.caretOffset
            val at = box.indexOfFirst { it === run } + if (off > 0) 1 else 0
            if (off > 0 && off < run.text.length) doc.splitAt(run, off)
            val n = run.like("").also { it.paraBreak = false; face.applyTo(it) }
            box.add(at, n)
            caret(n to 0)
        }
        sheet.requestFocusInWindow()
    }

    /** The face of the selection, or of the caret's run. */
    private fun faceNow(): TextFace {
        val s = sheet.selectionSpan()
        val runs = if (s != null) doc.runs().let { r -> r.subList(r.indexOfFirst { it === s[0] }, r.indexOfFirst { it === s[2] } + 1) }
            .filter { it.text.isNotEmpty() } else listOfNotNull(sheet.caretRun)
        return TextFace.of(runs)
    }

    private fun toggleFace(label: String, get: (TextFace) -> Boolean, make: (Boolean) -> TextFace) {
        val on = !get(faceNow())
        applyFace(make(on), "$label ${if (on) "on" else "off"}")
    }

    /** Brings the font and size boxes and the format buttons in line with the caret. */
    private fun showFormat() {
        val face = faceNow()
        quiet = true
        fontBox.selectedItem = face.font ?: ""
        sizeBox.selectedItem = face.sizePt?.toString() ?: ""
        quiet = false
        faceButtons.forEach { (b, get) -> b.isSelected = get(face) }
        val align = selectedParas().firstOrNull()?.align ?: sheet.caretRun?.let { r -> doc.tableOf(r)?.let { cellOf(it, r).align } }
        alignButtons.forEach { (b, a) -> b.isSelected = a == align }
    }

    private fun fontDialog() {
        val face = FontDialog(this, faceNow(), fonts,
            sheet.selectedText().take(40).ifBlank { "The quick brown fox" }).ask() ?: return
        if (!face.isEmpty()) applyFace(face, "Font set")
    }

    private fun cellOf(t: DeedDoc.Table, r: DeedDoc.Run) = t.locate(r)!!.let { t.rows[it[0]].cells[it[1]] }

    private fun setAlign(align: String, label: String) {
        val run = sheet.caretRun ?: return
        val t = doc.tableOf(run)
        edit(label) { if (t != null) cellOf(t, run).align = align else selectedParas().forEach { it.align = align } }
    }

    /** Single, 1.5 or Double over the selected paragraphs, the space between them taken out. */
    private fun setLineSpacing(line: Int) {
        val paras = selectedParas().ifEmpty { return }
        var gaps = 0
        edit(null) { gaps = ParaSpacing.setLine(paras, line, "auto") }
        say("Line spacing ${LINES.first { it.first == line }.second}" + ParaSpacing.note(gaps))
    }

    /** The toolbar's line spacing: 240 Single, 360 1.5 lines, 480 Double. */
    fun testLineSpacing(line: Int) = setLineSpacing(line)

    private fun paragraphDialog() {
        val p = selectedParas().firstOrNull() ?: return
        ParagraphDialogs.paragraph(this, p) { tabsDialog() }?.let { applyParagraph(it) }
    }

    /** As OK in the Paragraph dialog: what was changed there goes to every selected paragraph. */
    fun testParagraph(s: ParagraphDialogs.ParaSettings) = applyParagraph(s)

    private fun applyParagraph(s: ParagraphDialogs.ParaSettings) {
        val paras = selectedParas()
        val p = paras.firstOrNull() ?: return
        // The dialog showed the first paragraph: a value that differs from it was typed there.
        val align = s.align != p.align
        val indents = s.left != p.indentLeft || s.right != p.indentRight
        val lead = s.firstLine != p.firstLine || s.hanging != p.hanging
        val before = s.before != p.spaceBefore
        val after = s.after != p.spaceAfter
        var gaps = 0
        edit(null) {
            for (q in paras) {
                if (align) q.align = s.align
                if (indents) { q.indentLeft = s.left; q.indentRight = s.right }
                if (lead) { q.firstLine = s.firstLine; q.hanging = s.hanging }
                if (before) q.spaceBefore = s.before
                if (after) q.spaceAfter = s.after
            }
            if (s.lineTouched) gaps = ParaSpacing.setLine(paras, s.line, s.lineRule, keepBefore = before, keepAfter = after)
        }
        say("Paragraph set" + ParaSpacing.note(gaps))
    }

    private fun tabsDialog() {
        val paras = selectedParas().ifEmpty { return }
        val stops = ParagraphDialogs.tabs(this, paras.first().tabs) ?: return
        edit("Tab stops set") { paras.forEach { it.tabs = stops } }
    }

    // ---- lists ----

    /** Puts [paras] in a list of [style]: the list just before them when it is one, else a new one. */
    private fun listOn(paras: List<DeedDoc.Para>, style: Numbering.ListStyle) {
        val first = doc.blocks.indexOfFirst { it === paras.first() }
        val prev = doc.blocks.getOrNull(first - 1) as? DeedDoc.Para
        val id = prev?.numId?.takeIf { doc.numbering.styleOf(it) == style } ?: doc.numbering.newList(style)
        for (p in paras) {
            val level = doc.numbering.level(id, p.ilvl) ?: doc.numbering.level(id, 0)
            p.numId = id
            p.indentLeft = level?.p?.left ?: 720
            p.hanging = level?.p?.hanging ?: 360
            p.firstLine = 0
        }
    }

    private fun applyList(style: Numbering.ListStyle) {
        val paras = selectedParas().ifEmpty { return }
        edit("List: ${if (style.isBullet) "bullets" else style.before + "1" + style.after}") { listOn(paras, style) }
    }

    private fun toggleList(style: Numbering.ListStyle) {
        val paras = selectedParas().ifEmpty { return }
        if (paras.all { it.numId != null && doc.numbering.styleOf(it.numId)?.isBullet == style.isBullet }) removeList()
        else applyList(style)
    }

    private fun removeList() {
        val paras = selectedParas().filter { it.numId != null }.ifEmpty { return }
        edit("List taken off") { paras.forEach { it.numId = null; it.indentLeft = 0; it.hanging = 0 } }
    }

    /** Numbering begins again at the caret's item, for it and the items of its list after it. */
    private fun restartList() {
        val p = selectedParas().firstOrNull() ?: return
        val old = p.numId ?: run { say("The caret is not in a numbered list."); return }
        edit("Numbering begins again here") {
            val id = doc.numbering.restart(old, p.ilvl) ?: return@edit
            doc.blocks.drop(doc.blocks.indexOfFirst { it === p }).filterIsInstance<DeedDoc.Para>()
                .filter { it.numId == old }.forEach { it.numId = id }
        }
    }

    // ---- tables ----

    private fun caretTable(): DeedDoc.Table? = sheet.caretRun?.let { doc.tableOf(it) }

    /** Runs [change] on the caret's table as one step; says so when the caret is in none. */
    private fun tableEdit(what: String, change: (DeedDoc.Table) -> Unit) {
        val t = caretTable() ?: run { say("Put the caret in a table first."); return }
        edit(what) { change(t) }
    }

    private fun tableDialog() {
        val rows = JSpinner(SpinnerNumberModel(2, 1, 200, 1))
        val cols = JSpinner(SpinnerNumberModel(2, 1, 20, 1))
        val panel = JPanel().apply { add(JLabel("Rows:")); add(rows); add(JLabel("Columns:")); add(cols) }
        if (JOptionPane.showConfirmDialog(this, panel, "Insert table", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) insertTable(rows.value as Int, cols.value as Int)
    }

    /** A table of [rows] by [cols] at the caret, as wide as the text, with no lines. */
    fun testInsertTable(rows: Int, cols: Int) = insertTable(rows, cols)

    private fun insertTable(rows: Int, cols: Int) {
        val run = sheet.caretRun ?: return
        val para = doc.paraOf(run) ?: run { say("A table goes in a paragraph, not in another table."); return }
        val t = DeedDoc.Table()
        repeat(rows) { t.rows += DeedDoc.Row().also { r -> repeat(cols) { r.cells += DeedDoc.Cell().also { it.runs += run.like("") } } } }
        t.colWidths = IntArray(cols) { rulerTextWidthTwips / cols }
        edit("Put in a $rows × $cols table with no lines — Table > Borders draws them") {
            val off = sheet.caretOffset
            val i = doc.blocks.indexOfFirst { it === para }
            when {
                para.plainText().isEmpty() -> doc.blocks.add(i, t)
                para.runs.last() === run && off >= run.text.length -> doc.insertTable(t, i, run.sizeHalfPt, run.font)
                else -> doc.splitParagraph(run, off)?.let { doc.blocks.add(i + 1, t) }
            }
            caret(t.rows[0].cells[0].runs[0] to 0)
        }
    }

    private fun tableProperties() {
        val t = caretTable() ?: run { say("Put the caret in a table first."); return }
        val s = ParagraphDialogs.table(this, t, rulerTextWidthTwips, rulerMaxTableWidth(t)) ?: return
        edit("Table properties set") { t.colWidths = s.widths; t.indentTwips = s.indent; t.align = s.align }
    }

    private fun insertRow() {
        val run = sheet.caretRun ?: return
        tableEdit("Row put in") { t ->
            val ri = t.locate(run)!![0]
            t.insertRow(ri + 1, ri)
            caret(t.rows[ri + 1].cells[0].runs[0] to 0)
        }
    }

    private fun deleteColumn() {
        val run = sheet.caretRun ?: return
        tableEdit("Column taken out") { t ->
            val at = t.locate(run)!!
            t.deleteColumn(t.gridStart(t.rows[at[0]], at[1]))
            if (t.rows.isEmpty() || t.colWidths.isEmpty()) { doc.passOnPageNumber(t); doc.blocks.remove(t) }
            caret(t.runs().firstOrNull()?.let { it to 0 } ?: doc.runs().firstOrNull()?.let { it to 0 })
        }
    }

    private fun selectTable() {
        val t = caretTable() ?: run { say("Put the caret in a table first."); return }
        val span = TableDelete.wholeTable(t) ?: return
        sheet.setSelection(span[0] as DeedDoc.Run, span[1] as Int, span[2] as DeedDoc.Run, span[3] as Int)
        selectedTable = t
        say("The table is selected: Delete takes it out.")
    }

    private fun pictureDialog() {
        val ch = chooser(FileNameExtensionFilter("Pictures", "png", "jpg", "jpeg", "gif", "bmp"))
        if (ch.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) insertPicture(ch.selectedFile.readBytes(), ch.selectedFile.name)
    }

    // ---- the rulers ----

    override fun rulerParagraph(): DeedDoc.Para? = sheet.caretPara
    override fun rulerParagraphs(): List<DeedDoc.Para> = selectedParas()
    override fun rulerTable(): Pair<DeedDoc.Table, Int>? {
        val run = sheet.caretRun ?: return null
        val t = doc.tableOf(run) ?: return null
        return t to t.locate(run)!![0]
    }
    override fun rulerBegin() = beginEdit()
    override fun rulerChanged() = sheet.relayout()
    override fun rulerEnd() = endEdit("Ruler moved")
    override fun rulerMoveTableLeft(t: DeedDoc.Table, fromIndent: Int, fromWidths: IntArray, deltaTwips: Int) {
        // The right edge stays: what the indent gains, the first column gives up.
        val d = deltaTwips.coerceIn(-rulerMarginLeftTwips - fromIndent, fromWidths.first() - 360)
        t.indentTwips = fromIndent + d
        t.colWidths = fromWidths.clone().also { it[0] -= d }
    }
    override fun rulerMaxTableWidth(t: DeedDoc.Table): Int = rulerTextWidthTwips + rulerMarginRightTwips - t.indentTwips
    override fun rulerDoubleClick(onTab: Boolean) = if (onTab) tabsDialog() else paragraphDialog()
    override val rulerTextWidthTwips: Int get() = doc.pageWidthTwips - doc.marginLeftTwips - doc.marginRightTwips
    override val rulerMarginLeftTwips: Int get() = doc.marginLeftTwips
    override val rulerMarginRightTwips: Int get() = doc.marginRightTwips
    override val rulerDefaultTabTwips: Int get() = doc.defaultTabTwips

    // ---- templates ----

    /** The forms, a line, and the menus that make this document a form's template or undo that. */
    private fun templateItems(): List<java.awt.Component> {
        val out = ArrayList<java.awt.Component>()
        for (n in Templates.NAMES) out += JMenuItem(if (Templates.hasOwn(n)) "$n   (yours)" else n).apply { addActionListener { addTemplate(n) } }
        out += JPopupMenu.Separator()
        out += JMenu("Make this document the template for").apply {
            for (n in Templates.NAMES) add(JMenuItem(n).apply { addActionListener { makeTemplate(n) } })
        }
        Templates.NAMES.filter { Templates.hasOwn(it) }.takeIf { it.isNotEmpty() }?.let { own ->
            out += JMenu("Use Word Editor's own template again for").apply {
                for (n in own) add(JMenuItem(n).apply { addActionListener { builtInAgain(n) } })
            }
        }
        return out
    }

    /** The T button's menu, made anew each time. */
    fun templatePopup(): JPopupMenu = JPopupMenu().also { m -> templateItems().forEach { m.add(it) } }

    /**
     * Adds the form [name] as one step: into a blank document it becomes the document and gives
     * it its name; after content it starts on a page of its own. The caret goes to its start.
     */
    fun addTemplate(name: String) {
        val f = Templates.bytes(name)?.let { RichClip.document(it) } ?: run { tell("The template $name could not be read."); return }
        var after = false
        var top: DeedDoc.Block? = null
        edit(null) {
            val (end, content) = RichClip.endForAdding(doc)
            after = content
            val line = doc.paraOf(end)
            RichClip.paste(doc, f, end, 0)
            val form = RichClip.topOfForm(doc, line, f, content)
            if (content) (form.top as? DeedDoc.Para)?.pageBreakBefore = true
            top = form.top
            caret(form.caret?.let { it.ensureRun() to 0 })
        }
        if (!after && file == null) { this.name = name; updateTitle() }
        val page = sheet.sheet.pages.indexOfFirst { it.startBlock === top }
        say("Added the template $name" + if (after && page >= 0) " from page ${page + 1}" else "")
    }

    /** Yes or no, from the check when it answers, else from the user. */
    private fun ask(q: String): Boolean = testAsk?.invoke(q)
        ?: (JOptionPane.showConfirmDialog(this, q, "Word Editor", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)

    private fun makeTemplate(n: String) {
        if (!ask("Make this document your template for $n? Templates > $n will then add this document.")) return
        try {
            Templates.folder.mkdirs()
            Templates.ownFile(n).writeBytes(DocFiles.bytes(doc, pkg))
            say("This document is now your template for $n.")
        } catch (e: IOException) { tell("The template was not kept: ${e.message}") }
    }

    /** Word Editor's own form for [n] again: yours is moved aside into templates/old, not deleted. */
    private fun builtInAgain(n: String) {
        if (!ask("Use Word Editor's own template for $n again? Yours is kept in ${File(Templates.folder, "old")}.")) return
        val old = File(Templates.folder, "old").also { it.mkdirs() }
        val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HHmmss").format(java.util.Date())
        if (Templates.ownFile(n).renameTo(File(old, "${Templates.fileName(n)} $stamp.docx"))) say("Templates > $n adds Word Editor's own form again.")
        else tell("Your template for $n could not be moved aside.")
    }

    // ---- spelling, view, Windows ----

    /** Squiggles under the misspelled words of a page. */
    internal fun paintPage(g: Graphics2D, page: DeedLayout.Page) {
        if (!Spelling.ready || !Spelling.enabled) return
        g.color = Color(0xE0, 0x30, 0x30)
        g.stroke = BasicStroke(0.6f)
        for (w in SpellWords.of(page)) {
            if (!Spelling.isMisspelled(w.text)) continue
            for (s in w.segs) {
                val p = s.piece
                val x0 = p.x + Render.width(p.text.substring(0, s.from), p.font, p.bold, p.sizePt)
                val x1 = p.x + Render.width(p.text.substring(0, s.to), p.font, p.bold, p.sizePt)
                val y = p.baseline + 1.5f
                val wave = Path2D.Float().apply {
                    moveTo(x0, y)
                    var x = x0
                    var up = true
                    while (x < x1) { x += 1.5f; lineTo(minOf(x, x1), if (up) y - 1f else y); up = !up }
                }
                g.draw(wave)
            }
        }
    }

    /** The misspelled word under a point of the sheet, if any. */
    private fun misspelledAt(x: Int, y: Int): SpellWords.Word? {
        if (!Spelling.ready || !Spelling.enabled) return null
        val (i, px, py) = sheet.pageAt(x, y) ?: return null
        return SpellWords.of(sheet.sheet.pages[i]).firstOrNull { w ->
            Spelling.isMisspelled(w.text) && w.segs.any { s ->
                px >= s.piece.x && px <= s.piece.x + s.piece.width && py >= s.piece.baseline - s.piece.height && py <= s.piece.baseline + 3f
            }
        }
    }

    private fun zoom(by: Float) {
        sheet.zoom = sheet.zoom * by
        hruler.revalidate(); vruler.revalidate(); hruler.repaint(); vruler.repaint()
        say("Zoom ${Math.round(sheet.zoom / 1.25f * 100)} %")
    }

    /** Puts Open with Word Editor on the right-click menu, or takes it off; the choice is kept. */
    private fun register(remove: Boolean) {
        AppDirs.put("rightClick", if (remove) "0" else "1")
        say("Asking Windows…")
        inBackground {
            val (ok, out) = Registration.run(remove, false)
            if (ok) out.ifEmpty { if (remove) "Open with Word Editor is off the right-click menu." else "Open with Word Editor is on the right-click menu." }
                else "Windows did not take it: $out"
        }
    }

    private fun shortcuts() {
        val exe = AppDirs.exe ?: run { say("Only the installed WordEditor.exe makes shortcuts."); return }
        inBackground {
            val (ok, out) = Registration.makeShortcuts(exe)
            if (ok) "Shortcuts made: ${out.lines().joinToString()}" else "No shortcuts were made: $out"
        }
    }

    /** The sheet's right-click menu, on a misspelled word: its suggestions, Ignore all, Add to dictionary. */
    internal fun sheetMenu(e: MouseEvent) {
        val menu = JPopupMenu()
        misspelledAt(e.x, e.y)?.let { w ->
            val sug = Spelling.suggestions(w.text)
            if (sug.isEmpty()) menu.add(JMenuItem("(no suggestions)").apply { isEnabled = false })
            for (s in sug) menu.add(JMenuItem(s).apply {
                font = font.deriveFont(java.awt.Font.BOLD)
                addActionListener { edit("Spelling: $s") { caret(w.misspelling().replaceWith(s)) } }
            })
            menu.addSeparator()
            menu.add(JMenuItem("Ignore all").apply { addActionListener { Spelling.ignoreAll(w.text); sheet.repaint() } })
            menu.add(JMenuItem("Add to dictionary").apply {
                addActionListener { if (Spelling.addToDictionary(w.text)) say("\"${w.text}\" is in your dictionary now."); sheet.repaint() }
            })
            menu.show(sheet, e.x, e.y)
        }
    }

    /** A click on page [page] at ([x], [y]) in points: on its number or in its footer, the window takes it. */
    internal fun sheetClick(page: Int, x: Float, y: Float): Boolean {
        val pg = sheet.sheet.pages.getOrNull(page) ?: return false
        fun inside(b: FloatArray?) = b != null && x >= b[0] && x <= b[2] && y >= b[1] && y <= b[3]
        val onNumber = inside(pg.numberBox)
        if (!onNumber && !inside(pg.footArea)) return false
        val a = footerAsk(FooterAsk(page, sheet.sheet.pages.size, pg.footerLine, if (onNumber) pg.number else null)) ?: return true
        if (onNumber) {
            if (PageNumbers.wouldChange(sheet.sheet, page, a.number))
                edit("Page ${page + 1} is numbered ${a.number ?: "on from the page before"}") { PageNumbers.setNumber(doc, sheet.sheet, page, a.number) }
            return true
        }
        val pages = if (a.from == a.to) "page ${a.from + 1}" else "pages ${a.from + 1} to ${a.to + 1}"
        edit(if (Footers.norm(a.line) == null) "No footer line on $pages" else "Footer line set on $pages") {
            Footers.set(doc, sheet.sheet, a.from, a.to, a.line) { DeedLayout.paginate(doc, Render.Measure()) }
        }
        return true
    }

    /** The footer dialog: the line's three parts, its font, and the pages it goes on; or the page's number. */
    private fun footerDialog(q: FooterAsk): FooterAsk.Answer? {
        if (q.number != null) {
            val s = JOptionPane.showInputDialog(this, "The number this page shows (empty: one more than the page before):",
                q.number.toString()) ?: return null
            return FooterAsk.Answer(null, q.page, q.page, s.trim().toIntOrNull())
        }
        val line = q.line ?: FooterLine()
        val fields = listOf(line.left, line.center, line.right).map { JTextField(it, 16) }
        val font = JComboBox(Render.COMMON.toTypedArray()).apply { isEditable = true; selectedItem = line.font }
        val size = JSpinner(SpinnerNumberModel(line.sizeHalfPt / 2.0, 4.0, 72.0, 0.5))
        val bold = JCheckBox("Bold", line.bold)
        val from = JSpinner(SpinnerNumberModel(q.page + 1, 1, q.pages, 1))
        val to = JSpinner(SpinnerNumberModel(q.pages, 1, q.pages, 1))
        val panel = JPanel(java.awt.GridLayout(0, 2, 8, 4))
        listOf("Left:", "Centre:", "Right:").forEachIndexed { i, l -> panel.add(JLabel(l)); panel.add(fields[i]) }
        panel.add(JLabel("Font:")); panel.add(font)
        panel.add(JLabel("Size (pt):")); panel.add(size)
        panel.add(JLabel("")); panel.add(bold)
        panel.add(JLabel("From page:")); panel.add(from)
        panel.add(JLabel("To page:")); panel.add(to)
        if (JOptionPane.showConfirmDialog(this, panel, "Footer line", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null
        val a = (from.value as Int) - 1
        val b = maxOf(a, (to.value as Int) - 1)
        val made = FooterLine(fields[0].text, fields[1].text, fields[2].text, (font.selectedItem as? String)?.trim().orEmpty()
            .ifEmpty { FooterLine.DEFAULT_FONT }, Math.round((size.value as Double) * 2).toInt(), bold.isSelected)
        return FooterAsk.Answer(made, a, b)
    }

    private fun setPageNumbers(on: Boolean) {
        edit(if (on) "Page numbers on — a click on a number sets where the count starts" else "Page numbers off") {
            if (on) PageNumbers.turnOn(doc) else PageNumbers.turnOff(doc)
        }
    }

    // ---- PDF, printing, sharing, Word ----

    private fun savePdf() {
        val ch = chooser(FileNameExtensionFilter("PDF (.pdf)", "pdf"))
        ch.selectedFile = File(ch.currentDirectory, "$name.pdf")
        if (ch.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return
        var f = ch.selectedFile
        if (!f.name.endsWith(".pdf", true)) f = File(f.parentFile, f.name + ".pdf")
        writePdf(f)
    }

    /** The pages as a PDF with the .docx inside it, so the PDF opens here again for editing. */
    private fun writePdf(f: File): Boolean = try {
        Pdf.write(sheet.sheet, f, docx = DocFiles.bytes(doc, pkg))
        if (file?.absoluteFile == f.absoluteFile) dirty = false
        RecentFiles.add(f)
        say("Saved ${f.name}: Word Editor opens it again for editing")
        true
    } catch (e: IOException) {
        tell("${f.name} was not saved: ${e.message}")
        false
    }

    /** The paper the document is on, whichever way round. */
    private fun paperNow(): Docx.Paper = Docx.Paper.entries.firstOrNull {
        minOf(doc.pageWidthTwips, doc.pageHeightTwips) == it.widthTwips && maxOf(doc.pageWidthTwips, doc.pageHeightTwips) == it.heightTwips
    } ?: Docx.Paper.LETTER

    private fun setPaper(p: Docx.Paper) {
        val wide = doc.pageWidthTwips > doc.pageHeightTwips
        edit("Paper ${p.label} in") {
            doc.pageWidthTwips = if (wide) p.heightTwips else p.widthTwips
            doc.pageHeightTwips = if (wide) p.widthTwips else p.heightTwips
        }
    }

    private fun setLandscape(on: Boolean) {
        if (on == doc.pageWidthTwips > doc.pageHeightTwips) return
        edit(if (on) "Landscape" else "Portrait") {
            val w = doc.pageWidthTwips
            doc.pageWidthTwips = doc.pageHeightTwips
            doc.pageHeightTwips = w
        }
    }

    private fun print() {
        val pw = PrintWindow(this, { sheet.sheet }, { sheet.caretPageIndex() ?: 0 }, ::paperNow, ::setPaper, ::setLandscape,
            { doubleArrayOf(doc.marginTopTwips / 1440.0, doc.marginBottomTwips / 1440.0, doc.marginLeftTwips / 1440.0, doc.marginRightTwips / 1440.0) },
            { t, b, l, r ->
                edit("Margins set") {
                    doc.marginTopTwips = Math.round(t * 1440).toInt(); doc.marginBottomTwips = Math.round(b * 1440).toInt()
                    doc.marginLeftTwips = Math.round(l * 1440).toInt(); doc.marginRightTwips = Math.round(r * 1440).toInt()
                }
            })
        pw.isVisible = true
        val r = pw.result
        val laid = sheet.sheet
        if (r != null) {
            say("Printing…")
            inBackground {
                try {
                    Printing.print(r.first, laid, r.second, r.third, name, colour = pw.colour, collate = pw.collate)
                    "Sent ${r.second.size} page${if (r.second.size == 1) "" else "s"} to ${r.first.name}" +
                        if (r.third > 1) ", ${r.third} copies" else ""
                } catch (e: Exception) { "Not printed: ${e.message ?: e}" }
            }
        } else if (pw.useWindowsDialog) {
            // The print window keeps the printer chosen there in the setting "printer".
            val service = Printing.services().firstOrNull { it.name == AppDirs.get("printer") }
            if (Printing.printWithWindowsDialog(service, laid, name) { wide -> setLandscape(wide); sheet.sheet }) say("Printed.")
        }
    }

    private fun share() {
        ShareWindow(this, name) { kind, f ->
            if (kind == Share.Kind.PDF) Pdf.write(sheet.sheet, f, docx = DocFiles.bytes(doc, pkg))
            else f.writeBytes(DocFiles.bytes(doc, pkg))
        }.isVisible = true
    }

    /** A copy of the document, as it is now, opened in Microsoft Word. */
    private fun openInWord() {
        val copy = try { File(Share.newFolder(), "$name.docx").also { it.writeBytes(DocFiles.bytes(doc, pkg)) } }
            catch (e: IOException) { tell("No copy for Word could be made: ${e.message}"); return }
        say("Opening a copy in Microsoft Word…")
        inBackground {
            try { MicrosoftWord.open(copy); "A copy is open in Microsoft Word: ${copy.name}" }
                catch (e: IOException) { e.message ?: "$e" }
        }
    }

    /** Runs [work] away from the window, which stays usable meanwhile; what it gives goes on the status line. */
    private fun inBackground(work: () -> String) = Thread { val told = work(); SwingUtilities.invokeLater { say(told) } }.start()

    companion object {
        /** The character buttons: label, shortcut, icon, how it reads a face, the face it sets. */
        private val FACES = listOf<FaceButton>(
            FaceButton("Bold", "control B", "bold", { it.bold == true }, { TextFace(bold = it) }),
            FaceButton("Italic", "control I", "italic", { it.italic == true }, { TextFace(italic = it) }),
            FaceButton("Underline", "control U", "underline", { it.underline == true }, { TextFace(underline = it) }),
            FaceButton("Strikethrough", null, "strike", { it.strike == true }, { TextFace(strike = it) }),
            FaceButton("All caps", "control shift A", "caps", { it.caps == true }, { TextFace(caps = it) }),
            FaceButton("Superscript", "control shift EQUALS", "superscript", { it.vertAlign == "superscript" },
                { TextFace(vertAlign = if (it) "superscript" else "") }),
            FaceButton("Subscript", "control EQUALS", "subscript", { it.vertAlign == "subscript" },
                { TextFace(vertAlign = if (it) "subscript" else "") }),
        )

        private data class FaceButton(val label: String, val accel: String?, val icon: String,
                                     val get: (TextFace) -> Boolean, val face: (Boolean) -> TextFace)

        private val ALIGNS = listOf(
            listOf("left", "Align left", "alignLeft", "control L"), listOf("center", "Centre", "alignCenter", "control E"),
            listOf("right", "Align right", "alignRight", "control R"), listOf("both", "Justify", "justify", "control J"),
        )

        private val LINES = listOf(240 to "Single", 360 to "1.5 lines", 480 to "Double")

        /** The clipboard flavor of a Word Editor copy: RichClip's marker bytes. */
        private val FRAGMENT = DataFlavor("application/x-word-editor-fragment;class=java.io.InputStream", "Word Editor fragment")
    }
}
