/*
 * Defines the pair that drives the album list. A presenter loads records by search text or by day
 * from a paging cursor. A view receives the loading state, then either the records with their
 * total count and an overwrite flag, or an error.
 */
package com.cymezo.photocollector.album;

import java.util.Date;
import java.util.List;

public interface AlbumContract {
    public interface AlbumPresenter {
        void loadByContent(String content, long lastRecordId);

        void loadByDay(Date day, long lastRecordId);

        public static final class DefaultImpls {
            // Bit 0 of the mask means the day was left out and defaults to null.
            public static void loadByDay( AlbumContract.AlbumPresenter presenter, Date day, long lastRecordId, int mask, Object marker) {
                // A non-null marker means a super call, which this helper refuses.
                if (marker != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: loadByDay");
                } else {
                    if ((mask & 1) != 0) {
                        day = null;
                    }

                    presenter.loadByDay(day, lastRecordId);
                }
            }
        }
    }

    public interface AlbumView {
        void setLoading(boolean loading);

        void showAlbums( List<CollectRecord> records, int totalCount, boolean isOverwrite);

        void showLoadError();

        void showNoNetwork();
    }
}
