/*
 * Holds one shared database object: a common store that is opened lazily, and the current account
 * store, which stays null until initAccountStore runs.
 */
package com.velrito.qchat.database

class Database private constructor() {
    companion object {
        val INSTANCE: Database = Singleton.value
    }

    private object Singleton {
        val value = Database()
    }

    val common: CommonDatabase by lazy { CommonDatabase() }
    var account: AccountDatabase? = null

    fun initAccountStore(id: String) {
        // The previous account store is shut down before it is replaced.
        account?.deinit()
        account = AccountDatabase(id)
    }
}
