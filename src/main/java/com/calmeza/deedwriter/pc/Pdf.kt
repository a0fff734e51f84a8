package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedLayout
import com.calmeza.grafics.doc.PdfDocx
import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2D
import de.rototor.pdfbox.graphics2d.PdfBoxGraphics2DFontTextDrawer
import java.awt.Font
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.util.Calendar
import org.apache.pdfbox.cos.COSArray
import org.apache.pdfbox.cos.COSName
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile

/**
 * Paginated PDF export.
 */
object Pdf {
  /** The attachment name the app reopens from an exported PDF. */
  const val EMBED_KEY = "Word Editor document.docx"
  private const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

  fun write(sheet: DeedLayout.Sheet, out: File, which: List<Int>? = null, docx: ByteArray? = null, docxName: String = EMBED_KEY) {
    val indices = which ?: sheet.pages.indices.toList()
    // Indices outside the sheet are skipped.
    val pages = indices.mapNotNull { sheet.pages.getOrNull(it) }
    PDDocument().use { doc ->
      // Register each FACE the document uses on its own real file so the PDF carries the face that was chosen.
      val fonts = PdfBoxGraphics2DFontTextDrawer()
      // Faces with no font file found are not registered.
      for (face in facesIn(pages)) FontFiles.find(face.fontName)?.let { fonts.registerFont(face.fontName, it) }
      for (page in pages) {
        val pd = PDPage(PDRectangle(sheet.widthPt, sheet.heightPt))
        doc.addPage(pd)
        // Each page draws into its own sheet-sized graphics and is then placed on the page as one
        // form.
        val g = PdfBoxGraphics2D(doc, sheet.widthPt, sheet.heightPt)
        // The font drawer maps each run to the registered face that carries it.
        g.setFontTextDrawer(fonts)
        Render.hints(g, false)
        Render.drawPage(g, page)
        // The form is only complete after dispose, so dispose must come before xFormObject.
        g.dispose()
        PDPageContentStream(doc, pd).use { it.drawForm(g.xFormObject) }
      }
      doc.documentInformation.creator = "Word Editor"
      // Embeds the source document so the PDF can be reopened for editing.
      if (docx != null) embed(doc, docx, docxName)
      // Write to .part and swap, so a failed save does not leave a truncated file under the real name.
      val tmp = File(out.parentFile, out.name + ".part")
      doc.save(tmp)
      // Delete first, since the rename does not replace an existing file everywhere.
      if (out.exists() && !out.delete()) { tmp.delete(); throw IOException("${out.name} is open in another program — close it and try again.") }
      if (!tmp.renameTo(out)) throw IOException("could not write ${out.name}")
    }
  }

  /** Stores the source docx as an embedded attachment: /Names/EmbeddedFiles, /AF, and our own key. */
  private fun embed(doc: PDDocument, docx: ByteArray, name: String) {
    val now = Calendar.getInstance()
    val ef = PDEmbeddedFile(doc, ByteArrayInputStream(docx)).apply {
      subtype = DOCX_MIME
      size = docx.size
      creationDate = now
      modDate = now
    }
    val fs = PDComplexFileSpecification().apply {
      // Plain and Unicode names are both set, for readers that look at either.
      file = name
      fileUnicode = name
      embeddedFile = ef
      embeddedFileUnicode = ef
      fileDescription = "The editable document — open this PDF in Word Editor to change it"
      // Marks the attachment as the PDF's source.
      cosObject.setName(COSName.getPDFName("AFRelationship"), "Source")
    }
    @Suppress("DEPRECATION")
    run {
      doc.documentCatalog.names = PDDocumentNameDictionary(doc.documentCatalog).apply {
        embeddedFiles = PDEmbeddedFilesNameTreeNode().apply {
          // A single leaf holding the attachment.
          kids = listOf(PDEmbeddedFilesNameTreeNode().apply { names = mapOf(EMBED_KEY to fs) })
        }
      }
    }
    // /AF lists the same file specification. Any existing /AF entry is replaced.
    doc.documentCatalog.cosObject.setItem(COSName.getPDFName("AF"), COSArray().apply { add(fs) })
    // Our own marker naming the embedded document.
    doc.documentInformation.setCustomMetadataValue("WordEditorDocument", name)
  }

  /** The original document from a PDF this app exported, or null for any other PDF. */
  fun embeddedDocx(pdf: ByteArray): ByteArray? = PdfDocx.extract(pdf)

  /** Every distinct face the document's non-empty text uses, keyed by font name in first-seen order. */
  private fun facesIn(pages: List<DeedLayout.Page>): List<Font> =
    pages.asSequence().flatMap { it.drawn }.filter { it.text.isNotEmpty() }
      .map { Render.font(it.font, it.bold, 12f) }.distinctBy { it.fontName }.toList()
}
