/*
 * Draws a ruler's tick marks and inch numbers, horizontally or vertically, in the theme's ruler
 * colours.
 */
package com.calmeza.deedwriter.pc

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.geom.Line2D

/** Ruler colours, font and tick marks. */
internal val RULER_BG: Color get() = Theme.rulerBack
internal val RULER_MARGIN: Color get() = Theme.rulerMargin
internal val RULER_INK: Color get() = Theme.rulerInk
internal val RULER_TEXT: Color get() = Theme.rulerText
private val RULER_FONT = Font("Segoe UI", Font.PLAIN, 10)

internal fun ticks(g: Graphics2D, from: Float, length: Float, inch: Float, depth: Float, horizontal: Boolean) {
    val eighth = inch / 8f
    g.color = RULER_INK
    g.font = RULER_FONT
    val fm = g.fontMetrics
    var x = from
    var k = 0
    // The half-unit slack still draws the tick at exactly from + length despite float rounding.
    while (x <= from + length + 0.5f) {
        val big = k % 8 == 0
        val mid = k % 4 == 0
        // Inch ticks are the longest, half-inch ticks medium and other eighths short; for example,
        // k = 12 gives a half-inch tick.
        val len = when { big -> depth * 0.55f; mid -> depth * 0.38f; else -> depth * 0.20f }
        if (horizontal) g.draw(Line2D.Float(x, depth - len, x, depth))
        else g.draw(Line2D.Float(depth - len, x, depth, x))
        // The inch at zero gets no number; k = 16 is labelled 2.
        if (big && k > 0) {
            val num = (k / 8).toString()
            if (horizontal) g.drawString(num, x - fm.stringWidth(num) / 2f, depth * 0.45f)
            else g.drawString(num, 3f, x + fm.ascent / 2f - 1f)
        }
        // Each position is k eighths from the start, not a running sum, so rounding error does not
        // build up.
        x = from + ++k * eighth
    }
}
