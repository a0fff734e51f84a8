package com.calmeza.deedwriter.pc

import java.awt.Component
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.swing.JMenuItem
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

// Real windows, so it needs a display (Xvfb on a machine without one).
class ExcelWindowTest : WindowTest() {

    @Test
    fun `values, a refused formula, save beside the other sheet and open again`() {
        // A4 sums the numbers above it; B1 points at C9, which is empty; B2 is a shared string in two runs.
        val f = sheet(
            "<row r=\"1\"><c r=\"A1\"><v>1</v></c><c r=\"B1\"><f>C9+1</f></c></row>" +
                "<row r=\"2\"><c r=\"A2\"><v>2</v></c><c r=\"B2\" t=\"s\"><v>0</v></c></row>" +
                "<row r=\"3\"><c r=\"A3\"><v>3.5</v></c></row>" +
                "<row r=\"4\"><c r=\"A4\"><f>SUM(A1:A3)*2</f></c></row>",
        )
        val before = parts(f)
        val w = open(f)
        edt {
            assertEquals("13", shown(w, "A4"))
            assertEquals("1", shown(w, "B1"))
            assertEquals("total", shown(w, "B2"))

            // Type a formula that lacks its bracket and press Enter: the edit stays open.
            w.table.changeSelection(4, 0, false, false)
            w.table.editCellAt(4, 0)
            val field = w.editor.component as JTextField
            field.text = "=SUM(A1:A3"
            field.postActionEvent()
            assertTrue(w.table.isEditing)
            assertEquals("", shown(w, "A5"))
            field.text = "=A4/2"
            field.postActionEvent()
            assertFalse(w.table.isEditing)
            assertEquals("6.5", shown(w, "A5"))

            // One edit is one step back and forth.
            item(w, "Undo").doClick()
            assertEquals("", shown(w, "A5"))
            item(w, "Redo").doClick()
            assertEquals("6.5", shown(w, "A5"))

            item(w, "Save").doClick()
            assertTrue(w.mayClose())
        }
        // The formula is written without its '=', with the value worked out beside it.
        val saved = parts(f)
        val xml = saved.getValue("xl/worksheets/data.xml")
        assertTrue("<f>SUM(A1:A3)*2</f><v>13</v>" in xml, xml)
        // Every other part is kept as it was: the sheet names, the second sheet and the strings it uses.
        assertEquals(before - "xl/worksheets/data.xml", saved - "xl/worksheets/data.xml")

        val again = open(f)
        edt {
            for (cell in listOf("A1", "A2", "A3", "A4", "A5", "B1", "B2")) assertEquals(shown(w, cell), shown(again, cell), cell)
            // The reopened cell still holds the formula, not only its value.
            again.table.editCellAt(4, 0)
            assertEquals("=A4/2", (again.editor.component as JTextField).text)
            again.editor.cancelCellEditing()
        }
    }

    @Test
    fun `row numbers pick whole rows and the corner picks all up to J29`() {
        // A value in I28 grows the grid one row and one column past it, to J29.
        val w = open(sheet("<row r=\"28\"><c r=\"I28\"><v>9</v></c></row>"))
        edt {
            val scroll = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, w.table) as JScrollPane
            val header = scroll.rowHeader.view as ExcelWindow.RowHeader
            val h = w.table.rowHeight
            mouse(header, MouseEvent.MOUSE_PRESSED, 2 * h + 3)
            mouse(header, MouseEvent.MOUSE_DRAGGED, 4 * h + 3)
            assertEquals(listOf(2, 3, 4), w.table.selectedRows.toList())
            assertEquals(w.table.columnCount, w.table.selectedColumnCount)
            assertEquals(Pair(2, 0), w.active())
            // Shift extends from the row the pick began on.
            mouse(header, MouseEvent.MOUSE_PRESSED, 6 * h + 3, InputEvent.SHIFT_DOWN_MASK)
            assertEquals((2..6).toList(), w.table.selectedRows.toList())

            mouse(scroll.getCorner(JScrollPane.UPPER_LEFT_CORNER), MouseEvent.MOUSE_PRESSED, 3)
            assertEquals(29, w.table.selectedRowCount)
            assertEquals(10, w.table.selectedColumnCount)
            assertTrue(w.table.isCellSelected(28, 9))
        }
    }

    @Test
    fun `a document from the recent list opens in a document window`() {
        val w = open(sheet(""))
        val f = docx(File(dir, "Deed.docx"), "DEED OF SALE")
        // Posted, so that a message box refusing the file fails the test rather than holding it up.
        SwingUtilities.invokeLater { w.openRecent(f) }
        assertEquals("DEED OF SALE", text(edt { openWindows().filterIsInstance<DeedWindow>().single() }))
    }

    private fun open(f: File): ExcelWindow = edt { ExcelWindow.open(f)!! }

    private fun shown(w: ExcelWindow, cell: String): String {
        val (r, c) = Formulas.parseCell(cell)!!
        return w.table.getValueAt(r, c) as String
    }

    private fun item(w: ExcelWindow, text: String): JMenuItem =
        (0 until w.jMenuBar.menuCount).flatMap { w.jMenuBar.getMenu(it).menuComponents.toList() }
            .filterIsInstance<JMenuItem>().first { it.text == text }

    private fun parts(f: File) =
        ZipFile(f).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() } }

    private fun mouse(on: Component, id: Int, y: Int, mods: Int = 0) =
        on.dispatchEvent(MouseEvent(on, id, System.currentTimeMillis(), mods, 5, y, 1, false, MouseEvent.BUTTON1))

    /** An .xlsx with these rows, a second sheet, and a shared-strings part whose one string, used on both, is written in two runs. */
    private fun sheet(rows: String): File {
        val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
        val rels = "http://schemas.openxmlformats.org/package/2006/relationships"
        val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
        val parts = mapOf(
            "_rels/.rels" to "<Relationships xmlns=\"$rels\"><Relationship Id=\"rId1\" Type=\"$rel/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>",
            "xl/workbook.xml" to "<workbook xmlns=\"$main\" xmlns:r=\"$rel\"><sheets><sheet name=\"Data\" sheetId=\"1\" r:id=\"rId7\"/>" +
                "<sheet name=\"Parties\" sheetId=\"2\" r:id=\"rId9\"/></sheets></workbook>",
            "xl/_rels/workbook.xml.rels" to "<Relationships xmlns=\"$rels\">" +
                "<Relationship Id=\"rId7\" Type=\"$rel/worksheet\" Target=\"worksheets/data.xml\"/>" +
                "<Relationship Id=\"rId8\" Type=\"$rel/sharedStrings\" Target=\"/xl/strings.xml\"/>" +
                "<Relationship Id=\"rId9\" Type=\"$rel/worksheet\" Target=\"worksheets/parties.xml\"/></Relationships>",
            "xl/strings.xml" to "<sst xmlns=\"$main\"><si><r><t>to</t></r><r><t>tal</t></r></si></sst>",
            "xl/worksheets/data.xml" to "<worksheet xmlns=\"$main\"><sheetData>$rows</sheetData></worksheet>",
            "xl/worksheets/parties.xml" to "<worksheet xmlns=\"$main\"><sheetData><row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c></row></sheetData></worksheet>",
        )
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((name, xml) in parts) {
                z.putNextEntry(ZipEntry(name)); z.write(xml.toByteArray()); z.closeEntry()
            }
        }
        return File(dir, "sheet${dir.list()!!.size}.xlsx").apply { writeBytes(out.toByteArray()) }
    }
}
