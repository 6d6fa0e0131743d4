package com.velrito.qchat.common.impl;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default request options type that {@link GlideRequests} stores (what Glide's annotation
 * processor makes for {@link QChatGlideModule}).
 */
public final class GlideOptions extends RequestOptions {
}
