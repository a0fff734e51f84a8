package com.calmeza.grafics.doc

import java.util.Locale

/**
 * `word/numbering.xml` of an opened DOCX plus lists added to it. Paragraph numbers are computed the way Word
 * renders them (per-level counters, `lvlOverride` with `startOverride`, placeholders `%1`…`%9`). Also creates new
 * lists, imports a list from another document and restarts a list under a new numId.
 */
class Numbering private constructor(
    /** The original XML; `null` if the document had no numbering part. */
    private val source: String?,
    private val nums: MutableMap<Int, Num>,
    private val abstractIds: MutableSet<Int>,
) {
    class Level(
        val start: Int,
        val format: String,
        val text: String,
        val suffix: String,
        /** Paragraph properties of the level (indentation, tabs). */
        val p: WordContext.PProps,
        /** Run properties of the level. */
        val r: WordContext.RProps,
        val jc: String = "left",
    )

    private class Num(val abstractId: Int, val levels: Map<Int, Level>, val startOverride: Map<Int, Int>)

    val hadSource: Boolean get() = source != null
    /**
     * Additions always create a num, so a non-empty `addedNums` alone marks a change.
     */
    val changed: Boolean get() = addedNums.isNotEmpty()

    /** Level [ilvl] of list [numId], or `null` if there is none. */
    fun level(numId: Int?, ilvl: Int): Level? {
        if (numId == null || numId == 0) return null
        return nums[numId]?.levels?.get(ilvl)
    }

    /** The style of level 0 of [numId]: number format and the text before and after the number. */
    fun styleOf(numId: Int?): ListStyle? {
        val l = level(numId, 0) ?: return null
        if (l.format == "bullet") return ListStyle.BULLET
        val i = l.text.indexOf("%1")
        if (i < 0) return ListStyle(l.format, l.text, "")
        return ListStyle(l.format, l.text.substring(0, i), l.text.substring(i + 2))
    }

    /** A bullet or number style for a new list. */
    data class ListStyle(val format: String, val before: String = "", val after: String = ".") {
        val isBullet get() = format == "bullet"
        companion object {
            val NUMBER = ListStyle("decimal"); val LOWER_LETTER = ListStyle("lowerLetter")
            val UPPER_LETTER = ListStyle("upperLetter"); val LOWER_ROMAN = ListStyle("lowerRoman")
            val UPPER_ROMAN = ListStyle("upperRoman")
            val NUMBER_PAREN = ListStyle("decimal", after = ")")
            val LETTER_PAREN = ListStyle("lowerLetter", after = ")")
            val NUMBER_BRACKETS = ListStyle("decimal", "(", ")")
            val LETTER_BRACKETS = ListStyle("lowerLetter", "(", ")")
            val BULLET = ListStyle("bullet", "", "")
        }
    }

    private val addedAbstracts = LinkedHashMap<Int, String>()
    private val addedNums = LinkedHashMap<Int, String>()

    /** A new bullet/number list in the given style; returns its numId. */
    fun newList(style: ListStyle): Int {
        // abstractNumIds may start at 0, but numIds start at 1, because numId 0 means "no
        // numbering" (see `level`).
        val abs = (abstractIds.maxOrNull() ?: -1) + 1
        val nid = (nums.keys.maxOrNull() ?: 0) + 1
        val formats = formatsFrom(style.format)
        val lvls = HashMap<Int, Level>(); val lvlsXml = StringBuilder()
        // nsid derived from the abstractNumId.
        lvlsXml.append("<w:abstractNum w:abstractNumId=\"$abs\">" + "<w:nsid w:val=\"${"%08X".format(NSID_BASE + abs)}\"/>" + "<w:multiLevelType w:val=\"hybridMultilevel\"/>")
        for (l in 0..8) {
            // Each level indents by a further 720 twips: level 0 at 720, level 8 at 6480.
            val left = 720 * (l + 1)
            val fmt: String; val text: String; var font: String? = null
            if (style.isBullet) {
                fmt = "bullet"
                // Bullet glyphs cycle every three levels, and `bulletOf` maps them back for
                // display.
                when (l % 3) { 0 -> { text = "\uF0B7"; font = "Symbol" }; 1 -> { text = "o"; font = "Courier New" }; else -> { text = "\uF0A7"; font = "Wingdings" } }
            } else { fmt = formats[l]; text = "${style.before}%${l + 1}${style.after}" }
            lvls[l] = Level(1, fmt, text, "tab", WordContext.PProps(left = left, hanging = HANGING), WordContext.RProps(), "left")
            lvlsXml.append("<w:lvl w:ilvl=\"$l\"><w:start w:val=\"1\"/><w:numFmt w:val=\"$fmt\"/><w:lvlText w:val=\"${attr(text)}\"/><w:lvlJc w:val=\"left\"/><w:pPr><w:ind w:left=\"$left\" w:hanging=\"$HANGING\"/></w:pPr>")
            if (font != null) lvlsXml.append("<w:rPr><w:rFonts w:ascii=\"$font\" w:hAnsi=\"$font\" w:cs=\"$font\" w:hint=\"default\"/></w:rPr>")
            lvlsXml.append("</w:lvl>")
        }
        lvlsXml.append("</w:abstractNum>")
        abstractIds.add(abs); addedAbstracts[abs] = lvlsXml.toString()
        nums[nid] = Num(abs, lvls, emptyMap())
        addedNums[nid] = "<w:num w:numId=\"$nid\"><w:abstractNumId w:val=\"$abs\"/></w:num>"
        return nid
    }

    /**
     * Copies list [numId] of [from] into a new abstractNum and num of this numbering; start overrides of the source
     * become the level starts. Returns the new numId, or `null` if [from] has no such list.
     */
    fun importList(from: Numbering, numId: Int): Int? {
        val src = from.nums[numId] ?: return null
        val abs = (abstractIds.maxOrNull() ?: -1) + 1
        val nid = (nums.keys.maxOrNull() ?: 0) + 1
        val lvls = HashMap<Int, Level>(); val xml = StringBuilder()
        xml.append("<w:abstractNum w:abstractNumId=\"$abs\">" + "<w:nsid w:val=\"${"%08X".format(NSID_BASE + abs)}\"/>" + "<w:multiLevelType w:val=\"hybridMultilevel\"/>")
        for (l in 0..8) {
            var lv = src.levels[l] ?: continue
            // The new num carries no overrides, so the source's startOverride is folded into the
            // level start instead.
            val so = src.startOverride[l]; if (so != null) lv = Level(so, lv.format, lv.text, lv.suffix, lv.p, lv.r, lv.jc)
            lvls[l] = lv
            xml.append("<w:lvl w:ilvl=\"$l\"><w:start w:val=\"${lv.start}\"/><w:numFmt w:val=\"${attr(lv.format)}\"/>")
            // `tab` is the default suffix, so the element is written only for other values.
            if (lv.suffix != "tab") xml.append("<w:suff w:val=\"${attr(lv.suffix)}\"/>")
            xml.append("<w:lvlText w:val=\"${attr(lv.text)}\"/><w:lvlJc w:val=\"${lv.jc}\"/>")
            // Paragraph properties: tab stops and indentation.
            val p = lv.p; val ind = StringBuilder()
            p.left?.let { ind.append(" w:left=\"$it\"") }; p.right?.let { ind.append(" w:right=\"$it\"") }
            when { p.hanging != null -> ind.append(" w:hanging=\"${p.hanging}\""); p.firstLine != null -> ind.append(" w:firstLine=\"${p.firstLine}\"") }
            val tabs = p.tabs ?: emptyList()
            if (ind.isNotEmpty() || tabs.isNotEmpty()) {
                xml.append("<w:pPr>")
                // `w:tabs` must precede `w:ind` inside `w:pPr`.
                if (tabs.isNotEmpty()) { xml.append("<w:tabs>"); for (t in tabs) xml.append("<w:tab w:val=\"${attr(t.kind)}\" w:pos=\"${t.pos}\"/>"); xml.append("</w:tabs>") }
                if (ind.isNotEmpty()) xml.append("<w:ind$ind/>")
                xml.append("</w:pPr>")
            }
            // Run properties: font, bold, italic, underline and size.
            val r = lv.r; val rpr = StringBuilder()
            r.font?.let { val f = attr(it); rpr.append("<w:rFonts w:ascii=\"$f\" w:hAnsi=\"$f\" w:cs=\"$f\" w:hint=\"default\"/>") }
            r.bold?.let { rpr.append(if (it) "<w:b/>" else "<w:b w:val=\"0\"/>") }
            r.italic?.let { rpr.append(if (it) "<w:i/>" else "<w:i w:val=\"0\"/>") }
            r.underline?.let { rpr.append(if (it) "<w:u w:val=\"single\"/>" else "<w:u w:val=\"none\"/>") }
            r.sizeHalfPt?.let { rpr.append("<w:sz w:val=\"$it\"/><w:szCs w:val=\"$it\"/>") }
            if (rpr.isNotEmpty()) xml.append("<w:rPr>").append(rpr).append("</w:rPr>")
            xml.append("</w:lvl>")
        }
        xml.append("</w:abstractNum>")
        abstractIds.add(abs); addedAbstracts[abs] = xml.toString()
        nums[nid] = Num(abs, lvls, emptyMap())
        addedNums[nid] = "<w:num w:numId=\"$nid\"><w:abstractNumId w:val=\"$abs\"/></w:num>"
        return nid
    }

    /** Counts list paragraphs in document order and renders their numbers. */
    inner class Counter {
        /**
         * Counters are keyed by abstractId, not numId. Two nums on the same abstract list continue
         * one sequence.
         */
        private val counts = HashMap<Int, IntArray>()  // abstractId → counter per level (MIN = unused)
        private val seen = HashSet<Int>()              // numIds whose startOverrides were already applied

        fun next(numId: Int?, ilvl: Int): String? {
            if (numId == null || numId == 0) return null
            val n = nums[numId] ?: return null
            // Out-of-range levels are clamped, so ilvl 12 counts as level 8.
            val l = ilvl.coerceIn(0, 8)
            val lvl = n.levels[l] ?: return null
            val c = counts.getOrPut(n.abstractId) { IntArray(9) { Int.MIN_VALUE } }
            // First use of this num: apply its startOverrides.
            if (seen.add(numId)) for ((lv, v) in n.startOverride) if (lv in 0..8) c[lv] = v - 1
            // The first paragraph at a level takes the level's start value; later ones add 1. A
            // startOverride leaves `v - 1` here, so the next paragraph shows exactly `v`.
            c[l] = if (c[l] == Int.MIN_VALUE) lvl.start else c[l] + 1
            // Clearing deeper levels makes the next paragraph at such a level begin again at its
            // own start value.
            for (deeper in l + 1..8) c[deeper] = Int.MIN_VALUE  // deeper levels start over
            if (lvl.format == "bullet") return bulletOf(lvl.text)
            // Format `none` shows only the literal text, with every placeholder removed.
            if (lvl.format == "none") return Regex("%[1-9]").replace(lvl.text, "")
            return lvl.text.replace(Regex("%([1-9])")) { m ->
                val lv = m.groupValues[1].toInt() - 1
                val refLevel = n.levels[lv]
                // A placeholder for a level that has not been counted yet shows that level's
                // start, or 1 if the level is undefined. `%2` reads level index 1.
                format(if (c[lv] == Int.MIN_VALUE) (refLevel?.start ?: 1) else c[lv], refLevel?.format ?: "decimal")
            }
        }
    }

    /**
     * New num on the same abstract list that restarts level [ilvl] at its start value.
     * @return the new numId, or `null` if [numId] is unknown.
     */
    fun restart(numId: Int, ilvl: Int): Int? {
        val n = nums[numId] ?: return null
        val l = ilvl.coerceIn(0, 8)
        val start = n.levels[l]?.start ?: 1
        val nid = (nums.keys.maxOrNull() ?: 0) + 1
        // The restarted num shares the abstract list and its levels and differs only in the
        // startOverride.
        nums[nid] = Num(n.abstractId, n.levels, mapOf(l to start))
        addedNums[nid] = "<w:num w:numId=\"$nid\"><w:abstractNumId w:val=\"${n.abstractId}\"/>" +
            "<w:lvlOverride w:ilvl=\"$l\"><w:startOverride w:val=\"$start\"/></w:lvlOverride></w:num>"
        return nid
    }

    /** The numbering XML incl. additions - `null` only if there was no `numbering.xml` and nothing was added. */
    fun xml(): String? {
        if (source == null && addedNums.isEmpty()) return null
        val abs = addedAbstracts.values.joinToString(""); val nu = addedNums.values.joinToString("")
        if (source == null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
                "<w:numbering xmlns:w=\"$W\">$abs$nu</w:numbering>"
        }
        // When nothing was added, the source text is returned byte for byte.
        if (addedNums.isEmpty()) return source
        // If the source doesn't declare the `w` namespace, each inserted element declares it itself.
        val ns = if (!source.contains("xmlns:w=\"$W\"") && !source.contains("xmlns:w='$W'"))
            " xmlns:w=\"$W\"" else ""
        // A self-closing root has no place for children. It is rewritten as an open tag plus a
        // matching close tag around the additions.
        val selfClosed = Regex("<(\\w+:)?numbering\\b[^>]*/>").find(source)
        if (selfClosed != null) {
            val open = selfClosed.value.removeSuffix("/>").trimEnd() + ">" // `<w:numbering ...>`
            // For example, `<w:numbering xmlns:w="…">` gives the tag `w:numbering`.
            val tag = open.substring(1).substringBefore(' ').substringBefore('>')
            return source.substring(0, selfClosed.range.first) + open +
                xmlDeclared(ns, abs + nu) + "</$tag>" + source.substring(selfClosed.range.last + 1)
        }
        // Abstract nums go before the first `<w:num …>`, new nums after the existing ones.
        val end = source.lastIndexOf("</")
        if (end < 0) return source
        // New nums go before `<w:numIdMacAtCleanup …>` if present, otherwise before the closing root tag.
        val afterNums = source.indexOf("<w:numIdMacAtCleanup").let { if (it >= 0) it else end }
        // The `[\s>]` after `num` keeps `<w:numPicBullet` and `<w:numIdMacAtCleanup` from
        // matching. All abstractNums must come before the first num.
        val insNum = Regex("<w:num[\\s>]").find(source)?.range?.first ?: afterNums
        return source.substring(0, insNum) + xmlDeclared(ns, abs) + source.substring(insNum, afterNums) +
            xmlDeclared(ns, nu) + source.substring(afterNums)
    }

    /** Adds the namespace declaration [ns] to each inserted `abstractNum` and `num` element. */
    private fun xmlDeclared(ns: String, xml: String): String =
        if (ns.isEmpty()) xml
        else xml.replace("<w:abstractNum ", "<w:abstractNum$ns ").replace("<w:num ", "<w:num$ns ")

    companion object {
        private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

        fun empty() = Numbering(null, HashMap(), HashSet())

        /** Escapes a string for an XML attribute value; non-ASCII characters become character references. */
        private fun attr(s: String) = buildString {
            for (c in s.codePoints().toArray()) when (c) {
                '&'.code -> append("&amp;"); '<'.code -> append("&lt;"); '>'.code -> append("&gt;"); '"'.code -> append("&quot;")
                else -> if (c < 0x20 || c > 0x7E) append("&#x${c.toString(16).uppercase()};") else appendCodePoint(c)
            }
        }

        /** Reads a `numbering.xml`; [theme] resolves theme font names. */
        fun read(numberingXml: String?, theme: (String) -> String? = { null }): Numbering {
            if (numberingXml == null) return empty()
            val nums = HashMap<Int, Num>(); val absIds = HashSet<Int>()
            val root = MiniXml.parse(numberingXml)
            // abstractNums without a numeric id are dropped, and nums that point to them get no
            // levels.
            val absLevels = root.children.filter { it.local == "abstractNum" }.mapNotNull { a ->
                val id = a.attr("abstractNumId")?.toIntOrNull() ?: return@mapNotNull null; absIds.add(id)
                id to a.children.filter { it.local == "lvl" }.mapNotNull { levelOf(it, theme) }.toMap()
            }.toMap()
            root.children.filter { it.local == "num" }.forEach { n ->
                val id = n.attr("numId")?.toIntOrNull() ?: return@forEach
                val abs = n.first("abstractNumId")?.attr("val")?.toIntOrNull() ?: return@forEach
                // The abstract's levels are copied, so a `lvlOverride` replaces a level for this
                // num only.
                val levels = HashMap(absLevels[abs] ?: emptyMap()); val starts = HashMap<Int, Int>()
                for (o in n.children) {
                    if (o.local != "lvlOverride") continue
                    val l = o.attr("ilvl")?.toIntOrNull() ?: continue
                    // A level nested in an override is keyed by its own ilvl attribute.
                    o.first("lvl")?.let { levelOf(it, theme)?.let { (k, v) -> levels[k] = v } }
                    o.first("startOverride")?.attr("val")?.toIntOrNull()?.let { starts[l] = it }
                }
                nums[id] = Num(abs, levels, starts)
            }
            return Numbering(numberingXml, nums, absIds)
        }

        private const val HANGING = 360
        private const val NSID_BASE = 0x44570000

        /** Number formats for all nine levels, starting with [first]. */
        private fun formatsFrom(first: String): List<String> {
            val cycle = listOf("decimal", "lowerLetter", "lowerRoman"); val out = ArrayList<String>()
            if (first == "upperRoman") { out += listOf("upperRoman", "upperLetter") }
            else if (first == "upperLetter") out += listOf("upperLetter")
            // An unknown first format starts at decimal. For example, `upperRoman` gives
            // upperRoman, upperLetter, decimal, lowerLetter, lowerRoman, decimal, and so on.
            var i = if (out.isEmpty()) cycle.indexOf(first).coerceAtLeast(0) else 0
            while (out.size < 9) { out.add(cycle[i % cycle.size]); i++ }
            return out
        }

        private fun levelOf(l: MiniXml.Node, theme: (String) -> String?): Pair<Int, Level>? {
            val ilvl = l.attr("ilvl")?.toIntOrNull() ?: return null
            return ilvl to Level(
                l.first("start")?.attr("val")?.toIntOrNull() ?: 1,
                l.first("numFmt")?.attr("val") ?: "decimal",
                l.first("lvlText")?.attr("val") ?: "",
                l.first("suff")?.attr("val") ?: "tab",
                l.first("pPr")?.let { WordContext.pPropsOf(it) } ?: WordContext.PProps(),
                l.first("rPr")?.let { WordContext.rPropsOf(it) { k -> k?.let(theme) } } ?: WordContext.RProps(),
                when (l.first("lvlJc")?.attr("val")) { "center" -> "center"; "right", "end" -> "right"; else -> "left" },
            )
        }

        /** A bullet font glyph replaced by a visible Unicode bullet. */
        private fun bulletOf(text: String) = when (text.firstOrNull()) {
            null -> "•"
            '\uF0B7', '\u00B7' -> "•"   // Symbol ·
            '\uF0A7' -> "▪"             // Wingdings §
            '\uF0D8' -> "➢"             // Wingdings Ø
            '\uF0FC' -> "✓"             // Wingdings ü
            else -> if (text.firstOrNull()?.code?.let { it in 0xF000..0xF8FF } == true) "•" else text
        }

        /** One counter to a `numFmt` string. */
        fun format(n: Int, format: String): String = when (format) {
            "decimal" -> n.toString(); "decimalZero" -> if (n in 0..9) "0$n" else n.toString()
            "lowerLetter" -> letters(n).lowercase(); "upperLetter" -> letters(n)
            "lowerRoman" -> roman(n).lowercase(); "upperRoman" -> roman(n)
            else -> n.toString()
        }

        private fun letters(n: Int): String {
            if (n <= 0) return n.toString()
            // Letters repeat after Z: 27 gives "AA", 28 gives "BB", 53 gives "AAA". Zero and
            // negative values stay as digits.
            val base = 'A' + (n - 1) % 26
            return base.toString().repeat((n - 1) / 26 + 1)
        }

        private fun roman(n: Int): String {
            // Values outside 1..3999 are shown as digits.
            if (n !in 1..3999) return n.toString()
            val v = intArrayOf(1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1)
            val s = arrayOf("M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I")
            val b = StringBuilder(); var x = n
            // This is a greedy subtraction, e.g. 1994 gives M CM XC IV = "MCMXCIV".
            for (i in v.indices) while (x >= v[i]) { b.append(s[i]); x -= v[i] }
            return b.toString()
        }
    }
}
