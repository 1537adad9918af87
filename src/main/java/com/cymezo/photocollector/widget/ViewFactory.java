/*
 * Builds a PreviewView for the given context and returns it as a plain View.
 */
package com.cymezo.photocollector.widget;

import android.content.Context;
import android.view.View;

public final class ViewFactory {
    public static final View createPreviewView(Context c) {
        return new PreviewView(c);
    }
}
