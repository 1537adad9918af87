// Stand-in for the support library's RecyclerView (com.android.support:recyclerview-v7), which no
// registry here serves. It keeps only what this app calls: a plain vertical list inside a
// ScrollView that makes one ViewHolder per item (no recycling) and reports real scroll deltas.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    private final ScrollView scrollView;
    private final LinearLayout itemContainer;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                dispatchScrolled(l - oldl, t - oldt);
            }
        };
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemContainer, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scrollView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null && this.adapter.recyclerView == this) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rebuildItems();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null && this.layoutManager.recyclerView == this) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        // Nulls and repeats are dropped here; the support class adds whatever listener it is
        // given.
        if (listener != null && !scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    /** Scrolls the inner list, so the scroll listeners see the move. */
    @Override
    public void scrollTo(int x, int y) {
        scrollView.scrollTo(x, y);
    }

    /** Scrolls the inner list, so the scroll listeners see the move. */
    @Override
    public void scrollBy(int x, int y) {
        scrollView.scrollBy(x, y);
    }

    private void dispatchScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    /** Drops every row and makes and binds one holder per adapter item. */
    void rebuildItems() {
        itemContainer.removeAllViews();
        if (adapter != null) {
            addAllItems(adapter);
        }
    }

    private <VH extends ViewHolder> void addAllItems(Adapter<VH> adapter) {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            // The view type is always 0; the support class asks the adapter's getItemViewType.
            VH holder = adapter.onCreateViewHolder(itemContainer, 0);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            itemContainer.addView(holder.itemView);
        }
    }

    /** Index of the last row whose top is above the visible bottom; -1 when there is none. */
    int findLastVisibleItemPosition() {
        int visibleBottom = scrollView.getScrollY() + scrollView.getHeight();
        int last = -1;
        for (int i = 0; i < itemContainer.getChildCount(); i++) {
            if (itemContainer.getChildAt(i).getTop() >= visibleBottom) {
                break;
            }
            last = i;
        }
        return last;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Remakes every row of the list this adapter is set on. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.rebuildItems();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The item position this holder was bound to, or -1 before it is bound. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
