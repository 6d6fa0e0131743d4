/*
 * Integer privacy levels; InviteSendingActivity compares a friend's level against PRIVACY.
 */
package com.velrito.qchat.friend

object PrivacyLevel {
    const val NORMAL = 0
    const val PRIVACY = 1
}
