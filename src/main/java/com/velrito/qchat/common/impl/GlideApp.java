package com.velrito.qchat.common.impl;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for the app's typed Glide API (what Glide's annotation processor makes for
 * {@link QChatGlideModule}; the processor does not run in this build).
 */
public final class GlideApp {

    private GlideApp() {
    }

    /**
     * The cast holds because GeneratedRequestManagerFactory makes every RequestManager a GlideRequests.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
