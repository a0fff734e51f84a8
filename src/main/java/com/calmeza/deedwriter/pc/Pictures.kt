package com.calmeza.deedwriter.pc

import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.PI
import kotlin.math.max

/**
 * Decode-once preparation for picture blocks: downsample so the longer side is at
 * most 2600 px, bake the JPEG's EXIF rotation into the pixels, and re-encode as
 * JPEG (opaque JPEG input) or PNG (everything else). Small, upright JPEG and PNG
 * input is passed through unchanged.
 */
object Pictures {
    private val EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp")

    fun isPictureFile(f: File): Boolean =
        f.isFile && (f.extension.lowercase() in EXTENSIONS)

    /** Encoded picture bytes and their pixel size. */
    class Prepared(val bytes: ByteArray, val width: Int, val height: Int)

    fun prepare(raw: ByteArray): Prepared? {
        // Only the first two signature bytes are compared. These flags choose pass-through and
        // output format; decoding is left to ImageIO.
        val png = raw.size > 8 && raw[0] == 0x89.toByte() && raw[1] == 0x50.toByte()
        val jpeg = raw.size > 3 && raw[0] == 0xFF.toByte() && raw[1] == 0xD8.toByte()
        // Bytes that no installed ImageIO reader recognises give null rather than an exception.
        val src = ImageIO.read(raw.inputStream()) ?: return null

        // Clockwise rotation in degrees from the EXIF orientation; mirrored orientations are ignored.
        val rotation = if (jpeg) when (exifOrientation(raw)) {
            3 -> 180
            6 -> 90
            8 -> 270
            else -> 0
        } else 0
        val maxSide = maxOf(src.width, src.height)
        // Small upright GIF and BMP input fails this test, so it is always re-encoded as PNG.
        if (rotation == 0 && maxSide <= Render.PICTURE_MAX_PX && (png || jpeg)) {
            return Prepared(raw, src.width, src.height) // already a small JPEG / PNG
        }

        // Scaling never enlarges. For example, 5200×3000 gives s = 0.5 and 2600×1500, while a 1200
        // px image keeps s = 1.
        val s = minOf(1.0, Render.PICTURE_MAX_PX.toDouble() / maxSide)
        // The floor of 1 keeps a very thin strip at least one pixel wide after rounding.
        val sw = max(1, Math.round(src.width * s).toInt())
        val sh = max(1, Math.round(src.height * s).toInt())
        val turned = rotation == 90 || rotation == 270
        // A quarter turn swaps the canvas sides, so a 2600×1500 scaled image rotated 90 becomes
        // 1500×2600.
        val ow = if (turned) sh else sw
        val oh = if (turned) sw else sh
        val asPng = png || !jpeg || src.colorModel.hasAlpha() // keep alpha losslessly
        // JPEG output uses an opaque RGB buffer because JPEG stores no alpha.
        val out = BufferedImage(ow, oh, if (asPng) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        val at = AffineTransform()
        when (rotation) { // rotate the scaled pixels upright
            90 -> { at.translate(ow.toDouble(), 0.0); at.rotate(PI / 2) }
            180 -> { at.translate(ow.toDouble(), oh.toDouble()); at.rotate(PI) }
            270 -> { at.translate(0.0, oh.toDouble()); at.rotate(-PI / 2) }
        }
        // This scale is appended last, so it is applied to source pixels first. Rotation and the
        // translate then move the scaled image back inside the ow×oh canvas.
        at.scale(sw.toDouble() / src.width, sh.toDouble() / src.height)
        g.drawImage(src, at, null)
        g.dispose()
        return Prepared(if (asPng) encodePng(out) else encodeJpeg(out), ow, oh)
    }

    /** PNG bytes of any AWT image. */
    fun pngOf(img: Image): ByteArray {
        var w = img.getWidth(null)
        var h = img.getHeight(null)
        val bi = if (img is BufferedImage) img else BufferedImage(max(1, w), max(1, h), BufferedImage.TYPE_INT_ARGB).also {
            val g = it.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
        }
        return encodePng(bi)
    }

    private fun encodePng(img: BufferedImage): ByteArray {
        val o = ByteArrayOutputStream(1 shl 20)
        ImageIO.write(img, "png", o)
        return o.toByteArray()
    }

    private fun encodeJpeg(img: BufferedImage): ByteArray {
        val o = ByteArrayOutputStream(1 shl 20)
        val w = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            ImageIO.createImageOutputStream(o).use { ios ->
                w.output = ios
                val p = w.defaultWriteParam
                p.compressionMode = ImageWriteParam.MODE_EXPLICIT
                p.compressionQuality = 0.90f
                w.write(null, IIOImage(img, null, null), p)
            }
        } finally { w.dispose() }
        return o.toByteArray()
    }

    /** EXIF orientation tag (1-8) from a JPEG's APP1 segment; 1 when absent/non-EXIF. */
    fun exifOrientation(b: ByteArray): Int {
        // This starts after the two SOI bytes. Each segment is FF, a marker byte and a big-endian
        // length that counts itself but not the marker, hence i += 2 + len.
        var i = 2
        while (i + 4 < b.size && b[i] == 0xFF.toByte()) {
            val marker = b[i + 1].toInt() and 0xFF
            val len = ((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)
            if (marker == 0xDA || len < 2) return 1 // scan data reached / corrupt
            if (marker == 0xE1 && i + 10 < b.size &&
                String(b, i + 4, 4, Charsets.ISO_8859_1) == "Exif"
            ) {
                // The TIFF header follows "Exif" and two padding bytes.
                val t = i + 10
                if (t + 8 > b.size) return 1
                // "II" marks little-endian TIFF data; any other byte order mark is read as
                // big-endian.
                val le = b[t] == 'I'.code.toByte()
                // Reads outside the data return 0, so a truncated IFD count or an offset out of
                // range reads as zero entries and yields 1.
                fun u16(p: Int) = if (p < 0 || p + 1 >= b.size) 0
                else if (le) (b[p].toInt() and 0xFF) or ((b[p + 1].toInt() and 0xFF) shl 8)
                else ((b[p].toInt() and 0xFF) shl 8) or (b[p + 1].toInt() and 0xFF)
                fun u32(p: Int) = if (le) u16(p) or (u16(p + 2) shl 16)
                else (u16(p) shl 16) or u16(p + 2)
                // The IFD0 offset is relative to the TIFF header start, not the file.
                val ifd = t + u32(t + 4)
                val n = u16(ifd)
                for (k in 0 until n) {
                    // IFD entries are 12 bytes: tag, type, count and value. A SHORT orientation
                    // sits in the first two value bytes at e+8.
                    val e = ifd + 2 + k * 12
                    if (e + 12 > b.size) return 1
                    if (u16(e) == 0x0112) {
                        val v = u16(e + 8)
                        return if (v in 1..8) v else 1
                    }
                }
                return 1
            }
            i += 2 + len
        }
        return 1
    }
}
