package com.calmeza.deedwriter.pc

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D
import javax.swing.JComponent

/**
 * The vertical ruler: one section per page, each at the page's position in the
 * sheet panel, with its top and bottom margins shaded.
 */
class VRuler(private val sheet: SheetPanel) : JComponent() {

    /**
     * The width is fixed. The height is at least the sheet's preferred height, so every page has a
     * section even before the sheet is laid out.
     */
    override fun getPreferredSize(): Dimension =
        Dimension(22, sheet.height.coerceAtLeast(sheet.preferredSize.height))

    override fun paintComponent(g0: Graphics) {
        val g = g0.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        val w = width.toFloat()
        g.color = RULER_BG
        g.fillRect(0, 0, width, height)
        val clip = g.clipBounds
        val m = sheet.sheet.marginsPt
        val z = sheet.zoom
        val ph = sheet.pageHeightPx
        for (i in sheet.sheet.pages.indices) {
            val top = sheet.pageTop(i)
            // Skips pages lying wholly above or below the repaint area.
            if (clip != null && (top > clip.y + clip.height || top + ph < clip.y)) continue
            // the non-print bands at each page's edges
            g.color = RULER_MARGIN
            // The margins are in points and zoom turns them into pixels, e.g. a 72pt margin at
            // zoom 1.5 gives a 108px band.
            g.fill(Rectangle2D.Float(3f, top, w - 3f, m[1] * z))
            g.fill(Rectangle2D.Float(3f, top + ph - m[3] * z, w - 3f, m[3] * z))
            g.color = RULER_TEXT
            g.fill(Rectangle2D.Float(3f, top + m[1] * z, w - 3f, ph - (m[1] + m[3]) * z))
            // One inch is 72 points, so ticks come every 72 × zoom pixels.
            ticks(g, top, ph, Render.INCH_PT * z, w, false)
        }
        g.dispose()
    }
}
