package com.velrito.qchat.chat
