/*
 * The privacy states that PrivacyManager posts with its mode-changed event.
 */
package com.velrito.qchat.manager.account

enum class PrivacyStatus {
    NONE,
    PRIVACY,
    MASK
}
