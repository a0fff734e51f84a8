/*
 * Builds the footer parts of a document and reads them back. Each distinct footer line has three
 * zones and becomes one XML part, with or without a page number. The document's own line always
 * comes first. set and tidy move footer-start marks between blocks: the document-level footerLine
 * applies from the first block, and each later mark starts a new line. read turns footer XML back
 * into an Own, or gives null when the part holds anything outside a small set of supported
 * elements. Blank lines go through norm everywhere, so they compare equal to null.
 */
package com.calmeza.grafics.doc

/**
 * Колонтитули документа: рядок із трьома зонами (ліво/центр/право) та номер сторінки
 * в одній частині footer, а також читання такої частини назад.
 */
object Footers {

    /**
     * Result of read: number tells whether a page-number paragraph was found, and line holds the
     * parsed three-zone line or null.
     */
    data class Own(val number: Boolean, val line: FooterLine?)

    /**
     * One footer part: its file name, its relationship id and its full XML.
     */
    class Part(val name: String, val id: String, val xml: String)

    /** Частини колонтитулів: по одній на кожен різний рядок документа. */
    fun plan(d: DeedDoc.Doc): Plan {
        /**
         * Without page numbers face is null, so no part gets a number paragraph.
         */
        val face = if (d.pageNumbers) PageNumbers.face(d) else null
        /**
         * Usable text width between the margins, in twips; xml() places the tab stops from it.
         */
        val width = d.pageWidthTwips - d.marginLeftTwips - d.marginRightTwips
        // Унікальні рядки; перший — рядок самого документа
        val lines = ArrayList<FooterLine?>().apply {
            // Normalizing before the membership check collapses null and every blank line into one
            // null entry; duplicates are found with equals.
            fun add(l: FooterLine?) { val n = norm(l); if (n !in this) this.add(n) }
            // Added first so the document line always takes index 0 and the fixed part name.
            add(d.footerLine)
            d.blocks.forEach { b -> b.footerStart?.let { add(it) } }
        }
        /**
         * Index 0 gets the fixed names; the rest are numbered from 2, e.g. k = 1 gives
         * footerDeed2.xml with id rIdDeedFooter2.
         */
        val parts = lines.mapIndexed { k, l ->
            if (k == 0) Part("footerDeedPageNumber.xml", "rIdDeedPageNumber", xml(l, face, width))
            else Part("$PART_PREFIX${k + 1}.xml", "$ID_PREFIX${k + 1}", xml(l, face, width))
        }
        return Plan(lines, parts)
    }

    /** Чи це ідентифікатор нашої частини колонтитулу. */
    fun isPlanned(id: String?) =
        id != null && (id == "rIdDeedPageNumber" || id.startsWith(ID_PREFIX))

    class Plan(private val lines: List<FooterLine?>, val parts: List<Part>) {
        // A line not in the plan gives indexOf -1, which coerceAtLeast turns into part 0, the
        // document's own part.
        fun idOf(line: FooterLine?) = parts[lines.indexOf(norm(line)).coerceAtLeast(0)].id
    }

    /** Порожній рядок колонтитулу вважається відсутнім. */
    fun norm(line: FooterLine?) = line?.takeIf { !it.isBlank }

    /**
     * Ставить колонтитул на сторінки from..to. Сторінка після діапазону зберігає свій
     * колонтитул, а позначки всередині діапазону знімаються.
     */
    fun set(d: DeedDoc.Doc, sheet: DeedLayout.Sheet, from: Int, to: Int,
            line: FooterLine?, lay: () -> DeedLayout.Sheet) {
        // A sheet with no pages leaves the document unchanged.
        val n = sheet.pages.size; if (n == 0) return
        val a = from.coerceIn(0, n - 1)
        // b is never below a; e.g. from = 5, to = 2 and n = 4 give a = b = 3.
        val b = to.coerceIn(a, n - 1)
        val want = norm(line) ?: FooterLine.NONE
        // Закріплюємо поточний колонтитул наступної сторінки, поки розкладка ще стара
        if (b + 1 < n) {
            val next = sheet.pages[b + 1]
            // The following page is pinned to its current line, or NONE, so that the change below
            // does not spread past the range.
            mark(d, next, next.footerLine ?: FooterLine.NONE)
        }
        // The layout is rebuilt only when a mark was added; otherwise the given sheet is reused.
        val now = if (b + 1 < n) lay() else sheet
        // Clearing marks on pages a+1..b lets the whole range inherit the line set at page a;
        // getOrNull tolerates a new layout with fewer pages.
        for (k in (a + 1)..b) now.pages.getOrNull(k)?.footerBlock?.footerStart = null
        if (a == 0) {
            // A range that starts at the first page sets the document-level line, and the first
            // block's mark is removed so it cannot override that line.
            d.footerLine = norm(want); d.blocks.firstOrNull()?.footerStart = null
        } else {
            now.pages.getOrNull(a)?.let { mark(d, it, want) }
        }
        // Redundant marks left by the steps above are merged here.
        tidy(d)
    }

    /** Позначає початок колонтитулу на першому блоці сторінки. */
    private fun mark(d: DeedDoc.Doc, page: DeedLayout.Page, line: FooterLine) {
        // A page with no footerBlock gets one from PageNumbers.blockStarting before the mark is
        // set.
        val b = page.footerBlock ?: PageNumbers.blockStarting(d, page)
        b.footerStart = line
    }

    /**
     * Прибирає зайві позначки: позначка першого блоку переходить у документ,
     * а повтори того самого рядка поспіль знімаються.
     */
    fun tidy(d: DeedDoc.Doc) {
        // A mark on the first block means the same as the document line, so it is moved there.
        d.blocks.firstOrNull()?.let { b ->
            b.footerStart?.let { d.footerLine = norm(it); b.footerStart = null }
        }
        d.footerLine = norm(d.footerLine)
        var cur = d.footerLine
        // Walks the blocks while tracking the line in effect; e.g. document line X with marks X,
        // Y, Y keeps only the first Y.
        for (b in d.blocks) {
            val m = b.footerStart ?: continue
            if (norm(m) == cur) b.footerStart = null else cur = norm(m)
        }
    }

    /** Підпис стану колонтитулів документа. */
    fun sig(d: DeedDoc.Doc): String {
        val own = d.pageNumbers
        val doc = norm(d.footerLine)
        // Blank marks appear as "none", e.g. no page numbers, no document line and one blank mark
        // give "false|null|none".
        val blocks = d.blocks.mapNotNull { b -> b.footerStart?.let { norm(it)?.toString() ?: "none" } }
        return "$own|$doc|${blocks.joinToString("|")}"
    }

    /** XML частини колонтитулу: рядок із трьома зонами і, якщо задано, номер сторінки. */
    fun xml(line: FooterLine?, number: PageNumbers.Face?, textWidthTwips: Int): String {
        val l = norm(line)
        // With neither line nor number, the page-number part is cut at its first paragraph and
        // closed with one empty zero-spacing paragraph.
        if (l == null && number == null)
            return Docx.pageNumberFooter("Calibri", 24).let { it.substring(0, it.indexOf("<w:p>")) +
                "<w:p><w:pPr><w:spacing w:before='0' w:after='0' w:line='240' w:lineRule='auto'/></w:pPr></w:p></w:ftr>" }
        if (l == null)
            return Docx.pageNumberFooter(number?.font ?: "Calibri", number?.sizeHalfPt ?: 24)
        // Widths below 720 twips are raised to 720 so the tab stops stay positive.
        val w = textWidthTwips.coerceAtLeast(720)
        // Escaped for use inside a single-quoted attribute.
        val font = attr(l.font)
        val rPr = "<w:rPr><w:rFonts w:ascii='$font' w:hAnsi='$font' w:cs='$font'/>" +
            (if (l.bold) "<w:b/><w:bCs/>" else "") +
            "<w:sz w:val='${l.sizeHalfPt}'/><w:szCs w:val='${l.sizeHalfPt}'/></w:rPr>"
        val tab = "<w:r>$rPr<w:tab/></w:r>"
        // Зони розставляються табуляцією по центру і по правому краю тексту
        val para = "<w:p><w:pPr><w:tabs><w:tab w:val='center' w:pos='${w / 2}'/><w:tab w:val='right' " +
            "w:pos='$w'/></w:tabs><w:spacing w:before='0' w:after='0' w:line='240' w:lineRule='auto'/>" +
            "<w:ind w:left='0' w:right='0' w:firstLine='0'/><w:jc w:val='left'/>$rPr</w:pPr>" +
            "<w:bookmarkStart w:id='$MARK_ID' w:name='$MARK'/><w:bookmarkEnd w:id='$MARK_ID'/>" +
            "${xmlText(rPr, oneLine(l.left))}$tab${xmlText(rPr, oneLine(l.center))}$tab${xmlText(rPr, oneLine(l.right))}" +
            "</w:p>"
        val base = Docx.pageNumberFooter(number?.font ?: "Calibri", number?.sizeHalfPt ?: 24)
        val open = base.indexOf("<w:p>")
        val head = base.substring(0, open)
        // With a number, the line paragraph goes above the page-number paragraphs of the base
        // part.
        return if (number == null) head + para + "</w:ftr>"
        else head + para + base.substring(open)                  // рядок над номером сторінки
    }

    /** Текст зони в один рядок: переводи рядка й табуляції стають пробілом. */
    fun oneLine(s: String): String = s.replace(Regex("[\\t\\r\\n\\u000B\\u000C]+"), " ")

    const val MARK = "_DeedFooter"
    const val PART_PREFIX = "footerDeed"
    const val ID_PREFIX = "rIdDeedFooter"
    private const val MARK_ID = 899999

    /**
     * Attributes here use single quotes, so both quote characters are escaped as well.
     */
    private fun attr(s: String) = Docx.escText(s).replace("'", "&apos;").replace("\"", "&quot;")

    private fun xmlText(rPr: String, s: String) =
        if (s.isEmpty()) "" else "<w:r>$rPr<w:t xml:space='preserve'>${Docx.escText(s)}</w:t></w:r>"

    /** Розбирає частину колонтитулу; null, якщо вона не в форматі, який можна редагувати. */
    fun read(xml: String, word: WordContext? = null): Own? {
        // A part that is already a pure page-number footer skips parsing.
        if (PageNumbers.isPageNumberFooter(xml)) return Own(true, null)
        return try {
            val root = MiniXml.parse(xml)
            val paras = ArrayList<MiniXml.Node>()
            if (!collectParagraphs(paras, root)) return null
            var line: FooterLine? = null
            var number = false
            var plain: MiniXml.Node? = null
            for (p in paras) {
                when {
                    // Only paragraphs carrying the bookmark written by xml() count as the own line.
                    p.children.any { it.local == "bookmarkStart" && it.attr("name")?.startsWith(MARK) == true } -> {
                        // A second own line or a second number paragraph makes the part
                        // unreadable.
                        if (line != null) return null
                        line = readLine(p) ?: return null
                    }
                    isNumberParagraph(p) -> {
                        if (number) return null
                        number = true
                    }
                    isEmptyParagraph(p) -> Unit
                    else -> {
                        // At most one foreign paragraph is allowed.
                        if (plain == null) plain = p else return null
                    }
                }
            }
            if (plain != null) {
                // The foreign paragraph is converted only when there is no own line; with both
                // present the part is rejected.
                if (line != null) return null
                line = fromWord(plain, word) ?: return null
            }
            if (line == null && !number) Own(false, null) else Own(number, line)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Рядок колонтитулу з абзацу Word: зони розділені табуляцією або трьома й більше
     * пробілами; шрифт береться з першого прогону з текстом.
     */
    private fun fromWord(p: MiniXml.Node, word: WordContext?): FooterLine? {
        val raw = StringBuilder(); var face: MiniXml.Node? = null
        // face keeps the first run whose text is not blank; fromWord reads the font from it later.
        if (!collectText(raw, { if (face == null) face = it }, p)) return null
        val text = raw.toString()
        val pPr = p.first("pPr")
        val styleId = pPr?.first("pStyle")?.attr("val")
        val para = word?.paragraph(styleId, pPr?.let { WordContext.pPropsOf(it) } ?: WordContext.PProps())

        // Tabs split the zones when present; otherwise runs of three or more spaces or no-break
        // spaces do, e.g. "A   B" gives ["A", "B"].
        val tabbed = '\t' in text
        val parts = (if (tabbed) text.split('\t')
                     else text.trim().split(Regex("[ \u00A0]{3,}"))).map { it.trim() }
        // More than three zones, or only empty ones, cannot be mapped onto the line.
        if (parts.size > 3 || parts.all { it.isEmpty() }) return null

        val align = para?.align ?: pPr?.first("jc")?.attr("val")
        val firstStop = para?.tabs?.firstOrNull { it.kind != "clear" }?.kind
        // A single part is placed by paragraph alignment; with two tab-separated parts, a first
        // center stop makes the second part the center zone, otherwise it goes right.
        val (l, c, r) = when (parts.size) {
            1 -> when (align) {
                "center" -> Triple("", parts[0], "")
                "end", "right" -> Triple("", "", parts[0])
                else -> Triple(parts[0], "", "")
            }
            2 -> if (tabbed && firstStop == "center") Triple(parts[0], parts[1], "")
                 else Triple(parts[0], "", parts[1])
            else -> Triple(parts[0], parts[1], parts[2])
        }

        val rPr = face?.first("rPr")
        val direct = rPr?.let { WordContext.rPropsOf(it) { font -> word?.themeFont(font) } }
            ?: WordContext.RProps()
        // Style inheritance is applied when a WordContext is given; missing values fall back to
        // Calibri, 20 half-points and not bold, with the size clamped to 8..144.
        val run = word?.run(styleId, rPr?.first("rStyle")?.attr("val"), direct) ?: direct
        return FooterLine(l, c, r,
            run.font ?: "Calibri",
            (run.sizeHalfPt ?: 20).coerceIn(8, 144),
            run.bold ?: false)
    }

    /** Збирає текст абзацу; false, якщо трапився непідтримуваний елемент. */
    private fun collectText(sb: StringBuilder, first: (MiniXml.Node) -> Unit, n: MiniXml.Node): Boolean {
        // Tabs are turned into '\t' characters so that fromWord can split on them.
        for (c in n.children) when (c.local) {
            "pPr" -> Unit
            "r" -> {
                for (g in c.children) when (g.local) {
                    "rPr", "lastRenderedPageBreak" -> Unit
                    "tab", "ptab" -> sb.append('\t')
                    "t" -> { sb.append(g.text()); if (g.text().isNotBlank()) first(c) }
                    else -> return false
                }
            }
            "smartTag", "customXml", "ins" -> if (!collectText(sb, first, c)) return false
            "bookmarkStart", "bookmarkEnd", "proofErr", "permStart", "permEnd" -> Unit
            else -> return false
        }
        return true
    }

    /** Чи абзац — це номер сторінки. */
    private fun isNumberParagraph(p: MiniXml.Node) =
        PageNumbers.isPageNumberFooter("<w:ftr xmlns:w=\"x\">" + p.raw + "</w:ftr>")

    /** Абзац без тексту й без інших елементів уміст. */
    private fun isEmptyParagraph(p: MiniXml.Node) = !hasContent(p)

    /**
     * Any element not listed here counts as content, so unknown markup stops a paragraph from
     * being skipped as empty.
     */
    private fun hasContent(n: MiniXml.Node): Boolean {
        for (c in n.children) when (c.local) {
            "pPr", "rPr", "bookmarkStart", "bookmarkEnd", "proofErr" -> Unit
            "t" -> if (c.text().isNotEmpty()) return true
            "smartTag", "r", "ins", "customXml" -> if (hasContent(c)) return true
            else -> return true
        }
        return false
    }

    /** Читає власний рядок колонтитулу (абзац із закладкою MARK). */
    private fun readLine(p: MiniXml.Node): FooterLine? {
        val parts = arrayListOf(StringBuilder())
        var font: String? = null; var size: Int? = null; var bold: Boolean? = null

        // Прогін: текст іде в поточну зону, табуляція відкриває наступну (не більше трьох)
        fun run(r: MiniXml.Node): Boolean {
            val rp = r.first("rPr")
            var hasText = false
            for (g in r.children) when (g.local) {
                "rPr", "lastRenderedPageBreak" -> Unit
                "t" -> { parts.last().append(g.text()); hasText = true }
                "tab" -> if (parts.size == 3) return false else parts.add(StringBuilder())
                else -> return false
            }
            // Formatting is taken once, from the first run with a t element; bold == null marks
            // that it has not been taken yet.
            if (hasText && bold == null) {
                font = rp?.first("rFonts")?.let { it.attr("ascii") ?: it.attr("hAnsi") }
                size = rp?.first("sz")?.attr("val")?.toIntOrNull()
                // A b element counts as bold unless its val is 0, false or off.
                bold = rp?.first("b")?.let { it.attr("val") !in setOf("0", "false", "off") } ?: false
            }
            return true
        }

        fun walk(n: MiniXml.Node): Boolean {
            for (c in n.children) when (c.local) {
                "smartTag", "customXml", "ins" -> if (!walk(c)) return false
                "r" -> if (!run(c)) return false
                "bookmarkStart", "bookmarkEnd", "pPr", "proofErr", "permStart", "permEnd" -> Unit
                else -> return false
            }
            return true
        }

        if (!walk(p)) return null
        val left = parts[0].toString()
        val center = parts.getOrNull(1)?.toString() ?: ""
        val right = parts.getOrNull(2)?.toString() ?: ""
        val rp = p.first("pPr")?.first("rPr")
        // When no run gave a font, the paragraph-mark run properties supply the font and any
        // missing size.
        if (rp != null && font == null) {
            font = rp.first("rFonts")?.let { it.attr("ascii") ?: it.attr("hAnsi") }
            size = size ?: rp.first("sz")?.attr("val")?.toIntOrNull()
        }
        return FooterLine(left, center, right, font ?: FooterLine.DEFAULT_FONT, (size ?: FooterLine.DEFAULT_SIZE).coerceIn(8, 144), bold ?: false)
    }

    /** Збирає абзаци частини; false, якщо трапився непідтримуваний елемент. */
    private fun collectParagraphs(paras: ArrayList<MiniXml.Node>, n: MiniXml.Node): Boolean {
        // Paragraphs nested in content controls or customXml are collected as well.
        for (c in n.children) when (c.local) {
            "p" -> paras.add(c)
            "sdt", "sdtContent", "customXml" -> if (!collectParagraphs(paras, c)) return false
            "sdtPr", "sdtEndPr", "proofErr", "bookmarkStart", "bookmarkEnd", "permStart", "permEnd" -> Unit
            else -> return false
        }
        return true
    }

    /** Чи має документ хоч якийсь колонтитул. */
    fun wears(d: DeedDoc.Doc) =
        d.pageNumbers || norm(d.footerLine) != null || d.blocks.any { norm(it.footerStart) != null }
}
