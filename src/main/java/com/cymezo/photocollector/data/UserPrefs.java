/*
 * Stores collector and organisation details in the "user_prefs" preferences file through a
 * PrefsStore locked on this class's KClass. The single instance is built in the static block, and
 * its constructor calls App.Companion.getApp(), so the app object must exist by first use. save
 * writes eight keys one at a time. The getters return -1 for absent numeric ids and null for
 * absent text.
 */
package com.cymezo.photocollector.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.cymezo.photocollector.main.App;

import kotlin.jvm.internal.Reflection;

public final class UserPrefs {
    public static UserPrefs INSTANCE;
    private static String prefsName;
    private static PrefsStore prefs;
    private static long defaultLong;

    static {
        prefsName = "user_prefs";
        prefs = null;
        defaultLong = -1L;
        new UserPrefs();
    }

    private UserPrefs() {
        INSTANCE = this;
        prefsName = "user_prefs";
        App app = App.Companion.getApp();
        SharedPreferences sharedPreferences = app.getSharedPreferences(prefsName, Context.MODE_APPEND);
        prefs = new PrefsStore(sharedPreferences, Reflection.getOrCreateKotlinClass(UserPrefs.class));
        defaultLong = -1L;
    }

    /**
     * Exposes the -1 sentinel so callers can test a read against it, for example getCollectorId()
     * == getDefaultValue() after clear or before any save.
     */
    public final long getDefaultValue() {
        return defaultLong;
    }

    public final long getCollectorId() {
        // Key names mix snake case and camel case; a getter must use exactly the string its setter
        // wrote, as "collector_id" does here.
        return prefs.readLong("collector_id", defaultLong);
    }

    private final void setCollectorId(long id) {
        prefs.writeLong("collector_id", id);
    }

    private final void setCollectorAccount(String account) {
        prefs.writeString("collector_account", account);
    }

    private final void setCollectorName(String name) {
        prefs.writeString("collector_name", name);
    }

    private final void setAppTitle(String title) {
        prefs.writeString("appTitle", title);
    }

    private final void setMainOrgId(long organizationId) {
        prefs.writeLong("mainOrgId", organizationId);
    }

    private final void setSubOrgId(long id) {
        prefs.writeLong("subOrgId", id);
    }

    private final void setSubOrgName(String name) {
        prefs.writeString("subOrgName", name);
    }

    private final void setDefaultIdCodeBeginning(String beginning) {
        prefs.writeString("defaultIdCodeBeginning", beginning);
    }

    /**
     * Writes the eight values in argument order, each with its own apply, so they are not
     * committed together.
     */
    public final void save(long id, String collectorAccount, String collectorName, String appTitle, long mainOrgId, long subOrgId, String subOrgName, String defaultIdCodeBeginning) {
        setCollectorId(id);
        setCollectorAccount(collectorAccount);
        setCollectorName(collectorName);
        setAppTitle(appTitle);
        setMainOrgId(mainOrgId);
        setSubOrgId(subOrgId);
        setSubOrgName(subOrgName);
        setDefaultIdCodeBeginning(defaultIdCodeBeginning);
    }

    public final String getCollectorName() {
        return prefs.readString("collector_name", null);
    }

    public final String getAppTitle() {
        return prefs.readString("appTitle", null);
    }

    public final long getMainOrgId() {
        return prefs.readLong("mainOrgId", defaultLong);
    }

    public final long getSubOrgId() {
        return prefs.readLong("subOrgId", defaultLong);
    }

    public final String getSubOrgName() {
        return prefs.readString("subOrgName", null);
    }

    public final String getDefaultIdCodeBeginning() {
        return prefs.readString("defaultIdCodeBeginning", null);
    }

    /**
     * Removes every key, so the id getters return -1 and the text getters return null.
     */
    public final void clear() {
        prefs.clearAll();
    }
}
