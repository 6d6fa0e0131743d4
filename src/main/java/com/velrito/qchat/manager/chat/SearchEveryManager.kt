/*
 * Runs text searches against the account database on a background thread and hands results to a
 * callback on the UI thread. searchEverywhere steps through categories in a chosen order, runs
 * each category's database search and collects the hits by category; searchVoiceimg and
 * searchMoment each search one category. All three use the database taken once at construction.
 */
package com.velrito.qchat.manager.chat

import com.velrito.qchat.circle.CircleMomentModel
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.searchCollection
import com.velrito.qchat.database.searchCircle
import com.velrito.qchat.database.searchFriend
import com.velrito.qchat.database.searchMessage
import com.velrito.qchat.database.searchMoment
import com.velrito.qchat.database.searchVoiceimg
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SearchEveryManager(private val id: String) {
    /**
     * Requires an open account database: construction throws if Database.INSTANCE.account is null.
     */
    private val db = Database.INSTANCE.account!!

    fun deinit() {
    }

    /**
     * Search order used when no sort is passed; its positions decide the key order of the result
     * map.
     */
    private val defaultSort = arrayListOf(SearchEveryType.FRIEND, SearchEveryType.CIRCLE, SearchEveryType.MESSAGE,
            SearchEveryType.VOICEIMG, SearchEveryType.MOMENT, SearchEveryType.COLLECTION)

    /** 搜索的顺序 [sort], 未指定[sort]时使用默认顺序并将[first]置为首位 */
    fun searchEverywhere(text: String, sort: List<SearchEveryType>?, first: SearchEveryType?,
                         completion: (Map<SearchEveryType, List<Any>>) -> Unit) {
        // Insertion-ordered, so the map given to completion lists categories in the order they
        // were searched.
        val list: LinkedHashMap<SearchEveryType, List<Any>> = LinkedHashMap()

        doAsync {
            // The order is copied, so with no sort given the shared defaultSort is left as it is
            // and a chosen first type applies to this call only.
            val list1 = ArrayList(sort ?: defaultSort)

            // The first type only reorders the default list and is ignored when an explicit sort
            // is given. Removing it before inserting avoids a duplicate: first = MESSAGE gives
            // MESSAGE, FRIEND, CIRCLE, VOICEIMG, MOMENT, COLLECTION.
            if (first != null && sort == null) {
                list1.remove(first)
                list1.add(0, first)
            }
            list1.forEach {
                when(it) {
                    SearchEveryType.FRIEND -> {
                        val list3 = db.searchFriend(text)
                        // Categories with no hits are left out, so the map may be empty.
                        if (!list3.isEmpty()) list.put(it, list3)
                    }
                    SearchEveryType.CIRCLE -> {
                        val list3 = db.searchCircle(text)
                        if (!list3.isEmpty()) list.put(it, list3)
                    }
                    SearchEveryType.MOMENT -> {
                        val list3 = db.searchMoment(text)
                        if (!list3.isEmpty()) list.put(it, list3)
                    }
                    SearchEveryType.VOICEIMG -> {
                        val list3 = db.searchVoiceimg(text)
                        if (!list3.isEmpty()) list.put(it, list3)
                    }
                    SearchEveryType.MESSAGE -> {
                        val list3 = db.searchMessage(text)
                        if (!list3.isEmpty()) list.put(it, list3)
                    }
                    SearchEveryType.COLLECTION -> {
                        val list3 = db.searchCollection(text)
                        if (!list3.isEmpty()) list.put(it, list3)
                    }
                }
            }
            // Only the callback is posted to the UI thread; all the database searches above run on
            // the background thread.
            uiThread {
                completion(list)
            }
        }
    }

    fun searchVoiceimg(text: String, completion: (List<VoiceimgModel>) -> Unit) {
        val list = ArrayList<VoiceimgModel>()

        doAsync {
            val list2 = db.searchVoiceimg(text)
            // The callback always gets a list, which is empty when nothing matches.
            if (!list2.isEmpty()) list.addAll(list2)
            uiThread {
                completion(list)
            }
        }
    }

    fun searchMoment(text: String, completion: (List<CircleMomentModel>) -> Unit) {
        val list = ArrayList<CircleMomentModel>()

        doAsync {
            val list2 = db.searchMoment(text)
            if (!list2.isEmpty()) list.addAll(list2)
            uiThread {
                completion(list)
            }
        }
    }
}
