package com.velrito.qchat.network.websocket.core
