package com.calmeza.grafics.doc

/**
 * Глобальный поиск/замена по тексту [DeedDoc]. Работает на ФОРМАТ-РАНАХ, но умеет
 * находить слова, РАЗБИТЫЕ НА НЕСКОЛЬКО РАНОВ. Для этого каждый текстовый бокс
 * документа сшивается плоской строкой; позиция попадания переводится обратно в
 * (ран, смещение). Замена режет и/или удаляет порванные раны и вставляет текст в
 * первый ран спана.
 */
object DocSearch {

    class Options(val matchCase: Boolean = false, val wholeWords: Boolean = false)

    /** Результат поиска: спан в ранах + флаг «обернуло кругом». */
    class Match(
        val a: DeedDoc.Run, val ao: Int,
        val b: DeedDoc.Run, val bo: Int,
        val wrapped: Boolean = false,
    )

    // Текстовый бокс: плоский текст + обратная карта смещений. Раны сравниваются
    // по идентичности объектов документа.
    private class Box(val list: MutableList<DeedDoc.Run>) {
        /**
         * A frozen copy of the runs, so starts and text stay consistent with each other while list
         * itself is edited during a replacement.
         */
        val runs: List<DeedDoc.Run> = list.toList()
        val starts: IntArray = IntArray(runs.size)
        val text: String
        init {
            val sb = StringBuilder()
            runs.forEachIndexed { k, r -> starts[k] = sb.length; sb.append(r.text) }
            text = sb.toString()
        }
    }

    private fun boxes(d: DeedDoc.Doc): List<Box> {
        val out = ArrayList<Box>()
        for (b in d.blocks) when (b) {
            is DeedDoc.Para -> if (b.runs.isNotEmpty()) out += Box(b.runs)
            is DeedDoc.Table -> b.rows.forEachIndexed { ri, row ->
                row.cells.forEachIndexed { ci, c ->
                    if (c.runs.isNotEmpty() && !b.mergedAway(ri, ci)) out += Box(c.runs)
                }
            }
            is DeedDoc.PageBreak, is DeedDoc.RawBlock, is DeedDoc.Picture -> Unit
        }
        return out
    }

    /** Смещение плоской строки [pos] → (ран, смещение в нём). На стыке ранов конец
     *  спана ([end]) относим к концу предыдущего рана, начало — к началу следующего. */
    private fun place(b: Box, pos: Int, end: Boolean): Pair<DeedDoc.Run, Int> {
        for (k in b.runs.indices) {
            val s = b.starts[k]; val e = s + b.runs[k].text.length
            // At a seam the end side takes the earlier run and the start side the later one. For
            // runs "ab","cd", pos 2 maps to ("cd",0) as a start and to ("ab",2) as an end.
            val hit = if (end) pos in (s + 1)..e else pos in s until e
            if (hit) return b.runs[k] to (pos - s)
        }
        val r = b.runs.last()
        return r to r.text.length
    }

    /** Найти (ран, смещение) обратно в боксах; null, если рана в боксах нет. */
    private fun locate(boxes: List<Box>, run: DeedDoc.Run, off: Int): Pair<Int, Int>? {
        for ((bi, b) in boxes.withIndex())
            for ((k, r) in b.runs.withIndex())
                if (r === run) return bi to (b.starts[k] + off)
        return null
    }

    private fun isWordChar(c: Char?) = c != null && (c.isLetterOrDigit() || c == '_')

    private fun indexIn(text: String, what: String, from: Int, o: Options): Int {
        var i = from
        while (true) {
            i = text.indexOf(what, i, ignoreCase = !o.matchCase)
            if (i < 0) return -1
            if (!o.wholeWords || isWhole(text, i, what.length)) return i
            // Steps one char only, so an overlapping candidate is still checked after a whole-word
            // rejection.
            i++
        }
    }

    private fun isWhole(t: String, at: Int, n: Int) =
        !isWordChar(t.getOrNull(at - 1)) && !isWordChar(t.getOrNull(at + n))

    private fun matchIn(b: Box, at: Int, n: Int, wrapped: Boolean): Match {
        // For runs "ab","cd" and a match of "bc" at 1, the span is ("ab",1)..("cd",1).
        val (sr, so) = place(b, at, false); val (er, eo) = place(b, at + n, true)
        return Match(sr, so, er, eo, wrapped)
    }

    /**
     * Ближайшее вхождение [what] после (fromRun,fromOff); при отсутствии — с начала
     * документа (wrapped=true). null если нигде нет.
     */
    fun next(d: DeedDoc.Doc, what: String, o: Options, fromRun: DeedDoc.Run?, fromOff: Int): Match? {
        if (what.isEmpty()) return null
        val boxes = boxes(d)
        if (boxes.isEmpty()) return null
        // If fromRun is null or not in any box, the search starts at the top of the document.
        val from = fromRun?.let { locate(boxes, it, fromOff) } ?: (0 to 0)
        for (bi in from.first until boxes.size) {
            val at = indexIn(boxes[bi].text, what, if (bi == from.first) from.second else 0, o)
            if (at >= 0) return matchIn(boxes[bi], at, what.length, false)
        }
        for (bi in 0..from.first) {
            val at = indexIn(boxes[bi].text, what, 0, o)
            // The wrap pass accepts a hit in the starting box only if it lies before the start
            // offset, so the same hit is never reported twice.
            if (at >= 0 && (bi < from.first || at < from.second)) return matchIn(boxes[bi], at, what.length, true)
            if (bi == from.first) break
        }
        return null
    }

    /**
     * Заменить спан [m] на [with]. Возвращает (ран, смещение) за вставленным текстом —
     * чтобы «Заменить всё» продолжало с новой позиции и не зациклилось. null — если
     * спан удалить не удалось.
     */
    fun replace(d: DeedDoc.Doc, m: Match, with: String): Pair<DeedDoc.Run, Int>? {
        // Спан внутри одного контейнера — in place.
        d.containerOf(m.a)?.let { replaceIn(it, m, with)?.let { r -> return r } }
        // Иначе удаляем спан через документ и вставляем текст в точку приземления.
        val (landing, off) = d.deleteSpan(m.a, m.ao, m.b, m.bo) ?: return null
        val o = off.coerceIn(0, landing.text.length)
        landing.text = landing.text.substring(0, o) + with + landing.text.substring(o)
        // `to` binds looser than `+`, so the offset is o + with.length.
        return landing to o + with.length
    }

    /**
     * Замена спана in place внутри одного списка ранов [list]. null — если спан не
     * лежит в [list] целиком, смещения вне ранов или спан задевает ран с rawXml.
     */
    private fun replaceIn(list: MutableList<DeedDoc.Run>, m: Match, with: String): Pair<DeedDoc.Run, Int>? {
        val a = m.a; val b = m.b
        val ia = list.indexOfFirst { it === a }; val ib = if (b !== a) list.indexOfFirst { it === b } else ia
        // A span inside a single run must be non-empty (ao < bo).
        if (ia < 0 || ib < ia || m.ao !in 0..a.text.length || m.bo !in 0..b.text.length || (ia == ib && m.ao >= m.bo)) return null
        for (i in ia..ib) if (list[i].rawXml != null) return null   // раны с сырым XML не режем
        val left = a.text.substring(0, m.ao); val right = b.text.substring(m.bo)
        if (ia == ib) a.text = left + with + right
        else {
            a.text = left + with; b.text = right
            // Removes ib first, then the middle runs from the top down, so the indices still to be
            // removed stay valid.
            if (b.text.isEmpty()) list.removeAt(ib)
            for (i in ib - 1 downTo ia + 1) list.removeAt(i)
        }
        // An emptied first run is dropped unless it is the last one left. The cursor then lands at
        // the end of the previous run, or at the start of the new first run.
        if (a.text.isEmpty() && list.size != 1) {
            list.removeAt(ia)
            val land = if (ia > 0) list[ia - 1] else list[0]
            return land to (if (ia > 0) land.text.length else 0)
        }
        return a to (m.ao + with.length)
    }

    /**
     * «Заменить всё»: заменяет все вхождения [what] во всех боксах документа. После
     * каждой замены бокс пересобирается, и поиск продолжается за вставленным текстом.
     * Возвращает число замен (не более 100 000 за раз).
     */
    fun replaceAll(d: DeedDoc.Doc, what: String, with: String, o: Options): Int {
        if (what.isEmpty()) return 0
        var count = 0
        for (first in boxes(d)) {
            var b = first
            var from = 0
            while (true) {
                val at = indexIn(b.text, what, from, o)
                if (at < 0) break
                val m = matchIn(b, at, what.length, false)
                // Tries the in-place edit first and falls back to a document-level delete. Stops
                // this box if both fail.
                val (landing, off) = replaceIn(b.list, m, with) ?: replace(d, m, with) ?: break
                if (++count >= 100_000) return count
                if (b.list.isEmpty()) break
                // пересобрать бокс и продолжить за вставленным текстом
                b = Box(b.list)
                val k = b.runs.indexOfFirst { it === landing }
                // A landing run outside this box ends the scan of this box.
                if (k < 0) break
                // Resumes after the inserted text. Replacing "a" with "aa" would otherwise loop
                // forever.
                from = b.starts[k] + off
            }
        }
        return count
    }

    /** Точная сверка: текст между (a,ao) и (b,bo) по всем ранам документа равен [what]. */
    fun textIs(d: DeedDoc.Doc, a: DeedDoc.Run, ao: Int, b: DeedDoc.Run, bo: Int, what: String, o: Options): Boolean {
        val runs = d.runs()
        val ia = runs.indexOfFirst { it === a }; val ib = runs.indexOfFirst { it === b }
        if (ia < 0 || ib < ia) return false
        val sb = StringBuilder()
        for (i in ia..ib) {
            val t = runs[i].text
            // Out-of-range offsets are clamped, not rejected.
            val s = if (i == ia) ao.coerceIn(0, t.length) else 0
            val e = if (i == ib) bo.coerceIn(0, t.length) else t.length
            sb.append(t.substring(s, e))
        }
        return sb.toString().equals(what, ignoreCase = !o.matchCase)
    }
}
