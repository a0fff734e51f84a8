/*
 * Builds three modal Swing dialogs, for paragraph formatting, tab stops and table column widths,
 * each laid out on a Form grid and shown through JOptionPane.showConfirmDialog. Stored twips are
 * shown as inches or points through inches and points, and typed text comes back as twips through
 * parseLength. The paragraph and table dialogs run in a loop: pressing Ok with a field that cannot
 * be read shows a warning and reopens the same panel with the user's entries kept. Listeners keep
 * related boxes in step while a dialog is open, such as enabling By or At, or spreading a table
 * width over its columns.
 */
package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.WordContext
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel

/** The Paragraph, Tabs and Table Properties dialogs. Each returns its
 *  settings, or null for Cancel, so the applying code stays out of the
 *  windowing code.
 *
 *  Every width parses to twips and is rejected when it cannot be read,
 *  instead of being read wrong. */
object ParagraphDialogs {

    /**
     * Twips per inch: a twip is a twentieth of a point, and an inch is 72 points, so 20 × 72 =
     * 1440.
     */
    private const val TW_PER_IN = 1440f

    // --- value <-> WML ---------------------------------------------------

    private val ALIGNS = listOf("left" to "Left", "center" to "Centered",
        "right" to "Right", "both" to "Justified")

    /**
     * The order matters because paragraph reads and sets these by index: 0 is none, 1 is first
     * line, 2 is hanging.
     */
    private val SPECIAL = listOf("(none)", "First line", "Hanging")

    /**
     * Indices 0 to 2 stand for fixed line values of 240, 360 and 480 twips with rule auto. Indices
     * 3 and 4 take a point value in At. Index 5 takes a multiple of 240.
     */
    private val SPACING = listOf("Single", "1.5 lines", "Double", "At least",
        "Exactly", "Multiple")

    /**
     * Each pair holds the stored kind and its shown label. A combo index is also an index into
     * this list, so the two must stay in the same order.
     */
    private val KINDS = listOf("left" to "Left", "center" to "Center",
        "right" to "Right", "decimal" to "Decimal")

    /**
     * There is no justified entry here. Index 0, Left, is the only alignment whose indent the
     * table dialog keeps.
     */
    private val TABLE_ALIGNS = listOf("left" to "Left", "center" to "Center",
        "right" to "Right")

    /**
     * Rounds to two decimals and drops a ".00" ending: 720 gives 0.50" and 1440 gives 1".
     */
    fun inches(twips: Int): String =
        "%.2f\"".format(Locale.ROOT, twips / TW_PER_IN).replace(".00\"", "\"")

    /** A width the way a person writes one: 1, 1in, 2.5cm, 12pt, 0.9".
     *  A bare number takes the default unit; anything that is not cm, mm
     *  or pt counts as inches. Null for text that is not a length. */
    fun parseLength(s: String, default: String = "in"): Int? {
        // A straight or curly inch mark becomes " in", so 0.9" reads the same as 0.9 in.
        val t = s.trim().lowercase().replace("\"", " in").replace("”", " in")
        // Accepts forms like .5, -1 and "12 pt", but rejects 5. and 1,5. The unit is optional, and
        // spaces may sit between the number and the unit.
        val m = Regex("""^(-?\d*\.?\d+)\s*(in|inch|inches|cm|mm|pt)?$""")
            .find(t) ?: return null
        val v = m.groupValues[1].toFloatOrNull() ?: return null
        // The factors are 1440/2.54 twips per centimetre, a tenth of that per millimetre, and 20
        // twips per point. For example, 2.5cm gives 1417, 12pt gives 240, and a bare 1 with the
        // default unit in gives 1440.
        return Math.round(v * when (m.groupValues[2].ifEmpty { default }) {
            "cm" -> 566.92914f
            "mm" -> 56.692913f
            "pt" -> 20f
            else -> TW_PER_IN
        })
    }

    /**
     * Point text with one decimal and no ".0" ending: 240 twips gives "12 pt" and 90 gives "4.5
     * pt". parseLength reads either form back, because the regex allows a space before the unit.
     */
    private fun points(twips: Int): String =
        "%.1f pt".format(Locale.ROOT, twips / 20f).replace(".0 pt", " pt")

    // --- the panel under every dialog -----------------------------------

    private class Form {
        // This one panel holds all of a dialog's controls and is passed as the message of
        // showConfirmDialog.
        val panel = JPanel(GridBagLayout())
        // The next free grid row. Each heading or line call takes one row.
        private var row = 0
        init { panel.border = BorderFactory.createEmptyBorder(6, 6, 6, 6) }

        fun heading(s: String) {
            // gridy takes row before it is incremented, so row is already 1 when the insets are
            // set for the first heading. That heading gets no top gap, and every later heading
            // gets 10 pixels.
            panel.add(JLabel("<html><b>$s</b></html>"), GridBagConstraints().apply {
                // A heading spans four columns, which is the most cells any line call here passes.
                gridx = 0; gridy = row++; gridwidth = 4; anchor = GridBagConstraints.WEST
                insets = Insets(if (row > 1) 10 else 0, 0, 4, 0)
            })
        }

        // Puts the given cells left to right in a single row, one grid column each.
        fun line(vararg cells: java.awt.Component) {
            cells.forEachIndexed { i, c ->
                panel.add(c, GridBagConstraints().apply {
                    gridx = i; gridy = row; anchor = GridBagConstraints.WEST
                    // The first cell is indented 12 pixels so that it sits in under its heading.
                    insets = Insets(2, if (i == 0) 12 else 6, 2, 6)
                    // Text fields and combo boxes stretch to share the spare width, while labels
                    // and buttons keep their preferred size.
                    fill = if (c is JTextField || c is JComboBox<*>)
                        GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
                    weightx = if (c is JTextField || c is JComboBox<*>) 1.0 else 0.0
                })
            }
            row++
        }
    }

    private fun field(s: String) = JTextField(s, 7)

    /**
     * Shows a modal warning. Each caller then continues its loop, which reopens the dialog.
     */
    private fun bad(owner: java.awt.Component, what: String) {
        JOptionPane.showMessageDialog(owner,
            "$what is not a length Word Editor can read — write it in inches, like 0.5 or 1.25.",
            "Paragraph", JOptionPane.WARNING_MESSAGE)
    }

    // --- Paragraph -------------------------------------------------------

    class ParaSettings(
        val align: String, val left: Int, val right: Int,
        val firstLine: Int, val hanging: Int,
        val before: Int, val after: Int,
        val line: Int, val lineRule: String,
        /** True when the user changed the line spacing choice or typed
         *  into the At box. */
        val lineTouched: Boolean = false)

    /**
     * Shows the Paragraph dialog filled from p. It returns null on Cancel, and also after Tabs…,
     * in which case it first calls tabs.
     */
    fun paragraph(owner: java.awt.Component, p: DeedDoc.Para,
                  tabs: () -> Unit): ParaSettings? {
        val f = Form()
        val align = JComboBox(ALIGNS.map { it.second }.toTypedArray())
        /**
         * The stored value justify also selects Justified. An unknown alignment gives -1 from
         * indexOfFirst, which coerceAtLeast turns into Left.
         */
        align.selectedIndex = ALIGNS.indexOfFirst {
            it.first == p.align || (it.first == "both" && p.align == "justify") }.coerceAtLeast(0)
        f.heading("General")
        f.line(JLabel("Alignment:"), align)

        f.heading("Indentation")
        val left = field(inches(p.indentLeft))
        val right = field(inches(p.indentRight))
        val special = JComboBox(SPECIAL.toTypedArray()).apply {
            // If both hanging and firstLine are set, hanging wins.
            selectedIndex = if (p.hanging > 0) 2 else if (p.firstLine > 0) 1 else 0
        }
        val by = field(inches(if (p.hanging > 0) p.hanging else p.firstLine))
        by.isEnabled = special.selectedIndex != 0
        /**
         * Choosing "(none)" disables By but keeps its text. The value is ignored when the settings
         * are read.
         */
        special.addActionListener {
            by.isEnabled = special.selectedIndex != 0
            // An empty or zero "By" gets half an inch as soon as it is enabled.
            if (by.isEnabled && (parseLength(by.text) ?: 0) == 0) by.text = "0.5\""
        }
        f.line(JLabel("Left:"), left, JLabel("Special:"), special)
        f.line(JLabel("Right:"), right, JLabel("By:"), by)

        f.heading("Spacing")
        val before = field(points(p.spaceBefore))
        val after = field(points(p.spaceAfter))
        var lineTouched = false
        val rule = JComboBox(SPACING.toTypedArray()).apply {
            // The rules atLeast and exact are checked first. Otherwise the line value alone picks
            // Single, 1.5 or Double, and any other value falls to Multiple.
            selectedIndex = when {
                p.lineRule == "atLeast" -> 3
                p.lineRule == "exact" -> 4
                p.line == 240 -> 0
                p.line == 360 -> 1
                p.line == 480 -> 2
                else -> 5 // any other line value: multiple
            }
        }
        val at = field(when (rule.selectedIndex) {
            3, 4 -> points(p.line)
            // For Multiple, the box shows line/240 with trailing zeros trimmed: 276 gives "1.15"
            // and 288 gives "1.2".
            5 -> "%.2f".format(Locale.ROOT, p.line / 240f).trimEnd('0').trimEnd('.')
            else -> ""
        }).apply { isEnabled = rule.selectedIndex >= 3 }
        /**
         * Changing the rule also replaces the At text with a starting value for that rule, or
         * clears it for the fixed rules.
         */
        rule.addActionListener {
            lineTouched = true
            at.isEnabled = rule.selectedIndex >= 3
            at.text = when (rule.selectedIndex) {
                3, 4 -> "12 pt"; 5 -> "1.15"; else -> ""
            }
        }
        // Typing into At while it has focus counts as a change too.
        at.document.addDocumentListener(object : javax.swing.event.DocumentListener {
            // The focus check leaves out text set by code, such as the initial value or the rule
            // listener's reset. Only typing by the user counts as a change.
            override fun insertUpdate(e: javax.swing.event.DocumentEvent) { if (at.isFocusOwner) lineTouched = true }
            override fun removeUpdate(e: javax.swing.event.DocumentEvent) { if (at.isFocusOwner) lineTouched = true }
            override fun changedUpdate(e: javax.swing.event.DocumentEvent) {}
        })
        f.line(JLabel("Before:"), before, JLabel("Line spacing:"), rule)
        f.line(JLabel("After:"), after, JLabel("At:"), at)

        // Tabs… closes this dialog; the caller's tabs action runs instead.
        val tabsBtn = JButton("Tabs…")
        /**
         * The empty label keeps the button in the second column, under the fields.
         */
        f.line(JLabel(""), tabsBtn)
        var wantTabs = false
        tabsBtn.addActionListener {
            wantTabs = true
            // Disposing the window ends showConfirmDialog early.
            javax.swing.SwingUtilities.getWindowAncestor(tabsBtn)?.dispose()
        }
        // A width left as it was shown keeps its exact value, which the shown text may round:
        // 900 twips shows as 0.63", which reads back as 907.
        fun read(box: JTextField, was: Int, unit: String = "in") =
            if (box.text == (if (unit == "pt") points(was) else inches(was))) was else parseLength(box.text, unit)
        /**
         * Each continue below reopens the same panel, so the user's entries stay in place.
         */
        while (true) {
            val r = JOptionPane.showConfirmDialog(owner, f.panel, "Paragraph",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
            // wantTabs is checked before the result, so anything typed in this dialog is dropped
            // when Tabs… is used.
            if (wantTabs) { tabs(); return null }
            if (r != JOptionPane.OK_OPTION) return null
            // Left and Right are not clamped, so a negative indent keeps its sign.
            val l = read(left, p.indentLeft) ?: run { bad(owner, "Left"); continue }
            val r2 = read(right, p.indentRight) ?: run { bad(owner, "Right"); continue }
            // By counts only when Special is not "(none)". A negative value becomes 0.
            val b = if (special.selectedIndex == 0) 0
                else (read(by, if (p.hanging > 0) p.hanging else p.firstLine) ?: run { bad(owner, "By"); continue }).coerceAtLeast(0)
            val sb = read(before, p.spaceBefore, "pt") ?: run { bad(owner, "Before"); continue }
            val sa = read(after, p.spaceAfter, "pt") ?: run { bad(owner, "After"); continue }
            val (line, lineRule) = when (rule.selectedIndex) {
                0 -> 240 to "auto"
                1 -> 360 to "auto"
                2 -> 480 to "auto"
                3, 4 -> {
                    // At is read in points by default, so "12 pt" or a bare 12 gives 240 twips.
                    val n = parseLength(at.text, "pt") ?: run { bad(owner, "At"); continue }
                    n to (if (rule.selectedIndex == 3) "atLeast" else "exact")
                }
                else -> {
                    // A multiple is a bare number with no unit: 1.15 × 240 = 276, which is stored
                    // with rule auto.
                    val mult = at.text.trim().toFloatOrNull() ?: run { bad(owner, "At"); continue }
                    Math.round(mult * 240f) to "auto"
                }
            }
            // At most one of firstLine and hanging is non-zero, as chosen by Special. Spacing is
            // clamped to zero or more, and the line value to at least 1.
            return ParaSettings(ALIGNS[align.selectedIndex].first, l, r2,
                if (special.selectedIndex == 1) b else 0,
                if (special.selectedIndex == 2) b else 0,
                sb.coerceAtLeast(0), sa.coerceAtLeast(0), line.coerceAtLeast(1), lineRule, lineTouched)
        }
    }

    // --- Tabs ------------------------------------------------------------

    private fun tabLabel(t: WordContext.TabStop) =
        "${inches(t.pos)}   ${KINDS.firstOrNull { it.first == t.kind }?.second ?: t.kind}"

    /**
     * Rebuilds the list from stops in order, so list row i always shows stops[i].
     */
    private fun refreshTabs(model: DefaultListModel<String>, stops: List<WordContext.TabStop>) {
        model.clear(); stops.forEach { model.addElement(tabLabel(it)) }
    }

    /**
     * Edits a working copy of the stops. Returns the new list on Ok or null on Cancel. current
     * itself is not changed.
     */
    fun tabs(owner: java.awt.Component, current: List<WordContext.TabStop>): List<WordContext.TabStop>? {
        // Positions and kinds only; clear and bar stops are left out.
        val stops = current.filterNot { it.kind == "clear" || it.kind == "bar" }
            .sortedBy { it.pos }.toMutableList()
        val model = DefaultListModel<String>()
        refreshTabs(model, stops)
        val list = JList(model).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION; visibleRowCount = 7 }
        val pos = field("")
        val kind = JComboBox(KINDS.map { it.second }.toTypedArray()).apply {
            // Starts on the kind matching TabKind.current, or on Left if there is no match.
            selectedIndex = KINDS.indexOfFirst { it.first == TabKind.current }.coerceAtLeast(0)
        }
        val set = JButton("Set"); val clear = JButton("Clear"); val clearAll = JButton("Clear all")
        // Selecting a row copies its position and kind into the entry boxes, ready to edit and Set
        // again.
        list.addListSelectionListener {
            val i = list.selectedIndex
            if (i in stops.indices) { pos.text = inches(stops[i].pos); kind.selectedIndex = KINDS.indexOfFirst { it.first == stops[i].kind }.coerceAtLeast(0) }
        }
        set.addActionListener {
            val p = parseLength(pos.text)
            // Zero, negative and unreadable positions are all refused.
            if (p == null || p <= 0) { bad(owner, "The tab stop position"); return@addActionListener }
            stops.removeAll { it.pos == p } // setting twice is setting once
            stops.add(WordContext.TabStop(p, KINDS[kind.selectedIndex].first))
            if (stops.size > 1) stops.sortBy { it.pos }
            refreshTabs(model, stops)
            // Reselecting the new stop fires the selection listener, which refills the boxes with
            // its rounded position.
            list.selectedIndex = stops.indexOfFirst { it.pos == p }
        }
        // Does nothing when no row is selected.
        clear.addActionListener { val i = list.selectedIndex; if (i in stops.indices) { stops.removeAt(i); refreshTabs(model, stops) } }
        clearAll.addActionListener { stops.clear(); refreshTabs(model, stops) }

        val f = Form()
        f.heading("Tab stop position")
        f.line(pos, kind, set)
        f.line(JScrollPane(list).apply { preferredSize = Dimension(220, 130) }, clear)
        f.line(JLabel(""), clearAll)
        f.line(JLabel("<html><i>Past the last stop, the default half-inch stops apply.</i></html>"))
        // Cancel returns null, which also drops every Set and Clear made in this dialog.
        if (JOptionPane.showConfirmDialog(owner, f.panel, "Tabs",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null
        // A position typed but not Set is still added on Ok, unless a stop
        // is already there.
        parseLength(pos.text)?.let { p ->
            if (p > 0 && stops.none { it.pos == p }) {
                // The stops.none check means a position that was only selected from the list, and
                // not changed, adds no duplicate.
                stops.add(WordContext.TabStop(p, KINDS[kind.selectedIndex].first))
                if (stops.size > 1) stops.sortBy { it.pos }
            }
        }
        // Returns a copy, so later changes to the working list cannot reach the caller.
        return stops.toList()
    }

    // --- Table Properties ------------------------------------------------

    class TableSettings(val widths: IntArray, val indent: Int, val align: String)

    /**
     * Resizes the columns in proportion to their current widths so that they add up to w. An
     * unreadable column counts as 0. If the sum is 0, nothing changes.
     */
    private fun spreadColumns(cols: List<JTextField>, w: Int) {
        val now = cols.map { parseLength(it.text) ?: 0 }
        val sum = now.sum()
        if (sum <= 0) return
        var left = w
        cols.forEachIndexed { i, c ->
            val v = if (i == cols.size - 1) left else Math.round((now[i].toLong() * w).toFloat() / sum)
            c.text = inches(v); left -= v
        }
    }

    /**
     * Shows Table Properties for t. Returns column widths, indent and alignment in twips, or null
     * on Cancel. textWidth is the width Fit to margins uses, and maxWidth is the most the columns
     * may add up to.
     */
    fun table(owner: java.awt.Component, t: DeedDoc.Table,
              textWidth: Int, maxWidth: Int): TableSettings? {
        val f = Form()
        f.heading("Table")
        val align = JComboBox(TABLE_ALIGNS.map { it.second }.toTypedArray()).apply {
            selectedIndex = TABLE_ALIGNS.indexOfFirst { it.first == t.align }.coerceAtLeast(0)
        }
        // The indent box is enabled only for Left, matching how the result is built.
        val indent = field(inches(t.indentTwips)).apply { isEnabled = align.selectedIndex == 0 }
        align.addActionListener { indent.isEnabled = align.selectedIndex == 0 }
        val total = field(inches(t.colWidths.sum()))
        val fit = JButton("Fit to margins")
        f.line(JLabel("Alignment:"), align, JLabel("Indent from left:"), indent)
        f.line(JLabel("Width:"), total, fit)

        f.heading("Columns")
        // One width box per existing column, so the column count never changes here.
        val cols = t.colWidths.map { field(inches(it)) }
        cols.forEachIndexed { i, c -> f.line(JLabel("Column ${i + 1}:"), c) }
        val equal = JButton("Make columns equal")
        f.line(JLabel(""), equal)

        // Keep the numbers consistent: a new total spreads over the columns
        // in proportion, and a column box that loses focus updates the total.
        val settle: () -> Unit = {
            parseLength(total.text)?.let { w -> spreadColumns(cols, w) }
        }
        // Pressing Enter in the total, or leaving it, spreads the new total over the columns. An
        // unreadable total is ignored.
        total.addActionListener { settle() }
        total.addFocusListener(object : java.awt.event.FocusAdapter() {
            override fun focusLost(e: java.awt.event.FocusEvent) = settle() })
        // Leaving a column box sets the total to the new column sum.
        cols.forEach { c ->
            c.addFocusListener(object : java.awt.event.FocusAdapter() {
                // Unreadable columns count as 0 in this sum.
                override fun focusLost(e: java.awt.event.FocusEvent) {
                    total.text = inches(cols.sumOf { parseLength(it.text) ?: 0 })
                }
            })
        }
        fit.addActionListener {
            // Fitting also forces Left with no indent, so the table spans the text width exactly.
            total.text = inches(textWidth); align.selectedIndex = 0; indent.text = inches(0)
            spreadColumns(cols, textWidth)
        }
        equal.addActionListener {
            // An unreadable total falls back to the table's original width. Each column gets w /
            // n, and the last takes the rest: 10000 over 3 columns gives 3333, 3333 and 3334.
            val w = parseLength(total.text) ?: t.colWidths.sum()
            cols.forEachIndexed { i, c ->
                c.text = inches(if (i == cols.size - 1) w - (w / cols.size) * (cols.size - 1) else w / cols.size)
            }
        }

        while (true) {
            if (JOptionPane.showConfirmDialog(owner, f.panel, "Table Properties",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return null
            val widths = cols.map { parseLength(it.text) }
            // 360 twips is 0.25 inch. An unreadable column fails here as well.
            if (widths.any { it == null || it < 360 }) {
                JOptionPane.showMessageDialog(owner, "Each column has to be at least 0.25\" wide.",
                    "Table Properties", JOptionPane.WARNING_MESSAGE); continue
            }
            val w = widths.map { it!! }.toIntArray()
            if (w.sum() > maxWidth) {
                JOptionPane.showMessageDialog(owner, "That is wider than the page.",
                    "Table Properties", JOptionPane.WARNING_MESSAGE); continue
            }
            val a = TABLE_ALIGNS[align.selectedIndex].first
            // For Center or Right, the indent is 0 whatever the box holds.
            if (align.selectedIndex != 0) return TableSettings(w, 0, a)
            // A Left table's indent must be readable; otherwise a warning is shown and the dialog
            // reopens.
            return TableSettings(w, parseLength(indent.text)
                ?: run { bad(owner, "The indent"); continue }, a)
        }
    }
}
