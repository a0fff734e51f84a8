package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc
import com.calmeza.grafics.doc.DocFiles
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.system.exitProcess

// The line spacing check: it builds a two-line title from the built-in deed form,
// runs the spacing cases through a deed window and checks the saved result.
// Members used here, declared elsewhere in this object:
//   private fun expect(what: String, ok: Boolean, detail: String)
//   private fun edt(block: () -> Unit)
//   private fun scratchData(): Boolean
//   fun window(file: File, ...): DeedWindow
//   private fun lineSpacingBaseline(w: DeedWindow, p: DeedDoc.Para): Float
//   private fun lineSpacingSelectBoth(t1: DeedDoc.Para, t2: DeedDoc.Para, w: DeedWindow)
//   private fun lineSpacingSettings(p: DeedDoc.Para, line: Int, rule: String, touched: Boolean, after: Int = ...): ParagraphDialogs.ParaSettings
//   private fun lineSpacingStep147(t1: DeedDoc.Para, t2: DeedDoc.Para, gapWas: Float, w: DeedWindow)
//   private fun lineSpacingStep150(t2: DeedDoc.Para, t1: DeedDoc.Para, gapWas: Float, w: DeedWindow): Float
//   private fun lineSpacingStep151(w: DeedWindow, t1: DeedDoc.Para, t2: DeedDoc.Para)
//   private fun lineSpacingStep152(t2: DeedDoc.Para, t1: DeedDoc.Para, single: Float, w: DeedWindow)
//   private fun lineSpacingStep153(w: DeedWindow, t1: DeedDoc.Para, t2: DeedDoc.Para)
object TemplateCheck {
    private var fails = 0
    fun lineSpacing(out: File) {
        scratchData()
        out.mkdirs()
        println("Line spacing check")
        val form = Templates.builtIn("Deed of Partition") ?: error("no Deed of Partition form")
        val input = File(out, "two-line title.docx")
        ZipInputStream(form.inputStream()).use { zin ->
            ZipOutputStream(input.outputStream()).use { zout ->
                while (true) {
                    val e = zin.nextEntry ?: break
                    var bytes = zin.readBytes()
                    if (e.name == "word/document.xml") {
                        var x = String(bytes)
                        // The tag may come with or without attributes; matching "<w:p " with the
                        // space keeps "<w:pPr>" out, and the earliest match is the first
                        // paragraph.
                        val start = listOf(x.indexOf("<w:p "), x.indexOf("<w:p>"))
                            .filter { it >= 0 }.minOrNull() ?: error("no paragraph")
                        val end = x.indexOf("</w:p>", start) + "</w:p>".length
                        val s = x.substring(start, end)
                        // 276 becomes 240 so both title lines start at Single: with the auto rule
                        // w:line counts 240ths of a line, so 240 is one line and 360 is 1.5 lines.
                        val title = s.replace("""w:line="276"""", """w:line="240"""")
                        val one = title.replace("DEED OF PARTITION WITH PETITION FOR ISSUANCE OF NEW TITLES",
                            "DEED OF CONSOLIDATION, PARTITION")
                        val two = title.replace("DEED OF PARTITION WITH PETITION FOR ISSUANCE OF NEW TITLES",
                            "AND PETITION FOR ISSUANCE OF NEW TITLES")
                        // The first paragraph is swapped for two copies, so blocks[0] and
                        // blocks[1] hold the two title lines.
                        x = x.substring(0, start) + one + two + x.substring(end)
                        bytes = x.toByteArray()
                    }
                    // Only the name is carried over, so the size and CRC come from the bytes
                    // written, which differ for the edited document.xml.
                    zout.putNextEntry(ZipEntry(e.name))
                    zout.write(bytes)
                    zout.closeEntry()
                }
            }
        }
        val w = window(input)
        // lateinit because both are set inside edt blocks.
        lateinit var t1: DeedDoc.Para
        lateinit var t2: DeedDoc.Para
        var gapWas = 0f
        // The fixture: two centred paragraphs, Single, 10 pt After.
        edt {
            val d = w.testDoc!!
            t1 = d.blocks[0] as DeedDoc.Para
            t2 = d.blocks[1] as DeedDoc.Para
            expect("the title: two centred paragraphs, Single, 10 pt After " +
                "(\"${t1.plainText()}\" / \"${t2.plainText()}\")",
                t1.plainText().startsWith("DEED OF CONSOLIDATION") && t2.plainText().startsWith("AND PETITION")
                    && t1.line == 240 && t1.lineRule == "auto" && t1.spaceAfter == 200 && t2.spaceAfter == 200,
                "line ${t1.line} after ${t1.spaceAfter}/${t2.spaceAfter}")
            // Taken before any change, this baseline gap is what the later steps compare against.
            gapWas = lineSpacingBaseline(w, t2) - lineSpacingBaseline(w, t1)
            lineSpacingSelectBoth(t1, t2, w)
        }

        // Single on both selected titles, the values not touched.
        edt { w.testParagraph(lineSpacingSettings(t1, 240, "auto", touched = false)) }
        edt { lineSpacingStep147(t1, t2, gapWas, w) }

        // Undo, then the same with the values touched.
        edt { w.testUndo() }
        edt {
            val d = w.testDoc!!
            // Both paragraphs are fetched again after the undo and reselected before the dialog is
            // applied.
            t1 = d.blocks[0] as DeedDoc.Para
            t2 = d.blocks[1] as DeedDoc.Para
            lineSpacingSelectBoth(t1, t2, w)
            w.testParagraph(lineSpacingSettings(t1, 240, "auto", touched = true))
        }
        var single = 0f
        edt { single = lineSpacingStep150(t2, t1, gapWas, w) }
        edt { lineSpacingStep151(w, t1, t2) }

        edt { lineSpacingStep152(t2, t1, single, w) }
        edt { lineSpacingStep153(w, t1, t2) }
        edt {
            expect("Single with After 6 pt typed in the window: After 6 pt on both, as typed",
                t1.spaceAfter == 120 && t2.spaceAfter == 120 && t1.line == 240,
                "${t1.spaceAfter}/${t2.spaceAfter}")
        }
        // One paragraph at 1.5 lines keeps its own After.
        edt {
            val r = t2.runs.first { it.text.isNotBlank() }
            // A caret in a single paragraph makes the 1.5 lines setting apply to t2 alone.
            w.testSheet.setCaret(r, 2, t2)
            // The current After is passed on, so only the line spacing changes.
            w.testParagraph(lineSpacingSettings(t2, 360, "auto", touched = true, after = t2.spaceAfter))
        }
        edt {
            expect("one paragraph, 1.5 lines: its own After stays",
                t2.line == 360 && t2.spaceAfter == 120, "${t2.spaceAfter}")
        }

        // Save, reopen: the values hold.
        edt { w.testSave(File(out, "after.docx")) }
        // Read straight from the saved bytes, so the check sees the file and not the window's
        // document.
        val back = DocFiles.open(File(out, "after.docx").readBytes())!!.doc
        val b1 = back.blocks[0] as DeedDoc.Para
        val b2 = back.blocks[1] as DeedDoc.Para
        expect("saved and opened again: the same spacing",
            b1.line == 240 && b1.spaceAfter == 120 && b2.line == 360 && b2.spaceAfter == 120,
            "${b1.line}/${b1.spaceAfter} ${b2.line}/${b2.spaceAfter}")
        edt { w.dispose() }
        println(if (fails == 0) "PASS  linespacing" else "FAIL  linespacing: $fails")
        // A nonzero exit code reports the failures to whatever ran the check.
        exitProcess(if (fails == 0) 0 else 1)
    }
}
