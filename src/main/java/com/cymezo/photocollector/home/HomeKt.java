/*
 * Holds one fixed string, "home.kt", returned by getFileName.
 */
package com.cymezo.photocollector.home;

public final class HomeKt {
    private static String fileName = "home.kt";

    public static final String getFileName() {
        return fileName;
    }
}
