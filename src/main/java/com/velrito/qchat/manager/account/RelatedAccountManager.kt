/*
 * Keeps the linked-account group (one master, a list of slaves) for account id, saved as JSON in a
 * preference keyed by that id and loaded during construction. sync takes the server's model, or
 * makes a new one with id as master when given null. It then saves the model and posts
 * EVENT_ACCOUNT_GROUP_CHANGED. getAllAccounts flattens the current model for callers.
 */
package com.velrito.qchat.manager.account

import com.velrito.qchat.account.RelatedAccountModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.Preference
import com.velrito.qchat.common.util.GsonParser
import org.greenrobot.eventbus.EventBus

/**
 * 关联账号管理类
 */
class RelatedAccountManager(private val id: String) {
    var relatedAccount: RelatedAccountModel? = null
    private val master: String?
        get() {
            return relatedAccount?.master
        }
    private val slaves: List<String>?
        get() {
            return relatedAccount?.slaves
        }
    
    
    /**
     * Holds the JSON form of relatedAccount. It is written only by setRelatedAccount and read only
     * by loadRelatedAccount.
     */
    private var archiver by Preference(id, "relatedAccount", "")
    
    companion object {
        // 关联状态改变
        const val EVENT_ACCOUNT_GROUP_CHANGED = "event_account_group_changed"
    }
    
    /**
     * Master comes first, then slaves in stored order. The result is empty when nothing has been
     * loaded or synced.
     */
    fun getAllAccounts(): List<String> {
        val accounts = mutableListOf<String>()
        master?.let {
            accounts.add(it)
        }
        slaves?.let {
            accounts.addAll(it)
        }
        return accounts
    }
    
    fun sync(value: RelatedAccountModel?) {
        if (value != null) {
            relatedAccount = value
            // relatedAccount is the caller's value object itself, so adding id here also changes
            // the caller's slaves list.
            if (relatedAccount?.master != id) {// 主账号不用维护关联关系
                if (value.slaves != null) {
                    if (value.slaves?.contains(id) != true) {
                        relatedAccount?.slaves?.add(id)
                    }
                } else {
                    relatedAccount?.slaves = arrayListOf()
                    relatedAccount?.slaves?.add(id)
                }
            }
        } else {
            relatedAccount = RelatedAccountModel()
            relatedAccount?.master = id
        }
        
        setRelatedAccount()
        
        
        with(EventBus.getDefault()) {
            post(
                Event(
                    EVENT_ACCOUNT_GROUP_CHANGED
                )
            )
        }
    }
    
    private fun setRelatedAccount() {
        val account = relatedAccount
        if (account != null) {
            archiver = GsonParser.toJson(account)
        }
    }
    
    private fun loadRelatedAccount() {
        val account = GsonParser.fromJson(
            archiver,
            RelatedAccountModel::class.java
        )
        relatedAccount = account
    }
    
    /**
     * This block comes after the archiver declaration, so the preference delegate already exists
     * when loading reads it.
     */
    init {
        loadRelatedAccount()
    }
    
    fun deinit() {
    }
    
}
