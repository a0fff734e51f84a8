/*
 * Pulls one named stream out of an OLE2 compound file held in memory. read first collects the FAT
 * sector numbers from the header and any DIFAT chain, copies them into one FAT table, then uses
 * its local chain helper to load the directory. It scans 128-byte directory entries for the root
 * entry and the requested stream. The stream is returned by following its FAT chain, or by a
 * mini-FAT walk over the root's mini stream when it is below the cutoff. stream wraps read so that
 * any thrown exception also becomes null.
 */
package com.calmeza.grafics.doc

import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * Minimal OLE2/CDFV2 compound-file reader — just enough to pull one named stream out,
 * following either FAT sector chains or the mini-FAT for streams below the header's cutoff.
 * A malformed file yields null.
 */
internal object CompoundFile {

    private val MAGIC = byteArrayOf(
        0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(),
        0xA1.toByte(), 0xB1.toByte(), 0x1A, 0xE1.toByte()
    )
    /**
     * Either value ends a sector chain, in both the FAT walk and the mini-FAT walk.
     */
    private const val END = -2
    private const val FREE = -1

    fun isCompoundFile(b: ByteArray): Boolean =
        b.size >= 512 && (0 until 8).all { b[it] == MAGIC[it] }

    /** The named stream's raw bytes, or null on any format mismatch. */
    fun stream(b: ByteArray, name: String): ByteArray? = try {
        read(b, name)
    } catch (_: Exception) {
        null
    }

    private fun u16(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private fun i32(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or
            ((b[at + 2].toInt() and 0xFF) shl 16) or ((b[at + 3].toInt() and 0xFF) shl 24)

    private fun read(b: ByteArray, name: String): ByteArray? {
        if (!isCompoundFile(b)) return null
        // The sector shift must be 9 (512-byte sectors) or 12 (4096-byte sectors).
        val shift = u16(b, 30)
        if (shift != 9 && shift != 12) return null
        val size = 1 shl shift
        val miniSize = 1 shl u16(b, 32)
        // The header takes the first sector-sized slot, so a 2048-byte file with 512-byte sectors
        // has (2048-512)/512+1 = 4 slots, numbered 0 to 3.
        val sectors = (b.size - size) / size + 1
        // Sector n starts one slot past the header, so sector 0 sits at byte 512 when size is 512.
        fun off(n: Int) = (n + 1) * size
        fun ok(n: Int) = n in 0 until sectors && off(n) < b.size

        // 1. FAT, including DIFAT sectors beyond the 109 entries in the header.
        val fatSectors = ArrayList<Int>()
        val nFat = i32(b, 44)
        for (k in 0 until 109) {
            val s = i32(b, 76 + 4 * k)
            if (s >= 0 && fatSectors.size < nFat) fatSectors.add(s)
        }
        var dif = i32(b, 68)
        var guard = 0
        // The guard caps the walk at the sector count, so a DIFAT chain that loops back on itself
        // still ends.
        while (dif >= 0 && fatSectors.size < nFat && guard++ < sectors) {
            if (!ok(dif)) return null
            // Each DIFAT sector holds size/4-1 FAT sector numbers, which is 127 for 512-byte
            // sectors; its last int links to the next DIFAT sector.
            val per = size / 4 - 1
            for (k in 0 until per) {
                val s = i32(b, off(dif) + 4 * k)
                if (s >= 0 && fatSectors.size < nFat) fatSectors.add(s)
            }
            dif = i32(b, off(dif) + 4 * per)
        }
        val fat = IntArray(fatSectors.size * size / 4)
        for ((i, s) in fatSectors.withIndex()) {
            if (!ok(s)) return null
            for (k in 0 until size / 4) fat[i * size / 4 + k] = i32(b, off(s) + 4 * k)
        }
        fun chain(start: Int): ByteArray? {
            val out = ByteArrayOutputStream()
            var s = start
            var guard = 0
            while (s != END && s != FREE) {
                // The chain stops and fails on an out-of-range sector or once it has run longer
                // than the file has sectors.
                if (s < 0 || s >= fat.size || !ok(s) || guard++ > sectors) return null
                // The last sector may be cut short by the end of the array, so callers trim the
                // result to the entry's declared length.
                out.write(b, off(s), min(size, b.size - off(s)))
                s = fat[s]
            }
            return out.toByteArray()
        }

        // 2. Directory stream.
        val dir = chain(i32(b, 48)) ?: return null
        val cutoff = i32(b, 56).toLong() and 0xFFFFFFFFL
        var rootStart = END
        var rootLen = 0L
        var found: Triple<Int, Long, Boolean>? = null  // start, len, mini
        for (e in 0 until dir.size / 128) {
            val at = e * 128
            val type = dir[at + 66].toInt()
            val nameLen = u16(dir, at + 64)
            val start = i32(dir, at + 116)
            // The upper 32 bits of the length are read only for 4096-byte sectors; with 512-byte
            // sectors they are ignored.
            val len = (i32(dir, at + 120).toLong() and 0xFFFFFFFFL) or
                (if (shift == 12) i32(dir, at + 124).toLong() shl 32 else 0L)
            if (type == 5) {
                rootStart = start
                rootLen = len
            }
            if (type != 2 || nameLen < 2 || nameLen > 64) continue
            val entryName = String(dir, at, nameLen - 2, Charsets.UTF_16LE)
            if (entryName.equals(name, ignoreCase = true))
                // If more than one entry matches, the last one wins, and it is read through the
                // mini-FAT when its length is below the cutoff.
                found = Triple(start, len, len < cutoff)
        }
        val (start, len, mini) = found ?: return null
        if (len > Int.MAX_VALUE) return null
        if (!mini) {
            val data = chain(start) ?: return null
            if (data.size < len) return null
            return data.copyOf(len.toInt())
        }
        // 3. Mini stream carved out of the root entry's FAT chain, then walked by mini-FAT.
        val miniStream = chain(rootStart) ?: return null
        if (miniStream.size < rootLen) return null
        val miniFat = chain(i32(b, 60)) ?: return null
        val out = ByteArrayOutputStream()
        var s = start
        guard = 0
        while (s != END && s != FREE) {
            // The checks keep each mini-FAT lookup and mini-sector copy inside their arrays and
            // cap the chain length to stop cycles.
            if (s < 0 || 4 * s + 4 > miniFat.size || (s + 1) * miniSize > miniStream.size ||
                guard++ > miniStream.size / miniSize) return null
            out.write(miniStream, s * miniSize, miniSize)
            s = i32(miniFat, 4 * s)
        }
        val data = out.toByteArray()
        // Whole mini sectors are copied, so the data is trimmed to len, or rejected if it is
        // shorter.
        return if (data.size >= len) data.copyOf(len.toInt()) else null
    }
}
