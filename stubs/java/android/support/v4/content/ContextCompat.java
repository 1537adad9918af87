// Stand-in for the support library's ContextCompat: hands each call on to the Context.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }

    /**
     * Needs API 24; the support class also covers older levels.
     */
    public static File getDataDir(Context context) {
        return context.getDataDir();
    }
}
