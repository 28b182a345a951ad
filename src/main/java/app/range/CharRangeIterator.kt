package app.range

import java.util.NoSuchElementException

class CharRangeIterator(start: Char, private val end: Char, private val step: Int) :
    CharIterator() {

    /**
     * Step sign sets direction: 'a' to 'c' with step 1 yields values, but 'c' to 'a' with step 1
     * is empty.
     */
    private var hasNextElement = if (step > 0) start <= end else start >= end

    // An empty progression starts at its end so no value is produced
    private var next = if (hasNextElement) start else end

    override fun hasNext(): Boolean {
        return hasNextElement
    }

    override fun nextChar(): Char {
        val value = next.toInt()
        // Reaching the last value before end returns it once and clears the flag, so a later call throws.
        if (value == end.toInt() ||
            (if (step > 0) value.toLong() + step > end.toInt() else value.toLong() + step < end.toInt())) {
            if (!hasNextElement) throw NoSuchElementException()
            hasNextElement = false
        } else {
            next += step
        }
        return value.toChar()
    }
}
