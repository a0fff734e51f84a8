package com.calmeza.grafics.doc

/**
 * A structured page line: left / centre / right cells with a shared
 * font, size (in half-points) and weight.
 */
data class FooterLine(
    val left: String = "",
    val center: String = "",
    val right: String = "",
    val font: String = DEFAULT_FONT,
    val sizeHalfPt: Int = DEFAULT_SIZE,
    val bold: Boolean = false,
) {
    /**
     * Whitespace-only cells count as blank; font, size and weight are not considered.
     */
    val isBlank: Boolean
        get() = left.isBlank() && center.isBlank() && right.isBlank()

    /**
     * Odd half-point sizes keep their half, e.g. 21 gives 10.5pt.
     */
    val sizePt: Float get() = sizeHalfPt / 2f

    companion object {
        const val DEFAULT_FONT = "Arial"
        const val DEFAULT_SIZE = 18   // half-points → 9pt
        val NONE = FooterLine("", "", "")
    }
}
