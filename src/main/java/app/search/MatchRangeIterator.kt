/*
 * Lazily splits input into the ranges between successive matches. getNextMatch gives each match as
 * a (start, length) pair found from a search index, or null when none is left. calcNext computes
 * one range ahead, and hasNext and next share that range through nextItem and state.
 */
package app.search

internal class MatchRangeIterator(
        private val input: CharSequence, private val startIndex: Int, private val limit: Int,
        private val getNextMatch: (CharSequence, Int) -> Pair<Int, Int>?) : Sequence<IntRange> {

    override fun iterator(): Iterator<IntRange> {

        return object : Iterator<IntRange> {
            private var nextItem: IntRange? = null
            private var counter = 0
            /**
             * -1 means the next range is not computed yet, 0 means exhausted, and 1 means nextItem
             * holds a range ready for next().
             */
            private var state = -1
            private var currentStartIndex: Int = startIndex.coerceIn(0, input.length)
            private var nextSearchIndex: Int = this.currentStartIndex

            private fun calcNext() {
                if (nextSearchIndex < 0) {
                    this.state = 0
                    this.nextItem = null
                } else {
                    // With limit 2 and matches on ',' in "a,b,c", the first call finds index 1 and
                    // yields 0..0. The second call reaches counter 2, skips the search and yields
                    // the rest, 2..4.
                    if (limit > 0) {
                        counter++
                    }

                    var match: Pair<Int, Int>? = null
                    if (!(limit > 0 && counter >= limit) && nextSearchIndex <= input.length) {
                        match = getNextMatch(input, nextSearchIndex)
                    }

                    if (match == null) {
                        // With no match left, the range runs to the end of the input, so empty
                        // input yields 0..-1 once.
                        this.nextItem = IntRange(currentStartIndex, input.lastIndex)
                        this.nextSearchIndex = -1
                    } else {
                        this.nextItem = IntRange(currentStartIndex, match.first - 1)
                        this.currentStartIndex = match.first + match.second
                        // After a zero-length match the search moves one past it so the same empty
                        // match is not found again, while the next range still starts at the
                        // match.
                        this.nextSearchIndex = currentStartIndex + if (match.second == 0) 1 else 0
                    }
                    this.state = 1
                }
            }

            override fun next(): IntRange {
                if (state == -1)
                    calcNext()

                if (state == 0)
                    throw NoSuchElementException()

                val result = this.nextItem
                this.nextItem = null
                this.state = -1

                return result as IntRange
            }

            override fun hasNext(): Boolean {
                if (state == -1)
                    calcNext()

                return state == 1
            }
        }
    }
}
