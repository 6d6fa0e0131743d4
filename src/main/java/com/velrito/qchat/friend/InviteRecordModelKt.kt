package com.velrito.qchat.friend

import com.velrito.qchat.manager.account.accountManager

// 1 when the current account is the acceptor of the invite, otherwise 0
val InviteRecordModel.type
    get() = accountManager.currentAccount.let {
        // With no current account, the comparison is made against "error", so the result is 0
        // unless acceptor is literally "error".
        val account = it?.phone ?: "error"
        if (acceptor == account) 1 else 0
    }
