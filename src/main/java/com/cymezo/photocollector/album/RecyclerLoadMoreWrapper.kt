package com.cymezo.photocollector.album

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 *
 * 监听最后一个item是否显示并加载更多
 *
 */
internal class RecyclerLoadMoreWrapper(private val rv: RecyclerView) {

    private fun isLastItemVisible(): Boolean {
        // Needs a LinearLayoutManager; any other layout manager throws ClassCastException.
        val layoutManager = rv.layoutManager as LinearLayoutManager
        val lastItemPosition = layoutManager.findLastVisibleItemPosition()
        val adapterItemCount = rv.adapter.itemCount

        // Only true when the last adapter item is the value findLastVisibleItemPosition() reports;
        // an empty adapter needs it to equal -1.
        return lastItemPosition == adapterItemCount - 1
    }

    // 列表向下滚动且最后一个item可见时调用 loadMore
    fun setLoadMoreAction(loadMore: () -> Unit) {
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // Only scrolling with positive dy counts, so upward scrolls and layout passes with
                // dy 0 never trigger loading.
                if (dy > 0 && isLastItemVisible()) {
                    loadMore()
                }
            }
        })
    }

    companion object {
        private val TAG = RecyclerLoadMoreWrapper::class.java.simpleName
    }
}
