package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocFiles
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.TransferHandler
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FormattingTest : WindowTest() {

    private fun tool(w: DeedWindow, tip: String): AbstractButton = edt {
        w.contentPane.components.flatMap { (it as? java.awt.Container)?.components?.toList().orEmpty() }
            .filterIsInstance<AbstractButton>().first { it.toolTipText == tip || it.action?.getValue(javax.swing.Action.NAME) == tip }
    }

    private fun all(c: Container): List<Component> = c.components.flatMap { listOf(it) + if (it is Container) all(it) else emptyList() }

    private fun paras(w: DeedWindow) = edt { w.testDoc!!.blocks.filterIsInstance<DeedDoc.Para>() }

    private fun saved(w: DeedWindow): DeedDoc.Doc {
        val f = File(dir, "saved${System.nanoTime()}.docx")
        edt { w.testSave(f) }
        return DocFiles.open(f.readBytes())!!.doc
    }

    @Test
    fun `bold, size and superscript go on the selection and come back from the file`() {
        val w = window(docx(File(dir, "a.docx"), "Hello world"))
        keys(w, KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK)
        edt { tool(w, "Bold").doClick() }
        val size = edt { w.testToolbar.components.filterIsInstance<JComboBox<*>>()[1] }
        // Typed into the box, then Enter.
        edt { (size.editor.editorComponent as javax.swing.JTextField).apply { text = "18"; postActionEvent() } }
        assertEquals("18", edt { size.selectedItem })
        keys(w, KeyEvent.VK_END)
        keys(w, KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK)
        edt { menu(w, "Format", "Superscript").doClick() }
        val runs = edt { w.testDoc!!.runs().map { listOf(it.text, it.bold, it.sizeHalfPt, it.vertAlign) } }
        assertEquals(listOf(listOf("Hello ", true, 36, null), listOf("worl", false, 24, null), listOf("d", false, 24, "superscript")), runs)
        val back = saved(w).runs().filter { it.text.isNotEmpty() }
        assertEquals(runs, back.map { listOf(it.text, it.bold, it.sizeHalfPt, it.vertAlign) })
        edt { w.testUndo() }
        assertNull(edt { w.testDoc!!.runs().last().vertAlign })
        edt { w.testUndo() }
        assertEquals(24, edt { w.testDoc!!.runs().first().sizeHalfPt })
    }

    @Test
    fun `the paragraph dialog, alignment and line spacing set the selected paragraphs`() {
        val w = window(docx(File(dir, "b.docx"), "One", "Two", "Three"))
        edt {
            val p = w.testDoc!!.blocks.map { it as DeedDoc.Para }
            p.forEach { it.spaceAfter = 200 }
            p[0].indentRight = 900
            w.testSheet.relayout()
            w.testSheet.setSelection(p[0].runs[0], 0, p[1].runs[0], 1)
        }
        edt { tool(w, "Centre").doClick() }
        edt { w.testLineSpacing(480) }
        assertTrue(w.testStatus.contains("space between the paragraphs taken out"), w.testStatus)
        assertEquals(listOf("center" to 480, "center" to 480, "left" to 240), paras(w).map { it.align to it.line })
        assertEquals(listOf(0, 200, 200), paras(w).map { it.spaceAfter })
        // The dialog, in a language that writes a decimal comma: only what was changed there goes to each paragraph.
        val was = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            SwingUtilities.invokeLater { menu(w, "Format", "Paragraph…").doClick() }
            val d = (1..100).firstNotNullOf { Thread.sleep(50); edt { openWindows().firstOrNull { it is JDialog && it.title == "Paragraph" } } }
            edt {
                val fields = all(d).filterIsInstance<JTextField>()
                fields[0].text = "0.5"
                all(d).filterIsInstance<JComboBox<*>>()[1].selectedIndex = 2
                fields[2].text = "0.25"
                all(d).filterIsInstance<JButton>().first { it.text == "OK" }.doClick()
            }
            // A prefilled width it could not read would have brought a warning instead.
            assertTrue(edt { openWindows().none { it is JDialog } })
        } finally { Locale.setDefault(was) }
        assertEquals(listOf(720 to 360, 720 to 360, 0 to 0), paras(w).map { it.indentLeft to it.hanging })
        // Right was left as shown, 0.63": it keeps its exact 900 twips.
        assertEquals(listOf(900, 900, 0), paras(w).map { it.indentRight })
        assertEquals(listOf(0, 200, 200), paras(w).map { it.spaceAfter })
        val back = saved(w).blocks.map { it as DeedDoc.Para }
        assertEquals(listOf(720, 720, 0), back.map { it.indentLeft })
        assertEquals(listOf(480, 480, 240), back.map { it.line })
    }

    @Test
    fun `a click on the ruler sets a tab stop, and drags move the indent and a column edge`() {
        val w = window(docx(File(dir, "c.docx"), "Tabbed\tline"))
        val ruler = edt { (w.contentPane.components.first { it is javax.swing.JScrollPane } as javax.swing.JScrollPane).columnHeader.view as HRuler }
        val s = w.testSheet
        val x = edt { (s.pageLeft() + (s.sheet.marginsPt[0] + 72f) * s.zoom).toInt() }
        fun mouse(id: Int, x: Int, y: Int) = edt {
            ruler.dispatchEvent(MouseEvent(ruler, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1))
        }
        mouse(MouseEvent.MOUSE_PRESSED, x, 18); mouse(MouseEvent.MOUSE_RELEASED, x, 18)
        assertEquals(listOf(1440 to "left"), paras(w)[0].tabs.map { it.pos to it.kind })
        // The left indent's foot, dragged half an inch right.
        val left = edt { (s.pageLeft() + s.sheet.marginsPt[0] * s.zoom).toInt() }
        mouse(MouseEvent.MOUSE_PRESSED, left, 20)
        mouse(MouseEvent.MOUSE_DRAGGED, left + (36 * s.zoom).toInt(), 20)
        mouse(MouseEvent.MOUSE_RELEASED, left + (36 * s.zoom).toInt(), 20)
        assertEquals(720, paras(w)[0].indentLeft)
        edt { w.testUndo() }
        assertEquals(0, paras(w)[0].indentLeft)
        assertEquals(1, paras(w)[0].tabs.size)
        // In a table the ruler holds its column edges: the first, dragged half an inch right.
        keys(w, KeyEvent.VK_END)
        edt { w.testInsertTable(1, 2) }
        val t = edt { w.testDoc!!.blocks.filterIsInstance<DeedDoc.Table>().single() }
        val widths = t.colWidths.clone()
        val edge = edt { s.pageLeft() + s.sheet.pages[0].cells.first { it.table === t && it.gridStart == 0 }.right * s.zoom }.toInt()
        mouse(MouseEvent.MOUSE_PRESSED, edge, 11)
        mouse(MouseEvent.MOUSE_DRAGGED, edge + (36 * s.zoom).toInt(), 11)
        mouse(MouseEvent.MOUSE_RELEASED, edge + (36 * s.zoom).toInt(), 11)
        assertEquals(listOf(widths[0] + 720, widths[1] - 720), t.colWidths.toList())
    }

    @Test
    fun `lists from the toolbar and from typing, and numbering restarted`() {
        val w = window(docx(File(dir, "d.docx"), "Alpha", "Beta", "Gamma", ""))
        edt { val p = paras(w); w.testSheet.setSelection(p[0].runs[0], 0, p[2].runs[0], 2) }
        edt { tool(w, "Numbered list").doClick() }
        val ids = paras(w).map { it.numId }
        assertNotNull(ids[0]); assertTrue(ids.take(3).toSet().size == 1 && ids[3] == null)
        edt { val p = paras(w)[2]; w.testSheet.setCaret(p.runs[0], 0, p) }
        edt { menu(w, "Format", "Lists", "Restart numbering").doClick() }
        assertTrue(paras(w)[2].numId != ids[0])
        edt { val p = paras(w)[3]; w.testSheet.setCaret(p.runs[0], 0, p) }
        keys(w, typed = "a) ")
        assertEquals("", paras(w)[3].plainText())
        assertNotNull(paras(w)[3].numId)
        keys(w, typed = "Delta")
        val labels = edt { w.testSheet.sheet.pages[0].pieces.filter { it.run == null && it.text.isNotBlank() }.map { it.text } }
        assertEquals(listOf("1.", "2.", "1.", "a)"), labels)
    }

    @Test
    fun `a table goes in without lines, takes borders, rows and columns, and goes whole`() {
        val w = window(docx(File(dir, "e.docx"), "Before", "After"))
        keys(w, KeyEvent.VK_END)
        edt { w.testInsertTable(2, 3) }
        assertTrue(w.testStatus.contains("Borders"))
        val t = edt { w.testDoc!!.blocks.filterIsInstance<DeedDoc.Table>().single() }
        assertFalse(t.hasBorders)
        keys(w, typed = "x")
        edt { menu(w, "Table", "Borders on or off").doClick() }
        assertTrue(t.hasBorders)
        edt { menu(w, "Table", "Insert row below").doClick() }
        edt { w.testSheet.setCaret(t.rows[0].cells[0].runs[0], 0, null); menu(w, "Table", "Delete column").doClick() }
        assertEquals(3, t.rows.size); assertEquals(2, t.colWidths.size)
        val back = saved(w).blocks.filterIsInstance<DeedDoc.Table>().single()
        assertTrue(back.hasBorders); assertEquals(3, back.rows.size)
        edt { menu(w, "Table", "Select table").doClick() }
        keys(w, KeyEvent.VK_DELETE)
        assertEquals("Before\nAfter", text(w))
    }

    @Test
    fun `a dropped picture goes in at the caret and comes back from the file`() {
        val png = File(dir, "seal.png")
        ImageIO.write(BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB), "png", png)
        val w = window(docx(File(dir, "f.docx"), "Seal here"))
        keys(w, KeyEvent.VK_END)
        edt {
            val files = object : Transferable {
                override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
                override fun isDataFlavorSupported(f: DataFlavor) = f == DataFlavor.javaFileListFlavor
                override fun getTransferData(f: DataFlavor): Any = listOf(png)
            }
            w.testSheet.transferHandler.importData(TransferHandler.TransferSupport(w.testSheet as Component, files))
        }
        val pic = edt { w.testDoc!!.blocks.filterIsInstance<DeedDoc.Picture>().single() }
        assertArrayEquals(intArrayOf(1440, 720), intArrayOf(pic.widthTwips, pic.heightTwips))
        assertEquals(1, edt { w.testSheet.sheet.pages[0].pictures.size })
        val back = saved(w)
        val p = back.blocks.filterIsInstance<DeedDoc.Picture>().single()
        assertNotNull(back.media[p.key])
        // A file that opens on the picture, then a paragraph set to start a page: that paragraph starts page 2.
        back.blocks.removeAt(0)
        (back.blocks.last() as DeedDoc.Para).pageBreakBefore = true
        val cover = File(dir, "cover.docx").apply { writeBytes(DocFiles.bytes(back, null)) }
        assertEquals(2, edt { window(cover).testSheet.sheet.pages.size })
    }
}
