package com.calmeza.grafics.doc

import kotlin.math.abs

/**
 * Spell-check words as they are printed, not as [DeedLayout] happens to have split them.
 *
 * Consecutive document-backed pieces on the same baseline that touch each other are glued back
 * together, and the glued text is tokenized. A word is therefore one or more pieces. A piece
 * without a run or without text always ends the current group.
 */
object SpellWords {

    /** A piece that takes part in a word, and the [from, to) cut of that piece's text. */
    class Seg(val piece: DeedLayout.Piece, val from: Int, val to: Int)

    /** A tokenized word: [text] is the whole printed word, [segs] the pieces it is made of. */
    class Word(val text: String, val segs: List<Seg>) {
        /** Turns the word into a spelling-change anchor on the document runs behind its pieces. */
        fun misspelling(): Misspelling = Misspelling(
            segs.map { s -> Misspelling.Part(s.piece.run!!, s.piece.runOffset + s.from, s.piece.runOffset + s.to) }, text
        )
    }

    /** Words of one page, tokenized per group of glued pieces. */
    fun of(page: DeedLayout.Page): List<Word> {
        val out = ArrayList<Word>()
        val group = ArrayList<DeedLayout.Piece>()

        // Tokenizes the current group into words and starts a new group.
        fun flush() {
            // An empty group yields no words.
            if (group.isEmpty()) return
            val starts = IntArray(group.size)
            val sb = StringBuilder()
            // starts[i] is where piece i begins in the glued text.
            for ((i, p) in group.withIndex()) { starts[i] = sb.length; sb.append(p.text) }
            val all = sb.toString()
            for (m in tokens(all)) {
                val a = m.first
                val b = m.last + 1
                val segs = ArrayList<Seg>()
                for ((i, p) in group.withIndex()) {
                    // Clips the token to piece i. For pieces "Don" and "'t", the token [0, 5)
                    // gives "Don" [0, 3) and "'t" [0, 2).
                    val from = maxOf(a - starts[i], 0)
                    val to = minOf(b - starts[i], p.text.length)
                    // A piece the token does not reach gets to <= from and is left out.
                    if (to > from) segs.add(Seg(p, from, to))
                }
                if (segs.isNotEmpty()) out.add(Word(all.substring(a, b), segs))
            }
            group.clear()
        }

        for (p in page.pieces) {
            // A piece with no run or no text is never part of a word, so misspelling() can rely on
            // run being non-null.
            if (p.run == null || p.text.isEmpty()) {
                flush()
                continue
            }
            val prev = group.lastOrNull()
            // Same baseline and touching pieces are glued as ONE word (hyphenated forms, "Don't").
            if (prev != null &&
                (abs(prev.baseline - p.baseline) > 0.01f ||
                        abs(prev.x + prev.width - p.x) > 0.6f)) {
                // A baseline difference over 0.01, or a gap or overlap over 0.6 between the
                // previous piece's right edge and this x, starts a new group.
                flush()
            }
            group.add(p)
        }
        // The last group has no piece after it to end it.
        flush()
        return out
    }

    /**
     * Word ranges in [text]: a letter followed by letters or digits; an apostrophe (' or ’) or a
     * hyphen joins the word only when a letter follows it.
     */
    fun tokens(text: String): List<IntRange> {
        val out = ArrayList<IntRange>()
        var i = 0
        while (i < text.length) {
            if (!text[i].isLetter()) { i++; continue }
            var j = i + 1
            while (j < text.length) {
                val c = text[j]
                if (c.isLetter() || c.isDigit()) { j++; continue }
                // A trailing apostrophe or hyphen stays out of the word: "well-known" is one word,
                // while "x-" gives "x".
                if ((c == '\'' || c == '\u2019' || c == '-') && j + 1 < text.length && text[j + 1].isLetter()) { j++; continue }
                break
            }
            out.add(i until j)
            // j is always past i, so the scan always advances.
            i = j
        }
        return out
    }
}
