/*
 * Tests the document window through its menus, popups and undo: putting built-in forms into a
 * document and keeping or dropping the user's own copy, spelling suggestions from a right click,
 * the view settings, and the right-click registration through PowerShell. Each test opens a window
 * with `window`, then does every Swing step inside `edt` and checks the results on the test
 * thread. Some of these tests change shared state for the tests that follow: the templates folder
 * on disk, the `Theme` settings and the `AppDirs` value.
 */
package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import java.awt.Container
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.event.MenuEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FormsAndViewTest : WindowTest() {

    @Test
    fun `a form goes into a blank document as the document, and after text on a page of its own`() {
        // Removing the templates folder first means no own templates are left over from an earlier
        // run, so the menu holds only the built-in names.
        Templates.folder.deleteRecursively()
        val w = window(null)
        edt {
            // Firing `menuSelected` by hand fills the menu as opening it would; the check after it
            // expects the items in the same order as `Templates.NAMES`.
            w.testTemplatesMenu.menuListeners.forEach { it.menuSelected(MenuEvent(w.testTemplatesMenu)) }
            assertEquals(Templates.NAMES, (0 until Templates.NAMES.size).map { w.testTemplatesMenu.getItem(it).text })
        }
        // Into a blank window the form becomes the document itself, so the window takes the form's
        // name and its text starts with the form's title.
        edt { w.addTemplate("Deed of Sale") }
        assertEquals("Deed of Sale", w.testDocName)
        assertTrue(text(w).startsWith("DEED OF ABSOLUTE SALE"))
        // The page count is read before the second form goes in; the status message should name
        // the page that follows the last one, for example page 3 after 2 pages.
        val pages = edt { w.testSheet.sheet.pages.size }
        edt { w.addTemplate("Acknowledgment Receipt") }
        assertEquals("Added the template Acknowledgment Receipt from page ${pages + 1}", w.testStatus)
        val start = edt { w.testDoc!!.blocks.filterIsInstance<DeedDoc.Para>().first { it.plainText() == "ACKNOWLEDGMENT RECEIPT" } }
        assertTrue(start.pageBreakBefore)
        // The caret is expected in the exact paragraph object that starts the added form, so `===`
        // is used, not equality.
        assertTrue(edt { w.testSheet.caretRun!!.let { w.testDoc!!.paraOf(it) } } === start)
        // A single undo is expected to take out the whole added form.
        edt { w.testUndo() }
        assertFalse(text(w).contains("ACKNOWLEDGMENT RECEIPT"))
        // This document as one's own Deed of Sale, then the built-in one again.
        w.testAsk = { true }
        // With `testAsk` answering yes, clicking "Deed of Sale" in the popup's first submenu saves
        // this document as the user's own form of that name.
        edt { (w.templatePopup().components.first { it is JMenu } as JMenu).let { m -> (0 until m.itemCount).map { m.getItem(it) }.first { it.text == "Deed of Sale" }.doClick() } }
        assertTrue(Templates.hasOwn("Deed of Sale"))
        assertTrue(edt { w.templatePopup().components.any { it is JMenuItem && it.text == "Deed of Sale   (yours)" } })
        // The first item of the popup's last submenu is expected to drop the user's copy; the
        // check after it expects the dropped file to be kept in the folder's "old" subfolder.
        edt { (w.templatePopup().components.last() as JMenu).getItem(0).doClick() }
        assertFalse(Templates.hasOwn("Deed of Sale"))
        assertTrue(File(Templates.folder, "old").listFiles()!!.any { it.name.startsWith("Deed of Sale ") })
    }

    /** The popup menu open on screen, if any. */
    private fun shownPopup(c: Container): JPopupMenu? = c.components.firstNotNullOfOrNull {
        // Searches depth first through nested containers and returns the first popup that is
        // showing, or null if no branch holds one.
        if (it is JPopupMenu && it.isShowing) it else if (it is Container) shownPopup(it) else null
    }

    @Test
    fun `a misspelled word is marked, and its suggestion replaces it`() {
        val w = window(docx(File(dir, "s.docx"), "The vendor sold the hosue."))
        // Waits for the spelling checker to load, at most 100 tries of 100 ms, about 10 seconds.
        for (i in 0 until 100) { if (Spelling.ready) break; Thread.sleep(100) }
        assertTrue(Spelling.ready && Spelling.isMisspelled("hosue") && !Spelling.isMisspelled("vendor"))
        // Clicked and the menu read in one go: the popup, a window of its own beside the frame,
        // can be closed again by the next X event.
        val item = edt {
            val s = w.testSheet
            val p = s.sheet.pages[0].pieces.first { it.text.startsWith("hosue") }
            // The click falls 4 points to the right of where the word starts and 2 points above
            // its baseline, so it lands on the word's letters, converted from points to pixels
            // through the zoom.
            val x = (s.pageLeft() + (p.x + 4f) * s.zoom).toInt()
            val y = (s.pageTop(0) + (p.baseline - 2f) * s.zoom).toInt()
            // This is a right-button press marked as a popup trigger, which should open the
            // spelling popup.
            s.dispatchEvent(MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3))
            openWindows().firstNotNullOf { shownPopup(it as Container) }.components.filterIsInstance<JMenuItem>().first { it.text == "house" }
        }
        edt { item.doClick() }
        assertEquals("The vendor sold the house.", text(w))
        edt { w.testUndo() }
        assertEquals("The vendor sold the hosue.", text(w))
    }

    @Test
    fun `zoom, dark mode and black paper change the screen`() {
        val w = window(docx(File(dir, "v.docx"), "Text"))
        val width = edt { w.testSheet.preferredSize.width }
        edt { menu(w, "View", "Zoom in").doClick() }
        // Zooming in should make the sheet's preferred width larger.
        assertTrue(edt { w.testSheet.preferredSize.width } > width)
        val dark = Theme.dark
        edt { menu(w, "View", "Dark mode").doClick() }
        assertEquals(!dark, Theme.dark)
        // Black paper shows in dark mode only.
        if (!Theme.dark) edt { menu(w, "View", "Dark mode").doClick() }
        val black = Theme.blackPaper
        edt { menu(w, "View", "Black paper").doClick() }
        // Toggling flips the paper colour: if black paper was on the paper turns white, otherwise
        // it turns black.
        assertEquals(if (black) java.awt.Color.WHITE else java.awt.Color.BLACK, Theme.paper)
    }

    @Test
    fun `the right-click menu items reach Register ps1 through PowerShell, and the choice is kept`() {
        // The file named by `POWERSHELL_LOG` is expected to get the arguments PowerShell was
        // started with; it is deleted first so that only this run's arguments are read.
        val log = File(System.getenv("POWERSHELL_LOG")).also { it.delete() }
        val w = window(null)
        edt { menu(w, "View", "Windows", "Take “Open with Word Editor” off the right-click menu").doClick() }
        // Waits up to 50 tries of 100 ms for the log to appear, then 300 ms more so that the whole
        // log is written before it is read.
        for (i in 0 until 50) { if (log.isFile) break; Thread.sleep(100) }
        Thread.sleep(300)
        val args = log.readLines()
        val script = File("Register.ps1").absoluteFile
        // Only the part from `-File` to `-Remove` is compared; the expected arguments pass the
        // script path both after `-File` and after `-Exe`.
        assertEquals(listOf("-File", script.path, "-Exe", script.path, "-Remove"), args.subList(args.indexOf("-File"), args.indexOf("-Remove") + 1))
        // The choice is stored as "0" under `rightClick`, so it is kept after the window closes.
        assertEquals("0", AppDirs.get("rightClick"))
    }
}
