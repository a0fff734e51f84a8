/*
 * A press records an anchor row in the header and selects from it to the pressed row; dragging
 * extends the selection from that anchor.
 */
package com.calmeza.deedwriter.pc

import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

// drag or shift+click on the row header selects whole rows
class RowHeaderMouseListener(
    private val window: ExcelWindow,
    private val header: ExcelWindow.RowHeader
) : MouseAdapter() {

    override fun mousePressed(e: MouseEvent) {
        val r = window.table.rowAtPoint(Point(0, e.y))
        if (r < 0) return
        if (window.table.isEditing) {
            // A pending cell edit must commit first; if it refuses, the press is ignored.
            if (!window.editor.stopCellEditing()) return
        }
        // Shift keeps the active row as anchor.
        header.from = if (e.isShiftDown) window.active().first
            else r
        window.pickRows(header.from, r)
        window.table.requestFocusInWindow()
    }

    override fun mouseDragged(e: MouseEvent) {
        val r = window.table.rowAtPoint(Point(0, e.y))
        if (r >= 0 && header.from >= 0) window.pickRows(header.from, r)
    }
}
