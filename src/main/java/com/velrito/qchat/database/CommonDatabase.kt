/*
 * Keeps saved login accounts in a separate ObjectBox store named "Common" in the app's database
 * directory. The store opens as soon as the class is constructed. Each method matches accounts by
 * their phone field and converts AccountModel to and from the stored entity.
 */
package com.velrito.qchat.database

import com.velrito.qchat.MyObjectBox
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.account.Account
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.account.Account_
import com.velrito.qchat.common.getDbDir
import io.objectbox.Box
import io.objectbox.BoxStore

class CommonDatabase {
    private val boxStore: BoxStore = MyObjectBox.builder()
            .androidContext(QChatApplication.INSTANCE)
            .baseDirectory(QChatApplication.INSTANCE.getDbDir())
            .name("Common")
            .build()
    /**
     * The box is created on first use and then reused.
     */
    private val accountBox: Box<Account> by lazy { boxStore.boxFor(Account::class.java) }

    fun insertOrReplace(model: AccountModel) {
        if (model.primaryKey == 0L) {
            // Reusing the stored key for this phone makes put overwrite that account instead of
            // adding a duplicate row.
            val query = accountBox.query().equal(Account_.phone, model.phone).build()
            model.primaryKey = query.property(Account_.primaryKey).findLong() ?: 0
        }
        accountBox.put(model.toEntity())
    }

    fun updateAccount(id: String, name: String, avatar: String) {
        // The id argument is matched against phone. Every account with that phone is changed, and
        // the changes are saved in one put.
        val accounts = accountBox.query().equal(Account_.phone, id).build().find()
        accounts.forEach {
            it.name = name
            it.avatar = avatar
        }
        accountBox.put(accounts)
    }

    fun updateAccount(id: String, searchMe: Boolean) {
        val accounts = accountBox.query().equal(Account_.phone, id).build().find()
        accounts.forEach {
            it.searchMe = searchMe
        }
        accountBox.put(accounts)
    }

    fun updateAccount(id: String, alipay: String?) {
        val accounts = accountBox.query().equal(Account_.phone, id).build().find()
        accounts.forEach {
            it.alipay = alipay
        }
        accountBox.put(accounts)
    }

    fun deleteAllAccounts() {
        accountBox.removeAll()
    }

    fun getAllAccounts(): MutableList<AccountModel> {
        val ret: MutableList<AccountModel> = ArrayList()
        val builder = accountBox.query()
        // The newest login comes first.
        builder.orderDesc(Account_.loginTime)
        val query = builder.build()
        query.find().forEach {
            ret.add(it.toModel())
        }
        return ret
    }

    fun getAccount(phone: String): AccountModel? {
        val builder = accountBox.query()
        builder.equal(Account_.phone, phone)
        val query = builder.build()
        return query.findFirst()?.let { it.toModel() }
    }
}
