package com.calmeza.deedwriter.pc

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.geom.AffineTransform
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import javax.swing.Icon

/**
 * The toolbar and menu icons, and the app icon, all drawn in code so they stay
 * sharp at any size and on any screen scale, and no image files need shipping.
 */
object Icons {

    /**
     * One action's icon, [size] px square. Drawn on a 24-unit grid scaled to [size].
     * The ink is read from [Theme] at each paint, so a switch of mode shows at the
     * next repaint.
     */
    class Vector(private val name: String, private val size: Int) : Icon {
        override fun getIconWidth() = size
        override fun getIconHeight() = size

        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                // Pure strokes keep the geometry where it is drawn instead of snapping to pixels,
                // which at 24 px would make equal lines look unequal.
                g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
                g2.translate(x, y)
                g2.scale(size / 24.0, size / 24.0)
                // Buttons with no disabled icon of their own paint this one, so it greys itself.
                g2.color = if (c != null && !c.isEnabled) Theme.iconDisabled else Theme.iconInk
                g2.stroke = PEN
                draw(g2, name)
            } finally {
                g2.dispose()
            }
        }
    }

    private val PEN = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)

    private val SANS_BOLD = Font(Font.SANS_SERIF, Font.BOLD, 100)
    private val SANS = Font(Font.SANS_SERIF, Font.PLAIN, 100)
    private val SERIF_ITALIC = Font(Font.SERIF, Font.ITALIC, 100)
    private val FRC = FontRenderContext(null, true, true)

    // One drawing per action name, on the 24-unit grid.
    private fun draw(g: Graphics2D, name: String) {
        when (name) {
            "new" -> page(g, 5.0, 3.0, 14.0, 18.0)
            "open" -> {
                path(g, 3.0, 19.0, 3.0, 5.0, 9.0, 5.0, 11.0, 7.0, 19.0, 7.0, 19.0, 10.5)
                path(g, 3.0, 19.0, 6.5, 11.0, 21.5, 11.0, 18.0, 19.0, 3.0, 19.0)
            }
            "save" -> {
                path(g, 4.0, 4.0, 16.0, 4.0, 20.0, 8.0, 20.0, 20.0, 4.0, 20.0, 4.0, 4.0)
                path(g, 8.0, 4.0, 8.0, 9.0, 15.0, 9.0, 15.0, 4.0)
                path(g, 7.0, 20.0, 7.0, 13.5, 17.0, 13.5, 17.0, 20.0)
            }
            "pdf" -> badged(g, 7.0, Rectangle2D.Double(2.0, 11.0, 15.0, 8.0), "PDF")
            "word" -> badged(g, 8.0, Rectangle2D.Double(2.5, 9.5, 11.0, 11.0), "W")
            "template" -> {
                page(g, 5.0, 3.0, 14.0, 18.0)
                g.stroke = BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                line(g, 8.5, 10.0, 15.5, 10.0)
                line(g, 12.0, 10.0, 12.0, 17.5)
            }
            "print" -> {
                path(g, 7.0, 8.0, 7.0, 3.0, 17.0, 3.0, 17.0, 8.0)
                path(g, 7.0, 17.0, 3.0, 17.0, 3.0, 8.0, 21.0, 8.0, 21.0, 17.0, 17.0, 17.0)
                path(g, 7.0, 13.0, 17.0, 13.0, 17.0, 21.0, 7.0, 21.0, 7.0, 13.0)
                g.fill(Ellipse2D.Double(17.6, 10.0, 1.8, 1.8))
            }
            "share" -> {
                for ((cx, cy) in listOf(18.0 to 5.0, 6.0 to 12.0, 18.0 to 19.0))
                    g.draw(Ellipse2D.Double(cx - 2.5, cy - 2.5, 5.0, 5.0))
                line(g, 8.2, 10.8, 15.8, 6.2)
                line(g, 8.2, 13.2, 15.8, 17.8)
            }
            "undo" -> undo(g)
            "redo" -> {
                // The undo arrow turned to face the other way.
                g.transform(AffineTransform(-1.0, 0.0, 0.0, 1.0, 24.0, 0.0))
                undo(g)
            }
            "bold" -> g.fill(glyphs("B", SANS_BOLD, 5.0, 3.5, 14.0, 17.0))
            "italic" -> g.fill(glyphs("I", SERIF_ITALIC, 5.0, 3.5, 14.0, 17.0))
            "underline" -> {
                g.fill(glyphs("U", SANS, 6.0, 2.5, 12.0, 14.5))
                line(g, 5.0, 20.5, 19.0, 20.5)
            }
            "strike" -> {
                g.fill(glyphs("S", SANS, 6.0, 3.0, 12.0, 18.0))
                line(g, 3.5, 12.0, 20.5, 12.0)
            }
            "caps" -> g.fill(glyphs("Aa", SANS, 2.0, 5.0, 20.0, 14.0))
            "superscript" -> {
                g.fill(glyphs("x", SANS, 3.0, 10.0, 11.0, 9.5))
                g.fill(glyphs("2", SANS_BOLD, 15.0, 3.0, 6.0, 8.0))
            }
            "subscript" -> {
                g.fill(glyphs("x", SANS, 3.0, 4.5, 11.0, 9.5))
                g.fill(glyphs("2", SANS_BOLD, 15.0, 13.0, 6.0, 8.0))
            }
            "alignLeft" -> rows(g, 3.0 to 21.0, 3.0 to 15.0, 3.0 to 21.0, 3.0 to 15.0)
            "alignCenter" -> rows(g, 3.0 to 21.0, 6.0 to 18.0, 3.0 to 21.0, 6.0 to 18.0)
            "alignRight" -> rows(g, 3.0 to 21.0, 9.0 to 21.0, 3.0 to 21.0, 9.0 to 21.0)
            "justify" -> rows(g, 3.0 to 21.0, 3.0 to 21.0, 3.0 to 21.0, 3.0 to 14.0)
            "lineSpacing" -> {
                line(g, 5.5, 4.0, 5.5, 20.0)
                path(g, 3.0, 6.5, 5.5, 4.0, 8.0, 6.5)
                path(g, 3.0, 17.5, 5.5, 20.0, 8.0, 17.5)
                for (y in listOf(6.0, 12.0, 18.0)) line(g, 11.0, y, 21.0, y)
            }
            "numbered" -> {
                for ((i, y) in listOf(5.5, 12.0, 18.5).withIndex()) {
                    g.fill(glyphs("${i + 1}", SANS_BOLD, 2.5, y - 2.6, 5.0, 5.2))
                    line(g, 10.0, y, 21.0, y)
                }
            }
            "bulleted" -> {
                for (y in listOf(5.5, 12.0, 18.5)) {
                    g.fill(Ellipse2D.Double(3.4, y - 1.6, 3.2, 3.2))
                    line(g, 10.0, y, 21.0, y)
                }
            }
            "table" -> {
                g.draw(RoundRectangle2D.Double(3.0, 4.0, 18.0, 16.0, 2.0, 2.0))
                line(g, 3.0, 9.3, 21.0, 9.3)
                line(g, 3.0, 14.7, 21.0, 14.7)
                line(g, 9.0, 4.0, 9.0, 20.0)
                line(g, 15.0, 4.0, 15.0, 20.0)
            }
            "picture" -> {
                g.draw(RoundRectangle2D.Double(3.0, 4.0, 18.0, 16.0, 2.0, 2.0))
                g.draw(Ellipse2D.Double(7.0, 7.5, 3.6, 3.6))
                path(g, 3.0, 18.0, 9.0, 12.0, 13.0, 16.0, 16.0, 13.0, 21.0, 18.0)
            }
            // A name with no drawing yet still gets a visible, neutral mark rather than a blank
            // or an error.
            else -> {
                g.draw(RoundRectangle2D.Double(4.0, 4.0, 16.0, 16.0, 4.0, 4.0))
                g.fill(Ellipse2D.Double(10.0, 10.0, 4.0, 4.0))
            }
        }
    }

    private fun line(g: Graphics2D, x1: Double, y1: Double, x2: Double, y2: Double) =
        g.draw(Line2D.Double(x1, y1, x2, y2))

    // An open polyline through the x, y pairs; repeat the first point to close it.
    private fun path(g: Graphics2D, vararg xy: Double) {
        val p = Path2D.Double()
        p.moveTo(xy[0], xy[1])
        for (i in 2 until xy.size step 2) p.lineTo(xy[i], xy[i + 1])
        g.draw(p)
    }

    // A sheet with its top right corner folded down.
    private fun page(g: Graphics2D, x: Double, y: Double, w: Double, h: Double, fold: Double = 5.0) {
        path(g, x, y, x + w - fold, y, x + w, y + fold, x + w, y + h, x, y + h, x, y)
        path(g, x + w - fold, y, x + w - fold, y + fold, x + w, y + fold)
    }

    // Four lines of text, each given as its left and right end.
    private fun rows(g: Graphics2D, vararg spans: Pair<Double, Double>) {
        for ((i, s) in spans.withIndex()) {
            val y = 4.5 + i * 5.0
            line(g, s.first, y, s.second, y)
        }
    }

    private fun undo(g: Graphics2D) {
        path(g, 8.0, 5.0, 4.0, 9.0, 8.0, 13.0)
        val p = Path2D.Double()
        p.moveTo(4.0, 9.0)
        p.lineTo(14.5, 9.0)
        // Half a turn clockwise, from the top of the circle round its right side to the bottom.
        p.append(Arc2D.Double(9.5, 9.0, 10.0, 10.0, 90.0, -180.0, Arc2D.OPEN), true)
        p.lineTo(9.0, 19.0)
        g.draw(p)
    }

    /**
     * A page with a solid badge across its lower left and [text] cut out of the badge.
     * Cut out rather than painted in a second colour, so it reads on any background.
     */
    private fun badged(g: Graphics2D, pageX: Double, badge: Rectangle2D, text: String) {
        val plate = RoundRectangle2D.Double(badge.x, badge.y, badge.width, badge.height, 2.5, 2.5)
        val clip = g.clip
        // The page's outline would show through the cut-out letters, so it stops at the badge.
        val outside = Area(Rectangle2D.Double(-1.0, -1.0, 26.0, 26.0))
        outside.subtract(Area(plate))
        g.clip(outside)
        page(g, pageX, 2.0, 20.0 - pageX, 20.0)
        g.clip = clip
        val mark = Area(plate)
        val inset = badge.height * 0.2
        mark.subtract(Area(glyphs(text, SANS_BOLD, badge.x + inset, badge.y + inset,
            badge.width - 2 * inset, badge.height - 2 * inset)))
        g.fill(mark)
    }

    /**
     * The outline of [text] in [font], scaled to fit the box and centred in it. Fitted by
     * its ink bounds rather than the font's metrics, so every system font fills the box alike.
     */
    private fun glyphs(text: String, font: Font, x: Double, y: Double, w: Double, h: Double): Shape {
        val outline = font.createGlyphVector(FRC, text).outline
        val b = outline.bounds2D
        val s = minOf(w / b.width, h / b.height)
        val t = AffineTransform()
        t.translate(x + (w - b.width * s) / 2 - b.x * s, y + (h - b.height * s) / 2 - b.y * s)
        t.scale(s, s)
        return t.createTransformedShape(outline)
    }

    // ----- the app icon -----

    // Margins around the rounded square, as a share of the icon's side. macOS icons leave
    // about a tenth clear on each side; Windows icons fill nearly the whole square.
    private const val MAC_MARGIN = 0.1
    private const val WINDOWS_MARGIN = 0.03

    /**
     * The app icon at [px] square: a page with a folded corner and a few text lines on a
     * blue rounded square. Drawn at each size rather than scaled down from the largest, so
     * the small sizes stay sharp.
     */
    private fun appIcon(px: Int, margin: Double): BufferedImage {
        val img = BufferedImage(px, px, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            // The square is 64 units wide whatever the margin.
            val side = px * (1 - 2 * margin)
            g.translate(px * margin, px * margin)
            g.scale(side / 64, side / 64)

            g.paint = GradientPaint(0f, 0f, Color(0x4C8DF6), 0f, 64f, Color(0x1E4FD0))
            g.fill(RoundRectangle2D.Double(0.0, 0.0, 64.0, 64.0, 28.0, 28.0))

            // A soft shadow under the sheet, then the sheet with its corner cut for the fold.
            val sheet = Path2D.Double()
            sheet.moveTo(17.0, 10.0)
            sheet.lineTo(37.0, 10.0)
            sheet.lineTo(47.0, 20.0)
            sheet.lineTo(47.0, 54.0)
            sheet.lineTo(17.0, 54.0)
            sheet.closePath()
            g.color = Color(0, 0, 0, 60)
            g.fill(AffineTransform.getTranslateInstance(0.0, 1.2).createTransformedShape(sheet))
            g.color = Color.WHITE
            g.fill(sheet)
            val fold = Path2D.Double()
            fold.moveTo(37.0, 10.0)
            fold.lineTo(37.0, 20.0)
            fold.lineTo(47.0, 20.0)
            fold.closePath()
            g.color = Color(0xBFD0EC)
            g.fill(fold)

            // A title line in the brand blue, then body text in grey.
            g.color = Color(0x2F6BE8)
            g.fill(RoundRectangle2D.Double(22.0, 17.0, 11.0, 3.2, 3.2, 3.2))
            g.color = Color(0x9AA8BD)
            for ((i, w) in listOf(20.0, 20.0, 14.0, 20.0, 11.0).withIndex())
                g.fill(RoundRectangle2D.Double(22.0, 26.0 + i * 5.4, w, 2.6, 2.6, 2.6))
        } finally {
            g.dispose()
        }
        return img
    }

    private fun png(img: BufferedImage): ByteArray {
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        return out.toByteArray()
    }

    /**
     * Writes the app icon as a macOS .icns: the 'icns' header with the file's length, then
     * one PNG entry per size, each headed by its type and its own length (header included).
     * Lengths are big-endian.
     */
    fun writeIcns(file: File) {
        val entries = listOf("ic07" to 128, "ic08" to 256, "ic09" to 512, "ic10" to 1024)
            .map { (type, px) -> type to png(appIcon(px, MAC_MARGIN)) }
        file.absoluteFile.parentFile?.mkdirs()
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeBytes("icns")
            out.writeInt(8 + entries.sumOf { 8 + it.second.size })
            for ((type, data) in entries) {
                out.writeBytes(type)
                out.writeInt(8 + data.size)
                out.write(data)
            }
        }
    }

    /**
     * Writes the app icon as a Windows .ico holding PNG images: the ICONDIR, one
     * ICONDIRENTRY per size, then the images. All numbers are little-endian.
     */
    fun writeIco(file: File) {
        val images = listOf(16, 32, 48, 256).map { it to png(appIcon(it, WINDOWS_MARGIN)) }
        val head = 6 + 16 * images.size
        val buf = ByteBuffer.allocate(head + images.sumOf { it.second.size }).order(ByteOrder.LITTLE_ENDIAN)
        buf.putShort(0)                      // reserved
        buf.putShort(1)                      // 1 = icon, 2 = cursor
        buf.putShort(images.size.toShort())
        var offset = head
        for ((px, data) in images) {
            // One byte each for width and height, where 0 stands for 256.
            buf.put((px and 0xFF).toByte())
            buf.put((px and 0xFF).toByte())
            buf.put(0)                       // no palette
            buf.put(0)                       // reserved
            buf.putShort(1)                  // colour planes
            buf.putShort(32)                 // bits per pixel
            buf.putInt(data.size)
            buf.putInt(offset)
            offset += data.size
        }
        for ((_, data) in images) buf.put(data)
        file.absoluteFile.parentFile?.mkdirs()
        file.writeBytes(buf.array())
    }
}
