package com.cymezo.photocollector.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import com.cymezo.photocollector.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoopScrollViewTest {
    // A framework string array: Home, Work, Other, Custom.
    private fun view(vararg attrs: Pair<Int, String>) = LoopScrollView(RuntimeEnvironment.getApplication(),
            Robolectric.buildAttributeSet().addAttribute(R.attr.items, "@android:array/emailAddressTypes")
                    .apply { attrs.forEach { addAttribute(it.first, it.second) } }.build())

    /** Drags by dy pixels, lets go and lets the view settle. */
    private fun LoopScrollView.drag(dy: Float) {
        // All events share one down time, as one gesture's events must.
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 60f, MotionEvent.ACTION_MOVE to 60f + dy).forEach { (action, y) ->
            onTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        // Released long after the last move: no fling.
        onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50f, 60f + dy, 0))
        // Each frame scrolls, then draws, as the view system does.
        repeat(50) { computeScroll(); centreText(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    /** The texts drawn, top to bottom, with their sizes. */
    private fun LoopScrollView.drawnTexts(): List<Pair<String, Float>> {
        val drawn = mutableListOf<Pair<String, Float>>()
        draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { drawn += text to paint.textSize }
        })
        return drawn
    }

    /** The text drawn largest, which is the one in the centre row. */
    private fun LoopScrollView.centreText(): Pair<String, Float> = drawnTexts().maxByOrNull { it.second }!!

    @Test
    fun wholeRowsScrollEndlesslyAndSnapAndBadValuesAreRefused() {
        val v = view(R.attr.itemHeight to "40px", R.attr.normalTextSize to "10px", R.attr.maxTextScale to "2")
        // 120 = 3 rows × 40 px, so three rows show when maxVisibleItemCount is not set.
        assertEquals(120, v.layoutParams.height)
        v.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST))
        v.layout(0, 0, 200, v.measuredHeight)
        // AT_MOST 500 leaves room, yet the view still takes only its 120.
        assertEquals(120, v.measuredHeight)
        // The centre row draws at normalTextSize × maxTextScale: 10 × 2 = 20.
        assertEquals("Home" to 20f, v.centreText())
        var picked: Pair<Int, String>? = null
        v.setOnItemSelectedListener { index, text -> picked = index to text }

        v.drag(52f) // down 1.3 rows past the first item: wraps round to the last
        // 52 px is 1.3 rows, which snaps to one whole row above the first: -40.
        assertEquals(-40, v.scrollY)
        assertEquals("Custom", v.centreText().first)
        // The listener gets the index and text of the row it snapped to.
        assertEquals(3 to "Custom", picked)
        v.drag(-96f) // up 2.4 rows
        // -40 + 96 = 56 px is 1.4 rows, which snaps back to one row: 40.
        assertEquals(40, v.scrollY)
        assertEquals("Work", v.centreText().first)
        assertEquals(1 to "Work", picked)

        // Five rows draw six texts, a part row at each edge; rows of a fractional height settle too.
        assertEquals(listOf("Custom", "Home", "Work", "Other", "Custom", "Home"),
                view(R.attr.maxVisibleItemCount to "5").drawnTexts().map { it.first })
        val fractional = view(R.attr.itemHeight to "40.5px")
        picked = null
        fractional.setOnItemSelectedListener { index, text -> picked = index to text }
        fractional.drag(52f)
        // The listener and the centre row agree even when rows are 40.5 px.
        assertEquals(fractional.centreText().first, picked?.second)

        for (bad in listOf(R.attr.maxVisibleItemCount to "4", R.attr.maxVisibleItemCount to "0",
                R.attr.itemHeight to "-1px", R.attr.normalTextSize to "-1px", R.attr.maxTextScale to "-1")) {
            try {
                view(bad)
                fail("$bad accepted")
            } catch (e: RuntimeException) {
                // Any RuntimeException passes if its message starts with "Invalid value"; the
                // exception type is not pinned.
                assertTrue(e.toString(), e.message!!.startsWith("Invalid value"))
            }
        }
    }
}
