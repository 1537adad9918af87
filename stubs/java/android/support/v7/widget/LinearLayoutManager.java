// Stand-in for the support library's LinearLayoutManager (part of its RecyclerView, which no
// registry here serves). Only the vertical list of the RecyclerView stand-in is supported.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    /** The list is always laid out top to bottom, so orientation and reverseLayout are not read. */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
    }

    /**
     * Index of the last item whose top is above the visible bottom of the list, or -1 when the
     * list is empty, not laid out yet, or this manager is not set on a RecyclerView.
     */
    public int findLastVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.findLastVisibleItemPosition();
    }
}
