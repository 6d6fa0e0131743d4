/*
 * Opens one ObjectBox store per account, named by the account id under the app's database
 * directory, and exposes a Box for each stored entity type. Each Box is created from the shared
 * store on first access. After the properties are set up, init calls prepareDefaultData. deinit
 * releases the store and should be the last call on an instance.
 */
package com.velrito.qchat.database

import com.velrito.qchat.MyObjectBox
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.chat.model.Message
import com.velrito.qchat.chat.model.Session
import com.velrito.qchat.circle.Circle
import com.velrito.qchat.circle.CircleMoment
import com.velrito.qchat.common.getDbDir
import com.velrito.qchat.friend.Friend
import com.velrito.qchat.friend.FriendDetail
import com.velrito.qchat.friend.InviteRecord
import com.velrito.qchat.manager.collection.Collection
import com.velrito.qchat.manager.other.Refresh
import com.velrito.qchat.network.websocket.core.Request
import com.velrito.qchat.voiceimg.model.Voiceimg

import io.objectbox.Box
import io.objectbox.BoxStore

class AccountDatabase(val id: String) {
    /**
     * The store is built eagerly when the object is created, and the id names it, so each account
     * id maps to its own store in the same base directory.
     */
    internal val boxStore: BoxStore = MyObjectBox.builder().androidContext(QChatApplication.INSTANCE).baseDirectory(QChatApplication.INSTANCE.getDbDir()).name(id).build()

    /* Friends */
    internal val friendBox: Box<Friend> by lazy {
        boxStore.boxFor(Friend::class.java)
    }

    internal val friendDetailBox: Box<FriendDetail> by lazy {
        boxStore.boxFor(FriendDetail::class.java)
    }

    internal val inviteBox: Box<InviteRecord> by lazy {
        boxStore.boxFor(InviteRecord::class.java)
    }

    /* Requests */
    internal val requestBox: Box<Request> by lazy {
        boxStore.boxFor(Request::class.java)
    }

    /* Messages */
    internal val sessionBox: Box<Session> by lazy {
        boxStore.boxFor(Session::class.java)
    }

    internal val messageBox: Box<Message> by lazy {
        boxStore.boxFor(Message::class.java)
    }

    /* Circle */
    internal val circleBox: Box<Circle> by lazy {
        boxStore.boxFor(Circle::class.java)
    }

    internal val circleMomentBox: Box<CircleMoment> by lazy {
        boxStore.boxFor(CircleMoment::class.java)
    }

    /* Voiceimg */
    internal val voiceimgBox: Box<Voiceimg> by lazy {
        boxStore.boxFor(Voiceimg::class.java)
    }

    /* Manager */
    internal val collectionBox: Box<Collection> by lazy {
        boxStore.boxFor(Collection::class.java)
    }

    internal val refreshBox: Box<Refresh> by lazy {
        boxStore.boxFor(Refresh::class.java)
    }

    /**
     * This block comes after the property declarations, so boxStore is already built when
     * prepareDefaultData runs. Any Box it touches is created at that point.
     */
    init {
        prepareDefaultData()
    }

    fun deinit() {
        // Thread resources are released before the store is closed. No Box from this instance
        // should be used after close.
        boxStore.closeThreadResources()
        boxStore.close()
    }
}
