package com.calmeza.grafics.doc

/**
 * List / numbering definitions: labelled styles for a menu, and typed
 * prefixes that map to a list style.
 */
object ListMenu {
    /** UI label + the list style it selects. */
    val STYLES: List<Pair<String, Numbering.ListStyle>> = listOf(
        "1.   2.   3." to Numbering.ListStyle.NUMBER,
        "a.   b.   c." to Numbering.ListStyle.LOWER_LETTER,
        "A.   B.   C." to Numbering.ListStyle.UPPER_LETTER,
        "I.   II.   III." to Numbering.ListStyle.UPPER_ROMAN,
        "1)   2)   3)" to Numbering.ListStyle.NUMBER_PAREN,
        "(a)   (b)   (c)" to Numbering.ListStyle.LETTER_BRACKETS,
        "•   Bullets" to Numbering.ListStyle.BULLET,
    )

    /** Typed prefix (including the trailing space) → style, for auto-numbering. */
    val AUTO: Map<String, Numbering.ListStyle> = mapOf(
        "1. " to Numbering.ListStyle.NUMBER,
        "1) " to Numbering.ListStyle.NUMBER_PAREN,
        "(1) " to Numbering.ListStyle.NUMBER_BRACKETS,
        "a. " to Numbering.ListStyle.LOWER_LETTER,
        "a) " to Numbering.ListStyle.LETTER_PAREN,
        "(a) " to Numbering.ListStyle.LETTER_BRACKETS,
        "A. " to Numbering.ListStyle.UPPER_LETTER,
        "i. " to Numbering.ListStyle.LOWER_ROMAN,
        "I. " to Numbering.ListStyle.UPPER_ROMAN,
        "* " to Numbering.ListStyle.BULLET,
    )
}
