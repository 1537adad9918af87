/*
 * Feeds a RecyclerView with album rows built from CollectRecord objects and sends row taps to
 * AlbumFragment.openRecord. The adapter keeps the record list it was given and changes it in
 * place. replaceRecords swaps in a whole new set, appendRecords adds the next page, and
 * getLastRecordId reads the last row to form the next paging cursor. Each row's holder fills its
 * text fields at once. The image is set in a later message on the main-thread handler, either from
 * a local placeholder or through Picasso.
 */
package com.cymezo.photocollector.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymezo.photocollector.R;
import com.cymezo.photocollector.util.FitWidthTransformation;
import com.cymezo.photocollector.util.ImageUtils;
import com.cymezo.photocollector.util.PhotoUtilKt;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Bound to the main looper, so the image work posted by bind always runs on the UI thread
     * after the current bind pass has finished.
     */
    private final Handler handler;
    private final AlbumFragment fragment;
    /**
     * Held by reference and edited in place by replaceRecords and appendRecords, so the list given
     * to the constructor must accept clear and addAll. The holders read this same list when a row
     * is clicked.
     */
    private final List<CollectRecord> records;
    public static final AlbumAdapter.Companion companion = new AlbumAdapter.Companion((DefaultConstructorMarker)null);
    private static final String tag;

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {

        View v = LayoutInflater.from(container.getContext()).inflate(R.layout.album_list_item, container, false);
        Intrinsics.checkExpressionValueIsNotNull(v, "view");
        return new AlbumAdapter.AlbumViewHolder(v);
    }

    @Override
    public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only makes AlbumViewHolder, so the cast holds for every holder this
        // adapter created; any other holder is left unbound.
        AlbumAdapter.AlbumViewHolder albumHolder = !(holder instanceof AlbumAdapter.AlbumViewHolder) ? null : (AlbumAdapter.AlbumViewHolder)holder;
        if (albumHolder != null) {
            albumHolder.bind(this.records.get(position));
        }

    }

    public final void replaceRecords( List<CollectRecord> records) {
        // Clearing before adding makes the list equal to the new records alone; without it a first
        // page would stack on the old rows. notifyDataSetChanged then rebinds every visible row.
        this.records.clear();
        this.records.addAll(records);
        this.notifyDataSetChanged();
    }

    public final void appendRecords( List<CollectRecord> records) {
        // New records go after the current last row, so getLastRecordId moves to the newest page's
        // last photo_info_id.
        this.records.addAll(records);
        this.notifyDataSetChanged();
    }

    public final int getRecordCount() {
        return this.records.size();
    }

    /**
     * Paging cursor for the next request. It is the photo_info_id of the last row, or
     * getFirstPageCursor() when the list is empty. The day loader treats that value as a first
     * page and replaces the list.
     */
    public final long getLastRecordId() {
        return this.records.isEmpty() ? PhotoUtilKt.getFirstPageCursor() : this.records.get(this.records.size() - 1).getPhotoInfoId();
    }

    public AlbumAdapter( AlbumFragment fragment,  List<CollectRecord> records) {
        super();
        this.fragment = fragment;
        this.records = records;
        this.handler = new Handler(Looper.getMainLooper());
    }

    static {
        String simpleName = AlbumAdapter.class.getSimpleName();
        if (simpleName == null) {
            Intrinsics.throwNpe();
        }

        tag = simpleName;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion( DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    private final class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View rootView;

        public final void bind( final CollectRecord record) {
            ((TextView)ImageUtils.findChildView(rootView, R.id.albumListItemNameIdCodeTv)).setText(record.getName() + " " + record.getIdCode());
            ((TextView)ImageUtils.findChildView(rootView, R.id.albumListItemShootTimeTv)).setText("拍摄时间：" + PhotoUtilKt.formatDateTime(record.getShootingTime()));
            ((TextView)ImageUtils.findChildView(rootView, R.id.albumListItemTransactionNoTv)).setText("订单号：" + record.getTransactionNo());
            // Image loading is deferred to a later main-thread message. An empty URL shows the
            // local placeholder scaled to the item width. The row's own resources are used, since
            // the fragment may have left its activity by the time the message runs.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    final ImageView imgV = (ImageView)ImageUtils.findChildView(rootView, R.id.albumListItemImgV);
                     String imageUrl = record.getImageUrl();
                    int width = imgV.getResources().getDimensionPixelSize(R.dimen.album_list_item_img_v_width);
                    if (imageUrl.length() == 0) {
                        Bitmap image = BitmapFactory.decodeResource(imgV.getResources(), R.drawable.placeholder);
                        Bitmap scaled = ImageUtils.scaleToWidth(width, image);
                        // scaleToWidth may hand back the same bitmap. The decoded original is
                        // recycled only when a new bitmap was made, since the returned bitmap is
                        // the one that is shown.
                        if (!Intrinsics.areEqual(scaled, image)) {
                            image.recycle();
                        }

                        imgV.setImageBitmap(scaled);
                    } else {
                        // Remote images go through Picasso with the same placeholder while loading
                        // and are fitted to the same width as the local case.
                        PhotoUtilKt.getPicasso().load(record.getImageUrl()).placeholder(R.drawable.placeholder).transform(new FitWidthTransformation(width)).into(imgV);
                    }

                }
            });
        }

        @Override
        public void onClick( View v) {
            // No position while the rows are being remade after a change of the list.
            if (v != null && this.getAdapterPosition() != RecyclerView.NO_POSITION) {
                // The position is read again at click time, so the record matches the list as it
                // is now, after any replace or append.
                fragment.openRecord(records.get(this.getAdapterPosition()));
            }

        }

        public AlbumViewHolder( View rootView) {
            super(rootView);
            this.rootView = rootView;
            List childViews;
            // Every leaf view of the row gets this holder as its click listener, so a tap on any
            // child opens the record. A row whose root is not a ViewGroup gets the listener on the
            // root alone; a null from collectLeafViews ends in a NullPointerException.
            if (this.rootView instanceof ViewGroup) {
                childViews = ImageUtils.collectLeafViews((ViewGroup)this.rootView, true);
                if (childViews == null) {
                    Intrinsics.throwNpe();
                }
            } else {
                childViews = CollectionsKt.listOf(this.rootView);
            }

            List clickableViews = childViews;
            Iterator iterator = clickableViews.iterator();

            while(iterator.hasNext()) {
                View v = (View)iterator.next();
                v.setOnClickListener(this);
            }

        }
    }
}
