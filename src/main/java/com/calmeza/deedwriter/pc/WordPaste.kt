package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.CompoundFile
import com.calmeza.grafics.doc.RichClip
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.SystemFlavorMap
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Word's "Embed Source" clipboard format: a compound file whose "Package"
 * stream holds the copied content as a .docx package.
 */
object WordPaste {

    /** The native clipboard format name. */
    private const val NATIVE = "Embed Source"

    /**
     * Lazy, so the flavor map is changed only once, on first use.
     */
    val flavor: DataFlavor by lazy {
        val mime = "application/x-word-editor-embed-source;class=java.io.InputStream"
        val f = DataFlavor(mime, NATIVE)
        // Bind the flavor to the native format name in both directions.
        (SystemFlavorMap.getDefaultFlavorMap() as? SystemFlavorMap)?.let {
            // One direction serves writing to the clipboard, the other reading from it.
            it.addUnencodedNativeForFlavor(f, NATIVE)
            it.addFlavorForUnencodedNative(NATIVE, f)
        }
        f
    }

    /** The raw compound-file bytes on [cb], or `null` if the format isn't there. */
    fun embedSource(cb: Clipboard): ByteArray? =
        if (!cb.isDataFlavorAvailable(flavor)) null
        else when (val d = cb.getData(flavor)) {
            is InputStream -> d.use { it.readBytes() }
            is ByteArray -> d
            else -> null
        }

    /**
     * The .docx bytes are the compound file's "Package" stream, and the result is null when no
     * Embed Source is on the clipboard.
     */
    fun docx(cb: Clipboard): ByteArray? = embedSource(cb)?.let { CompoundFile.stream(it, "Package") }

    fun fragment(cb: Clipboard, text: String): RichClip.Fragment? =
        docx(cb)?.let { RichClip.fromWord(it, text) }

    /** A copy offering both plain text and the Embed Source stream. */
    class Copy(private val text: String, private val embed: ByteArray) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> =
            arrayOf(DataFlavor.stringFlavor, flavor)
        override fun isDataFlavorSupported(f: DataFlavor) =
            f == DataFlavor.stringFlavor || f == flavor
        override fun getTransferData(f: DataFlavor): Any = when (f) {
            DataFlavor.stringFlavor -> text
            // A fresh stream for each request, so every reader starts at the first byte.
            flavor -> ByteArrayInputStream(embed)
            else -> throw UnsupportedFlavorException(f)
        }
    }
}
