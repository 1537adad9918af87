package com.cymezo.photocollector.account;

import com.cymezo.photocollector.data.UserPrefs;

public final class SpecUtilKt {
    // Compares the stored collector id with its default value.
    public static final boolean isLoggedIn() {
        return UserPrefs.INSTANCE.getCollectorId() != UserPrefs.INSTANCE.getDefaultValue();
    }
}
