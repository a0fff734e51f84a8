/*
 * Holds only non-empty cell text in a map, while the row and column counts only ever grow; copy
 * and restore snapshot and reapply the whole grid.
 */
package com.calmeza.deedwriter.pc

// Sparse grid with a default size that grows on demand.
class Cells(rows: Int = ROWS, cols: Int = COLS) {
    var rows = rows
        private set
    var cols = cols
        private set
    private val typed = HashMap<Long, String>()

    /**
     * Row fills the high 32 bits and column the low, so key(2, 3) = 8589934595.
     */
    private fun key(r: Int, c: Int) = (r.toLong() shl 32) or c.toLong()

    fun get(r: Int, c: Int): String = typed[key(r, c)] ?: ""

    fun set(r: Int, c: Int, s: String) {
        // An empty string removes the entry, which get then reads back as "" anyway.
        if (s.isEmpty()) typed.remove(key(r, c)) else typed[key(r, c)] = s
        grow(r + 1, c + 1)
    }

    fun grow(toRows: Int, toCols: Int) {
        if (toRows > rows) rows = toRows
        if (toCols > cols) cols = toCols
    }

    fun filled(): List<Triple<Int, Int, String>> = typed
        .map { (k, v) -> Triple((k shr 32).toInt(), (k and 0xffffffffL).toInt(), v) }
        .sortedWith(compareBy({ it.first }, { it.second }))

    val isEmpty get() = typed.isEmpty()

    fun copy() = Cells(rows, cols).also { it.typed.putAll(typed) }

    fun restore(from: Cells) {
        rows = from.rows; cols = from.cols; typed.clear(); typed.putAll(from.typed)
    }

    companion object { const val ROWS = 20; const val COLS = 10 }
}
