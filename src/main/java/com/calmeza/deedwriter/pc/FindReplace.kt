package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocSearch
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.KeyEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

/**
 * The non-modal Find and Replace dialog.
 *
 * The search model lives in [DocSearch]; this dialog only wires it to the sheet: it finds
 * **forward** from the caret, **wraps** to the top, selects the match so the caret lands at
 * its end, and routes every replacement through [DocSearch.replace].
 */
class FindReplace(
    owner: Frame,
    private val sheet: SheetPanel,
    private val docNow: () -> DeedDoc.Doc?,
    private val beforeEdit: () -> Unit,
    private val afterEdit: () -> Unit,
    private val say: (String) -> Unit,
) : JDialog(owner, "Find and Replace", false) {

    private val findField = JTextField(28)
    private val replaceField = JTextField(28)
    private val matchCase = JCheckBox("Match case").apply { setMnemonic(KeyEvent.VK_H) }
    private val wholeWords = JCheckBox("Whole words only").apply { setMnemonic(KeyEvent.VK_Y) }

    private val replaceRow = mutableListOf<JComponent>()

    init {
        // Closing only hides the dialog, so the fields and checkboxes keep their values for the
        // next open.
        defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE

        val body = JPanel(GridBagLayout())
        body.border = BorderFactory.createEmptyBorder(12, 14, 6, 14)
        val c = GridBagConstraints().apply {
            insets = Insets(4, 4, 4, 4)
            anchor = GridBagConstraints.WEST
        }

        var row = 0
        c.gridx = 0; c.gridy = row; body.add(JLabel("Find what:"), c)
        c.gridx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0; body.add(findField, c)

        val replaceLabel = JLabel("Replace with:")
        c.gridx = 0; c.gridy = ++row; c.fill = GridBagConstraints.NONE; c.weightx = 0.0
        body.add(replaceLabel, c)
        c.gridx = 1; c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0
        body.add(replaceField, c)
        replaceRow += replaceLabel
        replaceRow += replaceField

        c.gridx = 1; c.gridy = ++row; c.fill = GridBagConstraints.NONE
        body.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            add(matchCase); add(Box.createHorizontalStrut(14)); add(wholeWords)
        }, c)

        // Buttons — Enter presses Find Next.
        val next = JButton("Find Next")
        val replace = JButton("Replace")
        val all = JButton("Replace All")
        val close = JButton("Close")
        replaceRow += replace; replaceRow += all

        next.addActionListener { findNext() }
        replace.addActionListener { replaceOne() }
        all.addActionListener { replaceAll() }
        close.addActionListener { isVisible = false }

        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
            border = BorderFactory.createEmptyBorder(4, 14, 12, 14)
            add(next); add(replace); add(all); add(close)
        }

        contentPane.layout = BorderLayout()
        contentPane.add(body, BorderLayout.CENTER)
        contentPane.add(buttons, BorderLayout.SOUTH)
        rootPane.defaultButton = next

        // WHEN_IN_FOCUSED_WINDOW makes Escape and F3 work from whichever field has focus.
        rootPane.registerKeyboardAction(
            { isVisible = false },
            KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW
        )
        rootPane.registerKeyboardAction(
            { findNext() },
            KeyStroke.getKeyStroke("F3"), JComponent.WHEN_IN_FOCUSED_WINDOW
        )

        pack()
    }

    /** Opens the dialog, Find or Replace, seeded from the current selection. */
    fun open(replacing: Boolean) {
        // The label, field, Replace and Replace All buttons are all hidden in Find mode.
        replaceRow.forEach { it.isVisible = replacing }
        title = if (replacing) "Replace" else "Find"

        val sel = sheet.selectedText()
        // Only a single-line selection of 1 to 80 characters seeds the Find field. Anything else
        // keeps the previous text.
        if (sel.isNotEmpty() && '\n' !in sel && sel.length <= 80) findField.text = sel

        // Packing again lets the dialog shrink or grow after the replace row is hidden or shown.
        pack()
        // The dialog is placed only when it isn't already showing: 60 px in from the owner's right
        // edge and 140 px below its top. A reopened dialog keeps where it was.
        if (!isVisible) {
            val o = owner
            setLocation(o.x + o.width - width - 60, o.y + 140)
        }
        isVisible = true
        findField.requestFocusInWindow()
        findField.selectAll()
    }

    /** Fills the fields the way the dialog would, so the search engine can be driven
     *  without a window in front of it. Test-only. */
    internal fun testSet(find: String, replace: String, caseSensitive: Boolean, whole: Boolean) {
        findField.text = find
        replaceField.text = replace
        matchCase.isSelected = caseSensitive
        wholeWords.isSelected = whole
    }

    private fun options() = DocSearch.Options(matchCase.isSelected, wholeWords.isSelected)

    /** Finds the next match after the current selection, wrapping at the end of the document.
     *  Returns whether it found one. */
    fun findNext(): Boolean {
        val needle = findField.text
        // An empty needle searches nothing. Focus returns to the field instead.
        if (needle.isEmpty()) { findField.requestFocusInWindow(); return false }
        val doc = docNow() ?: return false

        // Forward searches resume from the LATER end of the selection: land on the same
        // match twice and a repeated Find Next would stick on the first one forever.
        val span = sheet.selectionSpan()
        val (fromRun, fromOff) = if (span != null) laterEnd(doc, span)
        else sheet.caretRun to sheet.caretOffset

        val m = DocSearch.next(doc, needle, options(), fromRun, fromOff)
        if (m == null) { say("\"$needle\" was not found."); return false }
        sheet.setSelection(m.a, m.ao, m.b, m.bo)
        sheet.ensureCaretVisible()
        if (m.wrapped) say("Search went back to the top.")
        return true
    }

    /** The later (a, ao) / (b, bo) end of a selection, by document order. */
    private fun laterEnd(d: DeedDoc.Doc, span: Array<Any?>): Pair<DeedDoc.Run, Int> {
        val a = span[0] as DeedDoc.Run; val ao = span[1] as Int
        val b = span[2] as DeedDoc.Run; val bo = span[3] as Int
        val all = d.runs()
        // Runs are located by identity (===), so two runs with equal content can't be confused
        // when ordering the ends.
        val ia = all.indexOfFirst { it === a }
        val ib = all.indexOfFirst { it === b }
        // Ties in the same run go by offset. If a and b share a run with ao = 7 and bo = 3, the
        // search resumes at (a, 7).
        return if (ia > ib || (ia == ib && ao > bo)) a to ao else b to bo
    }

    /** Replaces the current selection if it is itself a match, then finds the next one. */
    fun replaceOne() {
        val doc = docNow() ?: return
        val span = sheet.selectionSpan()
        val needle = findField.text
        // The selection is replaced only when its text matches the needle under the current
        // options. Otherwise the first Replace press just moves to the next match.
        if (span != null && needle.isNotEmpty() &&
            DocSearch.textIs(doc, span[0] as DeedDoc.Run, span[1] as Int, span[2] as DeedDoc.Run, span[3] as Int,
                needle, options())
        ) {
            beforeEdit()
            val end = DocSearch.replace(doc,
                DocSearch.Match(span[0] as DeedDoc.Run, span[1] as Int, span[2] as DeedDoc.Run, span[3] as Int),
                replaceField.text) ?: return
            afterEdit()
            // Putting the caret after the replacement makes the findNext below start beyond the
            // new text, so replacing "a" with "aa" doesn't match inside what was just inserted.
            sheet.setCaret(end.first, end.second, null)
        }
        findNext()
    }

    /** Replaces every occurrence at once; a single Undo restores them all. */
    fun replaceAll() {
        val needle = findField.text
        if (needle.isEmpty()) { findField.requestFocusInWindow(); return }
        val doc = docNow() ?: return
        // This check runs before beforeEdit(), so a needle with no match returns without opening
        // the edit bracket.
        if (DocSearch.next(doc, needle, options(), null, 0) == null) {
            say("\"$needle\" was not found.")
            return
        }
        beforeEdit()
        val n = DocSearch.replaceAll(doc, needle, replaceField.text, options())
        afterEdit()
        say("Replaced $n occurrence${if (n == 1) "" else "s"} — one Undo puts them all back.")
        // The focus request is deferred until the current event finishes, so it isn't lost to the
        // button that was pressed.
        SwingUtilities.invokeLater { findField.requestFocusInWindow() }
    }
}
