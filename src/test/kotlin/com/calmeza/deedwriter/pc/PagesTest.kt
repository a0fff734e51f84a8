/*
 * Tests page-level features of the document window: page numbers and restarting them, footer lines
 * on a range of pages, PDFs that carry their document, printing, sharing, and opening a copy in
 * Microsoft Word. The `pages` helper builds multi-page test files. `click` and `numbers` drive the
 * sheet and read back the laid-out pages. Several tests run outside programs or use system places
 * such as the PDF printer's output folder and the Windows registry.
 */
package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocFiles
import com.calmeza.grafics.doc.Docx
import com.calmeza.grafics.doc.DocxPackage
import com.calmeza.grafics.doc.FooterLine
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JButton
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.pdfbox.Loader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PagesTest : WindowTest() {

    /** A document of [pages] pages, a page break between each, its root declaring only w: as small generators write it. */
    private fun pages(pages: Int): File = edt {
        // One paragraph per page is written first; the page breaks go in after the file is
        // reopened.
        val f = docx(File(dir, "pages.docx"), *Array(pages) { "Page ${it + 1} text" })
        val o = DocFiles.open(f.readBytes())!!
        // Replacing the root tag leaves only the `w:` namespace declared, so a later save must
        // still write well-formed XML from such a root.
        o.doc.rootTag = "<w:document xmlns:w=\"${Docx.W}\">"
        // Inserting from the highest index down keeps earlier indices valid. For 3 pages, [P1, P2,
        // P3] gets a break at 2, giving [P1, P2, B, P3], then one at 1, giving [P1, B, P2, B, P3].
        for (i in pages - 1 downTo 1) o.doc.blocks.add(i, DeedDoc.PageBreak())
        f.writeBytes(DocFiles.bytes(o.doc, o.pkg)); f
    }

    /**
     * Gives each laid-out page's number; the last test expects 0 for every page while page
     * numbering is off.
     */
    private fun numbers(w: DeedWindow) = edt { w.testSheet.sheet.pages.map { it.number } }

    /** A click on page [i] at [x], [y] in points. */
    private fun click(w: DeedWindow, i: Int, x: Float, y: Float) = edt {
        val s = w.testSheet
        // The point coordinates are scaled by the zoom and offset from the page's top-left corner
        // to give sheet pixels.
        s.dispatchEvent(MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
            (s.pageLeft() + x * s.zoom).toInt(), (s.pageTop(i) + y * s.zoom).toInt(), 1, false, MouseEvent.BUTTON1))
    }

    @Test
    fun `page numbers go on and off in one step, and a page's number starts the count again`() {
        val w = window(pages(3))
        edt { w.testPageNumberItem.doClick() }
        assertEquals(listOf(1, 2, 3), numbers(w))
        // A page's furniture is what is drawn on it outside the text, here the "Page | 2" footer.
        assertTrue(edt { w.testSheet.sheet.pages[1].furniture.any { it.text == "Page | 2" } })
        // The answer keeps the page range the question gives and restarts the count at 7; the next
        // assertion expects 1, 7, 8.
        w.footerAsk = { q -> DeedWindow.FooterAsk.Answer(null, q.page, q.page, 7) }
        val box = edt { w.testSheet.sheet.pages[1].numberBox!! }
        // The click falls 1 point inside the first two values of the number box, which is what
        // lets `footerAsk` ask its question.
        click(w, 1, box[0] + 1f, box[1] + 1f)
        assertEquals(listOf(1, 7, 8), numbers(w))
        val f = File(dir, "numbered.docx")
        edt { w.testSave(f) }
        // A namespace-aware parse throws if the saved XML uses a prefix it does not declare. That
        // matters here because the root declares only `w:`.
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(DocxPackage.read(f.readBytes())!!.text("word/document.xml")!!.byteInputStream())
        // Two undos take back the restart and then the numbering itself, so every page goes back
        // to 0.
        edt { w.testUndo(); w.testUndo() }
        assertEquals(listOf(0, 0, 0), numbers(w))
    }

    @Test
    fun `a footer line set on pages 2 to 3 shows there only and comes back from the file`() {
        val w = window(pages(4))
        w.footerAsk = IgnoreFooterAsk
        val area = edt { w.testSheet.sheet.pages[1].footArea!! }
        // With `IgnoreFooterAsk`, a click in page 2's footer area should change nothing, leaving
        // the document clean.
        click(w, 1, area[0] + 20f, area[1] + 10f)
        assertTrue(edt { w.testSheet.sheet.pages.all { it.footerLine == null } && !w.testDirty })
        val line = FooterLine("Deed No. 12", "", "Notary", "Arial", 18, true)
        // The answer's range 1 to 2 counts pages from 0, so the line shows on the second and third
        // of the four pages.
        w.footerAsk = { DeedWindow.FooterAsk.Answer(line, 1, 2) }
        click(w, 1, area[0] + 20f, area[1] + 10f)
        val shown = edt { w.testSheet.sheet.pages.map { it.footerLine } }
        assertEquals(listOf(null, line, line, null), shown)
        val f = File(dir, "footer.docx")
        edt { w.testSave(f) }
        // Reopening the saved file in a new window should show the same footer lines on the same
        // pages.
        assertEquals(shown, edt { window(f).testSheet.sheet.pages.map { it.footerLine } })
    }

    @Test
    fun `a PDF Word Editor saved opens for editing and saves as that PDF again`() {
        val src = DocFiles.open(docx(File(dir, "x.docx"), "Embedded deed").readBytes())!!
        val pdf = File(dir, "deed.pdf")
        val laid = com.calmeza.grafics.doc.DeedLayout.paginate(src.doc, Render.Measure())
        // The PDF is written with the document's .docx bytes in it, which is what lets the window
        // open it for editing.
        Pdf.write(laid, pdf, docx = DocFiles.bytes(src.doc, src.pkg))
        val w = window(pdf)
        assertEquals("Embedded deed", text(w))
        keys(w, KeyEvent.VK_END); keys(w, typed = " of sale")
        edt { menu(w, "File", "Save").doClick() }
        // Saving writes the PDF again, so reopening it shows the typed text, and the file still
        // has one page.
        assertEquals("Embedded deed of sale", text(window(pdf)))
        assertEquals(1, Loader.loadPDF(pdf).use { it.numberOfPages })
    }

    @Test
    fun `two pages printed twice reach the PDF printer as four`() {
        val out = File(System.getProperty("user.home"), "PDF")
        val before = out.listFiles().orEmpty().toSet()
        val w = window(pages(2))
        // The menu is clicked later on the event thread instead of through `edt`, so the test
        // thread can go on while the print window is open.
        SwingUtilities.invokeLater { menu(w, "File", "Print…").doClick() }
        Thread.sleep(1500)
        edt {
            val pw = openWindows().filterIsInstance<PrintWindow>().single()
            pw.testCopies(2)
            fun buttons(c: java.awt.Container): List<JButton> = c.components.flatMap { if (it is JButton) listOf(it) else if (it is java.awt.Container) buttons(it) else emptyList() }
            buttons(pw.contentPane).first { it.text == "Print" }.doClick()
        }
        var made: File? = null
        for (i in 0 until 60) {
            // Only a new, non-empty PDF counts, checked for up to 60 tries of 500 ms, about 30
            // seconds.
            made = out.listFiles().orEmpty().firstOrNull { it !in before && it.name.endsWith(".pdf") && it.length() > 0 }
            if (made != null) break
            Thread.sleep(500)
        }
        Thread.sleep(500)
        assertNotNull(made, "nothing reached the PDF printer: ${w.testStatus}")
        // 2 pages printed as 2 copies should reach the printer as 4 pages.
        assertEquals(4, Loader.loadPDF(made!!).use { it.numberOfPages })
    }

    @Test
    fun `share makes the file and puts it on the clipboard`() {
        val cb = Clipboard("share")
        // A private clipboard replaces the system one, so the test can read back what sharing put
        // on it.
        Share.clipboard = { cb }
        Share.offScreen = true
        val w = window(pages(1))
        edt { menu(w, "File", "Share…").doClick() }
        val sw = edt { openWindows().filterIsInstance<ShareWindow>().single() }
        // The last place offered makes the file that the later checks read.
        edt { sw.go(sw.places.last()) }
        val made = sw.made!!
        assertTrue(made.isFile && made.name.startsWith("pages"))
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf(made), cb.getData(DataFlavor.javaFileListFlavor) as List<File>)
        assertNotNull(DocFiles.open(made.readBytes()))
    }

    @Test
    fun `open in Microsoft Word hands Word a copy, and says so when Word is not there`() {
        val w = window(pages(1))
        val word = edt { w.testToolbar.components.filterIsInstance<JButton>().first { it.action?.getValue(javax.swing.Action.NAME) == "Open in Microsoft Word" } }
        edt { word.doClick() }
        Thread.sleep(1500)
        // Before the registry entry is there, the button should only give this status message.
        assertEquals("Microsoft Word was not found on this computer.", w.testStatus)
        val key = "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Winword.exe"
        val stub = File("stubs/winword.exe").absolutePath
        // Registers Word's application path under the registry key's default value, pointing at
        // the program in `stubs`; `reg.exe` must exit with 0.
        assertEquals(0, ProcessBuilder("reg.exe", "add", key, "/ve", "/d", stub).start().waitFor())
        edt { word.doClick() }
        Thread.sleep(1500)
        // The file named by `WINWORD_LOG` should end with the path of the file handed to Word; it
        // must be a copy named after the document that holds its first paragraph.
        val log = File(System.getenv("WINWORD_LOG")).readLines()
        assertTrue(log.last().endsWith("pages.docx"), log.toString())
        assertEquals("Page 1 text", DocFiles.open(File(log.last()).readBytes())!!.doc.blocks.filterIsInstance<DeedDoc.Para>().first().plainText())
        ProcessBuilder("reg.exe", "delete", key, "/f").start().waitFor()
    }
}
