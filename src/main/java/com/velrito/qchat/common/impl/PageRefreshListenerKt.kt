/*
 * Extension for PageRefreshListener implementers; setupRefresh has an empty body, so calling it
 * has no effect.
 */
@file:JvmName("PageRefreshListenerKt")

package com.velrito.qchat.common.impl

fun PageRefreshListener.setupRefresh() {
}
