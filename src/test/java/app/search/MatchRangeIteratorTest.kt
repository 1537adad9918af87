/*
 * Checks that MatchRangeIterator yields the ranges between the matches its finder reports,
 * honouring a start offset and a piece limit.
 */
package app.search

import org.junit.Assert.assertEquals
import org.junit.Test

class MatchRangeIteratorTest {
    /**
     * The finder gives a match's start and length, or null once none is left.
     */
    private fun split(input: String, separator: String, limit: Int = 0, start: Int = 0) =
            MatchRangeIterator(input, start, limit) { s, from -> Regex(separator).find(s, from)?.let { it.range.first to it.value.length } }
                    .map { input.substring(it) }.toList()

    @Test
    fun rangesLieBetweenMatchesUpToTheLimit() {
        assertEquals(listOf("a", "b", "", "c"), split("a,b,,c", ","))
        assertEquals(listOf("a", "b,,c"), split("a,b,,c", ",", limit = 2))
        assertEquals(listOf("a,b,,c"), split("a,b,,c", ",", limit = 1))
        assertEquals(listOf("b", ""), split("a,b,", ",", start = 2))
        // An empty separator matches at every index, both ends included, so "ab" gives an empty
        // piece first and last.
        assertEquals(listOf("", "a", "b", ""), split("ab", ""))
        assertEquals(listOf(""), split("", ","))
    }
}
