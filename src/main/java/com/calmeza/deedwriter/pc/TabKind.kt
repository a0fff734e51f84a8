package com.calmeza.deedwriter.pc

/** The kind of tab stop — how the lines below it run.
 *  left    — the text starts at the stop and runs right
 *  center  — centered on the stop, so it grows both ways
 *  right   — the text ends at the stop
 *  decimal — the stop lines up on the point */
object TabKind {
    val KINDS = listOf("left", "center", "right", "decimal")
    val NAMES = mapOf("left" to "Left tab", "center" to "Center tab",
        "right" to "Right tab", "decimal" to "Decimal tab")

    /** the kind a new stop takes */
    var current = "left"

    /** the little L on the ruler, pointing the way the text runs */
    fun draw(g: java.awt.Graphics2D, kind: String, x: Float, h: Float, color: java.awt.Color) {
        g.color = color
        g.stroke = java.awt.BasicStroke(1.6f)
        // The mark sits between 9 and 3 px above the bottom of height h, so it is 6 px tall.
        val top = h - 9f; val base = h - 3f
        when (kind) {
            "center" -> { g.draw(java.awt.geom.Line2D.Float(x, top, x, base))
                g.draw(java.awt.geom.Line2D.Float(x - 4f, base, x + 4f, base)) }
            "end", "right" -> { g.draw(java.awt.geom.Line2D.Float(x, top, x, base))
                g.draw(java.awt.geom.Line2D.Float(x - 6f, base, x, base)) }
            "decimal" -> { g.draw(java.awt.geom.Line2D.Float(x, top, x, base))
                g.draw(java.awt.geom.Line2D.Float(x - 4f, base, x + 4f, base))
                // A 2×2 dot just right of the stem stands for the decimal point.
                g.fill(java.awt.geom.Rectangle2D.Float(x + 2f, top + 1f, 2f, 2f)) }
            else -> { g.draw(java.awt.geom.Line2D.Float(x, top, x, base))
                g.draw(java.awt.geom.Line2D.Float(x, base, x + 6f, base)) }
        }
    }
}
