/*
 * Orders float/int pairs by the float alone, so the int never breaks ties.
 */
package com.calmeza.grafics.doc

import kotlin.Comparator
import kotlin.comparisons.compareValues

class StopsByFirst : Comparator<Pair<Float, Int>> {
    override fun compare(a: Pair<Float, Int>, b: Pair<Float, Int>) = compareValues(a.first, b.first)
}
