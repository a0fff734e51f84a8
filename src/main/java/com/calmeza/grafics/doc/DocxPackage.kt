package com.calmeza.grafics.doc

import java.io.ByteArrayOutputStream
import java.util.HashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * An existing .docx package held as raw parts. It reads the OOXML of the
 * original document and can write a copy of it with a new main document,
 * leaving the other parts as they are.
 */
class DocxPackage private constructor(private val parts: LinkedHashMap<String, ByteArray>) {

    /** Path of the main document part, resolved from `_rels/.rels`. */
    val documentPath: String = run {
        val rels = text("_rels/.rels")
        val target = rels?.let {
            Regex("""<Relationship\b[^>]*>""").findAll(it)
                .map { t -> t.value }
                .firstOrNull { t -> t.contains("/officeDocument\"") || t.contains("/officeDocument'") }
                ?.let { t -> Regex("""Target=["']([^"']+)["']""").find(t)?.groupValues?.get(1) }
        }
        target?.trimStart('/')?.takeIf { parts.containsKey(it) } ?: "word/document.xml"
    }

    /** Folder of the document part, e.g. `word`, and relationships of the document. */
    private val folder = documentPath.substringBeforeLast('/', "")
    private val documentRelsPath =
        (if (folder.isEmpty()) "" else "$folder/") +
            "_rels/" + documentPath.substringAfterLast('/') + ".rels"
    private val numberingPath = (if (folder.isEmpty()) "" else "$folder/") + "numbering.xml"

    val documentXml: String? get() = text(documentPath)

    /** Pictures of the original document. id → bytes. */
    fun media(): Map<String, ByteArray> {
        val out = HashMap<String, ByteArray>()
        val rels = text(documentRelsPath) ?: return out
        val dir = if (folder.isEmpty()) "" else "$folder/"
        Regex("""<Relationship\b[^>]*>""").findAll(rels).forEach { m ->
            val tag = m.value
            val id = Regex("""Id=["']([^"']+)["']""").find(tag)?.groupValues?.get(1) ?: return@forEach
            // A picture is either an `rIdDw…` relationship or one with
            // Type="…/image" that is not external.
            val isImage = Regex("""Type=["'][^"']*/image["']""").containsMatchIn(tag) &&
                !tag.contains("External")
            if (!id.startsWith("rIdDw") && !isImage) return@forEach
            val target = Regex("""Target=["']([^"']+)["']""").find(tag)?.groupValues?.get(1) ?: return@forEach
            val path = if (target.startsWith("/")) target.trimStart('/') else dir + target
            parts[path]?.let { out[id] = it }
        }
        return out
    }

    /** Styles, numbering, theme and settings of the original document; null without styles. */
    fun wordContext(): WordContext? {
        val styles = sibling("styles.xml") ?: return null
        return WordContext.read(
            styles,
            sibling("numbering.xml"),
            sibling("theme/theme1.xml"),
            sibling("settings.xml"),
        )
    }

    /** List numbering of the original document. */
    fun numbering(): Numbering = Numbering.read(sibling("numbering.xml"))

    /** Relationship ids of the footers that [ownFooters] recognizes. */
    fun pageNumberFooterIds(): Set<String> = ownFooters().keys

    /** Footers of the original document that [Footers.read] recognizes, keyed by relationship id. */
    fun ownFooters(word: WordContext? = wordContext()): Map<String, Footers.Own> {
        val rels = text(documentRelsPath) ?: return emptyMap()
        val dir = if (folder.isEmpty()) "" else "$folder/"
        val out = LinkedHashMap<String, Footers.Own>()
        Regex("""<Relationship\b[^>]*>""").findAll(rels).forEach { m ->
            val tag = m.value
            if (!Regex("""Type=["'][^"']*/footer["']""").containsMatchIn(tag)) return@forEach
            val id = Regex("""Id=["']([^"']+)["']""").find(tag)?.groupValues?.get(1) ?: return@forEach
            val target = Regex("""Target=["']([^"']+)["']""").find(tag)?.groupValues?.get(1) ?: return@forEach
            val path = if (target.startsWith("/")) target.trimStart('/') else dir + target
            val xml = text(path) ?: return@forEach
            Footers.read(xml, word)?.let { out[id] = it }
        }
        return out
    }

    fun sibling(name: String): String? =
        text(if (folder.isEmpty()) name else "$folder/$name")

    fun text(path: String): String? =
        parts[path]?.toString(Charsets.UTF_8)?.let { if (it.isNotEmpty() && it[0] == '\uFEFF') it.substring(1) else it }

    fun has(path: String) = parts.containsKey(path)

    /**
     * Builds a docx from the original: its parts are copied as is except the
     * main document, numbering, our footers, the document relationships and the
     * content types, which are replaced. Old `rIdDw` media are dropped and
     * [media] is written instead.
     */
    fun withDocument(
        documentXml: String,
        media: Map<String, ByteArray> = emptyMap(),
        numberingXml: String? = null,
        footers: List<Footers.Part>? = null,
    ): ByteArray {
        val out = ByteArrayOutputStream(64 * 1024)
        val written = HashSet<String>()
        val dir = if (folder.isEmpty()) "" else "$folder/"
        val mediaDir = "${dir}media/"
        // Media under `rIdDw` ids are ours: the old ones are dropped and
        // rewritten from [media].
        val ours = "${mediaDir}rIdDw"
        // Numbering is referred to only when a numbering part is written.
        val lists = numberingXml != null
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in parts) {
                when {
                    name == documentPath -> put(written, zip, name, documentXml.toByteArray())
                    name == numberingPath && numberingXml != null -> put(written, zip, name, numberingXml.toByteArray())
                    // A footer we write ourselves replaces the original part of the same name.
                    name.startsWith(dir) && ourFooter(footers, dir, name) -> {
                        footers!!.find { dir + it.name == name }?.let { put(written, zip, name, it.xml.toByteArray()) }
                    }
                    name == documentRelsPath -> put(
                        written, zip, name, Docx.documentRels(
                            bytes.toString(Charsets.UTF_8), media, lists, footers
                        ).toByteArray(),
                    )
                    name.startsWith(ours) -> Unit // ours, rebuilt below
                    name == "[Content_Types].xml" -> {
                        val withPics = Docx.typesWithPictures(bytes.toString(Charsets.UTF_8), media)
                        val withNumbering = if (lists) Docx.typesWithNumbering(withPics, "/$numberingPath") else withPics
                        // The content types must declare every footer we write.
                        put(
                            written, zip, name, (
                                if (footers != null) Docx.typesWithFooters(withNumbering, "/${dir.trimEnd('/')}", footers.map { it.name })
                                else withNumbering
                            ).toByteArray()
                        )
                    }
                    else -> put(written, zip, name, bytes)
                }
            }
            // Without an original relationships part, create one when there is
            // something for it to refer to.
            val relsNeeded = media.isNotEmpty() || lists || !footers.isNullOrEmpty()
            if (relsNeeded && !parts.containsKey(documentRelsPath)) {
                put(written, zip, documentRelsPath, Docx.documentRels(null, media, lists, footers).toByteArray())
            }
            if (numberingXml != null) put(written, zip, numberingPath, numberingXml.toByteArray())
            footers.orEmpty().forEach { put(written, zip, dir + it.name, it.xml.toByteArray()) }
            for ((id, bytes) in media) put(written, zip, "$mediaDir$id.${Docx.imageExt(bytes)}", bytes)
        }
        return out.toByteArray()
    }

    private fun ourFooter(footers: List<Footers.Part>?, dir: String, name: String): Boolean {
        if (footers == null || !name.startsWith(dir)) return false
        val rel = name.substring(dir.length)
        return rel == "footerDeedPageNumber.xml" || Regex("""${Footers.PART_PREFIX}\d+\.xml""").matches(rel)
    }

    private fun put(written: HashSet<String>, zip: ZipOutputStream, name: String, bytes: ByteArray) {
        if (!written.add(name)) return
        zip.putNextEntry(ZipEntry(name))
        zip.write(bytes)
        zip.closeEntry()
    }

    /**
     * Reads a zip package. Null if it cannot be read as a zip or has no main
     * document part.
     */
    companion object {
        fun read(bytes: ByteArray): DocxPackage? {
            val parts = LinkedHashMap<String, ByteArray>()
            try {
                ZipInputStream(bytes.inputStream()).use { zip ->
                    while (true) {
                        val e = zip.nextEntry ?: break
                        if (e.isDirectory) continue
                        parts[e.name] = zip.readBytes()
                    }
                }
            } catch (e: Exception) {
                return null
            }
            return DocxPackage(parts).takeIf { it.documentXml != null }
        }
    }
}
