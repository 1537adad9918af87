/*
 * Stores one set of image spec parameters in the "spec_params_prefs" preferences file through a
 * PrefsStore locked on this class's KClass. The static block creates the single instance, whose
 * constructor needs App.Companion.getApp() to be available at that point. save writes seven keys
 * in turn. Width and height read back as -1, and the text values as null, when their keys are
 * absent.
 */
package com.cymezo.photocollector.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymezo.photocollector.main.App;

import kotlin.jvm.internal.Reflection;

public final class SpecParamsPrefs {
    public static SpecParamsPrefs INSTANCE;
    private static String prefsName;
    private static PrefsStore prefs;
    private static int defaultInt;
    private static final int unset = -1;

    static {
        prefsName = "spec_params_prefs";
        prefs = null;
        defaultInt = -1;
        new SpecParamsPrefs();
    }

    private SpecParamsPrefs() {
        INSTANCE = this;
        prefsName = "spec_params_prefs";
        App app = App.Companion.getApp();
        SharedPreferences sharedPreferences = app.getSharedPreferences(prefsName, Context.MODE_APPEND);
        prefs = new PrefsStore(sharedPreferences, Reflection.getOrCreateKotlinClass(SpecParamsPrefs.class));
        defaultInt = -1;
    }

    /**
     * A result of -1 means no width has been saved or the store was cleared.
     */
    public final int getWidth() {
        return prefs.readInt("width", defaultInt);
    }

    public final int getHeight() {
        return prefs.readInt("height", defaultInt);
    }

    private final void setWidth(int width) {
        prefs.writeInt("width", width);
    }

    private final void setHeight(int height) {
        prefs.writeInt("height", height);
    }

    private final void setRatios(String ratios) {
        prefs.writeString("ratios", ratios);
    }

    private final void setBgColor(String bgColor) {
        prefs.writeString("bgColor", bgColor);
    }

    private final void setFileMinSize(int fileMinSize) {
        prefs.writeInt("fileMinSize", fileMinSize);
    }

    private final void setFileMaxSize(int fileMaxSize) {
        prefs.writeInt("fileMaxSize", fileMaxSize);
    }

    private final void setPpi(int ppi) {
        prefs.writeInt("ppi", ppi);
    }

    /**
     * Each argument goes to its own key through its own apply, so the seven values are not one
     * commit.
     */
    public final void save(int width, int height, String ratios, String bgColor, int fileMinSize, int fileMaxSize, int ppi) {
        setWidth(width);
        setHeight(height);
        setRatios(ratios);
        setBgColor(bgColor);
        setFileMinSize(fileMinSize);
        setFileMaxSize(fileMaxSize);
        setPpi(ppi);
    }

    public final String getRatios() {
        return prefs.readString("ratios", null);
    }

    public final String getBgColor() {
        return prefs.readString("bgColor", null);
    }

    /**
     * Empties the file, so getWidth and getHeight return -1 and getRatios and getBgColor return
     * null.
     */
    public final void clear() {
        prefs.clearAll();
    }
}
