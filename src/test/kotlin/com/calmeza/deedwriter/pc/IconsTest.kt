/*
 * Checks the icon files the program writes when started with `--make-icns` or `--make-icon`,
 * walking their binary layout by hand. For the ICNS file the walk reads a big-endian header and
 * chunks; for the ICO file it reads a little-endian directory. Each image found is decoded as a
 * PNG, and its pixel size is checked against the size its entry should have.
 */
package com.calmeza.deedwriter.pc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

class IconsTest {

    // The image must decode and be the size its entry declares.
    private fun assertPng(bytes: ByteArray, offset: Int, length: Int, px: Int) {
        val img = ImageIO.read(ByteArrayInputStream(bytes, offset, length))
        assertEquals(px, img.width)
        assertEquals(px, img.height)
    }

    @Test
    fun icnsAndIcoHoldDecodablePngsAtTheirSizes(@TempDir dir: File) {
        val icns = File(dir, "app.icns").also { main(arrayOf("--make-icns", it.path)) }.readBytes()
        val big = ByteBuffer.wrap(icns)
        assertEquals("icns", String(icns, 0, 4, Charsets.US_ASCII))
        assertEquals(icns.size, big.getInt(4))
        val sizes = mapOf("ic07" to 128, "ic08" to 256, "ic09" to 512, "ic10" to 1024)
        val seen = ArrayList<String>()
        // The chunks start after the 8-byte header, which holds the "icns" tag and the total
        // length. Each chunk's length includes its own 8-byte type and length, so the PNG is
        // length - 8 bytes long and the next chunk is length bytes on.
        var at = 8
        while (at < icns.size) {
            val type = String(icns, at, 4, Charsets.US_ASCII)
            val length = big.getInt(at + 4)
            assertPng(icns, at + 8, length - 8, sizes.getValue(type))
            seen.add(type)
            at += length
        }
        // Ending exactly at the file size shows the chunk lengths add up, with no bytes left over
        // at the end.
        assertEquals(icns.size, at)
        assertEquals(sizes.keys.toList(), seen)

        val ico = File(dir, "app.ico").also { main(arrayOf("--make-icon", it.path)) }.readBytes()
        val little = ByteBuffer.wrap(ico).order(ByteOrder.LITTLE_ENDIAN)
        for ((i, px) in listOf(16, 32, 48, 256).withIndex()) {
            // Directory entries follow a 6-byte header and are 16 bytes each, so entry 1 starts at
            // 22. Its field at +8 is the image's byte length and its field at +12 is the image's
            // offset.
            val e = 6 + 16 * i
            assertPng(ico, little.getInt(e + 12), little.getInt(e + 8), px)
        }
    }
}
