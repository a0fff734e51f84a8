package com.calmeza.deedwriter.pc

import com.calmeza.grafics.doc.DeedDoc

/**
 * What the rulers need from the document page that owns them.
 */
interface RulerHost {
    /** The paragraph under the caret, or null. */
    fun rulerParagraph(): DeedDoc.Para?

    /** The paragraphs a margin drag should carry along. */
    fun rulerParagraphs(): List<DeedDoc.Para>

    /**
     * The table the caret is in, and the caret's row in it, or null.
     */
    fun rulerTable(): Pair<DeedDoc.Table, Int>?

    /** Start of a drag on a ruler. */
    fun rulerBegin()

    /** Something on a ruler moved. */
    fun rulerChanged()

    /** End of a drag on a ruler. */
    fun rulerEnd()

    /**
     * Moves the left edge of [t] by [deltaTwips], counted from the indent and column widths given
     * rather than from the table's current state.
     */
    fun rulerMoveTableLeft(t: DeedDoc.Table, fromIndent: Int, fromWidths: IntArray, deltaTwips: Int)

    /**
     * The widest [t] may be made, for limiting a drag.
     */
    fun rulerMaxTableWidth(t: DeedDoc.Table): Int

    /** [onTab] tells whether the double click was on a tab stop. */
    fun rulerDoubleClick(onTab: Boolean)

    /**
     * Widths of the text area and page margins, all in twips.
     */
    val rulerTextWidthTwips: Int
    val rulerMarginLeftTwips: Int
    val rulerMarginRightTwips: Int

    /** The default tab stop spacing, in twips. */
    val rulerDefaultTabTwips: Int
}
