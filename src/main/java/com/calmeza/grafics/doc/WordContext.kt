package com.calmeza.grafics.doc

/**
 * The resolved defaults behind one .docx part: what a paragraph or run looks like once you follow its style chain, its
 * list level, the defaults, and the theme.
 */
class WordContext private constructor(
    /** `w:defaultTabStop`, in twips. Defaults to 720 when the settings give no positive value. */
    val defaultTabTwips: Int,
    private val paraDefaults: PProps,
    private val runDefaults: RProps,
    private val styles: Map<String, Style>,
    private val defaultParaStyle: String?,
    private val defaultTableStyle: String?,
    val numbering: Numbering,
    /** True when the settings name compatibility mode 15 or later, which changes how a hanging indent meets the tab stops. */
    val hugsMargin: Boolean,
    private val minorFont: String?,
    private val majorFont: String?,
) {

    class TabStop(val pos: Int, val kind: String)

    /**
     * Paragraph-level properties, with nulls meaning not set, so that one layer can override another.
     * The fields the higher layer leaves null do not overwrite.
     */
    class PProps(
        var align: String? = null,
        var left: Int? = null,
        var right: Int? = null,
        var hanging: Int? = null,
        var firstLine: Int? = null,
        var before: Int? = null,
        var after: Int? = null,
        var line: Int? = null,
        var lineRule: String? = null,
        var tabs: List<TabStop>? = null,
        var numId: Int? = null,
        var ilvl: Int? = null,
        var pageBreakBefore: Boolean? = null,
    ) {
        /**
         * Returns a new object and mutates neither layer, so the shared defaults and style layers
         * can be reused for every paragraph.
         */
        fun under(top: PProps): PProps {
            val out = PProps(
                top.align ?: align,
                top.left ?: left,
                top.right ?: right,
                top.hanging ?: hanging,
                top.firstLine ?: firstLine,
                top.before ?: before,
                top.after ?: after,
                top.line ?: line,
                top.lineRule ?: lineRule,
                mergeTabs(tabs, top.tabs),
                top.numId ?: numId,
                top.ilvl ?: ilvl,
                top.pageBreakBefore ?: pageBreakBefore,
            )
            // firstLine and hanging are two readings of one slot. If the top layer speaks for one of them,
            // the other cannot still be standing from the bottom: it would shadow the winner's value.
            if (top.firstLine != null && top.hanging == null) out.hanging = null
            if (top.hanging != null && top.firstLine == null) out.firstLine = null
            return out
        }

        /**
         * Merges the stops of two layers: a stop in the top layer replaces a base stop at the same position, and a
         * `<w:tab w:val="clear">` removes the base stop at its position. The result is sorted by position.
         */
        private fun mergeTabs(base: List<TabStop>?, top: List<TabStop>?): List<TabStop>? {
            if (top == null) return base
            // With no base stops, a clear has nothing to remove and is dropped. An empty top list
            // still counts as set, so an empty `<w:tabs/>` yields an empty list rather than null.
            if (base == null) return top.filterNot { it.kind == "clear" }
            val cleared = top.filter { it.kind == "clear" }.map { it.pos }.toSet()
            val present = top.filterNot { it.kind == "clear" }.map { it.pos }.toSet()
            // Base stops at a cleared or replaced position drop out before the top stops join.
            // Base 720 and 1440 with top clear-at-720 and center-at-2160 gives 1440 left, 2160
            // center.
            return (base.filterNot { it.pos in cleared || it.pos in present } +
                top.filterNot { it.kind == "clear" }).sortedBy { it.pos }
        }
    }

    /** Run-level properties. Sizes in half points, which is how Word keeps them. */
    class RProps(
        var font: String? = null,
        var sizeHalfPt: Int? = null,
        var bold: Boolean? = null,
        var italic: Boolean? = null,
        var underline: Boolean? = null,
        var caps: Boolean? = null,
        var strike: Boolean? = null,
        var vertAlign: String? = null,
    ) {
        fun under(top: RProps): RProps = RProps(
            top.font ?: font,
            top.sizeHalfPt ?: sizeHalfPt,
            top.bold ?: bold,
            top.italic ?: italic,
            top.underline ?: underline,
            top.caps ?: caps,
            top.strike ?: strike,
            top.vertAlign ?: vertAlign,
        )
    }

    /** Table-level look. Null on an edge means the style left it unsaid, not that it is off. */
    class TblProps(
        var top: Boolean? = null, var left: Boolean? = null,
        var bottom: Boolean? = null, var right: Boolean? = null,
        var insideH: Boolean? = null, var insideV: Boolean? = null,
        var padLeft: Int? = null, var padRight: Int? = null,
        var indent: Int? = null,   // twips
        var align: String? = null,
    ) {
        fun under(over: TblProps): TblProps = TblProps(
            over.top ?: top, over.left ?: left, over.bottom ?: bottom, over.right ?: right,
            over.insideH ?: insideH, over.insideV ?: insideV,
            over.padLeft ?: padLeft, over.padRight ?: padRight, over.indent ?: indent, over.align ?: align,
        )
    }

    private class Style(val basedOn: String?, val p: PProps, val r: RProps, val tbl: TblProps?)

    /** The basedOn chain of a style, root first, at most 24 deep. */
    private fun chain(styleId: String?): List<Style> {
        val out = ArrayList<Style>()
        var id = styleId
        while (id != null && out.size < 24) {
            val s = styles[id] ?: break
            // Inserting at the front keeps the root first, so each derived style is laid over its
            // base. The 24 cap also ends a `basedOn` loop, which would otherwise cycle forever.
            out.add(0, s)
            id = s.basedOn
        }
        return out
    }

    fun paragraph(styleId: String?, direct: PProps): PProps {
        var p = paraDefaults
        for (st in chain(styleId ?: defaultParaStyle)) p = p.under(st.p)
        // The list level's properties sit between the style chain and the direct formatting.
        val numId = direct.numId ?: p.numId
        // A numbered paragraph that names no level gets level 0.
        val ilvl = direct.ilvl ?: p.ilvl ?: 0
        level(numId, ilvl)?.let { p = p.under(it.p) }
        return p.under(direct)
    }

    fun run(paraStyleId: String?, runStyleId: String?, direct: RProps): RProps {
        var r = runDefaults
        // The paragraph style's run properties go down before the character style's, so the
        // character style wins on every field it sets. A null `runStyleId` adds nothing; there is
        // no default character style.
        for (st in chain(paraStyleId ?: defaultParaStyle)) r = r.under(st.r)
        for (st in chain(runStyleId)) r = r.under(st.r)
        return r.under(direct)
    }

    fun level(numId: Int?, ilvl: Int): Numbering.Level? = numbering.level(numId, ilvl)

    fun table(styleId: String?, direct: TblProps): TblProps {
        var t = TblProps()
        // Styles without `tblPr` are passed over, but their `basedOn` parents still contribute.
        // The start is an empty `TblProps`, not any document default.
        for (st in chain(styleId ?: defaultTableStyle)) st.tbl?.let { t = t.under(it) }
        return t.under(direct)
    }

    /** A theme reference (`minorAscii` and its kin) is a name, not a font; the theme has to be asked. */
    fun themeFont(key: String?): String? = when {
        key == null -> null
        // Every `minor…` key (`minorAscii`, `minorHAnsi` and the rest) resolves to the same minor
        // face.
        key.startsWith("minor") -> minorFont
        key.startsWith("major") -> majorFont
        else -> null
    }

    companion object {

        fun read(stylesXml: String, numberingXml: String?, themeXml: String?, settingsXml: String?): WordContext {
            var minor: String? = null
            var major: String? = null
            themeXml?.let {
                minor = latinFace(it, "minorFont")
                major = latinFace(it, "majorFont")
            }
            // This mirrors `themeFont`, because `read` must resolve theme fonts before the
            // instance exists. The lambda sees `minor` and `major` after the theme has been read.
            fun themed(key: String?) = themeOf(minor, major, key)

            val root = MiniXml.parse(stylesXml)
            var pDef = PProps()
            var rDef = RProps()
            root.first("docDefaults")?.also { dd ->
                dd.first("pPrDefault")?.first("pPr")?.let { pDef = pPropsOf(it) }
                dd.first("rPrDefault")?.first("rPr")?.let { rDef = rPropsOf(it, ::themed) }
                // tblPrDefault is not read.
            }
            val styles = HashMap<String, Style>()
            var def: String? = null
            var defTable: String? = null
            for (s in root.children) {
                if (s.local != "style") continue
                val id = s.attr("styleId") ?: continue
                styles[id] = Style(
                    s.first("basedOn")?.attr("val"),
                    s.first("pPr")?.let { pPropsOf(it) } ?: PProps(),
                    s.first("rPr")?.let { rPropsOf(it, ::themed) } ?: RProps(),
                    s.first("tblPr")?.let { tblPropsOf(it) },
                )
                // The `?: false` matters because `isOn(null)` is true, so a style without a
                // `default` attribute would otherwise count as default.
                val isDefault = s.attr("default")?.let { isOn(it) } ?: false
                // When several paragraph styles claim to be default, the last one in document
                // order wins.
                if (s.attr("type") == "paragraph" && isDefault) def = id
                if (s.attr("type") == "table" && isDefault) defTable = id
            }
            val tab = settingsXml?.let {
                // An absent, unreadable or zero tab stop falls back to 720 twips, half an inch.
                Regex("""<w:defaultTabStop\b[^>]*w:val="(\d+)"""").find(it)?.groupValues?.get(1)?.toIntOrNull()
            }?.takeIf { it > 0 } ?: 720

            // The compatibility mode decides how a hanging indent meets the tab stops; see hugsMargin.
            val mode = settingsXml?.let {
                // This matches only when `w:name` comes before `w:val` in the same tag. Without
                // settings or a match the mode is 12, so `hugsMargin` is false.
                Regex("""w:name="compatibilityMode"[^>]*w:val="(\d+)"""").find(it)?.groupValues?.get(1)?.toIntOrNull()
            } ?: 12

            return WordContext(
                tab, pDef, rDef, styles, def, defTable,
                Numbering.read(numberingXml, ::themed), hugsMargin = mode >= 15,
                minor, major,
            )
        }

        /** ST_OnOff reads as on when the attribute is absent or names anything but the off spellings. */
        internal fun isOn(v: String?): Boolean = v == null || !(v == "0" || v == "false" || v == "off" || v == "none")

        internal fun pPropsOf(pPr: MiniXml.Node): PProps {
            val p = PProps()
            pPr.first("jc")?.attr("val")?.let {
                // `distribute` is read as justified, and the bidi-neutral `start`/`end` are read
                // as left/right.
                p.align = when (it) {
                    "distribute" -> "both"
                    "end" -> "right"
                    "start" -> "left"
                    else -> it
                }
            }
            pPr.first("ind")?.let {
                // An `ind` without `left` or `start` leaves `left` null, which means unset, so the
                // lower layer still shows through.
                p.left = (it.attr("left") ?: it.attr("start"))?.toIntOrNull()
                p.right = (it.attr("right") ?: it.attr("end"))?.toIntOrNull()
                p.hanging = it.attr("hanging")?.toIntOrNull()
                p.firstLine = it.attr("firstLine")?.toIntOrNull()
            }
            pPr.first("spacing")?.let {
                p.before = it.attr("before")?.toIntOrNull()
                p.after = it.attr("after")?.toIntOrNull()
                p.line = it.attr("line")?.toIntOrNull()
                p.lineRule = it.attr("lineRule")
            }
            // Stops without a readable position are skipped; a stop without a kind is a left stop.
            pPr.first("tabs")?.let {
                // A `tab` with an unreadable `pos` is skipped, but a non-numeric `val` is kept as
                // the kind.
                p.tabs = it.children.filter { c -> c.local == "tab" }
                    .mapNotNull { t -> t.attr("pos")?.toIntOrNull()?.let { pos -> TabStop(pos, t.attr("val") ?: "left") } }
            }
            pPr.first("numPr")?.let {
                p.numId = it.first("numId")?.attr("val")?.toIntOrNull()
                p.ilvl = it.first("ilvl")?.attr("val")?.toIntOrNull()
            }
            // A bare `<w:pageBreakBefore/>` has no `val` and reads as on.
            pPr.first("pageBreakBefore")?.let { p.pageBreakBefore = isOn(it.attr("val")) }
            return p
        }

        internal fun rPropsOf(rPr: MiniXml.Node, theme: (String?) -> String?): RProps {
            val r = RProps()
            rPr.first("rFonts")?.let { f ->
                // The theme name and the literal name can arrive together (asciiTheme="minorAscii" ascii="Calibri"),
                // so the theme is asked first, and ascii stands before hAnsi.
                r.font = theme(f.attr("asciiTheme")) ?: f.attr("ascii")
                    ?: theme(f.attr("hAnsiTheme")) ?: f.attr("hAnsi")
            }
            rPr.first("sz")?.attr("val")?.toIntOrNull()?.let { r.sizeHalfPt = it }
            rPr.first("b")?.let { r.bold = isOn(it.attr("val")) }
            rPr.first("i")?.let { r.italic = isOn(it.attr("val")) }
            // An underline `val` such as "single" or "double" reads as on, and only the off
            // spellings, including "none", turn it off.
            rPr.first("u")?.let { r.underline = isOn(it.attr("val")) }
            rPr.first("caps")?.let { r.caps = isOn(it.attr("val")) }
            rPr.first("strike")?.let { r.strike = isOn(it.attr("val")) }
            rPr.first("vertAlign")?.attr("val")?.let { r.vertAlign = it }
            return r
        }

        /**
         * The latin typeface of the theme's major or minor font block, which is where a `minorAscii` in the document
         * is resolved. Null when the block or the typeface is missing or empty.
         */
        private fun latinFace(t: String, block: String): String? {
            // The lazy match takes the first `latin` typeface after the block's opening tag.
            val m = Regex("""<a:$block>.*?<a:latin\b[^>]*typeface="([^"]*)"""", RegexOption.DOT_MATCHES_ALL).find(t)
            return m?.groupValues?.get(1)?.takeIf { it.isNotEmpty() }
        }

        private fun themeOf(minor: String?, major: String?, key: String?): String? = when {
            key == null -> null
            key.startsWith("minor") -> minor
            key.startsWith("major") -> major
            else -> null
        }

        // ---- table properties -----------------------

        /** A border is on when its val names a line other than none or nil. */
        internal fun lineOn(b: MiniXml.Node): Boolean = b.attr("val").let { it != null && it != "none" && it != "nil" }

        /** A width in twips; a width of any type other than dxa is refused. */
        private fun twipsOf(e: MiniXml.Node): Int? = e.attr("type").let {
            // A width with no `type` is taken as twips. Any other type, such as pct, gives null,
            // so that field stays unset.
            if (it != null && it != "dxa") null else e.attr("w")?.toIntOrNull()
        }

        internal fun tblPropsOf(tblPr: MiniXml.Node): TblProps {
            val t = TblProps()
            tblPr.first("tblBorders")?.let { b ->
                t.top = borderOn(b, "top")
                t.left = borderOn(b, "left", "start")
                t.bottom = borderOn(b, "bottom")
                t.right = borderOn(b, "right", "end")
                t.insideH = borderOn(b, "insideH")
                t.insideV = borderOn(b, "insideV")
            }
            tblPr.first("tblCellMar")?.let { m ->
                t.padLeft = padOf(m, "left", "start")
                t.padRight = padOf(m, "right", "end")
            }
            tblPr.first("tblInd")?.let { t.indent = twipsOf(it) }
            tblPr.first("jc")?.attr("val")?.let { t.align = if (it == "start") "left" else if (it == "end") "right" else it }
            return t
        }

        /** The first edge found under any of the names decides; null when none is there. */
        private fun borderOn(b: MiniXml.Node, vararg names: String): Boolean? =
            names.firstNotNullOfOrNull { b.first(it) }?.let { lineOn(it) }

        private fun padOf(m: MiniXml.Node, vararg names: String): Int? =
            names.firstNotNullOfOrNull { m.first(it) }?.let { twipsOf(it) }
    }
}
