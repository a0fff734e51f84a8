package com.calmeza.deedwriter.pc

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import javax.swing.JComponent

/**
 * The tab-stop tool: shows the kind of stop that the next click on the ruler
 * sets, drawn the way the ruler draws it. A click here cycles to the next kind.
 */
class TabKindButton : JComponent() {
    init {
        toolTipText = tip()
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // Wraps from the last kind back to the first. If current isn't in KINDS, indexOf
                // gives -1, so the cycle restarts at the first kind.
                TabKind.current = TabKind.KINDS[(TabKind.KINDS.indexOf(TabKind.current) + 1) % TabKind.KINDS.size]
                toolTipText = tip()
                repaint()
            }
        })
    }

    private fun tip() =
        "${TabKind.NAMES[TabKind.current]} — a click on the ruler sets one. Click here for another kind."

    override fun paintComponent(g0: Graphics) {
        // Draws on a copy so the hint and colors don't carry over to the caller's Graphics. The
        // copy is disposed at the end.
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The ruler's look: background strip, page area, margin outline.
        g.color = RULER_BG
        g.fillRect(0, 0, width, height)
        g.color = RULER_TEXT
        g.fill(Rectangle2D.Float(4f, 4f, width - 8f, height - 8f))
        g.color = RULER_MARGIN
        // One pixel smaller than the fill because a stroked rectangle covers one pixel beyond its
        // width and height.
        g.draw(Rectangle2D.Float(4f, 4f, width - 9f, height - 9f))
        // The current kind, drawn as the ruler draws it.
        TabKind.draw(g, TabKind.current, width / 2f - 1f, height - 4f, RULER_INK)
        g.dispose()
    }
}
