package com.calmeza.grafics.doc

/**
 * Sets the line spacing of a group of paragraphs and takes out the space between them.
 */
object ParaSpacing {

    /**
     * Sets the line height on [paras] to [line] of [lineRule], and takes the space
     * between the paragraphs out. Returns how many paragraphs had a gap taken out, so the
     * caller can say so.
     *
     * Only the space BETWEEN paragraphs is taken out: space BEFORE the first and space AFTER
     * the last are left alone, as is everything when there is a single paragraph.
     *
     * [keepBefore] keeps the space before every paragraph, [keepAfter] the space after
     * every paragraph.
     */
    fun setLine(
        paras: List<DeedDoc.Para>,
        line: Int,
        lineRule: String,
        keepBefore: Boolean = false,
        keepAfter: Boolean = false,
    ): Int {
        var gaps = 0
        for ((i, q) in paras.withIndex()) {
            q.line = line
            q.lineRule = lineRule
            if (paras.size < 2) continue
            var took = false
            if (!keepAfter  && i < paras.size - 1 && q.spaceAfter  != 0) { q.spaceAfter = 0;  took = true }
            if (!keepBefore && i > 0              && q.spaceBefore != 0) { q.spaceBefore = 0; took = true }
            if (took) gaps++
        }
        return gaps
    }

    /** The NOTE to append to the caller's summary line for [gaps] taken-out gaps: "", or the note. */
    fun note(gaps: Int): String =
        if (gaps == 0) "" else ", the space between the paragraphs taken out"
}
