/*
 * Status bar panel with a theme background and a Theme.barLine rule drawn along its top edge.
 */
package com.calmeza.deedwriter.pc

import java.awt.BorderLayout
import java.awt.Graphics
import javax.swing.JPanel

class StatusPanel : JPanel(BorderLayout()) {

    override fun getBackground() = Theme.statusBack

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        g.color = Theme.barLine
        g.drawLine(0, 0, width, 0)
    }
}
