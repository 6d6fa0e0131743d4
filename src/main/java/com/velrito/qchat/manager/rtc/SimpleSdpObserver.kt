/*
 * Gives every SdpObserver callback an empty body, so subclasses override only the callbacks they
 * need and any callback left alone, failures included, is ignored.
 */
package com.velrito.qchat.manager.rtc

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

abstract class SimpleSdpObserver : SdpObserver {
    override fun onSetSuccess() {

    }

    override fun onSetFailure(e: String?) {

    }

    override fun onCreateSuccess(sdp: SessionDescription?) {

    }

    override fun onCreateFailure(e: String?) {

    }
}
