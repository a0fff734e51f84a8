package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.RichClip
import java.io.File
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Headless checks that drive real windows through real Swing dispatch. Run it against a scratch
 * data folder (-Dwordeditor.data=...), since it writes settings and templates there.
 */
object TemplateCheck {
    private var fails = 0
    private fun expect(what: String, ok: Boolean, detail: String = "") {
        if (!ok) fails++
        println((if (ok) "  ok    " else "  FAIL  ") + what + (if (!ok && detail.isNotEmpty()) "   [$detail]" else ""))
    }

    /**
     * invokeAndWait blocks until the block finishes on the event thread; calling it from that
     * thread throws.
     */
    private fun edt(block: () -> Unit) = SwingUtilities.invokeAndWait(block)

    private fun scratchData(): Boolean {
        if (System.getProperty("wordeditor.data").isNullOrBlank()) {
            println("FAIL  run it with -Dwordeditor.data=<a scratch folder>: it writes settings and templates there")
            // Exits before any window can write settings, so this never returns false.
            exitProcess(2)
        }
        return true
    }

    private var themed = false

    /** A window parked off screen. */
    private fun window(input: File, w: Int = 1180, h: Int = 900): DeedWindow {
        // Assigned inside invokeAndWait, which returns only after the block has run, so win is set
        // before it is returned.
        lateinit var win: DeedWindow
        edt {
            // The theme is installed once for the whole run.
            if (!themed) {
                Theme.install()
                themed = true
            }
            win = DeedWindow()
            // A non-focusable window cannot take keyboard focus.
            win.isFocusableWindowState = false
            win.setSize(w, h)
            win.setLocation(-30000, -30000)
            win.start(input)
            win.setLocation(-30000, -30000)   // park it off screen again after start()
        }
        Thread.sleep(300)
        return win
    }

    /** The document's text, one line per block. */
    private fun text(d: DeedDoc.Doc): String = d.blocks.joinToString("\n") { blockText(it) }

    /** The built-in form's text, one line per part; with [trailing], a closing table adds a final "\n". */
    private fun formText(name: String, trailing: Boolean = true): String {
        val clip = RichClip.document(Templates.bytes(name)!!)!!
        // Parts "A", "B" and a closing table give "A\nB\nT\n"; without a closing table, "A\nB".
        return clip.parts.joinToString("\n", postfix = if (trailing && clip.parts.last().table != null) "\n" else "") { partText(it) }
    }

    /**
     * Matches by identity, not equality; gives -1 when no page holds the run.
     */
    private fun pageOf(w: DeedWindow, run: DeedDoc.Run) =
        w.testSheet.sheet.pages.indexOfFirst { pg -> pg.pieces.any { it.run === run } }

}
