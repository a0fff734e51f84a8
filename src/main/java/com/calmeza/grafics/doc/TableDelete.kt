package com.calmeza.grafics.doc

/**
 * Deletion of spans that touch document tables, which [DeedDoc.Doc.deleteSpan]
 * (a flat run-list cut) cannot do by itself:
 *   * a table lying entirely inside the span is removed whole;
 *   * a span from the very start of a table's first cell to the very end of
 *     its last cell, or with both ends in the selected table, removes that
 *     table;
 *   * a span covering whole rows of one table removes those rows, so the grid
 *     does not keep an empty shell of blank rows.
 */
object TableDelete {

    /**
     * Deletes (a, ao .. b, bo) and returns the caret position afterwards, or
     * null. The gesture context is part of the answer:
     *  * [sheet] — handed to [PageDelete.wholePages] when the span does not lie
     *    in one table, so fully covered pages are removed as pages;
     *  * [selectedTable] — removed whole when both ends of the span lie in it.
     */
    fun deleteSpan(d: DeedDoc.Doc, a: DeedDoc.Run, ao: Int,
        b: DeedDoc.Run, bo: Int,
        sheet: DeedLayout.Sheet? = null,
        selectedTable: DeedDoc.Table? = null): Pair<DeedDoc.Run, Int>? {
        val runs = d.runs()
        val fi = runs.indexOfFirst { it === a }
        val ti = runs.indexOfFirst { it === b }
        // A start or end run missing from the document, or an end before the start, skips all
        // table handling and falls back to the plain cut.
        if (fi < 0 || ti < 0 || ti < fi) return d.deleteSpan(a, ao, b, bo)

        // A start outside any table never counts as one table, even if the end is in one.
        val inOneTable = d.tableOf(a)?.let { it === d.tableOf(b) } ?: false
        if (!inOneTable) {
            // Page removal is only tried for spans that cross a table boundary; if it handles the
            // span, its caret is the answer.
            PageDelete.wholePages(d, a, ao, b, bo, sheet)
                ?.let { return it }
        }

        val covered = d.blocks.filterIsInstance<DeedDoc.Table>().filter { t ->
            val tr = t.runs(); if (tr.isEmpty()) return@filter false
            // locate gives [row, cell] of a run, or null when the run is not in this table.
            val sl = t.locate(a); val el = t.locate(b)
            when {
                // an end outside this table: the table goes when it lies entirely in the span
                sl == null || el == null ->
                    (indexOfRun(runs, tr.first()) > fi || indexOfRun(runs, tr.first()) == fi && ao == 0) &&
                        (indexOfRun(runs, tr.last()) < ti ||
                            indexOfRun(runs, tr.last()) == ti && bo >= tr.last().text.length)
                // both ends in the table the user selected
                t === selectedTable -> true
                // starts at the very beginning of the first cell and ends at the
                // very end of the last one — the table as a whole lies in the span
                else -> {
                    val end = t.locate(tr.last()) ?: return@filter false
                    val lastRow = end[0]; val lastCell = end[1]
                    val firstRuns = t.rows[0].cells.getOrNull(0)?.runs ?: return@filter false
                    val lastRuns = t.rows[lastRow].cells[lastCell].runs
                    // Empty runs before the start run in the first cell do not stop the span from
                    // counting as starting at the very beginning.
                    val fromFirst = sl[0] == 0 && sl[1] == 0 && ao == 0 &&
                        firstRuns.takeWhile { it !== a }.all { it.text.isEmpty() }
                    val toLast = el[0] == lastRow && el[1] == lastCell && bo >= b.text.length &&
                        lastRuns.dropWhile { it !== b }.drop(1).all { it.text.isEmpty() }
                    // a span within a single cell stays an ordinary text cut
                    fromFirst && toLast && (sl[0] != el[0] || sl[1] != el[1])
                }
            }
        }
        if (covered.isEmpty()) {
            // No table lies wholly in the span. Inside one table, a span over
            // whole rows removes those rows; anything else is an ordinary cut.
            val st = d.tableOf(a)
            if (st != null && st === d.tableOf(b)) {
                val sl = st.locate(a)!!; val el = st.locate(b)!!
                // cells hidden under a merge can neither start nor end a row block
                val firstCell = st.rows[sl[0]].cells.indices.firstOrNull { c -> !st.mergedAway(sl[0], c) } ?: -1
                val lastCell = st.rows[el[0]].cells.indices.lastOrNull { c -> !st.mergedAway(el[0], c) } ?: -1
                // Needs two or more rows: a span within one row is never removed as a row block.
                // For example, a span from the start of row 2's first visible cell to the end of
                // row 4's last visible cell removes rows 2, 3 and 4.
                val rowBlock = el[0] > sl[0] && firstCell >= 0 && lastCell >= 0 &&
                    sl[1] == firstCell && st.rows[sl[0]].cells[firstCell].runs.firstOrNull() === a &&
                    ao == 0 && el[1] == lastCell &&
                    st.rows[el[0]].cells[lastCell].runs.lastOrNull() === b && bo >= b.text.length
                if (rowBlock) {
                    // Rows shift up after each removal, so index sl[0] is removed el-sl+1 times.
                    repeat(el[0] - sl[0] + 1) { st.rows.removeAt(sl[0]) }
                    // Merges may still point into rows that were removed.
                    st.tidyMerges()
                    // caret at the first run of the row now in the block's place,
                    // or of the last row; none left → null
                    (st.rows.getOrNull(sl[0]) ?: st.rows.lastOrNull())
                        ?.cells?.firstOrNull()?.runs?.firstOrNull()?.let { return it to 0 }
                    return null
                }
            }
            return d.deleteSpan(a, ao, b, bo)
        }
        val insideA = covered.firstOrNull { t -> t.runs().any { it === a } }
        val insideB = covered.firstOrNull { t -> t.runs().any { it === b } }
        // outer parts: the cut resumes right after a covered table holding the start
        // and stops right before one holding the end; null → no such part
        val startRun = if (insideA != null) runs.getOrNull(indexOfRun(runs, insideA.runs().last()) + 1) else a
        val startOff = if (insideA != null) 0 else ao
        val endRun = if (insideB != null) runs.getOrNull(indexOfRun(runs, insideB.runs().first()) - 1) else b
        // The cut ends at the end of the run just before the covered table; with no such run the
        // offset is 0.
        val endOff = if (insideB != null) endOffset(endRun) else bo
        // Taken before removal, because removing blocks changes the indices.
        val firstGone = d.blocks.indexOfFirst { it === covered.first() }
        covered.forEach { t -> d.passOnPageNumber(t); d.blocks.remove(t) }
        // Next to another covered table, the outer run was already removed with it, so it is
        // dropped.
        val s = startRun?.takeIf { x -> covered.none { t -> t.runs().any { it === x } } }
        val e = endRun?.takeIf { x -> covered.none { t -> t.runs().any { it === x } } }
        // Reversed or empty outer parts get no text cut — the removed tables
        // alone are the deletion then.
        if (s != null && e != null && indexOfRun(runs, s) <= indexOfRun(runs, e) &&
            (s !== e || startOff < endOff)
        ) {
            // the outer parts must still be in the document
            if (d.runs().any { it === s } && d.runs().any { it === e })
                return d.deleteSpan(s, startOff, e, endOff)
        }
        // caret at the next paragraph or table from where the tables were,
        // else the previous one; an empty document gets a fresh paragraph
        val at = firstGone.coerceIn(0, d.blocks.size)
        val pick = d.blocks.drop(at).firstOrNull { it is DeedDoc.Para || it is DeedDoc.Table }
            ?: d.blocks.take(at).lastOrNull { it is DeedDoc.Para || it is DeedDoc.Table }
        if (pick == null) {
            val p = DeedDoc.Para().also { d.blocks.add(it) }
            return p.ensureRun() to 0
        }
        val run = when (pick) {
            is DeedDoc.Para -> pick.ensureRun()
            is DeedDoc.Table -> pick.runs().firstOrNull()
            else -> null
        } ?: return null
        return run to 0
    }

    private fun endOffset(r: DeedDoc.Run?): Int = r?.text?.length ?: 0

    /** The span over a whole table: first run, 0, last run, its length; null for an empty table. */
    fun wholeTable(t: DeedDoc.Table): Array<Any>? {
        val tr = t.runs()
        val f = tr.firstOrNull() ?: return null; val l = tr.last()
        return arrayOf(f, 0, l, l.text.length)
    }

    private fun indexOfRun(runs: List<DeedDoc.Run>, r: DeedDoc.Run): Int = runs.indexOfFirst { it === r }
}
