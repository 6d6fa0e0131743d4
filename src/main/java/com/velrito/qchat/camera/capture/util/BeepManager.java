package com.velrito.qchat.camera.capture.util;

import android.app.Activity;
import android.media.AudioManager;

/**
 * Sound settings of the scanner screen: while it is open the volume keys act on media volume.
 * The scanner itself plays no sound (CaptureActivity.handleDecode does not beep), so there is no
 * player to stop or free.
 */
public final class BeepManager {

    private Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Called when the scanner pauses; nothing is playing.
     */
    public synchronized void close() {
    }

    /**
     * Called when the scanner is destroyed; gives the volume keys back their default stream.
     */
    public synchronized void release() {
        if (activity != null) {
            activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            activity = null;
        }
    }
}
