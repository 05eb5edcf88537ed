/*
 * Checks that RangeStartComparator orders TimeRange values by start alone, whatever their other
 * fields, and that it throws ClassCastException when handed anything that is not a TimeRange.
 */
package com.garnetor.olichom

import app.range.RangeStartComparator
import app.range.TimeRange
import org.junit.Assert.assertEquals
import org.junit.Test

class RangeStartComparatorTest {
    @Test
    fun rangesSortByStart() {
        val ranges = listOf(TimeRange(30, 40, 0), TimeRange(10, 5, 0), TimeRange(20, 25, 0))
        @Suppress("UNCHECKED_CAST")
        val sorted = ranges.sortedWith(RangeStartComparator() as Comparator<TimeRange>)
        assertEquals(listOf(10L, 20L, 30L), sorted.map { it.start })
    }

    @Test(expected = ClassCastException::class)
    fun otherElementsAreRefused() {
        RangeStartComparator().compare(TimeRange(1, 2, 0), "10:00")
    }
}
