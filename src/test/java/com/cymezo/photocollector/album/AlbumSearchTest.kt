/*
 * Drives the album's search screen: a query is kept in the search history and lists the
 * collector's matching records page by page, a history entry reruns its query, and the history
 * keeps fifty entries newest first, laid out in wrapped lines, until cleared.
 */
package com.cymezo.photocollector.album

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.cymezo.photocollector.AppTestBase
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.HistoryStore
import com.cymezo.photocollector.widget.StaggeredTextLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDateTime

class AlbumSearchTest : AppTestBase() {
    /**
     * From home the album is opened first and its count awaited, since the search control lives on
     * the album screen.
     */
    private fun Activity.openSearch() {
        if (find<View>(R.id.homeAlbumImgV) != null) {
            click(R.id.homeAlbumImgV)
            waitUntil { find<TextView>(R.id.albumCountTv)?.text?.isNotEmpty() == true }
        }
        click(R.id.albumSearchTv)
    }

    private fun Activity.history() = find<StaggeredTextLayout>(R.id.albumSearchHistoryLayout)!!

    /**
     * Counts the children of the first list item's inner group, two levels down, as the number of
     * rows shown.
     */
    private fun Activity.rows(): Int = find<RecyclerView>(R.id.albumRv)!!.let { ((it.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup).childCount }

    @Test
    fun searchFromTheAlbumListsMatchesAndKeepsHistory() {
        val t = LocalDateTime.of(2024, 3, 5, 9, 0)
        repeat(12) { server.addRecord(101, "王$it", "4401020000$it", t, emptyMap()) }
        server.addRecord(101, "李四", "440103", t, emptyMap())
        // Matches the query but belongs to collector 102, so the count below stays at 12.
        server.addRecord(102, "王外", "440104", t, emptyMap())
        HistoryStore.INSTANCE.addLine("李")
        val a = loginAs()
        a.openSearch()
        assertEquals(listOf("李"), a.history().getItems())
        val et = a.find<TextView>(R.id.albumSearchEt)!!
        val imm = a.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(et, 0)

        // A blank query runs no search: the search screen stays and the history is unchanged.
        a.type(R.id.albumSearchEt, "  ")
        a.click(R.id.albumSearchBtn)
        assertNotNull(a.find<View>(R.id.albumSearchEt))
        assertEquals(listOf("李"), HistoryStore.INSTANCE.readLines())

        a.type(R.id.albumSearchEt, "王")
        a.click(R.id.albumSearchBtn)
        assertFalse(shadowOf(imm).isSoftInputVisible)
        // The new query is put in front of the older entry.
        assertEquals(listOf("王", "李"), HistoryStore.INSTANCE.readLines())
        // The first page holds ten of the twelve matches; scrolling to the end loads the other
        // two.
        waitUntil { a.find<View>(R.id.albumRv) != null && a.rows() == 10 }
        assertEquals("王", a.find<TextView>(R.id.albumSearchTv)!!.text.toString())
        assertEquals("共 12 张证件照", a.find<TextView>(R.id.albumCountTv)!!.text.toString())
        a.find<RecyclerView>(R.id.albumRv)!!.scrollBy(0, 100_000)
        waitUntil { a.rows() == 12 }

        a.openSearch()
        assertEquals(listOf("王", "李"), a.history().getItems())
        // Child 1 is the older entry; clicking it reruns that query, which matches one record.
        a.history().getChildAt(1).performClick()
        waitUntil { a.find<View>(R.id.albumRv) != null && a.rows() == 1 }
        assertEquals("共 1 张证件照", a.find<TextView>(R.id.albumCountTv)!!.text.toString())
        assertEquals("李", a.find<TextView>(R.id.albumSearchTv)!!.text.toString())
    }

    @Test
    fun historyKeepsFiftyNewestFirstWrapsInLinesAndClears() {
        repeat(55) { HistoryStore.INSTANCE.addLine("关键词$it") }
        val lines = HistoryStore.INSTANCE.readLines()
        // Of 55 entries the 50 newest are kept, newest first, so entries 0 to 4 are dropped.
        assertEquals(listOf(50, "关键词54", "关键词5"), listOf(lines.size, lines.first(), lines.last()))
        HistoryStore.INSTANCE.clear()
        // Entries of one width, one more than a line holds here.
        repeat(8) { HistoryStore.INSTANCE.addLine("广州市天河区$it") }
        val a = loginAs()
        a.openSearch()
        val h = a.history()
        val items = (0 until h.childCount).map { h.getChildAt(it) as TextView }
        assertEquals((7 downTo 0).map { "广州市天河区$it" }, items.map { it.text.toString() })
        // Each line's entries share a top and start at the same left; all lie inside the layout.
        val rows = items.groupBy { it.top }.values
        assertTrue(rows.size > 1)
        assertEquals(1, rows.map { it.first().left }.distinct().size)
        assertTrue(items.all { it.bottom <= h.height && it.right <= h.width - h.paddingRight })

        a.click(R.id.albumSearchClearTv)
        // Clearing empties both the shown history and the stored lines.
        assertEquals(0, a.history().childCount)
        assertEquals(emptyList<String>(), HistoryStore.INSTANCE.readLines())
    }
}
