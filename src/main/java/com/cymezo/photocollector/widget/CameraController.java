/*
 * Camera operations for a widget: flash state, switching camera, readiness check, closing, and
 * capturing a picture to a file with a completion callback.
 */
package com.cymezo.photocollector.widget;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.File;

public interface CameraController {
    boolean getFlashEnabled();

    void setFlashEnabled(boolean enabled);

    void close();

    void switchCamera();

    boolean isReady();

    void takePicture(File file, Function1<? super File, Unit> callback);
}
