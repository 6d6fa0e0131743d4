package com.otaliastudios.cameraview;

/**
 * The controller QCameraView creates. It adds nothing to CameraController: QCameraView only needs
 * a controller of its own type built from the view's callbacks.
 */
class QCamera extends CameraController {

    QCamera(CameraView.CameraCallbacks callbacks) {
        super(callbacks);
    }
}
