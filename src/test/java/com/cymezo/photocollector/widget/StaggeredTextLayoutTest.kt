/*
 * Tests StaggeredTextLayout with a line limit of 3 and 8 px of horizontal padding. show sets the
 * items, then measures at an exact width with an unbounded height and lays the layout out. tops
 * lists the tops of the children that received a width; as the count of nine shows, children past
 * the line limit get none. The test checks wrapping at the width, the line limit, and an item
 * wider than the layout.
 */
package com.cymezo.photocollector.widget

import android.view.View.MeasureSpec
import com.cymezo.photocollector.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StaggeredTextLayoutTest {
    @Test
    fun itemsWrapWithinTheWidthUpToTheLineLimit() {
        val layout = StaggeredTextLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxLines, "3").build())
        layout.setPadding(8, 0, 8, 0)
        fun show(items: List<String>, width: Int) = layout.apply {
            setItems(items)
            measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            layout(0, 0, width, measuredHeight)
        }
        fun tops() = (0 until layout.childCount).map { layout.getChildAt(it) }.filter { it.width > 0 }.map { it.top }

        show(listOf("item"), 1000)
        // Items have 4 px margins (4 dp at mdpi): three fit a line, a fourth's right edge would
        // pass the padding by 2 px.
        val w = layout.getChildAt(0).measuredWidth
        val h = layout.getChildAt(0).measuredHeight
        val line = h + 8
        // The width is 16 px of padding, plus three items with their margins, plus one more item
        // width, plus 2 px.
        val width = 16 + 3 * (w + 8) + w + 2
        show(List(7) { "item" }, width)
        // Seven items wrap as 3, 3 and 1; each top includes the 4 px top margin.
        assertEquals(listOf(4, 4, 4, 4 + line, 4 + line, 4 + line, 4 + 2 * line), tops())
        assertEquals(3 * line, layout.measuredHeight)
        // Every child's right edge plus its 4 px margin stays inside the right padding.
        assertTrue((0 until 7).all { layout.getChildAt(it).right <= width - 8 - 4 })

        // Eleven items would need four lines; only 3 × 3 = 9 are placed, and the height stays at
        // three lines.
        show(List(11) { "item" }, width)
        assertEquals(9, tops().size)
        assertEquals(3 * line, layout.measuredHeight)

        // One item wider than the layout still takes the first line.
        show(listOf("item".repeat(40), "item"), width)
        assertEquals(listOf(4, 4 + line), tops())
        assertEquals(2 * line, layout.measuredHeight)
    }
}
