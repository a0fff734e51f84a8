package com.calmeza.grafics.doc

/**
 * A small XML DOM in pure Kotlin.
 *
 * It handles elements, attributes, text, CDATA, comments, processing
 * instructions, self-closing tags, and the standard entities
 * (&amp; &lt; &gt; &quot; &apos; and numeric references). Namespace
 * prefixes stay part of the name, compared on their local part.
 *
 * The parser works ON the original source string — each node keeps
 * [start]/[end] character offsets, so the exact source text of any
 * element is available via [raw], [inner] and [openTag] (verbatim
 * slices, whitespace intact).
 */
object MiniXml {

    class Node(
        val name: String,
        val attrs: Map<String, String>,
        /** The source the tree was parsed from — shared by every node. */
        private val src: String,
        val start: Int,
    ) {
        var end: Int = start          // one past the whole element
        var innerStart: Int = start   // after the open tag
        var innerEnd: Int = start     // before the close tag
        val children = mutableListOf<Node>()
        val local: String = name.substringAfter(':')

        /** The element's exact source text (tags + entities included). */
        val raw: String get() = src.substring(start, end)

        /** The exact source between the open and close tags. */
        val inner: String get() = src.substring(innerStart, innerEnd)

        /** The open tag only — `<tbl attr="…">`, verbatim (incl. `>`). */
        val openTag: String get() =
            if (innerStart > start) src.substring(start, innerStart) else raw

        fun first(local: String): Node? = children.firstOrNull { it.local == local }

        /** Attribute by local name — checks the w:-prefixed form first,
         *  then the bare name, then any other prefix except xmlns. */
        fun attr(local: String): String? =
            attrs["w:$local"] ?: attrs[local]
                ?: attrs.entries.firstOrNull { it.key.substringAfter(':') == local && !it.key.startsWith("xmlns") }?.value

        /** Unescaped text directly inside this element; child elements
         *  are skipped. */
        fun text(): String {
            if (children.isEmpty()) return unescape(inner)
            val sb = StringBuilder()
            var at = innerStart
            for (c in children) {
                // Each child's whole source range is skipped; only the gaps between children are
                // kept.
                sb.append(unescape(src.substring(at, c.start)))
                at = c.end
            }
            sb.append(unescape(src.substring(at, innerEnd)))
            return sb.toString()
        }
    }

    /** Returns the first top-level element of the document. */
    fun parse(xml: String): Node {
        var i = 0
        val n = xml.length
        val stack = ArrayList<Node>()
        var root: Node? = null

        while (i < n) {
            val lt = xml.indexOf('<', i)
            if (lt < 0) break
            // Character data between tags is not stored; it is read back
            // from the source through the parent's inner range.
            when {
                xml.startsWith("<?", lt) -> { i = after(xml, "?>", lt); continue }
                xml.startsWith("<!--", lt) -> { i = after(xml, "-->", lt); continue }
                // CDATA is skipped here and decoded later by unescape when text() reads the
                // parent's inner range.
                xml.startsWith("<![CDATA[", lt) -> { i = after(xml, "]]>", lt); continue }
                xml.startsWith("<!", lt) -> { i = after(xml, ">", lt); continue } // DTD et al.
                xml.startsWith("</", lt) -> {
                    val gt = xml.indexOf('>', lt)
                    // indexOf gives -1 when no ">" follows, which fails this check.
                    require(gt > 0 && stack.isNotEmpty()) { "unbalanced close tag at $lt" }
                    val node = stack.removeAt(stack.size - 1)
                    node.innerEnd = lt
                    node.end = gt + 1
                    i = gt + 1
                }
                else -> {
                    val gt = tagEnd(xml, lt)
                    // A tag ending in "/>" is self-closing; the slash is dropped from the body
                    // before the name and attributes are read.
                    val selfClosing = xml[gt - 1] == '/'
                    val body = xml.substring(lt + 1, if (selfClosing) gt - 1 else gt)
                    val nameEnd = body.indexOfFirst { it.isWhitespace() }.let { if (it < 0) body.length else it }
                    val name = body.substring(0, nameEnd)
                    val node = Node(name, attrsOf(body, nameEnd), xml, lt)
                    node.innerStart = gt + 1
                    // Only the first top-level element becomes the root; a later top-level element
                    // is still parsed but is reachable from no node.
                    if (stack.isEmpty()) root = root ?: node else stack.last().children += node
                    if (selfClosing) {
                        // An empty inner range at the tag start makes inner empty and openTag
                        // return the whole tag.
                        node.innerStart = lt; node.innerEnd = lt; node.end = gt + 1
                    } else {
                        stack += node
                    }
                    i = gt + 1
                }
            }
        }
        require(stack.isEmpty()) { "unclosed <${stack.last().name}>" }
        return root ?: throw IllegalArgumentException("no root element")
    }

    private fun after(xml: String, token: String, from: Int): Int {
        val at = xml.indexOf(token, from)
        require(at >= 0) { "unterminated markup at $from" }
        return at + token.length
    }

    /** The index of the `>` closing the tag at [lt], skipping quoted
     *  attribute values. */
    private fun tagEnd(xml: String, lt: Int): Int {
        var quote = 0.toChar()
        for (i in lt + 1 until xml.length) {
            val c = xml[i]
            when {
                // Inside quotes only the matching quote ends the quote, so a ">" within a value
                // does not close the tag.
                quote != 0.toChar() -> if (c == quote) quote = 0.toChar()
                c == '"' || c == '\'' -> quote = c
                c == '>' -> return i
            }
        }
        throw IllegalArgumentException("unterminated tag at $lt")
    }

    private fun attrsOf(body: String, from: Int): Map<String, String> {
        if (from >= body.length) return emptyMap()
        val out = LinkedHashMap<String, String>()
        var i = from
        while (i < body.length) {
            while (i < body.length && body[i].isWhitespace()) i++
            val eq = body.indexOf('=', i)
            // A remaining attribute without "=" ends attribute reading; earlier ones are kept.
            if (eq < 0) break
            val key = body.substring(i, eq).trim()
            var q = eq + 1
            while (q < body.length && body[q].isWhitespace()) q++
            if (q >= body.length) break
            val quote = body[q]
            val close = body.indexOf(quote, q + 1)
            if (close < 0) break
            // A repeated key keeps its first position but takes the last value.
            out[key] = unescape(body.substring(q + 1, close))
            i = close + 1
        }
        return out
    }

    fun unescape(s: String): String {
        if ('&' !in s && "<![CDATA[" !in s) return s
        val sb = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            if (s.startsWith("<![CDATA[", i)) {
                val close = s.indexOf("]]>", i)
                // 9 is the length of "<![CDATA["; without "]]>" the rest of the string is taken as
                // text.
                if (close < 0) { sb.append(s, i + 9, s.length); break }
                sb.append(s, i + 9, close); i = close + 3; continue
            }
            if (s[i] == '&') {
                val semi = s.indexOf(';', i)
                // Only a semicolon within ten characters of the ampersand ends an entity;
                // otherwise, or for an unknown name, the ampersand is copied as is.
                if (semi > 0 && semi - i <= 10) {
                    val ent = s.substring(i + 1, semi)
                    val cp = when {
                        ent == "amp" -> "&"
                        ent == "lt" -> "<"
                        ent == "gt" -> ">"
                        ent == "quot" -> "\""
                        ent == "apos" -> "'"
                        ent.startsWith("#x") || ent.startsWith("#X") ->
                            ent.substring(2).toIntOrNull(16)?.let { String(Character.toChars(it)) }
                        // A value outside the Unicode range makes Character.toChars throw.
                        ent.startsWith("#") ->
                            ent.substring(1).toIntOrNull()?.let { String(Character.toChars(it)) }
                        else -> null
                    }
                    if (cp != null) { sb.append(cp); i = semi + 1; continue }
                }
            }
            sb.append(s[i]); i++
        }
        return sb.toString()
    }
}
