package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.Docx
import com.calmeza.grafics.doc.DocxPackage
import com.calmeza.grafics.doc.Numbering
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class EditingTest : WindowTest() {

    private fun caret(w: DeedWindow) = edt { w.testSheet.caretRun!!.text to w.testSheet.caretOffset }

    @Test
    fun `the caret follows clicks, arrows, lines, pages and words`() {
        val long = "word ".repeat(60).trim()
        val w = window(docx(File(dir, "a.docx"), *Array(40) { "$it $long" }))
        val s = w.testSheet
        // A click on the second paragraph's first piece puts the caret in it; Shift+click selects up to the next.
        val (x, y) = edt {
            val p = s.sheet.pages[0].pieces.first { it.run?.text?.startsWith("1 ") == true }
            (s.pageLeft() + (p.x + 1f) * s.zoom).toInt() to (s.pageTop(0) + p.baseline * s.zoom).toInt()
        }
        edt { s.dispatchEvent(MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)) }
        assertEquals("1 " + long to 0, caret(w))
        keys(w, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK)
        assertEquals(2, caret(w).second)
        keys(w, KeyEvent.VK_END)
        keys(w, KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK)
        assertTrue(edt { s.selectedText() }.isNotEmpty())
        // Down goes a line at a time, Page Down a page, both onward.
        keys(w, KeyEvent.VK_HOME)
        val line0 = edt { s.testCaretPiece()!!.baseline }
        keys(w, KeyEvent.VK_DOWN)
        assertTrue(edt { s.testCaretPiece()!!.baseline } > line0)
        keys(w, KeyEvent.VK_PAGE_DOWN)
        assertEquals(1, edt { s.caretPageIndex() })
        edt { menu(w, "Edit", "Select all").doClick() }
        assertEquals(40, edt { s.selectedText() }.split('\n').size)
    }

    @Test
    fun `typing, Enter, Backspace and Delete, each undone and redone in one step`() {
        val w = window(docx(File(dir, "b.docx"), "First", "Second"))
        keys(w, KeyEvent.VK_END)
        keys(w, typed = " line")
        keys(w, KeyEvent.VK_ENTER)
        keys(w, typed = "Midd")
        // A menu's letter (Alt+F) is not typed; with AltGr (Ctrl+Alt) a character is.
        keys(w, mods = InputEvent.ALT_DOWN_MASK, typed = "f")
        keys(w, mods = InputEvent.CTRL_DOWN_MASK or InputEvent.ALT_DOWN_MASK, typed = "le")
        assertEquals("First line\nMiddle\nSecond", text(w))
        keys(w, KeyEvent.VK_DOWN); keys(w, KeyEvent.VK_HOME)
        keys(w, KeyEvent.VK_BACK_SPACE)
        assertEquals("First line\nMiddleSecond", text(w))
        keys(w, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK)
        keys(w, KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK)
        assertEquals("First line\nMiddle\n\n\u000C\nSecond", text(w))
        edt { w.testUndo(); w.testUndo(); w.testUndo() }
        assertEquals("First line\nMiddle\nSecond", text(w))
        edt { w.testUndo(); w.testUndo() }
        assertEquals("First line\nSecond", text(w))
        edt { menu(w, "Edit", "Redo").doClick() }
        assertEquals("First line\n\nSecond", text(w))
        // A selection over a table and a page break goes at once.
        val t = edt {
            val d = w.testDoc!!
            val tb = DeedDoc.Table().also { tb -> tb.rows += DeedDoc.Row().also { r -> r.cells += DeedDoc.Cell().also { it.runs += DeedDoc.Run("cell") } } }
            tb.colWidths = intArrayOf(2000)
            d.blocks.add(1, tb); d.blocks.add(2, DeedDoc.PageBreak())
            w.testSheet.relayout()
            val last = (d.blocks.last() as DeedDoc.Para).runs.last()
            w.testSheet.setSelection(d.runs().first(), 3, last, 2)
            tb
        }
        keys(w, KeyEvent.VK_DELETE)
        assertTrue(edt { w.testDoc!!.blocks.none { it === t || it is DeedDoc.PageBreak } })
    }

    @Test
    fun `copy and paste keep the format within and between windows, and text and pictures paste too`() {
        val cb = Clipboard("test")
        val a = window(docx(File(dir, "c.docx"), "Bold words here"))
        val b = window(docx(File(dir, "d.docx"), "Target"))
        a.clipboard = { cb }; b.clipboard = { cb }
        edt { a.testDoc!!.runs().first().bold = true; a.testSheet.relayout() }
        keys(a, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        edt { menu(a, "Edit", "Copy").doClick() }
        keys(b, KeyEvent.VK_END)
        edt { b.testPaste() }
        assertEquals("TargetBold ", text(b))
        assertTrue(edt { b.testDoc!!.runs().first { it.text == "Bold " }.bold })
        edt { cb.setContents(StringSelection("one\ntwo"), null); b.testPaste() }
        assertEquals("TargetBold one\ntwo", text(b))
        assertEquals("Pasted 7 characters", b.testStatus)
        val img = BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB)
        edt { cb.setContents(ImageSelection(img), null); b.testPaste() }
        assertTrue(edt { b.testDoc!!.blocks.any { it is DeedDoc.Picture && it.widthTwips == 600 } })
        // A whole list item whose bullet lies outside the basic plane: the list part saved with it still parses.
        edt {
            a.testDoc!!.numbering = Numbering.read("""<w:numbering xmlns:w="${Docx.W}"><w:abstractNum w:abstractNumId="0"><w:lvl w:ilvl="0">""" +
                """<w:numFmt w:val="bullet"/><w:lvlText w:val="🔹"/></w:lvl></w:abstractNum><w:num w:numId="1"><w:abstractNumId w:val="0"/></w:num></w:numbering>""")
            (a.testDoc!!.blocks[0] as DeedDoc.Para).numId = 1
            a.testSheet.relayout()
            menu(a, "Edit", "Select all").doClick(); menu(a, "Edit", "Copy").doClick()
        }
        keys(b, KeyEvent.VK_ENTER)
        edt { b.testPaste() }
        val f = File(dir, "list.docx")
        edt { b.testSave(f) }
        val list = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
            .parse(DocxPackage.read(f.readBytes())!!.text("word/numbering.xml")!!.byteInputStream())
        assertEquals("🔹", list.getElementsByTagNameNS(Docx.W, "lvlText").item(0).attributes.getNamedItemNS(Docx.W, "val").nodeValue)
    }

    /** A picture on the clipboard, as an image editor leaves one. */
    private class ImageSelection(val img: java.awt.Image) : java.awt.datatransfer.Transferable {
        override fun getTransferDataFlavors() = arrayOf(java.awt.datatransfer.DataFlavor.imageFlavor)
        override fun isDataFlavorSupported(f: java.awt.datatransfer.DataFlavor) = f == java.awt.datatransfer.DataFlavor.imageFlavor
        override fun getTransferData(f: java.awt.datatransfer.DataFlavor): Any = img
    }

    @Test
    fun `replace all is one step, and find goes from the caret`() {
        val w = window(docx(File(dir, "e.docx"), "the vendor and the VENDOR", "vendor"))
        edt { menu(w, "Edit", "Replace…").doClick() }
        val f = edt { openWindows().filterIsInstance<FindReplace>().single() }
        edt { f.testSet("vendor", "seller", false, true); f.replaceAll() }
        assertEquals("the seller and the seller\nseller", text(w))
        assertTrue(w.testStatus.startsWith("Replaced 3 occurrences"))
        edt { w.testUndo() }
        assertEquals("the vendor and the VENDOR\nvendor", text(w))
        edt { f.testSet("VENDOR", "", true, false); f.findNext() }
        assertEquals("VENDOR", edt { w.testSheet.selectedText() })
    }
}
