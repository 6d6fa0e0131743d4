package com.velrito.qchat.manager.media
