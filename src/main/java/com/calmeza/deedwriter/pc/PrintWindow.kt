/*
 * A modal print dialog that reads the live document through the supplied lambdas and writes paper,
 * orientation and margin changes back through the setter lambdas. After each such change,
 * refresh() re-reads the sheet to relabel the page counts, orientation, paper-size notes and
 * colour availability. Changes to pages, copies or collation go through showOrder(), which
 * previews the sheet order using Printing.sheetOrder. The printer, colour and collate choices
 * persist through AppDirs. Callers read result, useWindowsDialog, colour and collate after the
 * modal dialog returns; only a successful onPrint fills result.
 */
package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.Docx
import com.calmeza.grafics.doc.PageRange
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Frame
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.KeyEvent
import javax.print.PrintService
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SpinnerNumberModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Our own print dialog: printer, paper, orientation, margins, pages, colour and copies,
 * every setting visible and live.  Pages are printed at actual size, never scaled.
 */
class PrintWindow(
    owner: Frame,
    private val sheetNow: () -> DeedLayout.Sheet,
    private val currentPage: () -> Int,
    private val paperNow: () -> Docx.Paper,
    private val setPaper: (Docx.Paper) -> Unit,
    private val setLandscape: (Boolean) -> Unit,
    private val marginsNow: () -> DoubleArray,
    private val setMargins: (top: Double, bottom: Double, left: Double, right: Double) -> Unit,
) : JDialog(owner, "Print", true) {

    /** The chosen printer, its pages and the copy count — or null on cancel. */
    var result: Triple<PrintService, List<Int>, Int>? = null
        /**
         * Set only by onPrint. It stays null after Cancel, Escape, closing the window or choosing
         * the driver's dialog.
         */
        private set

    /** True when the user chose the printer driver's own dialog instead. */
    var useWindowsDialog: Boolean = false
        /**
         * Set together with remembering the printer; result stays null in that case, so callers
         * must check this flag separately.
         */
        private set

    /** Print in colour when chosen and the printer can, else greyscale. */
    var colour: Boolean = true
        /**
         * Written only in onPrint, so a cancelled dialog leaves the initial true in place.
         */
        private set

    /**
     * Copied from the Collate box only when Print succeeds; otherwise it keeps its default of
     * true.
     */
    var collate: Boolean = true
        private set

    /**
     * Fixed at construction. The combo box items follow this list's order one to one, which
     * selectedService relies on when it maps the selected index back to a service.
     */
    private val services = Printing.services()
    /**
     * With no printers the box is empty, its selected index is -1, and selectedService returns
     * null.
     */
    private val printerBox = JComboBox(services.map { it.name }.toTypedArray())
    private val printerNote = JLabel(" ")

    /**
     * One radio button per Docx.Paper entry, in entry order, so index i in init maps straight back
     * to entries[i].
     */
    private val paperBoxes = Docx.Paper.entries.map {
        JRadioButton(it.label + " in")
    }
    private val portraitBtn = JRadioButton("Portrait")
    private val landscapeBtn = JRadioButton("Landscape")

    private val allBtn = JRadioButton()
    private val thisBtn = JRadioButton()
    private val rangeBtn = JRadioButton("Pages:")
    private val rangeField = JTextField(12)

    /**
     * From 1 to 99 copies, starting at 1. The value is always an Int, which showOrder and onPrint
     * cast to.
     */
    private val copies = JSpinner(SpinnerNumberModel(1, 1, 99, 1))
    private val collateBox = JCheckBox("Collate").apply { mnemonic = KeyEvent.VK_T }
    private val orderNote = JLabel(" ")
    private val sizeNote = JLabel(" ")

    private val colourBtn = JRadioButton("Colour")
    private val greyBtn = JRadioButton("Black and white")

    init {
        defaultCloseOperation = DISPOSE_ON_CLOSE

        val body = JPanel(GridBagLayout()).apply { border = BorderFactory.createEmptyBorder(14, 16, 6, 16) }
        val c = GridBagConstraints().apply { insets = Insets(5, 4, 5, 4); anchor = GridBagConstraints.WEST }

        // — Printer — the remembered one, else the system default
        val last = AppDirs.get("printer") ?: Printing.defaultService()?.name
        // If the remembered name is not among the services, the combo box keeps its own default
        // selection.
        services.indexOfFirst { it.name == last }.takeIf { it >= 0 }?.let { printerBox.selectedIndex = it }
        // A new printer may differ in paper sizes and colour support, so every note is rebuilt.
        printerBox.addActionListener { refresh() }
        row(c, body, 0, "Printer", JPanel(BorderLayout(0, 2)).apply { isOpaque = false
            add(printerBox, BorderLayout.NORTH); add(printerNote, BorderLayout.SOUTH) })
        printerNote.font = printerNote.font.deriveFont(11f)

        // — Paper size —
        val paperGroup = ButtonGroup()
        val paperRow = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false }
        paperBoxes.forEachIndexed { i, b ->
            paperGroup.add(b); b.isOpaque = false
            b.isSelected = Docx.Paper.entries[i] == paperNow()
            // The paper is set in the document first, so the refresh that follows reads the
            // resized sheet.
            b.addActionListener { setPaper(Docx.Paper.entries[i]); refresh() }
            paperRow.add(b); paperRow.add(Box.createHorizontalStrut(14))
        }
        row(c, body, 1, "Paper", paperRow)

        // — Orientation —
        val orientGroup = ButtonGroup()
        for (b in listOf(portraitBtn, landscapeBtn)) { orientGroup.add(b); b.isOpaque = false }
        // Neither orientation button is selected here; refresh selects one from the sheet itself,
        // so the buttons follow the document.
        portraitBtn.addActionListener { setLandscape(false); refresh() }
        landscapeBtn.addActionListener { setLandscape(true); refresh() }
        row(c, body, 2, "Orientation",
            JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false; add(portraitBtn); add(Box.createHorizontalStrut(14)); add(landscapeBtn)
            })

        // — Margins —
        row(c, body, 3, "Margins",
            MarginBoxes(marginsNow()) { t, b, l, r -> setMargins(t, b, l, r); refresh() })

        // — Pages —
        val pagesGroup = ButtonGroup()
        for (b in listOf(allBtn, thisBtn, rangeBtn)) { pagesGroup.add(b); b.isOpaque = false }
        allBtn.isSelected = true
        rangeField.toolTipText = "e.g. 1-3, 5   or   8-"
        // Typing or deleting in the range field selects "Pages:" by itself. Only insert and remove
        // events matter for a plain text field.
        rangeField.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) { rangeBtn.isSelected = true; showOrder() }
            override fun removeUpdate(e: DocumentEvent) { rangeBtn.isSelected = true; showOrder() }
            override fun changedUpdate(e: DocumentEvent) {}
        })
        allBtn.addActionListener { showOrder() }
        thisBtn.addActionListener { showOrder() }
        rangeBtn.addActionListener { showOrder() }
        val pagesRow = JPanel(GridBagLayout()).apply { isOpaque = false }
        val pc = GridBagConstraints().apply { anchor = GridBagConstraints.WEST; gridx = 0; gridy = 0 }
        pagesRow.add(allBtn, pc); pc.gridy = 1; pagesRow.add(thisBtn, pc)
        pc.gridy = 2
        val rangeRow = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply { isOpaque = false; add(rangeBtn); add(rangeField) }
        rangeRow.add(JLabel("   e.g. 1-3, 5").also { it.foreground = Color(128, 138, 152) })
        pagesRow.add(rangeRow, pc)
        row(c, body, 4, "Pages", pagesRow)

        // — Colour —
        val colourGroup = ButtonGroup()
        for (b in listOf(colourBtn, greyBtn)) { colourGroup.add(b); b.isOpaque = false }
        (if (AppDirs.get("colour") == "bw") greyBtn else colourBtn).isSelected = true
        // The colour preference is saved on click, even if the dialog is later cancelled.
        colourBtn.addActionListener { AppDirs.put("colour", "colour") }
        greyBtn.addActionListener { AppDirs.put("colour", "bw") }
        row(c, body, 5, "Colour", JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false; add(colourBtn); add(Box.createHorizontalStrut(14)); add(greyBtn)
        })

        // — Copies & order —
        collateBox.isOpaque = false
        // A default of "1" means collating is ticked when nothing has been saved yet.
        collateBox.isSelected = AppDirs.get("collate", "1") == "1"
        collateBox.toolTipText = "Ticked: whole sets, 1 2 3, 1 2 3.  Unticked: 1 1, 2 2, 3 3."
        collateBox.addActionListener { AppDirs.put("collate", if (collateBox.isSelected) "1" else "0"); showOrder() }
        copies.addChangeListener { showOrder() }
        orderNote.font = orderNote.font.deriveFont(11f)
        orderNote.foreground = Theme.noteText
        row(c, body, 6, "Copies",
            JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false; add(copies); add(Box.createHorizontalStrut(14)); add(collateBox); add(Box.createHorizontalStrut(8)); add(orderNote)
            })

        // — size note —
        c.gridx = 0; c.gridy = 7; c.gridwidth = 2
        sizeNote.foreground = Theme.noteText
        body.add(sizeNote, c)

        // — buttons —
        val printBtn = JButton("Print")
        val cancelBtn = JButton("Cancel")
        val windowsBtn = JButton(Platform.printDialogName)
        windowsBtn.toolTipText = "The printer driver's own dialog — for its paper, tray and quality settings"
        printBtn.addActionListener { onPrint() }
        cancelBtn.addActionListener { dispose() }
        // Remembers the printer before closing, so the driver dialog can start from the same
        // printer.
        windowsBtn.addActionListener { useWindowsDialog = true; rememberPrinter(); dispose() }
        val foot = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(6, 16, 14, 16)
            add(windowsBtn, BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply { add(printBtn); add(cancelBtn) }, BorderLayout.EAST)
        }

        contentPane.layout = BorderLayout()
        contentPane.add(body, BorderLayout.CENTER)
        contentPane.add(foot, BorderLayout.SOUTH)
        // Pressing Enter anywhere in the dialog triggers Print.
        rootPane.defaultButton = printBtn
        rootPane.registerKeyboardAction({ dispose() },
            KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW)

        // Labels get their final text before pack(), and the packed size then becomes the floor
        // the dialog cannot shrink below.
        refresh()
        pack()
        minimumSize = size
        setLocationRelativeTo(owner)
    }

    /** For tests: sets the copy count. */
    internal fun testCopies(n: Int) { copies.value = n; pack() }

    private fun selectedService(): PrintService? = services.getOrNull(printerBox.selectedIndex)

    /** Refreshes every label from the current document and printer. */
    private fun refresh() {
        val sheet = sheetNow()
        val pages = sheet.pages.size
        // Clamped to 0..pages-1. A sheet with no pages gives 0, so the label reads "This page
        // (1)".
        val cur = currentPage().coerceIn(0, maxOf(0, pages - 1))
        // For example, 1 page gives "All 1 page" and 4 pages give "All 4 pages".
        allBtn.text = "All $pages page${if (pages == 1) "" else "s"}"
        thisBtn.text = "This page (${cur + 1})"
        val wide = Printing.isLandscape(sheet)
        (if (wide) landscapeBtn else portraitBtn).isSelected = true

        // Taking the min and max makes the size always read short side by long side, so portrait
        // and landscape sheets of one paper give the same text.
        val w = minOf(sheet.widthPt, sheet.heightPt) / Render.INCH_PT     // true paper width…
        val h = maxOf(sheet.widthPt, sheet.heightPt) / Render.INCH_PT     // …and height, whatever the orientation
        val size = "%s x %s in".format(fmt(w), fmt(h))

        // — Colour: only offered where the printer supports it.
        val service = selectedService()
        // With no printer selected, colour stays enabled, since there is nothing to check against.
        val canColour = service == null || Printing.colourSupported(service)
        colourBtn.isEnabled = canColour
        // A printer without colour forces greyscale without touching the saved preference. Once
        // colour is possible again, colour is reselected unless "bw" was saved.
        if (!canColour) greyBtn.isSelected = true
        else if (AppDirs.get("colour") != "bw") colourBtn.isSelected = true

        printerNote.text = when {
            service == null -> if (Platform.isMac) "No printer is set up on this Mac." else "No printer is installed in Windows."
            // A non-null media means the printer's driver lists paper matching the sheet's size.
            Printing.mediaFor(service, sheet.widthPt, sheet.heightPt) != null -> "Has $size paper."
            else -> "<html><font color='#B45309'>This printer's driver lists no $size paper — set one up in its settings (${Platform.printDialogName.removeSuffix("…")}), or the bottom may be cut off.</font></html>"
        }
        sizeNote.text = "Printed at actual size, 100 % — never shrunk to fit.  Paper $size${if (wide) ", landscape." else "."}"
        // The page count may have changed with the paper or margins, so the order preview is
        // rebuilt too.
        showOrder()
        pack()
    }

    /** The pages the chooser means right now, or null if the range cannot be read. */
    private fun chosenPages(): List<Int>? {
        val total = sheetNow().pages.size
        return when {
            // Clamped the same way as in refresh, so the page printed matches the "This page"
            // label.
            thisBtn.isSelected -> listOf(currentPage().coerceIn(0, maxOf(0, total - 1)))
            // Returns null when PageRange cannot read the text; onPrint then warns instead of
            // printing.
            rangeBtn.isSelected -> PageRange.parse(rangeField.text, total)
            else -> (0 until total).toList()
        }
    }

    /** Shows, one line, what will happen: `1 2 3, 1 2 3` or `1 1, 2 2, 3 3`. */
    private fun showOrder() {
        val n = copies.value as Int
        // An unreadable range is previewed as no pages, which leaves the note blank.
        val pages = chosenPages() ?: emptyList()
        // Collating only matters with two or more copies, though the box's ticked state is still
        // copied to collate in onPrint.
        collateBox.isEnabled = n > 1
        // The preview is capped at three pages and three copies to keep it to one short line.
        val order = Printing.sheetOrder(pages.take(3), minOf(n, 3), collateBox.isSelected)
        orderNote.text = if (n < 2 || pages.size < 2) " "
        else {
            // Flags a truncated preview. For example, 5 pages or 4 copies add a trailing " …".
            val more = pages.size > 3 || n > 3
            // One group per set when collating, one per page when not.
            val group = if (collateBox.isSelected) minOf(pages.size, 3) else minOf(n, 3)
            order.map { it + 1 }.chunked(group).joinToString(", ") { it.joinToString(" ") } +
                if (more) " …" else ""
        }
        // The dialog only grows to fit a longer note; it never shrinks here.
        if (isShowing && preferredSize.width > width) pack()   // the note grew
    }

    /**
     * Values within 0.01 of a whole number print without decimals; others get one decimal. For
     * example, 11.0 gives "11" and 8.5 gives "8.5".
     */
    private fun fmt(v: Float): String = if (kotlin.math.abs(v - kotlin.math.round(v)) < 0.01f)
        kotlin.math.round(v).toInt().toString() else "%.1f".format(v)

    private fun rememberPrinter() {
        // With no printer selected, nothing is saved.
        selectedService()?.let { AppDirs.put("printer", it.name) }
    }

    private fun onPrint() {
        // With no printer, Print does nothing and the dialog stays open.
        val service = selectedService() ?: return
        val pages = chosenPages()
        // An empty list is refused as well, such as a range that selects nothing or "All" on a
        // sheet with no pages.
        if (pages.isNullOrEmpty()) {
            rangeField.requestFocusInWindow(); rangeField.selectAll()
            JOptionPane.showMessageDialog(this,
                "Cannot read those pages — try 1-3, 5", "Print", JOptionPane.WARNING_MESSAGE)
            return
        }
        rememberPrinter()
        // Colour requires the button to be both chosen and enabled, so a printer without colour
        // always yields false.
        colour = colourBtn.isSelected && colourBtn.isEnabled
        collate = collateBox.isSelected
        result = Triple(service, pages, copies.value as Int)
        dispose()
    }

    /**
     * The label goes in column 0 at its natural size, and the component fills column 1 across the
     * extra width. The shared constraints object is changed in place, so later users must set
     * every field they rely on, as the size note does.
     */
    private fun row(c: GridBagConstraints, body: JPanel, y: Int, label: String, comp: JComponent) {
        c.gridx = 0; c.gridy = y; c.weightx = 0.0; c.fill = GridBagConstraints.NONE
        c.anchor = GridBagConstraints.NORTHWEST
        body.add(JLabel(label).also { it.font = it.font.deriveFont(Font.BOLD) }, c)
        c.gridx = 1; c.weightx = 1.0; c.fill = GridBagConstraints.HORIZONTAL
        c.anchor = GridBagConstraints.WEST
        body.add(comp, c)
    }
}
