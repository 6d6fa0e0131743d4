/*
 * Substring searches over the account's stored messages, friends, voice images, circles, moments
 * and collections, each matching one or more fields of a single ObjectBox box. Every function
 * builds a query, sorts it (by time descending, or by name descending for friends), reads one page
 * with find(offset, limit) and maps each entity to its model in a fresh list. Paging counts rows:
 * with the default limit 30, offset 0 returns hits 1 to 30 and offset 30 returns hits 31 to 60.
 * Friend search is the only one that reads shared state, the privacy status from privacyManager,
 * and uses it to choose between two queries.
 */
package com.velrito.qchat.database

import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.chat.model.Message_
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.circle.CircleMoment_
import com.velrito.qchat.circle.Circle_
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.Friend_
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.PrivacyStatus
import com.velrito.qchat.manager.collection.CollectionModel
import com.velrito.qchat.manager.collection.Collection_
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.model.Voiceimg_

/**
 * A message can match only if its type is not -1, destroy is 0, and it is neither urgent nor
 * anonymous; hits come newest first by sendTime.
 */
fun AccountDatabase.searchMessage(text: String, offset: Int = 0, limit: Int = 30): MutableList<MessageModel> {
    val list = mutableListOf<MessageModel>()
    messageBox
            .query()
            .contains(Message_.content, text)
            .notEqual(Message_.type, -1)
            .equal(Message_.destroy, 0)
            .equal(Message_.urgent, false)
            .equal(Message_.anonymous, false)
            .orderDesc(Message_.sendTime)
            .build()
            .find(offset.toLong(), limit.toLong()).forEach {
                // A page with no hits yields an empty list, not null.
                list.add(it.toModel())
            }

    return list
}

/**
 * A friend matches when its name, remark or id contains the text, and results are sorted by name
 * in descending order.
 */
fun AccountDatabase.searchFriend(text: String, offset: Int = 0, limit: Int = 30): MutableList<FriendModel> {
    val list = mutableListOf<FriendModel>()
    // Friends with any privacy value are searchable unless masked (as PrivacyManager.isPrivacy);
    // in MASK status the query below also requires privacy 0.
    if (privacyManager.privacyStatus != PrivacyStatus.MASK) {
        // Both branches use the same three-way OR match and differ only in the privacy filter.
        friendBox
                .query()
                .contains(Friend_.name, text).or().contains(Friend_.remark, text).or().contains(Friend_.id, text)
                .orderDesc(Friend_.name)
                .build()
                .find(offset.toLong(), limit.toLong()).forEach {
                    list.add(it.toModel())
                }

    } else {
        friendBox
                .query()
                .contains(Friend_.name, text).or().contains(Friend_.remark, text).or().contains(Friend_.id, text)
                .equal(Friend_.privacy, 0)
                .orderDesc(Friend_.name)
                .build()
                .find(offset.toLong(), limit.toLong()).forEach {
                    list.add(it.toModel())
                }

    }

    return list
}

/**
 * Voice images match only on their text field, newest createdTime first.
 */
fun AccountDatabase.searchVoiceimg(text: String, offset: Int = 0, limit: Int = 30): MutableList<VoiceimgModel> {
    val list = mutableListOf<VoiceimgModel>()
    voiceimgBox
            .query()
            .contains(Voiceimg_.text, text)
            .orderDesc(Voiceimg_.createdTime)
            .build()
            .find(offset.toLong(), limit.toLong()).forEach {
                list.add(it.toModel())
            }

    return list
}

/**
 * Circles match on name or creator, newest first.
 */
fun AccountDatabase.searchCircle(text: String, offset: Int = 0, limit: Int = 30): MutableList<CircleModel> {
    val list = mutableListOf<CircleModel>()
    circleBox
            .query()
            .contains(Circle_.name, text).or().contains(Circle_.creator, text)
            .orderDesc(Circle_.createdTime)
            .build()
            .find(offset.toLong(), limit.toLong()).forEach {
                list.add(it.toModel())
            }

    return list
}

/**
 * Moments match on their text or sender, newest first.
 */
fun AccountDatabase.searchMoment(text: String, offset: Int = 0, limit: Int = 30): MutableList<CircleMomentModel> {
    val list = mutableListOf<CircleMomentModel>()
    circleMomentBox
            .query()
            .contains(CircleMoment_.text, text).or().contains(CircleMoment_.sender, text)
            .orderDesc(CircleMoment_.createdTime)
            .build()
            .find(offset.toLong(), limit.toLong()).forEach {
                list.add(it.toModel())
            }

    return list
}

/**
 * Collections match on the snapshot or sender, newest first.
 */
fun AccountDatabase.searchCollection(text: String, offset: Int = 0, limit: Int = 30): MutableList<CollectionModel> {
    val list = mutableListOf<CollectionModel>()
    collectionBox
            .query()
            .contains(Collection_.snapshot, text).or().contains(Collection_.sender, text)
            .orderDesc(Collection_.createdTime)
            .build()
            .find(offset.toLong(), limit.toLong()).forEach {
                list.add(it.toModel())
            }

    return list
}
