package com.calmeza.grafics.doc

/**
 * The text format as shown in the ribbon (name, size, B I U S aA X²).
 *
 * Null = the runs of the selection do not agree on that property; applying leaves it untouched.
 */
class TextFace(
    var font: String? = null,
    var sizePt: Int? = null,
    var bold: Boolean? = null,
    var italic: Boolean? = null,
    var underline: Boolean? = null,
    var strike: Boolean? = null,
    var caps: Boolean? = null,
    var vertAlign: String? = null,         // "" = normal
) {
    /**
     * True when applying the face would change nothing.
     */
    fun isEmpty(): Boolean = listOf(font, sizePt, bold, italic, underline, strike, caps, vertAlign).all { it == null }

    /** Lays this format over a run. */
    fun applyTo(r: DeedDoc.Run) {
        font?.let { r.font = it }
        sizePt?.let { r.sizePt = it }
        bold?.let { r.bold = it }
        italic?.let { r.italic = it }
        underline?.let { r.underline = it }
        strike?.let { r.strike = it }
        caps?.let { r.caps = it }
        // "" means normal, which a run stores as null.
        vertAlign?.let { r.vertAlign = it.ifEmpty { null } }
    }

    /**
     * Lays the format over the paragraph mark (used when there is no text): font, size and bold
     * of an empty line.
     */
    fun applyToMark(p: DeedDoc.Para) {
        font?.let { p.emptyFont = it }
        // The mark is kept in half-points, so 12 pt is stored as 24. The clamp keeps it between 1
        // and 200 pt.
        sizePt?.let { p.emptySizeHalfPt = (it * 2).coerceIn(2, 400) }
        bold?.let { p.markBold = it }
    }

    /** Overlays the non-null properties of [other] onto this face. */
    fun merge(other: TextFace) {
        // Properties set in other win, and the ones it leaves null keep their value here.
        other.font?.let { font = it }
        other.sizePt?.let { sizePt = it }
        other.bold?.let { bold = it }
        other.italic?.let { italic = it }
        other.underline?.let { underline = it }
        other.strike?.let { strike = it }
        other.caps?.let { caps = it }
        other.vertAlign?.let { vertAlign = it }
    }

    companion object {
        /** Common denominator of the runs - per property: values vary → null (that property stays untouched). */
        fun of(runs: List<DeedDoc.Run>): TextFace {
            // The result is null when the runs differ, when there are no runs, or when every run
            // has null.
            fun <T> one(get: (DeedDoc.Run) -> T?): T? =
                runs.map(get).distinct().singleOrNull()
            return TextFace(
                font = one { it.font },
                sizePt = one { it.sizePt },
                bold = one { it.bold },
                italic = one { it.italic },
                underline = one { it.underline },
                strike = one { it.strike },
                caps = one { it.caps },
                vertAlign = one { it.vertAlign ?: "" },
            )
        }
    }
}
