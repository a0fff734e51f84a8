package com.calmeza.grafics.doc

/**
 * Ctrl + ←/→ word motion: forward skips a run of letters/digits or of punctuation and the
 * whitespace after it; backward skips the whitespace and then one such run before the caret.
 */
object WordMotion {

    private const val GAP = 0
    private const val WORD = 1
    private const val PUNCT = 2

    /** Character class at [i]: whitespace, word material or punctuation. */
    private fun wordClass(t: String, i: Int): Int {
        val c = t[i]
        if (c.isWhitespace()) return GAP
        if (c.isLetterOrDigit()) return WORD
        // An apostrophe between letters and a decimal comma/dot between digits count as word
        // material: "Don't" and "4,596" form ONE run.
        val prev = t.getOrNull(i - 1); val next = t.getOrNull(i + 1)
        if ((c == '\'' || c == '’') && prev?.isLetter() == true && next?.isLetter() == true) return WORD
        if ((c == ',' || c == '.') && prev?.isDigit() == true && next?.isDigit() == true) return WORD
        return PUNCT
    }

    /**
     * Caret after one Ctrl + arrow step, or null when [run] is not in [order].
     *
     * [order] - all runs in reading order. Runs with a different [containerOf] are not joined: at
     * the edge of a container the caret steps into the neighbouring run, or stays where it is.
     */
    fun move(order: List<DeedDoc.Run>, containerOf: (DeedDoc.Run) -> Any?,
             run: DeedDoc.Run, off: Int, dir: Int): Pair<DeedDoc.Run, Int>? {
        val ri = order.indexOfFirst { it === run }
        if (ri < 0) return null
        val box = containerOf(run)
        fun sameBox(i: Int) = containerOf(order[i]) === box

        // Widens a..b to the adjacent runs in the same container, compared by identity.
        var a = ri; while (a > 0 && sameBox(a - 1)) a--
        var b = ri; while (b + 1 < order.size && sameBox(b + 1)) b++

        val starts = IntArray(b - a + 1)
        val sb = StringBuilder()
        for (k in a..b) { starts[k - a] = sb.length; sb.append(order[k].text) }
        val text = sb.toString()
        // Out-of-range offsets are clamped into the run.
        val at = off.coerceIn(0, run.text.length)
        var pos = starts[ri - a] + at

        // At the end of a container the caret moves to the start of the next run, or stays if
        // there is none.
        if (dir > 0 && pos >= text.length) return if (b + 1 < order.size) order[b + 1] to 0 else run to at
        if (dir < 0 && pos <= 0) return if (a > 0) order[a - 1].let { it to it.text.length } else run to at
        if (dir > 0) {
            val c0 = wordClass(text, pos)
            // "foo, bar" from 0 stops at 3 because "," is punctuation. The next step skips the ","
            // and the space and stops at 5.
            if (c0 != GAP) while (pos < text.length && wordClass(text, pos) == c0) pos++
            while (pos < text.length && wordClass(text, pos) == GAP) pos++
        } else {
            while (pos > 0 && wordClass(text, pos - 1) == GAP) pos--
            if (pos > 0) { val c1 = wordClass(text, pos - 1); while (pos > 0 && wordClass(text, pos - 1) == c1) pos-- }
        }
        // A position on a boundary goes to the start of the later run, and an empty run is never
        // chosen.
        for (k in a..b) if (pos < starts[k - a] + order[k].text.length) return order[k] to (pos - starts[k - a])
        // Only the position at the very end of the text falls through to here.
        return order[b].let { it to it.text.length }
    }
}
