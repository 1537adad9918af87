/*
 * Resolves three fixed locations once, in a static initializer: a photo folder under the shared
 * Pictures directory, a search_history file in the app's data directory, and the app cache
 * directory. ensureFiles creates the folder and an empty history file when they are absent.
 */
package com.cymezo.photocollector.main;

import kotlin.jvm.internal.Intrinsics;

import android.os.Environment;
import android.support.v4.content.ContextCompat;

import java.io.File;

public final class AppStorage {
    private static final File cacheDir;
    private static final File photoDir;
    private static final File searchHistoryFile;

    static {
        photoDir = new File(Environment.getExternalStoragePublicDirectory("Pictures"), "证照采集星");
        // App.Companion.getApp must already return the instance when this class first loads, as
        // App.onCreate ensures before it calls ensureFiles. If it is null, throwNpe raises a
        // NullPointerException and class initialisation fails.
        App app = App.Companion.getApp();
        if (app == null) {
            Intrinsics.throwNpe();
        }
        File internalStorageDir = ContextCompat.getDataDir(app);
        searchHistoryFile = new File(internalStorageDir, "search_history");
        App cacheApp = App.Companion.getApp();
        if (cacheApp == null) {
            Intrinsics.throwNpe();
        }
        File cacheDirectory = cacheApp.getCacheDir();
        Intrinsics.checkExpressionValueIsNotNull(cacheDirectory, "App.singleton()!!.cacheDir");
        cacheDir = cacheDirectory;
    }

    /**
     * Any throwable, including a checked IOException from createNewFile, is rethrown unchanged
     * through sneakyThrow, so callers receive the original exception without a throws clause.
     */
    public static final void ensureFiles() {
        try {
            if (!photoDir.exists()) {
                photoDir.mkdir();
            }
            if (!searchHistoryFile.exists()) {
                searchHistoryFile.createNewFile();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final File getPhotoDir() {
        return photoDir;
    }

    public static final File getSearchHistoryFile() {
        return searchHistoryFile;
    }

    public static final File getCacheDir() {
        return cacheDir;
    }
}
