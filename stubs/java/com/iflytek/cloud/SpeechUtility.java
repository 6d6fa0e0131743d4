/*
 * Stand-in for the unserved iFlytek MSC speech SDK (com.iflytek.cloud): only the members this app
 * calls. There is no speech service; see SpeechRecognizer for what happens instead.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    /** Creates the process-wide utility (once) and returns it; the parameters are not used. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
