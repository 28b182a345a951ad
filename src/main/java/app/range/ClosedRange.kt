/*
 * Inclusive range over comparable values, empty only when start exceeds endInclusive.
 */
package app.range

interface ClosedRange<T : Comparable<T>> {
    val start: T
    val endInclusive: T

    fun contains(value: T): Boolean = value >= start && value <= endInclusive

    /**
     * For example, start 5 and endInclusive 5 is not empty and contains only 5.
     */
    fun isEmpty(): Boolean = start > endInclusive
}
