package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedLayout
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.font.FontRenderContext
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * Shared rendering helpers for text metrics and drawing. Every backend measures,
 * picks glyphs and draws through this one object, so the results match everywhere.
 *
 * Font families are chosen by [resolve]: an installed face wins, then an alias from
 * [ALIASES], then Calibri if present, and finally the logical **SansSerif** family.
 */
object Render {

    // set once [registerBundled] has run
    private var bundledDone = false

    /** Every family the host actually has installed, sorted. */
    fun installedFamilies(): List<String> =
        GraphicsEnvironment.getLocalGraphicsEnvironment().availableFontFamilyNames.sorted()

    /** Commonly used document font families. */
    val COMMON = listOf(
        "Calibri", "Times New Roman", "Arial", "Bookman Old Style", "Cambria",
        "Century Gothic", "Georgia", "Tahoma", "Verdana", "Courier New",
    )

    /**
     * Register the .ttf/.otf font files in the [AppDirs.fonts] directory with Java2D
     * (`GraphicsEnvironment`), once, but only for families this host can't already draw.
     */
    @Synchronized
    fun registerBundled() {
        if (bundledDone) return
        // Set before any work, so a missing directory or a failed pass is never retried.
        bundledDone = true
        val dir = AppDirs.fonts ?: return
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        // .ttf/.otf only, in a stable order so the per-family gate below is deterministic.
        val files = dir.listFiles { f -> f.name.endsWith(".ttf", true) || f.name.endsWith(".otf", true) } ?: return
        // one verdict per family, decided BEFORE any of its faces is registered:
        // registering one face makes the family resolvable, which would otherwise
        // skip the family's remaining faces.
        val missing = HashMap<String, Boolean>()
        for (f in files.sortedBy { it.name }) {
            val font = try { Font.createFont(Font.TRUETYPE_FONT, f) } catch (e: Exception) { continue }
            // The first face seen for a family fixes that family's verdict; later faces (e.g. a
            // Bold after its Regular) read the stored answer instead of re-probing a family the
            // Regular just made reachable.
            if (missing.getOrPut(font.family) { !isInstalled(font.family) }) {
                ge.registerFont(font)   // only the faces this host can't otherwise reach
            }
        }
        // drop the installed-family memo so anything [isInstalled] probed before this
        // pass can't keep answering "absent"
        probed.clear()
    }

    // family (lowercased, trimmed) -> reachable on this host
    private val probed = HashMap<String, Boolean>()

    /**
     * True when [family] is a face this host can draw. Verified by round-trip, because
     * `Font(family, …)` silently substitutes the default family for any name it doesn't
     * know. Case-insensitive; cached.
     */
    @Synchronized
    fun isInstalled(family: String): Boolean {
        val key = family.trim().lowercase()
        return probed.getOrPut(key) {
            // An unknown name comes back with a different family, so a name that survives the
            // round-trip is one this host can draw; trimming and lowercasing the key lets "Arial "
            // and "arial" share one entry.
            Font(family.trim(), Font.PLAIN, 12).family.equals(family.trim(), ignoreCase = true)
        }
    }

    // alternative family names (lowercased) -> the family to try instead
    private val ALIASES = mapOf(
        "times" to "Times New Roman",
        "helvetica" to "Arial",
        "arial unicode ms" to "Arial",
        "courier" to "Courier New",
    )

    /**
     * Resolve a requested family to one Java can actually draw: the family itself if
     * installed, else its installed alias, else Calibri, else SansSerif. Returns the face
     * name exactly as it should be loaded.
     */
    fun resolve(family: String): String {
        val f = family.trim()
        if (isInstalled(f)) return f
        val lc = f.lowercase()
        // Aliases are looked up lowercased and used only when installed themselves.
        ALIASES[lc]?.let { if (isInstalled(it)) return it }
        // last resort: Calibri when present, else the logical family Java always has
        return if (isInstalled("Calibri")) "Calibri" else Font.SANS_SERIF
    }

    // derived fonts and line metrics are looked up per piece, so memoise them
    private val base = HashMap<String, Font>()
    private val sized = HashMap<String, Font>()
    private val metrics = HashMap<String, java.awt.font.LineMetrics>()

    /** A cached font (resolved family × weight × exact size). */
    fun font(family: String, bold: Boolean, sizePt: Float): Font {
        // Keyed by the requested family, so an alias and its target hold separate entries for the
        // same face.
        val key = "$family|$bold|$sizePt"
        sized[key]?.let { return it }
        val b = base.getOrPut("$family|$bold") {
            // Fonts are built once at 12pt and derived to each size, so resolve runs once per
            // family and weight.
            Font(resolve(family), if (bold) Font.BOLD else Font.PLAIN, 12)
        }
        val f = b.deriveFont(sizePt)
        // Clearing only the sized map keeps the 12pt bases, so rebuilding is one deriveFont per
        // key.
        if (sized.size > 4000) sized.clear()   // bound it across long sessions
        sized[key] = f
        return f
    }

    /** The antialiased, fractional-metrics render context used for all measuring. */
    val FRC = FontRenderContext(null, RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
        RenderingHints.VALUE_FRACTIONALMETRICS_ON)

    /** The run width, in points, of [text] in [family]/[sizePt]. */
    fun width(text: String, family: String, bold: Boolean, sizePt: Float): Float {
        if (text.isEmpty()) return 0f
        return font(family, bold, sizePt).getStringBounds(text, FRC).width.toFloat()
    }

    // line metrics per (family, size), memoised like the fonts
    private fun lineMetrics(family: String, sizePt: Float): java.awt.font.LineMetrics =
        metrics.getOrPut("$family|$sizePt") { font(family, false, sizePt).getLineMetrics("Xg", FRC) }

    /** Quality rendering hints; LCD text antialiasing when drawing to [screen]. */
    fun hints(g: Graphics2D, screen: Boolean) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            if (screen) RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB else RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    }

    /** A [DeedLayout.Measurer] backed by this object's metric functions. */
    class Measure : DeedLayout.Measurer {
        override fun width(text: String, font: String, bold: Boolean, sizePt: Float) =
            Render.width(text, font, bold, sizePt)

        override fun lineHeight(font: String, sizePt: Float): Float {
            val lm = Render.lineMetrics(font, sizePt)
            return lm.ascent + lm.descent + lm.leading
        }

        override fun ascent(font: String, sizePt: Float): Float = Render.lineMetrics(font, sizePt).ascent
    }

    // — outline rendering — glyph runs as filled outline shapes, kept in an
    // access-ordered cache bounded to 30000 entries (least recently used dropped first)

    private val outlineCache = object : java.util.LinkedHashMap<String, Shape>(4096, 0.75f, true) {
        // Access order in the constructor plus this check evict the least recently used entry once
        // size passes 30000.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Shape>?): Boolean = size > 30000
    }

    private fun outline(text: String, f: Font): Shape =
        outlineCache.getOrPut("${f.fontName}|${f.style}|${f.size2D}|$text") {
            // The outline has its baseline origin at (0, 0); drawPage translates it into place.
            f.createGlyphVector(FRC, text).outline
        }

    // — embedded pictures —

    /**
     * Embedded pictures are decoded and kept at no more than this many pixels on their
     * long edge, downsampled once and cached rather than filtered down per draw.
     */
    const val PICTURE_MAX_PX = 2600

    /** Points per inch. */
    const val INCH_PT = 72f

    private val pictureCache = HashMap<String, Pair<ByteArray, BufferedImage>>()

    /**
     * The ≤[PICTURE_MAX_PX] working copy of [bytes], decoded once per picture (keyed
     * by the embed key, validated by the byte array identity so new bytes re-decode).
     * Small pictures are returned as decoded — no upscaling.
     */
    @Synchronized
    fun pictureImage(key: String, bytes: ByteArray): BufferedImage? {
        // Checked by identity, not content: a fresh array with equal bytes still re-decodes and
        // replaces the entry.
        pictureCache[key]?.let { (b, img) -> if (b === bytes) return img }
        // Unreadable formats (null) and decode errors both yield null, and drawPage then skips the
        // picture.
        val src = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null } ?: return null
        val long = maxOf(src.width, src.height)
        val img = if (long <= PICTURE_MAX_PX) src else {
            // Scale so the long edge lands on PICTURE_MAX_PX: 5200×3000 gives k = 0.5 and
            // 2600×1500.
            val k = PICTURE_MAX_PX.toDouble() / long
            // The floor of 1 keeps extreme strips drawable: 10000×1 would otherwise round its
            // height to 0.
            val w = maxOf(1, Math.round(src.width * k).toInt())
            val h = maxOf(1, Math.round(src.height * k).toInt())
            BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB).also {
                val g = it.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g.drawImage(src, 0, 0, w, h, null); g.dispose()
            }
        }
        pictureCache[key] = bytes to img
        return img
    }

    init {
        // Object initialisers run in textual order, so this must stay below probed and the other
        // maps; placed earlier, registerBundled would touch uninitialised fields.
        registerBundled()   // once, after every cache above exists
    }

    /**
     * Paint one page's absolutely-placed pictures + ruled lines, then every glyph in
     * document order. Underline and strike-through runs are collected per consecutive
     * run and drawn as single strokes.
     *
     * @param ink the colour for text and rules.
     * @param outlines paint glyphs as outline shapes instead of drawString.
     */
    fun drawPage(g: Graphics2D, page: DeedLayout.Page, ink: Color = Color.BLACK, outlines: Boolean = false) {
        if (page.pictures.isNotEmpty()) {
            // pictures paint under the text and rules
            val savedHint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            for (pp in page.pictures) {
                val img = pictureImage(pp.picture.key, pp.bytes) ?: continue
                // Maps image pixels onto the picture's box in points: a 2600px-wide image in a
                // 260pt box scales by 0.1.
                val at = java.awt.geom.AffineTransform(
                    pp.width.toDouble() / img.width, 0.0, 0.0,
                    pp.height.toDouble() / img.height, pp.left.toDouble(), pp.top.toDouble())
                g.drawImage(img, at, null)
            }
            // When no hint was set before, bicubic stays in effect after this call.
            if (savedHint != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, savedHint)
        }
        // Ink is set after the pictures so the rules and text below all use it.
        g.color = ink
        // ruled lines — solid, square caps
        for (r in page.rules) {
            g.stroke = java.awt.BasicStroke(r.width, java.awt.BasicStroke.CAP_SQUARE, java.awt.BasicStroke.JOIN_MITER)
            g.draw(java.awt.geom.Line2D.Float(r.x1, r.y1, r.x2, r.y2))
        }
        // runs of rules on the same line chain into one stroke each:
        // underlines sit a touch below their baseline; strike-through at ~x-height
        // above it (rise already lifts super/sub script rules with their glyphs)
        var ruleFrom = 0f; var ruleTo = 0f; var ruleY = Float.NaN; var ruleW = 0f
        var strikeFrom = 0f; var strikeTo = 0f; var strikeY = Float.NaN; var strikeW = 0f
        fun flushUnderline() {
            if (!ruleY.isNaN()) {
                // Thickness is 1/18 of the largest size in the chain, at least 0.5pt: 12pt gives
                // about 0.67pt, 6pt is raised to 0.5pt.
                g.stroke = java.awt.BasicStroke((ruleW / 18f).coerceAtLeast(0.5f))
                // The underline sits 12% of that size below the baseline: 1.44pt at 12pt.
                val y = ruleY + ruleW * 0.12f
                g.draw(java.awt.geom.Line2D.Float(ruleFrom, y, ruleTo, y))
            }
            ruleY = Float.NaN
        }
        fun flushStrike() {
            if (!strikeY.isNaN()) {
                g.stroke = java.awt.BasicStroke((strikeW / 18f).coerceAtLeast(0.5f))
                g.draw(java.awt.geom.Line2D.Float(strikeFrom, strikeY, strikeTo, strikeY))
            }
            strikeY = Float.NaN
        }
        for (p in page.drawn) {
            // Java2D y grows downward, so subtracting rise lifts superscripts.
            val baseY = p.baseline - p.rise
            if (p.text.isNotEmpty() && outlines) {
                val glyphs = outline(p.text, font(p.font, p.bold, p.sizePt))
                val saved = g.transform
                // italic as an oblique shear, the same as on the drawString path
                g.translate(p.x.toDouble(), baseY.toDouble())
                // shear(-0.2, 0) shifts x by -0.2·y; above the baseline y is negative, so a point
                // 10pt up moves 2pt right.
                if (p.italic) g.shear(-0.2, 0.0)
                g.fill(glyphs)
                g.transform = saved
            } else if (p.text.isNotEmpty()) {
                g.font = font(p.font, p.bold, p.sizePt)
                if (p.italic) {
                    // italic as an oblique shear
                    val saved = g.transform
                    g.translate(p.x.toDouble(), baseY.toDouble())
                    g.shear(-0.2, 0.0)
                    g.drawString(p.text, 0f, 0f)
                    g.transform = saved
                } else g.drawString(p.text, p.x, baseY)
            }
            if (p.underline && p.text.isNotEmpty()) {
                // A chain breaks on a new baseline or when this piece starts more than 0.5pt left
                // of the chain's end; gaps to the right still join into one stroke.
                if (!ruleY.isNaN() && (ruleY != baseY || p.x < ruleTo - 0.5f)) flushUnderline()
                if (ruleY.isNaN()) { ruleFrom = p.x; ruleY = baseY; ruleW = p.sizePt }
                ruleTo = p.x + p.width
                // The chain keeps its largest size so a mixed-size run gets one uniform, heavier
                // line.
                ruleW = maxOf(ruleW, p.sizePt)
            } else flushUnderline()
            if (p.strike && p.text.isNotEmpty()) {
                // At 12pt this is 3.24pt above the baseline.
                val y = baseY - p.sizePt * 0.27f   // ≈ x-height above the baseline
                // The strike y is recomputed per piece in float, so equal positions are compared
                // with a 0.01pt tolerance.
                if (!strikeY.isNaN() && (Math.abs(strikeY - y) > 0.01f || p.x < strikeTo - 0.5f)) flushStrike()
                if (strikeY.isNaN()) { strikeFrom = p.x; strikeY = y; strikeW = p.sizePt }
                strikeTo = p.x + p.width
                continue
            } else flushStrike()
        }
        // Close any chain still open after the last piece.
        flushUnderline(); flushStrike()
    }
}
