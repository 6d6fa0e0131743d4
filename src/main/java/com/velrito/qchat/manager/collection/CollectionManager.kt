/*
 * Saves and removes the user's collected messages, voice-image content and moments. Each
 * collection overload turns its source into a JSON snapshot, builds a CollectionModel and passes
 * it to add. add uploads the full local list plus the new item, and writes the local row only
 * after the server accepts it. Deletion also uploads the list without the item, then deletes
 * locally. sync replaces every local row with a given list, and reads go straight to the account
 * database.
 */
package com.velrito.qchat.manager.collection

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.database.AccountDatabase
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.deleteAllCollections
import com.velrito.qchat.database.deleteCollectionByCollectionId
import com.velrito.qchat.database.getAllCollections
import com.velrito.qchat.database.getCollection
import com.velrito.qchat.database.getCollections
import com.velrito.qchat.database.insert
import com.velrito.qchat.manager.account.ConfigScenesType
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.update
import com.velrito.qchat.voiceimg.model.VIContentModel

import java.util.UUID

import org.greenrobot.eventbus.EventBus

class CollectionManager(private val id: String) {
    /**
     * Resolved once at construction, so the !! throws if no account database is open when the
     * manager is created.
     */
    private val db: AccountDatabase =
        Database.INSTANCE.account!!

    fun collection(message: MessageModel, completion: (success: Boolean, error: String?) -> Unit) {
        val snapshot = GsonParser.toJson(message)
        // If the JSON comes back empty, the call fails before any upload is made.
        if (snapshot.isEmpty()) {
            completion(false, "收藏生成失败")
            return
        }
        val collection = CollectionModel()
        collection.type = CollectionType.MESSAGE
        collection.sender = message.sender
        collection.snapshot = snapshot
        // targetId links the collection to the message, which lets getCollectionByTargetId and
        // deleteByTargetId find it.
        collection.targetId = message.id
        add(collection, completion)
    }

    fun collection(
        viContent: VIContentModel,
        sender: String?,
        completion: (success: Boolean, error: String?) -> Unit
    ) {
        val snapshot = GsonParser.toJson(viContent)
        if (snapshot.isEmpty()) {
            completion(false, "收藏生成失败")
            return
        }
        // Unlike the other two overloads, this one leaves targetId null.
        val collection = CollectionModel()
        collection.type = CollectionType.VI_CONTENT
        collection.sender = sender
        collection.snapshot = snapshot
        add(collection, completion)
    }

    fun collection(
        moment: CircleMomentModel,
        completion: (success: Boolean, error: String?) -> Unit
    ) {
        // Only id, circleId, sender, createdTime, text and contents are copied into a fresh model,
        // so the moment's other fields stay out of the snapshot.
        val model = CircleMomentModel()
        model.id = moment.id
        model.circleId = moment.circleId
        model.sender = moment.sender
        model.createdTime = moment.createdTime
        model.text = moment.text
        model.contents = moment.contents
        val snapshot = GsonParser.toJson(model)
        if (snapshot.isEmpty()) {
            completion(false, "收藏生成失败")
            return
        }
        val collection = CollectionModel()
        collection.type = CollectionType.MOMENT
        collection.sender = model.sender
        collection.snapshot = snapshot
        collection.targetId = model.id
        add(collection, completion)
    }

    private
    /**
     * The new item gets its id and time before it is put in the uploaded list, so the server copy
     * and the local row share them.
     */
    fun add(collection: CollectionModel, completion: (success: Boolean, error: String?) -> Unit) {
        collection.id = UUID.randomUUID().toString()
        collection.createdTime = System.currentTimeMillis()
        // update receives every local collection plus the new one, not just the new item.
        val collections = getAllCollections()
        collections.add(collection)
        ApiHelper.INSTANCE.update(collections) { result, error ->
            val success = (result == ApiResult.SUCCESSFUL)
            if (success) {
                // The local insert and the count increase happen only on success, so a failed
                // upload leaves nothing stored locally.
                db.insert(listOf(collection))
                configManager.addCount(ConfigScenesType.COLLECTION)
            }
            completion(success, error)
        }
    }

    fun deleteByCollectionId(
        collectionId: String,
        completion: (success: Boolean, error: String?) -> Unit,
    ) {
        val collections = getAllCollections()
        // removed is false when no local item has this id, and the list is then uploaded
        // unchanged.
        val removed = collections.removeAll {
            it.id == collectionId
        }
        ApiHelper.INSTANCE.update(collections) { result, error ->
            val success = (result == ApiResult.SUCCESSFUL)
            if (success) {
                db.deleteCollectionByCollectionId(collectionId)
                // The local delete runs on any success, but the count drops only if an item was
                // actually removed, so an unknown id never lowers it.
                if (removed) {
                    configManager.deleteCount(ConfigScenesType.COLLECTION)
                }
            }
            // This is posted even when the upload fails, and it comes before completion.
            EventBus.getDefault().post(Event(EVENT_COLLECTION_CHANGED))
            completion(success, error)
        }
    }

    fun deleteByTargetId(
        targetId: String,
        completion: (success: Boolean, error: String?) -> Unit,
    ) {
        val collection = db.getCollection(targetId)
        if (collection != null) {
            this.deleteByCollectionId(collectionId = collection.id, completion = completion)
        } else {
            // A target with no collection is reported as success, with no upload.
            completion(true, null)
        }
    }

    /**
     * The list is mutable because add and deleteByCollectionId change it before uploading.
     */
    fun getAllCollections(): MutableList<CollectionModel> {
        return db.getAllCollections()
    }

    fun getCollectionByTargetId(targetId: String): CollectionModel? {
        return db.getCollection(targetId)
    }

    fun searchCollections(
        text: String,
        count: Int = 50,
        offset: Int = 0,
    ): List<CollectionModel>? {
        // With the defaults, this returns the first 50 matches for text.
        return db.getCollections(text, count, offset)
    }

    fun sync(collections: List<CollectionModel>?) {
        // All rows are cleared first, so a null list leaves the table empty. The configManager
        // count is not touched here.
        db.deleteAllCollections()
        if (collections != null) {
            db.insert(collections)
        }
    }

    fun deinit() {
    }

    companion object {
        const val EVENT_COLLECTION_CHANGED = "event_collection_changed"
    }
}
