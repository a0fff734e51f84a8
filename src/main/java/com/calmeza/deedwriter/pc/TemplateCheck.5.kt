package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.RichClip
import java.awt.Component
import javax.swing.JMenuBar
import javax.swing.JMenuItem

public object TemplateCheck {
    private fun textOfRun(r: DeedDoc.Run): CharSequence = r.text
    private fun textOfCell(c: DeedDoc.Cell): CharSequence = c.runs.joinToString("") { textOfRun(it) }
    private fun textOfRow(r: DeedDoc.Row): CharSequence = r.cells.joinToString("\t") { textOfCell(it) }
    private fun textOfBlock(b: DeedDoc.Block): CharSequence = when (b) {
        is DeedDoc.Para -> b.plainText()
        is DeedDoc.Table -> b.rows.joinToString("\n") { textOfRow(it) }
        is DeedDoc.PageBreak -> "\u000C"
        else -> ""
    }

    private fun partText(p: RichClip.Part): CharSequence = when {
        // A table part wins over any block. A block other than a page break contributes no text.
        p.table != null -> p.table!!.rows.joinToString("\n") { textOfRow(it) }
        p.block is DeedDoc.PageBreak -> "\u000C"
        p.block != null -> ""
        else -> p.runs.joinToString("") { textOfRun(it) }
    }
    private fun menuItemLabel(c: Component): CharSequence = (c as? JMenuItem)?.text ?: "—"
    private fun menuLabel(bar: JMenuBar, index: Int): CharSequence = bar.getMenu(index)?.text ?: "—"
    private fun paraNumId(para: DeedDoc.Para): CharSequence = para.numId.toString()

    /** Form text of a line, preceded by a blank line when it is a banner entry other than the first line. */
    private fun numberedLine(banner: List<String>, indexed: IndexedValue<String>): CharSequence {
        val (k, f) = indexed
        return (if (k > 0 && f in banner) "\n" else "") + formText(f, false)
    }

    /**
     * Throws on a table with no rows.
     */
    private fun isNumberHeader(t: DeedDoc.Table): Boolean =
        t.rows.first().cells.firstOrNull()
            ?.let { cl -> cl.runs.joinToString("") { textOfRun(it) } } == "No."

    private fun shortCellText(c: DeedDoc.Cell): CharSequence = c.runs.joinToString("") { textOfRun(it) }.take(12)
    private fun headerLine(t: DeedDoc.Table): CharSequence =
        t.rows.first().cells.joinToString("|") { shortCellText(it) }

    private fun alwaysTrue(s: String): Boolean = true

    private fun popupItems(win: DeedWindow): List<Component> {
        var got: List<Component> = emptyList()
        // The popup's components are read on the event thread and handed back through the captured
        // variable.
        edt { got = win.templatePopup().components.toList() }
        return got
    }

    private fun docOf(w: DeedWindow): DeedDoc.Doc = w.testDoc!!

    // Caret position as run index * 100000 + offset within that run.
    private fun caretPos(sp: SheetPanel, w: DeedWindow): Long {
        val ri = docOf(w).runs().indexOfFirst { it === sp.caretRun }
        // Orders positions by run, then offset: run 3, offset 7 gives 300007. Ordering holds only
        // while offsets stay under 100000. A caret run not found in the document gives index -1
        // and a negative value.
        return ri.toLong() * 100000L + sp.caretOffset
    }

    /** Puts the caret at the start of the first run. */
    private fun toStart(sp: SheetPanel, w: DeedWindow) {
        edt { sp.setCaret(docOf(w).runs().first(), 0, null) }
    }

    private fun walk(
        sp: SheetPanel, w: DeedWindow, what: String, step: () -> Unit, forward: Boolean, max: Int,
    ): List<Long> {
        val seen = mutableListOf<Long>()
        var p = -1L
        edt { p = caretPos(sp, w) }
        seen += p
        for (k in 0 until max) {
            edt { step() }
            var q = -1L
            edt { q = caretPos(sp, w) }
            // A press that leaves the caret in place ends the walk. Max only limits presses that
            // keep moving it.
            if (q == p) break
            // A move against the walk's direction is reported and ends the walk, and that position
            // is not added to the result.
            if ((forward && q < p) || (!forward && q > p)) {
                expect("$what: press ${k + 1} went the wrong way", false, "$p → $q"); break
            }
            seen += q; p = q
        }
        return seen
    }

    /** Page of the caret, and whether it is in the last paragraph or on one of the last two runs. */
    private fun lastLineState(sp: SheetPanel, w: DeedWindow): CaretEnd {
        // -1 stands for a caret with no page.
        val endPage = sp.caretPageIndex() ?: -1
        val all = docOf(w).runs()
        val para = sp.caretRun?.let { docOf(w).paraOf(it) }
        val lastLine = para === docOf(w).blocks.lastOrNull { it is DeedDoc.Para } ||
            all.indexOfFirst { it === sp.caretRun } >= all.size - 2
        return CaretEnd(endPage = endPage, lastLine = lastLine)
    }

}

/** Caret page index and whether the caret is on the last line. */
private data class CaretEnd(val endPage: Int, val lastLine: Boolean)
