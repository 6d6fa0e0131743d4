/*
 * Camera view that works like CameraView, except that the controller it creates is a QCamera.
 */
package com.otaliastudios.cameraview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

public class QCameraView extends CameraView {

    public QCameraView(@NonNull Context context) {
        super(context);
    }

    public QCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Supplies the controller the base view uses: a QCamera wired to the callbacks passed in.
     */
    @Override
    protected CameraController instantiateCameraController(CameraCallbacks callbacks) {
        return new QCamera(callbacks);
    }

}
