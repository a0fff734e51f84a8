/*
 * Tests the document model's reading and writing of .docx packages. Packages are built in memory
 * with `zip`, opened with `DocFiles.open`, saved with `DocFiles.bytes` and opened again, and the
 * model is compared before and after through `DeedDoc.toXml`. The tests cover formatting taken
 * from styles, numbering and the section, tables with vertical merges, pictures, and section
 * starts that restart page numbers or change the footer. They also check that input which is not a
 * document opens as null.
 */
package com.calmeza.grafics.doc

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DocModelTest {

    private val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
    private val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    /** A 1x1 PNG. */
    private val png = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    /**
     * Writes the entries in the map's own order, which is why callers pass a `linkedMapOf`.
     * Strings are written as their encoded bytes; any other value must be a `ByteArray`, or the
     * cast fails.
     */
    private fun zip(parts: Map<String, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for ((n, v) in parts) {
                z.putNextEntry(ZipEntry(n)); z.write(if (v is String) v.toByteArray() else v as ByteArray); z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** A package the way Word writes one: styles, a list, a table, a picture and our page-number footer. */
    private fun sample(): ByteArray {
        // The first paragraph's size of 32 is in half-points, so it is a 16-point title. The
        // second paragraph sets no font or spacing, so it must take those from the defaults in
        // styles.xml.
        val body = """
            <w:p><w:pPr><w:jc w:val="center"/><w:spacing w:before="120" w:after="200"/></w:pPr>
              <w:r><w:rPr><w:b/><w:sz w:val="32"/><w:rFonts w:ascii="Arial" w:hAnsi="Arial"/></w:rPr><w:t>DEED OF SALE</w:t></w:r></w:p>
            <w:p><w:pPr><w:tabs><w:tab w:val="right" w:pos="4320"/></w:tabs><w:ind w:left="720" w:hanging="360"/></w:pPr>
              <w:r><w:t xml:space="preserve">Lot </w:t></w:r><w:r><w:rPr><w:i/></w:rPr><w:t>five</w:t></w:r><w:r><w:tab/><w:t>sold</w:t></w:r></w:p>
            <w:p><w:pPr><w:numPr><w:ilvl w:val="0"/><w:numId w:val="1"/></w:numPr></w:pPr><w:r><w:t>First act</w:t></w:r></w:p>
            <w:p><w:pPr><w:numPr><w:ilvl w:val="0"/><w:numId w:val="1"/></w:numPr></w:pPr><w:r><w:t>Second act</w:t></w:r></w:p>
            <w:tbl><w:tblPr><w:tblBorders><w:top w:val="single"/><w:left w:val="single"/><w:bottom w:val="single"/><w:right w:val="single"/><w:insideH w:val="single"/><w:insideV w:val="single"/></w:tblBorders></w:tblPr>
              <w:tblGrid><w:gridCol w:w="2000"/><w:gridCol w:w="3000"/></w:tblGrid>
              <w:tr><w:tc><w:tcPr><w:vMerge w:val="restart"/></w:tcPr><w:p><w:r><w:t>Seller</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>A</w:t></w:r></w:p><w:p><w:r><w:t>B</w:t></w:r></w:p></w:tc></w:tr>
              <w:tr><w:tc><w:tcPr><w:vMerge/></w:tcPr><w:p/></w:tc><w:tc><w:p/></w:tc></w:tr></w:tbl>
            <w:p><w:pPr><w:jc w:val="center"/></w:pPr><w:r><w:drawing><wp:inline xmlns:wp="x"><wp:extent cx="635000" cy="317500"/><a:graphic xmlns:a="y"><a:graphicData><pic:pic xmlns:pic="z"><pic:blipFill><a:blip r:embed="rIdImg"/></pic:blipFill></pic:pic></a:graphicData></a:graphic></wp:inline></w:drawing></w:r></w:p>
            <w:sectPr><w:footerReference w:type="default" r:id="rIdFoot"/><w:pgSz w:w="12240" w:h="18720"/><w:pgMar w:top="1000" w:right="1100" w:bottom="1200" w:left="1300" w:header="700" w:footer="600" w:gutter="0"/></w:sectPr>
        """.trimIndent()
        // The document's relationships tie `rIdImg` to the picture, `rIdFoot` to the page-number
        // footer and `rIdNum` to the numbering part. The body refers to those ids.
        return zip(linkedMapOf(
            "[Content_Types].xml" to """<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"><Default Extension="png" ContentType="image/png"/></Types>""",
            "_rels/.rels" to """<Relationships xmlns="x"><Relationship Id="rId1" Type="$rel/officeDocument" Target="word/document.xml"/></Relationships>""",
            "word/_rels/document.xml.rels" to """<Relationships xmlns="x"><Relationship Id="rIdImg" Type="$rel/image" Target="media/image1.png"/><Relationship Id="rIdFoot" Type="$rel/footer" Target="footer1.xml"/><Relationship Id="rIdNum" Type="$rel/numbering" Target="numbering.xml"/></Relationships>""",
            "word/styles.xml" to """<w:styles xmlns:w="$w"><w:docDefaults><w:rPrDefault><w:rPr><w:rFonts w:ascii="Bookman Old Style" w:hAnsi="Bookman Old Style"/><w:sz w:val="24"/></w:rPr></w:rPrDefault><w:pPrDefault><w:pPr><w:spacing w:after="160" w:line="259" w:lineRule="auto"/></w:pPr></w:pPrDefault></w:docDefaults></w:styles>""",
            "word/numbering.xml" to """<w:numbering xmlns:w="$w"><w:abstractNum w:abstractNumId="0"><w:lvl w:ilvl="0"><w:start w:val="1"/><w:numFmt w:val="decimal"/><w:lvlText w:val="%1."/><w:pPr><w:ind w:left="720" w:hanging="360"/></w:pPr></w:lvl></w:abstractNum><w:num w:numId="1"><w:abstractNumId w:val="0"/></w:num></w:numbering>""",
            "word/footer1.xml" to Docx.pageNumberFooter("Arial", 20),
            "word/media/image1.png" to png,
            "word/document.xml" to """<w:document xmlns:w="$w" xmlns:r="$rel"><w:body>$body</w:body></w:document>""",
        ))
    }

    @Test
    fun opensSavesAndOpensAgainToTheSameDocument() {
        val opened = DocFiles.open(sample())!!
        val d = opened.doc
        val title = d.blocks[0] as DeedDoc.Para
        assertEquals("center", title.align)
        assertEquals(listOf(120, 200), listOf(title.spaceBefore, title.spaceAfter))
        val t0 = title.runs[0]
        assertEquals(listOf("Arial", 32, true), listOf(t0.font, t0.sizeHalfPt, t0.bold))
        val lot = d.blocks[1] as DeedDoc.Para
        assertEquals("Lot five\tsold", lot.plainText())
        assertEquals(listOf("Bookman Old Style", true), listOf(lot.runs[1].font, lot.runs[1].italic))
        assertEquals(listOf(720, 360, 259, 160), listOf(lot.indentLeft, lot.hanging, lot.line, lot.spaceAfter))
        assertEquals(listOf(4320 to "right"), lot.tabs.map { it.pos to it.kind })
        assertEquals(listOf(1, 1), listOf((d.blocks[2] as DeedDoc.Para).numId, (d.blocks[3] as DeedDoc.Para).numId))
        // The second list item sets no indent; its 720 comes from level 0 in numbering.xml.
        assertEquals(720, (d.blocks[3] as DeedDoc.Para).indentLeft)
        val t = d.blocks[4] as DeedDoc.Table
        assertArrayEquals(intArrayOf(2000, 3000), t.colWidths)
        // The vertical merge starting in row 0 reaches row 1, so that cell runs 2 rows down and
        // row 1's first cell is merged away.
        assertEquals(2, t.rowsDown(0, 0))
        assertTrue(t.mergedAway(1, 0) && t.borders && t.hasBorders)
        // A cell with two paragraphs reads back as one run text, with the paragraphs joined by a
        // newline.
        assertEquals("A\nB", t.rows[0].cells[1].runs.joinToString("") { it.text })
        val pic = d.blocks[5] as DeedDoc.Picture
        // Picture sizes are given in EMU, 635 to a twip, so cx 635000 and cy 317500 become 1000
        // and 500 twips.
        assertEquals(listOf(1000, 500, "center"), listOf(pic.widthTwips, pic.heightTwips, pic.align))
        // The footer made by `Docx.pageNumberFooter` is read as page numbering being on.
        assertTrue(d.pageNumbers)
        // The expected values follow sectPr: page width and height, then margins left, top, right
        // and bottom, then the footer distance. The order differs from the attributes in the XML.
        assertEquals(listOf(12240, 18720, 1300, 1000, 1100, 1200, 600),
            listOf(d.pageWidthTwips, d.pageHeightTwips, d.marginLeftTwips, d.marginTopTwips, d.marginRightTwips, d.marginBottomTwips, d.footerDistanceTwips))

        // Saved and read back, the document says the same; a second save changes nothing.
        val bytes = DocFiles.bytes(d, opened.pkg)
        val back = DocFiles.open(bytes)!!
        assertEquals(DeedDoc.toXml(d), DeedDoc.toXml(back.doc))
        assertTrue(back.doc.pageNumbers)
        // A save keeps the six blocks: the title, the tab paragraph, two list items, the table and
        // the picture.
        assertEquals(6, back.doc.blocks.size)
        val again = DocFiles.open(DocFiles.bytes(back.doc, back.pkg))!!
        assertEquals(DeedDoc.toXml(back.doc), DeedDoc.toXml(again.doc))
        // The parts the model does not read stay in the package.
        assertNotNull(DocxPackage.read(bytes)!!.text("word/styles.xml"))
    }

    @Test
    fun aNewListKeepsItsNumbersThroughASave() {
        val d = DeedDoc.Doc()
        val p = DeedDoc.Para().also { it.runs += DeedDoc.Run("Item") }
        p.numId = d.numbering.newList(Numbering.ListStyle.NUMBER)
        d.blocks += p
        // Saving with a null package still writes the numbering, so the first item at level 0 is
        // counted as "1.".
        val back = DocFiles.open(DocFiles.bytes(d, null))!!.doc
        assertEquals("1.", back.numbering.Counter().next((back.blocks[0] as DeedDoc.Para).numId, 0))
    }

    @Test
    fun aPdfWithoutItsDocumentAndOtherBytesOpenAsNothing() {
        // This PDF is well-formed, with an empty page tree, but it has no document inside it. The
        // xref offset 9 is the length of the header line, and 58 is where object 2 starts after
        // object 1's three lines.
        val pdf = "%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [] /Count 0 >>\nendobj\n"
        val xref = pdf.length
        val text = pdf + "xref\n0 3\n0000000000 65535 f \n0000000009 00000 n \n0000000058 00000 n \n" +
            "trailer\n<< /Size 3 /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n"
        assertNull(DocFiles.open(text.toByteArray()))
        assertNull(DocFiles.open("plain text".toByteArray()))
    }

    @Test
    fun `what is changed against the styles is stated, and section starts survive a save`() {
        val styles = """<w:styles xmlns:w="$w"><w:docDefaults><w:rPrDefault><w:rPr><w:sz w:val="24"/></w:rPr></w:rPrDefault></w:docDefaults>
            <w:style w:type="paragraph" w:styleId="Head"><w:pPr><w:jc w:val="center"/><w:tabs><w:tab w:val="left" w:pos="720"/></w:tabs></w:pPr><w:rPr><w:b/></w:rPr></w:style></w:styles>"""
        val body = """<w:p><w:pPr><w:pStyle w:val="Head"/></w:pPr><w:r><w:t>Title</w:t></w:r><w:r><w:rPr><w:b w:val="0"/></w:rPr><w:t> plain</w:t></w:r></w:p>
            <w:p><w:r><w:t>Next</w:t></w:r></w:p>"""
        val bytes = zip(linkedMapOf(
            "_rels/.rels" to """<Relationships xmlns="x"><Relationship Id="rId1" Type="$rel/officeDocument" Target="word/document.xml"/></Relationships>""",
            "[Content_Types].xml" to """<Types xmlns="http://schemas.openxmlformats.org/package/2006/content-types"></Types>""",
            "word/styles.xml" to styles,
            "word/document.xml" to """<w:document xmlns:w="$w" xmlns:r="$rel"><w:body>$body<w:sectPr/></w:body></w:document>""",
        ))
        val o = DocFiles.open(bytes)!!
        val head = o.doc.blocks[0] as DeedDoc.Para
        // The style makes "Title" bold, while the second run's `w:b w:val="0"` turns bold off for
        // " plain".
        assertEquals(listOf(true, false), head.runs.map { it.bold })
        assertEquals(listOf("center", "left"), o.doc.blocks.map { (it as DeedDoc.Para).align })
        // Against the style: no tab, left, the plain run bold after all.
        head.tabs = emptyList(); head.align = "left"; head.runs[1].bold = true
        // A table then a section restarting the numbers and changing the footer.
        val t = DeedDoc.Table().also { tb -> tb.rows += DeedDoc.Row().also { r -> r.cells += DeedDoc.Cell().also { it.runs += DeedDoc.Run("c") } } }
        t.colWidths = intArrayOf(2000)
        o.doc.blocks.add(1, t)
        // With the table at index 1, index 2 is now the "Next" paragraph, where the new section
        // starts.
        o.doc.blocks[2].pageNumberStart = 5
        o.doc.blocks[2].footerStart = FooterLine("Annex", "", "")
        o.doc.pageNumbers = true
        val back = DocFiles.open(DocFiles.bytes(o.doc, o.pkg))!!.doc
        val h = back.blocks[0] as DeedDoc.Para
        assertEquals(listOf(emptyList<Int>(), "left", listOf(true, true)), listOf(h.tabs.map { it.pos }, h.align, h.runs.map { it.bold }))
        // The paragraph still refers to its style after the save, because the style name is read
        // from the block's `src`.
        assertEquals(listOf("Head"), listOf(h.src?.value("pStyle")))
        assertEquals(3, back.blocks.size)
        assertEquals(5, back.blocks[2].pageNumberStart)
        assertEquals(FooterLine("Annex", "", ""), back.blocks[2].footerStart)
        assertTrue(back.pageNumbers)
        // A package whose document part is not XML opens as nothing.
        val broken = zip(linkedMapOf("_rels/.rels" to "<Relationships/>", "word/document.xml" to "<w:document><w:body>"))
        assertNull(DocFiles.open(broken))
    }

    @Test
    fun aRowInsertedOrDeletedMendsTheMerges() {
        val t = DeedDoc.Table()
        repeat(3) { t.rows += DeedDoc.Row().also { r -> repeat(2) { r.cells += DeedDoc.Cell().also { it.runs += DeedDoc.Run("c") } } } }
        // Column 0 is merged down all three rows; `mergeFoot` is expected to give 2 and 0 for the
        // merge that starts at the top-left cell.
        t.rows[0].cells[0].merge = "restart"; t.rows[1].cells[0].merge = "continue"; t.rows[2].cells[0].merge = "continue"
        assertArrayEquals(intArrayOf(2, 0), t.mergeFoot(0, 0))
        // A new row in the middle breaks the merge; what is left of it is mended.
        t.insertRow(2, 1)
        assertEquals(listOf("restart", "continue", null, null), t.rows.map { it.cells[0].merge })
        // Deleting the first row leaves a continuation without a start: it stands alone.
        t.rows.removeAt(0); t.tidyMerges()
        assertEquals(null, t.rows[0].cells[0].merge)
    }
}
