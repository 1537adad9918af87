/*
 * Loads album pages on a background thread and reports them to an AlbumView on the main thread.
 * Both load methods share one loadThread field, and a call made while that thread is alive is
 * dropped. Otherwise the method checks storage readiness, captures the collector id and starts a
 * thread that fetches JSON through ApiClient, passes it through the shared ResponseHandler and
 * parses each entry with AlbumRecordParser. Results and failures come back through
 * runOnMainThread, which turns loading off before calling the view. The day loader turns loading
 * on first and asks for an overwrite only at the first-page cursor; the search loader always
 * appends.
 */
package com.cymezo.photocollector.album;

import android.os.Handler;
import android.os.Looper;

import com.cymezo.photocollector.api.ApiClient;
import com.cymezo.photocollector.data.UserPrefs;
import com.cymezo.photocollector.util.Logger;
import com.cymezo.photocollector.util.PhotoUtilKt;
import com.cymezo.photocollector.util.ResponseHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

final class AlbumDataLoader implements AlbumContract.AlbumPresenter {
    /**
     * The last started worker. Both load methods read it to refuse a new load while it runs, and
     * each load that starts replaces it.
     */
    private Thread loadThread;
    private final AlbumContract.AlbumView view;
    /**
     * Main-looper handler used for every view callback from the worker; it is also given to
     * ResponseHandler.
     */
    private final Handler handler;
    private final ResponseHandler responseHandler;
    public static final AlbumDataLoader.Companion companion = new AlbumDataLoader.Companion((DefaultConstructorMarker)null);
    private static final String tag;

    private final void runOnMainThread( final Function0 action) {
        // Loading is cleared in the same message just before the action, so each result or error
        // posted this way also ends the loading state without a call of its own.
        this.handler.post((Runnable)(new Runnable() {
            @Override
            public final void run() {
                AlbumDataLoader.access$getView$p(AlbumDataLoader.this).setLoading(false);
                action.invoke();
            }
        }));
    }

    @Override
    public void loadByContent( final String content,  final long lastRecordId) {
        Intrinsics.checkParameterIsNotNull(content, "content");
        // A thread that is still alive makes the method return here, so overlapping requests are
        // dropped rather than queued. A finished thread does not block a new load. Since both
        // methods share this field, a running search also blocks a day load, and the other way
        // round.
        if (!(this.loadThread != null)) {
            ;
        } else {
            Thread thread = this.loadThread;
            if (thread == null) {
                Intrinsics.throwNpe();
            }

            if (thread.isAlive()) {
                return;
            }
        }

        // When storage is not ready, showNoNetwork is posted through the handler and no thread
        // starts.
        if (!PhotoUtilKt.isStorageReady()) {
            this.handler.post((Runnable)(new Runnable() {
                @Override
                public final void run() {
                    AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showNoNetwork();
                }
            }));
        } else {
            // Read on the caller's thread before the worker starts, so the request uses the id
            // current at call time.
            final long collectorId = UserPrefs.INSTANCE.getCollectorId();
            this.loadThread = new Thread((Runnable)(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The reply from searchInAlbum goes through parseResponse. A null result
                        // raises a NullPointerException here, which the catch below turns into
                        // showLoadError.
                        JSONObject resp = AlbumDataLoader.access$getResponseHandler$p(AlbumDataLoader.this).parseResponse(ApiClient.instance.searchInAlbum(collectorId, content, lastRecordId));
                        if (resp == null) {
                            Intrinsics.throwNpe();
                        }

                        JSONObject albumResp = resp;
                        // album_quantity is passed to the view as the total count. A missing key
                        // throws JSONException and goes to the catch.
                        final int albumQuantity = albumResp.getInt("album_quantity");
                        final JSONArray jAlbumList = albumResp.getJSONArray("album_list");
                        // For a list of 3 entries the range is 0..2. An empty list gives 0..-1, so
                        // the loop makes no records and an empty page reaches the view.
                        Iterable indices = (Iterable)(new IntRange(0, jAlbumList.length() - 1));
                        Collection list = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10)));
                        Iterator indexIterator = indices.iterator();

                        while(indexIterator.hasNext()) {
                            int it = ((IntIterator)indexIterator).nextInt();
                            JSONObject jAlbum = jAlbumList.getJSONObject(it);
                            Intrinsics.checkExpressionValueIsNotNull(jAlbum, "jAlbumList.getJSONObject(it)");
                            // A failing entry throws out of the loop, so the whole page is dropped
                            // and the catch reports an error; no partial page is shown.
                            CollectRecord record = AlbumRecordParser.parse(jAlbum);
                            list.add(record);
                        }

                        final List albums = (List)list;
                        AlbumDataLoader.access$runOnMainThread(AlbumDataLoader.this, (Function0)(new Function0() {
                            @Override
                            public Object invoke() {
                                this.showAlbums();
                                return Unit.INSTANCE;
                            }

                            public final void showAlbums() {
                                // Search results are always appended to the current list, with
                                // album_quantity as the total.
                                AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showAlbums(albums, albumQuantity, false);
                            }
                        }));
                    } catch (Exception e) {
                        Logger.Companion logger = Logger.Companion;
                        String tagName = AlbumDataLoader.Companion.access$getTag$p(AlbumDataLoader.companion);
                        Intrinsics.checkExpressionValueIsNotNull(tagName, "TAG");
                        // Any exception from the request, the JSON keys or a record parse is
                        // logged under the class tag with an empty message, then shown as a load
                        // error on the main thread.
                        logger.error(tagName, "", (Throwable)e);
                        AlbumDataLoader.access$runOnMainThread(AlbumDataLoader.this, (Function0)(new Function0() {
                            @Override
                            public Object invoke() {
                                this.showLoadError();
                                return Unit.INSTANCE;
                            }

                            public final void showLoadError() {
                                AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showLoadError();
                            }
                        }));
                    }

                }
            }));
            Thread thread = this.loadThread;
            if (thread == null) {
                Intrinsics.throwNpe();
            }

            thread.start();
        }
    }

    @Override
    public void loadByDay( final Date date,  final long lastRecordId) {
        if (!(this.loadThread != null)) {
            ;
        } else {
            Thread thread = this.loadThread;
            if (thread == null) {
                Intrinsics.throwNpe();
            }

            if (thread.isAlive()) {
                return;
            }
        }

        // Unlike the search path, showNoNetwork and setLoading(true) are called directly on the
        // caller's thread rather than posted.
        if (!PhotoUtilKt.isStorageReady()) {
            this.view.showNoNetwork();
        } else {
            // Loading turns on before the thread starts. Every exit of the worker, whether
            // success, null response or exception, ends it through runOnMainThread.
            this.view.setLoading(true);
            final long collectorId = UserPrefs.INSTANCE.getCollectorId();
            this.loadThread = new Thread((Runnable)(new Runnable() {
                @Override
                public final void run() {
                    try {
                        String dayStr;
                        // A null day, such as the default from DefaultImpls, asks for every date
                        // with the literal all_date. Otherwise the date is formatted with
                        // getDayFormat.
                        if (date != null) {
                            dayStr = PhotoUtilKt.getDayFormat().format(date);
                        } else {
                            dayStr = "all_date";
                        }

                        ResponseHandler responseHandler = AlbumDataLoader.access$getResponseHandler$p(AlbumDataLoader.this);
                        ApiClient api = ApiClient.instance;
                        long id = collectorId;
                        Intrinsics.checkExpressionValueIsNotNull(dayStr, "dayStr");
                        // getAlbum receives the collector id, the day string and the cursor. Its
                        // reply goes through the same parseResponse as the search path.
                        JSONObject resp = responseHandler.parseResponse(api.getAlbum(id, dayStr, lastRecordId));
                        // Here a null parsed response is reported as a load error directly,
                        // without going through the exception path or logging.
                        if (resp != null) {
                            final int albumQuantity = resp.getInt("album_quantity");
                            JSONArray jAlbumList = resp.getJSONArray("album_list");
                            Iterable indices = (Iterable)(new IntRange(0, jAlbumList.length() - 1));
                            Collection records = (Collection)(new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10)));
                            Iterator indexIterator = indices.iterator();

                            while(indexIterator.hasNext()) {
                                int it = ((IntIterator)indexIterator).nextInt();
                                JSONObject jAlbum = jAlbumList.getJSONObject(it);
                                Intrinsics.checkExpressionValueIsNotNull(jAlbum, "albumList.getJSONObject(it)");
                                CollectRecord record = AlbumRecordParser.parse(jAlbum);
                                records.add(record);
                            }

                            final List list = (List)records;
                            AlbumDataLoader.access$runOnMainThread(AlbumDataLoader.this, (Function0)(new Function0() {
                                @Override
                                public Object invoke() {
                                    this.showAlbums();
                                    return Unit.INSTANCE;
                                }

                                public final void showAlbums() {
                                    // Replaces the list only when the cursor equals
                                    // getFirstPageCursor(). That is the value
                                    // AlbumAdapter.getLastRecordId returns for an empty list, so
                                    // later pages append.
                                    AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showAlbums(list, albumQuantity, lastRecordId == PhotoUtilKt.getFirstPageCursor());
                                }
                            }));
                        } else {
                            AlbumDataLoader.access$runOnMainThread(AlbumDataLoader.this, (Function0)(new Function0() {
                                @Override
                                public Object invoke() {
                                    this.showLoadError();
                                    return Unit.INSTANCE;
                                }

                                public final void showLoadError() {
                                    AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showLoadError();
                                }
                            }));
                        }
                    } catch (Exception e) {
                        Logger.Companion logger = Logger.Companion;
                        String tagName = AlbumDataLoader.Companion.access$getTag$p(AlbumDataLoader.companion);
                        Intrinsics.checkExpressionValueIsNotNull(tagName, "TAG");
                        logger.error(tagName, "", (Throwable)e);
                        AlbumDataLoader.access$runOnMainThread(AlbumDataLoader.this, (Function0)(new Function0() {
                            @Override
                            public Object invoke() {
                                this.showLoadError();
                                return Unit.INSTANCE;
                            }

                            public final void showLoadError() {
                                AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showLoadError();
                            }
                        }));
                    }

                }
            }));
            Thread thread = this.loadThread;
            if (thread == null) {
                Intrinsics.throwNpe();
            }

            thread.start();
        }
    }

    public AlbumDataLoader( AlbumContract.AlbumView v) {
        super();
        this.view = v;
        Looper mainLooper = Looper.getMainLooper();
        this.handler = new Handler(mainLooper);
        final Function0 reportLoadError = (Function0)(new Function0() {
            @Override
            public Object invoke() {
                this.showLoadError();
                return Unit.INSTANCE;
            }

            public final void showLoadError() {
                AlbumDataLoader.access$getView$p(AlbumDataLoader.this).showLoadError();
            }
        });
        String tagName = AlbumDataLoader.Companion.access$getTag$p(this.companion);
        // ResponseHandler gets the main handler, a callback that calls the view's showLoadError,
        // and the class tag.
        this.responseHandler = new ResponseHandler(this.handler, reportLoadError, tagName);
    }

    /**
     * These static accessors let the anonymous Runnable and Function0 classes reach the loader's
     * private view, responseHandler, runOnMainThread and tag.
     */
    public static final ResponseHandler access$getResponseHandler$p( AlbumDataLoader loader) {
        return loader.responseHandler;
    }

    public static final AlbumContract.AlbumView access$getView$p( AlbumDataLoader loader) {
        return loader.view;
    }

    public static final void access$runOnMainThread( AlbumDataLoader loader, Function0 action) {
        loader.runOnMainThread(action);
    }

    public static final String access$getTag$cp() {
        return tag;
    }

    static {
        String simpleName = AlbumDataLoader.class.getSimpleName();
        tag = simpleName;
    }

    /**
     * Holds the class tag used in log calls and passed to ResponseHandler.
     */
    public static final class Companion {
        private final String getTag() {
            return AlbumDataLoader.access$getTag$cp();
        }

        public static final String access$getTag$p( Companion companion) {
            return companion.getTag();
        }

        private Companion() {
        }

        public Companion( DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
