package com.calmeza.grafics.doc

/**
 * Documents to and from file bytes: a .docx, or a .pdf this program made with the
 * .docx inside; and the copies of document parts that travel between documents.
 */
object DocFiles {

    /** An opened document and the package it came in, whose other parts saving keeps. */
    class Opened(val doc: DeedDoc.Doc, val pkg: DocxPackage?)

    /** Reads a .docx, or the .docx inside a PDF this program wrote; null for anything else. */
    fun open(bytes: ByteArray): Opened? {
        val docx = if (String(bytes, 0, minOf(5, bytes.size), Charsets.ISO_8859_1) == "%PDF-") PdfDocx.extract(bytes) ?: return null
            else bytes
        val pkg = DocxPackage.read(docx) ?: return null
        val word = pkg.wordContext()
        val doc = try {
            DeedDoc.parse(pkg.documentXml!!, word, pkg.media(), word?.numbering ?: pkg.numbering(), pkg.ownFooters(word))
        } catch (e: IllegalArgumentException) {
            return null
        }
        return Opened(doc, pkg)
    }

    /** The .docx of [doc], written into [pkg] when it came from one, else into a new package. */
    fun bytes(doc: DeedDoc.Doc, pkg: DocxPackage?): ByteArray {
        val into = pkg ?: DocxPackage.read(Docx.minimal())!!
        val xml = DeedDoc.toXml(doc)
        // Pictures under our own ids, and any the package does not already hold, are written.
        val theirs = pkg?.media().orEmpty()
        val used = doc.blocks.filterIsInstance<DeedDoc.Picture>().map { it.key }.toSet()
        val media = doc.media.filterKeys { k ->
            (k in used || xml.contains("\"$k\"")) && (k.startsWith("rIdDw") || k !in theirs)
        }
        val numbering = if (pkg == null || doc.numbering.changed) doc.numbering.xml() else null
        val footers = if (Footers.wears(doc)) Footers.plan(doc).parts else null
        return into.withDocument(xml, media, numbering, footers)
    }

    /** A copy of [t] that shares nothing with it, read back through its XML in [d]'s terms. */
    fun copyTable(d: DeedDoc.Doc, t: DeedDoc.Table): DeedDoc.Table =
        DeedDoc.parse(DeedDoc.toXml(DeedDoc.Doc(arrayListOf(t))), d.word, d.media, d.numbering)
            .blocks.filterIsInstance<DeedDoc.Table>().first()

    /** Cuts a table's ties to the styles of the document it came from; what they gave stays stated. */
    fun loosen(t: DeedDoc.Table) {
        fun without(s: DeedDoc.Src?, name: String) = s?.let { DeedDoc.Src(it.children.filter { c -> c.first != name }) }
        t.src = without(t.src, "tblStyle")
        for (row in t.rows) for (c in row.cells) {
            c.paraSrc = without(c.paraSrc, "pStyle")
            c.runs.forEach { it.src = null }
        }
    }

    /** A picture key of our own that [d] does not use yet. */
    fun newPictureKey(d: DeedDoc.Doc): String =
        generateSequence(1) { it + 1 }.map { "rIdDw$it" }.first { it !in d.media }
}
