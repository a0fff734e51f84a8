/*
 * Mouse listener whose every press calls the window's selectAll, whatever the button or position.
 */
package com.calmeza.deedwriter.pc

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

// pressing here selects every cell
class SelectAllMouseAdapter(private val window: ExcelWindow) : MouseAdapter() {
    override fun mousePressed(e: MouseEvent) {
        window.selectAll()
    }
}
