/*
 * Holds a current friend and a way to redeliver its info.
 */
package com.velrito.qchat.friend

interface FriendListener {

    var friend: FriendModel?

    fun reloadFriendInfo()

}
