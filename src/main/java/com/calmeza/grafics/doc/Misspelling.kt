package com.calmeza.grafics.doc

/**
 * An occurrence of a misspelled word, possibly spanning several [DeedDoc.Run]s.
 */
class Misspelling(val parts: List<Part>, val word: String) {
    val first get() = parts.first()
    val last get() = parts.last()

    /** True while the spanned runs still contain exactly the misspelled word. */
    fun isCurrent(): Boolean {
        val now = parts.joinToString("") { p ->
            if (p.end <= p.run.text.length) p.run.text.substring(p.start, p.end) else "\u0000"
        }
        return now.equals(word, ignoreCase = true)
    }

    /**
     * Replaces the word with [with], removing its text from the other spanned runs.
     * Returns the [DeedDoc.Run] and caret position after the replacement, or
     * null if the runs no longer contain the word.
     */
    fun replaceWith(with: String): Pair<DeedDoc.Run, Int>? {
        if (!isCurrent()) return null
        // Cut the later parts out, last first, then splice the replacement
        // into the first part.
        for (p in parts.drop(1).asReversed()) {
            // Cutting from the end keeps earlier offsets valid when parts share one run.
            p.run.text = p.run.text.substring(0, p.start) + p.run.text.substring(p.end)
        }
        val f = first
        f.run.text = f.run.text.substring(0, f.start) + with + f.run.text.substring(f.end)
        // Caret sits after the inserted text: start 4 with "cat" gives 7.
        return f.run to f.start + with.length
    }

    /** [start, end) of the misspelled word inside one run. */
    class Part(val run: DeedDoc.Run, val start: Int, val end: Int)
}
