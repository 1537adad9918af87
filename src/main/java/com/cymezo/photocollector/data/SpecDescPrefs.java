/*
 * Persists one set of spec description fields in the "spec_desc_prefs" preferences file through a
 * PrefsStore locked on this class's KClass. The static block builds the single instance, and the
 * constructor fetches App.Companion.getApp() at that moment, so the app object must already exist
 * when this class is first used. save writes the fields one key at a time. The getters read them
 * back by the same key strings, giving -1 for an absent spec id and null for absent text.
 */
package com.cymezo.photocollector.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymezo.photocollector.main.App;

import kotlin.jvm.internal.Reflection;

public final class SpecDescPrefs {
    public static SpecDescPrefs INSTANCE;
    private static String prefsName;
    private static PrefsStore prefs;
    private static long defaultSpecId;

    static {
        prefsName = "spec_desc_prefs";
        prefs = null;
        defaultSpecId = -1L;
        // Runs the constructor, which reassigns prefsName and defaultSpecId and replaces the null
        // prefs with the real store.
        new SpecDescPrefs();
    }

    private SpecDescPrefs() {
        INSTANCE = this;
        prefsName = "spec_desc_prefs";
        App app = App.Companion.getApp();
        SharedPreferences sharedPreferences = app.getSharedPreferences(prefsName, Context.MODE_APPEND);
        prefs = new PrefsStore(sharedPreferences, Reflection.getOrCreateKotlinClass(SpecDescPrefs.class));
        defaultSpecId = -1L;
    }

    public final long getSpecId() {
        return prefs.readLong("spec_id", defaultSpecId);
    }

    private final void setSpecId(long specId) {
        prefs.writeLong("spec_id", specId);
    }

    private final void setSpecName(String specName) {
        prefs.writeString("specName", specName);
    }

    private final void setPrintSizeDesc(String printSizeDesc) {
        prefs.writeString("printSizeDesc", printSizeDesc);
    }

    private final void setPixelSizeDesc(String pixelSizeDesc) {
        prefs.writeString("pixelSizeDesc", pixelSizeDesc);
    }

    private final void setFileSizeDesc(String fileSizeDesc) {
        prefs.writeString("fileSizeDesc", fileSizeDesc);
    }

    private final void setSolutionDesc(String solutionDesc) {
        prefs.writeString("solutionDesc", solutionDesc);
    }

    private final void setBgColorDesc(String bgColorDesc) {
        prefs.writeString("bgColorDesc", bgColorDesc);
    }

    private final void setOtherInfoDesc(String otherInfoDesc) {
        prefs.writeString("otherInfoDesc", otherInfoDesc);
    }

    /**
     * Each field is its own write, so the eight keys are not committed as a single unit.
     */
    public final void save(
            long specId,
            String specName,
            String printSizeDesc,
            String pixelSizeDesc,
            String fileSizeDesc,
            String solutionDesc,
            String bgColorDesc,
            String otherInfoDesc
    ) {
        setSpecId(specId);
        setSpecName(specName);
        setPrintSizeDesc(printSizeDesc);
        setPixelSizeDesc(pixelSizeDesc);
        setFileSizeDesc(fileSizeDesc);
        setSolutionDesc(solutionDesc);
        setBgColorDesc(bgColorDesc);
        setOtherInfoDesc(otherInfoDesc);
    }

    public final String getSpecName() {
        return prefs.readString("specName", null);
    }

    public final String getPixelSizeDesc() {
        return prefs.readString("pixelSizeDesc", null);
    }

    public final String getFileSizeDesc() {
        return prefs.readString("fileSizeDesc", null);
    }

    public final String getSolutionDesc() {
        return prefs.readString("solutionDesc", null);
    }

    public final String getBgColorDesc() {
        return prefs.readString("bgColorDesc", null);
    }

    public final String getOtherInfoDesc() {
        return prefs.readString("otherInfoDesc", null);
    }

    /**
     * Removes all keys, after which getSpecId returns -1 and every text getter returns null.
     */
    public final void clear() {
        prefs.clearAll();
    }
}
