package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import kotlin.math.abs

// Keyboard paging and line-spacing checks of the template self-test.
//
// Relies on the self-test helpers:
//   private fun expect(what: String, ok: Boolean, detail: String? = null)
//   private fun onEdt(block: () -> Unit)
object TemplateCheck {

    /** Page Down and Page Up move the caret by a page. */
    private fun keys(w: DeedWindow) {
        val doc = w.testDoc ?: return
        val sp = w.testSheet
        // Without a run or a table in the template the check is skipped rather than failed.
        val r = doc.blocks.firstOrNull { it is DeedDoc.Run } as? DeedDoc.Run ?: return
        val t = doc.blocks.firstOrNull { it is DeedDoc.Table } as? DeedDoc.Table ?: return

        fun pos(sp: SheetPanel, w: DeedWindow): Long =
            (sp.testCaretPiece()?.baseline ?: -1f).toLong()

        var a = 0L
        var b = 0L
        onEdt {
            sp.setCaret(r, 0, null)
            a = pos(sp, w)
            sp.testPageKey(1)   // Page Down
            b = pos(sp, w)
        }
        expect("Page Down jumps the caret with the page", b > a, "$a->$b")
        // Page Up from the last cell of the table; a cell without runs falls back to the first run.
        onEdt {
            sp.setCaret(t.rows.last().cells.last().runs.lastOrNull() ?: r, 0, null)
            a = pos(sp, w)
            sp.testPageKey(-1)  // Page Up
            b = pos(sp, w)
        }
        expect("Page Up carries the reading position back up", b < a, "$a->$b")
    }

    /** Line spacing applied to a selection over two paragraphs, by the button
     *  (testLineSpacing) and by the dialog (testParagraph). */
    private fun lineSpacing(w: DeedWindow) {
        val doc = w.testDoc ?: return
        lateinit var t1: DeedDoc.Para
        lateinit var t2: DeedDoc.Para
        var gapWas = 0f
        var single = 0f

        // Baseline of the paragraph's first non-blank run, as painted; NaN when it is not laid out.
        fun baseline(p: DeedDoc.Para): Float {
            // Never throws here, because the scan below only picks paragraphs holding a non-blank
            // run.
            val r = p.runs.first { it.text.isNotBlank() }
            for (pg in w.testSheet.sheet.pages) {
                // Matched by identity, so a run is found only in the pieces painted for that exact
                // object.
                val hit = pg.pieces.firstOrNull { it.run === r }
                if (hit != null) return hit.baseline
            }
            return Float.NaN
        }

        // Selection over both (so in one gesture, like a selection).
        fun selectBoth() {
            val a = t1.runs.first { it.text.isNotBlank() }
            val b = t2.runs.last { it.text.isNotBlank() }
            w.testSheet.setSelection(a, 0, b, b.text.length)
        }

        fun settings(p: DeedDoc.Para, line: Int, rule: String, touched: Boolean,
                     after: Int = p.spaceAfter): ParagraphDialogs.ParaSettings =
            ParagraphDialogs.ParaSettings(p.align, p.indentLeft, p.indentRight, p.firstLine, p.hanging,
                p.spaceBefore, after, line, rule, touched)

        var p1: DeedDoc.Para? = null
        var p2: DeedDoc.Para? = null
        // Only directly adjacent paragraphs count. With fewer than two blocks the range is empty
        // and the check returns at 82.
        loop@ for (i in 0 until doc.blocks.size - 1) {
            val a = doc.blocks[i]
            val b = doc.blocks[i + 1]
            if (a is DeedDoc.Para && b is DeedDoc.Para && a.runs.any { it.text.isNotBlank() } &&
                b.runs.any { it.text.isNotBlank() }) { p1 = a; p2 = b; break@loop }
        }
        if (p1 == null || p2 == null) return
        t1 = p1
        t2 = p2
        // Measured before any change. If either paragraph is not laid out the result is NaN, and
        // every later gap comparison fails.
        gapWas = baseline(t2) - baseline(t1)

        // 1. OK in the dialog with "Line spacing" untouched: nothing changes.
        onEdt {
            selectBoth()
            // Passes the paragraph's current line and rule with touched false, so OK must leave
            // both paragraphs unchanged.
            w.testParagraph(settings(t1, t1.line, t1.lineRule, false))
        }
        onEdt {
            expect("OK with Line spacing untouched: nothing moves",
                t1.spaceAfter == 200 && baseline(t2) - baseline(t1) == gapWas)
        }

        // 2. Single on both: the space between the paragraphs goes, and the status
        //    line says what it just did.
        onEdt {
            selectBoth()
            w.testLineSpacing(240)
        }
        onEdt {
            val gap = baseline(t2) - baseline(t1)
            // Kept for step 3, which expects exactly double this gap.
            single = gap
            expect("Single picked (already showing) on both: the second line comes up by the 10 pt After (" +
                "%.1f".format(gapWas) + " -> " + "%.1f".format(gap) + " pt)",
                abs(gapWas - gap - 10f) < 0.6f,
                (gapWas - gap).toString())
            expect("\u2026the space between them gone, the title's own After kept below it",
                t1.spaceAfter == 0 && t2.spaceAfter == 200 && t2.spaceBefore == 0,
                "${t1.spaceAfter}/${t2.spaceAfter}")
            expect("\u2026the status line says so", w.testStatus.contains("space between the paragraphs taken out"),
                w.testStatus)
        }

        // 3. Double: lines twice as far apart.
        onEdt {
            selectBoth()
            w.testLineSpacing(480)
        }
        onEdt {
            val gap = baseline(t2) - baseline(t1)
            expect("the line spacing button, Double: the second line twice as far (" +
                "%.1f".format(single) + " -> " + "%.1f".format(gap) + " pt)",
                t1.line == 480 && t2.line == 480 && abs(gap - 2 * single) < 1f, gap.toString())
        }

        // and via the dialog settings, explicit: Single with a space after.
        onEdt {
            selectBoth()
            w.testParagraph(settings(t1, 240, "auto", true, 120))
        }
    }
}
