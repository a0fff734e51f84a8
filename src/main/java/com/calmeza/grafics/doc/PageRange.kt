package com.calmeza.grafics.doc

/**
 * Reads a page range like "1,3-5,9" and expands it to page INDEXES with no duplicates.
 *
 * An entry may be OPEN-ENDED: "7-" means 7 to the end, "-7" means 1 to 7, and "-" alone
 * means every page. Returns NULL when nothing usable was written, so one warning can be
 * shown instead of many.
 */
object PageRange {

    /**
     * Expands [text] to PAGE INDEXES for a document of [pageCount] pages.
     *
     * Returns NULL when nothing usable was written: "abc" is not a page range, and a quiet
     * empty list there would make a bad entry indistinguishable from a blank one. Blank
     * TEXT is not that case: blank means every page, which is the default. A document of
     * no pages gives an empty list.
     *
     * Open-ended entries are bounded by [pageCount]. When IT grows after this runs, pages
     * added out there are NOT added here; the caller is expected to show the range back to
     * the user so a document that grew is visible.
     *
     * @return page indexes ascending with duplicates removed, or null for nothing usable
     */
    fun parse(text: String?, pageCount: Int): List<Int>? {
        if (pageCount <= 0) return emptyList()
        val s = text.orEmpty().trim()
        if (s.isEmpty()) return (0 until pageCount).toList()
        val out = linkedSetOf<Int>()
        for (part in s.split(',')) {
            val t = part.trim()
            if (t.isEmpty()) continue
            val dash = t.indexOf('-')
            if (dash < 0) {
                val n = t.toIntOrNull() ?: return null
                if (n < 1) return null
                if (n <= pageCount) out.add(n - 1)
                continue
            }
            val loS = t.substring(0, dash).trim()
            val hiS = t.substring(dash + 1).trim()
            val lo   = if (loS.isEmpty()) 1 else loS.toIntOrNull() ?: return null
            val hi   = if (hiS.isEmpty()) pageCount else hiS.toIntOrNull() ?: return null
            if (lo < 1 || hi < 1) return null
            val a = maxOf(minOf(lo, hi), 1)
            val b = minOf(maxOf(lo, hi), pageCount)
            for (i in a..b) out.add(i - 1)
        }
        if (out.isEmpty()) return null
        return out.sorted()
    }

    /**
     * Describes [pages] (0-based INDEXES) back as a compact list: [0, 1, 2, 4] -> "1-3, 5".
     * Empty for nothing. Used to SHOW the user what a page range will actually cover.
     */
    fun describe(pages: List<Int>): String {
        if (pages.isEmpty()) return ""
        val s = pages.sorted()
        val sb = StringBuilder()
        var i = 0
        while (i < s.size) {
            var j = i
            while (j + 1 < s.size && s[j + 1] == s[j] + 1) j++
            if (sb.isNotEmpty()) sb.append(", ")
            if (j == i) sb.append(s[i] + 1) else sb.append(s[i] + 1).append('-').append(s[j] + 1)
            i = j + 1
        }
        return sb.toString()
    }
}
