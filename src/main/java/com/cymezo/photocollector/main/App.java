/*
 * Keeps a process-wide reference to the Application so code without a Context can reach it, and
 * prepares storage at startup. onCreate stores the first instance under the companion's lock and
 * then calls AppStorage.ensureFiles. AppStorage's static setup reads that reference, so the store
 * must happen first.
 */
package com.cymezo.photocollector.main;

import kotlin.jvm.internal.DefaultConstructorMarker;

import android.app.Application;

public final class App extends Application {
    /**
     * Null until onCreate runs; other classes read it through Companion.getApp.
     */
    private static App instance;
    public static final AppCompanion Companion = new AppCompanion(null);

    public static final class AppCompanion {
        private AppCompanion() {
        }

        public AppCompanion(DefaultConstructorMarker marker) {
            this();
        }

        private final App readApp() {
            return App.getInstance();
        }

        private final void storeApp(App app) {
            App.setInstance(app);
        }

        public static final App getAppInstance(AppCompanion companion) {
            return companion.readApp();
        }

        public static final void setAppInstance(AppCompanion companion, App app) {
            companion.storeApp(app);
        }

        public final App getApp() {
            return readApp();
        }
    }

    public static final App getInstance() {
        return instance;
    }

    public static final void setInstance(App app) {
        instance = app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The unlocked check skips the lock once the reference is set. The check inside the lock
        // stops a second caller from overwriting the first instance.
        if (AppCompanion.getAppInstance(Companion) == null) {
            AppCompanion appCompanion = Companion;
            synchronized (appCompanion) {
                if (AppCompanion.getAppInstance(appCompanion) == null) {
                    AppCompanion.setAppInstance(appCompanion, this);
                }
            }
        }
        AppStorage.ensureFiles();
    }
}
