package com.velrito.qchat.network.http

import java.util.concurrent.CountDownLatch

/**
 * A list of latches released together by signal(). None of it is synchronized, so await and signal
 * are expected to run under external coordination.
 */
class Semaphorer {

    private val semaphoreArray = arrayListOf<CountDownLatch>()

    var isWaiting: Boolean = false
        private set


    @Throws(InterruptedException::class)
    fun await() {
        // A latch created with a count of 1 stays closed, so await() blocks until signal() or an
        // interrupt.
        val latch = CountDownLatch(1)
        semaphoreArray.add(latch)
        isWaiting = true
        latch.await()
    }


    /**
     * Releases every registered latch and then forgets them. isWaiting stays true from await until
     * the next signal.
     */
    fun signal() {
        for(latcher in semaphoreArray){
            latcher.countDown()
        }
        semaphoreArray.clear()
        isWaiting = false
    }

}
