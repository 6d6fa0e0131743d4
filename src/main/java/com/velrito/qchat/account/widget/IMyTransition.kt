/*
 * Lets widgets be told to run their enter and exit animations.
 */
package com.velrito.qchat.account.widget

interface IMyTransition {
    fun enterTransition()
    fun exitTransition()
}
