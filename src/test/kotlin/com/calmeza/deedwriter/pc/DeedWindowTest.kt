package com.calmeza.deedwriter.pc

import java.awt.event.KeyEvent
import java.awt.event.WindowEvent
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.swing.JDialog
import javax.swing.JMenu
import javax.swing.SwingUtilities
import javax.swing.event.MenuEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeedWindowTest : WindowTest() {

    @Test
    fun `the program starts with the file it is given, or a blank document`() {
        val f = docx(File(dir, "Deed.docx"), "DEED OF SALE", "Know all men")
        main(arrayOf(f.path))
        Thread.sleep(1500)
        val w = edt { openWindows().filterIsInstance<DeedWindow>().single() }
        assertEquals("DEED OF SALE\nKnow all men", text(w))
        assertEquals("Deed", w.testDocName)
        val blank = window(null)
        assertEquals("", text(blank))
        assertFalse(blank.holdsDocument)
    }

    @Test
    fun `a file from the system goes into an empty window and onto the recent list`() {
        val f = docx(File(dir, "Lease.docx"), "CONTRACT OF LEASE")
        val w = window(null)
        edt { w.openFromSystem(f) }
        assertEquals("CONTRACT OF LEASE", text(w))
        assertTrue(RecentFiles.list().any { RecentFiles.same(it, f) })
        // Open recent lists it, and choosing it opens it again in a new window, as this one holds a document.
        val recent = edt {
            val m = menu(w, "File", "Open recent") as JMenu
            m.menuListeners.forEach { it.menuSelected(MenuEvent(m)) }
            (0 until m.itemCount).mapNotNull { m.getItem(it) }.first { it.text.contains("Lease.docx") }
        }
        edt { recent.doClick() }
        assertEquals(2, edt { openWindows().filterIsInstance<DeedWindow>().size })
        // A file that is not a Word document is refused, and no window opens for it.
        SwingUtilities.invokeLater { w.openFromSystem(File(dir, "other.pdf").apply { writeText("%PDF-1.4") }) }
        Thread.sleep(1000)
        edt { openWindows().filterIsInstance<JDialog>().single().dispose() }
        assertEquals(2, edt { openWindows().filterIsInstance<DeedWindow>().size })
    }

    @Test
    fun `save keeps the package's other parts, and save as gives the document its new name`() {
        // A package with a part the model does not read.
        val plain = docx(File(dir, "plain.docx"), "Title")
        val f = File(dir, "withExtra.docx")
        ZipOutputStream(f.outputStream()).use { out ->
            ZipInputStream(plain.inputStream()).use { inp ->
                while (true) {
                    val e = inp.nextEntry ?: break
                    out.putNextEntry(ZipEntry(e.name)); out.write(inp.readBytes()); out.closeEntry()
                }
            }
            out.putNextEntry(ZipEntry("customXml/item1.xml")); out.write("<kept/>".toByteArray()); out.closeEntry()
        }
        val w = window(f)
        keys(w, KeyEvent.VK_END)
        keys(w, typed = " of Sale")
        assertTrue(w.testDirty)
        val copy = File(dir, "copy.docx")
        edt { w.testSave(copy) }
        assertFalse(w.testDirty)
        assertEquals("copy", w.testDocName)
        val names = ZipInputStream(copy.inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue("customXml/item1.xml" in names)
        assertEquals("Title of Sale", text(window(copy)))
    }

    @Test
    fun `closing asks to save the changes, and a window left open keeps the program going`() {
        val f = docx(File(dir, "Affidavit.docx"), "AFFIDAVIT")
        val keep = window(null)
        val w = window(f)
        keys(w, KeyEvent.VK_END)
        keys(w, typed = "!")
        var asked = ""
        w.testAsk = { asked = it; true }
        edt { w.dispatchEvent(WindowEvent(w, WindowEvent.WINDOW_CLOSING)) }
        assertEquals("Save the changes to Affidavit?", asked)
        assertFalse(w.isDisplayable)
        assertTrue(keep.isDisplayable)
        assertEquals("AFFIDAVIT!", text(window(f)))
    }
}
