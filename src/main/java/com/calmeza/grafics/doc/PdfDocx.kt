package com.calmeza.grafics.doc

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.zip.Inflater

/**
 * Finds and restores the EDITABLE file hidden inside a PDF this app made, and puts it there.
 */
object PdfDocx {

    /** The name our PDFs give the embedded file. */
    const val EMBED_KEY = "Word Editor document.docx"
    const val DOCX_MIME = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"

    /**
     * Returns the DOCX attached inside [pdf], or null when there is none.
     *
     * Walks every `/Type /EmbeddedFile` stream and tests it as a DOCX (a ZIP whose package
     * has a main document), so nothing is trusted by NAME.
     */
    fun extract(pdf: ByteArray): ByteArray? {
        val s = String(pdf, Charsets.ISO_8859_1)
        val found = ArrayList<ByteArray>()
        val marker = Regex("/Type\\s*/EmbeddedFile\\b")
        var from = 0
        while (true) {
            val m = marker.find(s, from) ?: break
            from = m.range.last + 1
            val objAt = s.lastIndexOf("obj", m.range.first)
            if (objAt < 0) continue
            if (objAt >= 3 && s.regionMatches(objAt - 3, "end", 0, 3)) continue  // "endobj"
            val dStart = s.indexOf("<<", objAt)
            if (dStart < 0 || dStart > m.range.first) continue
            val dEnd = dictEnd(s, dStart)
            if (dEnd < 0) continue
            val dict = s.substring(dStart, dEnd)
            var k = skipWs(s, dEnd)
            if (!s.startsWith("stream", k)) continue
            k += 6
            if (k < s.length && s[k] == '\r') k++
            if (k < s.length && s[k] == '\n') k++
            val end: Int
            // Only a direct /Length is used; an indirect one falls back to searching for "endstream".
            val direct = Regex("/Length\\s+(\\d+)(\\s+\\d+\\s+R)?").find(dict)
                ?.let { if (it.groupValues[2].isBlank()) it.groupValues[1].toIntOrNull() else null }
            if (direct != null && k + direct <= s.length &&
                s.startsWith("endstream", skipWs(s, k + direct))) {
                end = k + direct
            } else {
                val e = s.indexOf("endstream", k); if (e < 0) continue
                var en = e; if (en > k && s[en - 1] == '\n') en--; if (en > k && s[en - 1] == '\r') en--
                end = en
            }
            val data = pdf.copyOfRange(k, end)
            val plain = if ("/FlateDecode" in dict) inflate(data) ?: continue else data
            found.add(plain)
        }
        return found.firstOrNull { isDocx(it) }
    }

    /** True when [b] is a ZIP that reads as a DOCX package with a main document. */
    private fun isDocx(b: ByteArray): Boolean {
        if (b.size <= 4 || b[0] != 0x50.toByte() || b[1] != 0x4B.toByte()) return false
        return try { DocxPackage.read(b)?.documentXml != null } catch (_: Exception) { false }
    }

    /** Inflates zlib stream [b] to its bytes, or null when it will not decompress. */
    private fun inflate(b: ByteArray): ByteArray? {
        val inf = Inflater()
        return try {
            inf.setInput(b)
            val out = ByteArrayOutputStream(b.size * 2 + 64)
            val buf = ByteArray(64 * 1024)
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } catch (_: Exception) { null } finally { inf.end() }
    }

    /**
     * Appends [docx] to [pdf] as an embedded file under [name], as an incremental update.
     *
     * Latin-1 throughout: the PDF bytes pass through untouched and the object text is built
     * in one-byte characters, so byte offsets can be taken from the output size.
     *
     * This writes a classic cross-reference TABLE, not a stream, pointing back at the
     * previous one through `/Prev`. The catalogue is rewritten with a name tree holding the
     * file and an `/AF` entry for it; a catalogue that already has a name tree is refused.
     * Object numbers are taken from the trailer's `/Size`.
     */
    fun attach(pdf: ByteArray, docx: ByteArray, name: String): ByteArray {
        val s = String(pdf, Charsets.ISO_8859_1)
        val sx = s.lastIndexOf("startxref")
        require(sx >= 0) { "not a PDF: no startxref" }
        val prev = Regex("startxref\\s+(\\d+)").find(s, sx)
            ?.groupValues?.get(1)?.toLong() ?: throw IllegalArgumentException("not a PDF: no xref offset")
        val tr = s.lastIndexOf("trailer", sx)
        require(tr >= 0) { "this PDF has no classic trailer" }
        val tStart = s.indexOf("<<", tr)
        val trailer = s.substring(tStart, dictEnd(s, tStart))
        val size = Regex("/Size\\s+(\\d+)").find(trailer)?.groupValues?.get(1)?.toInt()
            ?: throw IllegalArgumentException("trailer without /Size")
        val root = Regex("/Root\\s+(\\d+)\\s+(\\d+)\\s+R").find(trailer)
            ?: throw IllegalArgumentException("trailer without /Root")
        val rootNum = root.groupValues[1].toInt()
        val rootGen = root.groupValues[2].toInt()
        val info = Regex("/Info\\s+\\d+\\s+\\d+\\s+R").find(trailer)?.value ?: ""
        val id   = Regex("/ID\\s*\\[[^\\]]*\\]").find(trailer)?.value ?: ""
        // The LAST definition of the catalogue object is taken: in a file with earlier
        // incremental updates, the older copies come first and are no longer current.
        val catHead = "(?<![0-9])$rootNum\\s+$rootGen\\s+obj".toRegex().findAll(s).lastOrNull()
            ?: throw IllegalArgumentException("the catalogue object is not in the file")
        val cEnd = dictEnd(s, s.indexOf("<<", catHead.range.last))
        var cat = s.substring(s.indexOf("<<", catHead.range.last) + 2, cEnd - 2)
        require(!Regex("/Names\\b").containsMatchIn(cat)) { "the catalogue already has a name tree" }
        // Any existing `/AF` is dropped; a new one is written with the catalogue below.
        cat = cat.replace(Regex("/AF\\s*\\[[^\\]]*\\]"), "").replace(Regex("/AF\\s+\\d+\\s+\\d+\\s+R"), "")

        val e = size     // embedded stream object
        val f = size + 1 // its filespec
        val out = ByteArrayOutputStream(pdf.size + docx.size + 2048)
        out.write(pdf)
        fun w(t: String) { out.write(t.toByteArray(Charsets.ISO_8859_1)) }
        if (pdf.isNotEmpty() && pdf.last() != '\n'.code.toByte()) w("\n")

        val eAt = out.size().toLong()
        w("$e 0 obj\n<< /Type /EmbeddedFile /Subtype /application#2Fvnd.openxmlformats-officedocument.wordprocessingml.document /Length ${docx.size} /Params << /Size ${docx.size} >> >>\nstream\n")
        out.write(docx)
        w("\nendstream\nendobj\n")

        val fAt = out.size().toLong()
        val ascii = name.map { if (it.code in 0x20..0x7E && it !in "()\\") it else '_' }.joinToString("")
        w("$f 0 obj\n<< /Type /Filespec /F ($ascii) /UF ${utf16Hex(name)} /EF << /F $e 0 R /UF $e 0 R >> " +
            "/Desc (The editable document - open this PDF in Word Editor to change it) /AFRelationship /Source >>\nendobj\n")

        val cAt = out.size().toLong()
        w("$rootNum $rootGen obj\n<<$cat /Names << /EmbeddedFiles << /Names [(Word Editor document.docx) $f 0 R] >> >> /AF [$f 0 R] >>\nendobj\n")

        val xAt = out.size().toLong()
        fun entry(off: Long, gen: Int) = "%010d %05d n \n".format(Locale.US, off, gen)
        // Sections: the free head of the list, the rewritten catalogue, and the two new objects.
        val xref = "xref\n0 1\n0000000000 65535 f \n" + "$rootNum 1\n" + entry(cAt, rootGen) + "$e 2\n" + entry(eAt, 0) + entry(fAt, 0)
        w(xref)

        w("trailer\n<< /Size ${size + 2} /Root $rootNum $rootGen R $info $id /Prev $prev >>\n")
        w("startxref\n$xAt\n%%EOF\n")
        return out.toByteArray()
    }

    /** [t] as a PDF hex string in UTF-16BE with a byte order mark. */
    private fun utf16Hex(t: String): String {
        val b = t.toByteArray(Charsets.UTF_16BE)
        return "<FEFF" + b.joinToString("") { "%02X".format(Locale.US, it.toInt() and 0xFF) } + ">"
    }

    private fun skipWs(s: String, at: Int): Int {
        var i = at
        while (i < s.length && (s[i] == ' ' || s[i] == '\r' || s[i] == '\n' || s[i] == '\t' || s[i] == '\u000C' || s[i] == '\u0000')) i++
        return i
    }

    private fun dictEnd(s: String, start: Int): Int {
        var i = start; var depth = 0
        while (i < s.length - 1) {
            val c = s[i]
            when {
                c == '<' && s[i + 1] == '<' -> { depth++; i += 2 }
                c == '>' && s[i + 1] == '>' -> { depth--; i += 2; if (depth == 0) return i }
                // Hex strings can hold ">>".
                c == '<' -> { val e = s.indexOf('>', i + 1); if (e < 0) return -1; i = e + 1 }
                c == '(' -> { var lvl = 1; i++; while (i < s.length && lvl > 0) { if (s[i] == '(') lvl++ else if (s[i] == ')') lvl--; if (s[i] == '\\') i++; i++ } }
                else -> i++
            }
        }
        return -1
    }

}
