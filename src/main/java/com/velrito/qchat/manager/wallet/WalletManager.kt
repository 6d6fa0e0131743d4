/*
 * Formats amounts held in hundredths as decimal strings: yuan drops the fraction when it is zero,
 * and pointYuan always shows two decimals.
 */
package com.velrito.qchat.manager.wallet

var Int.yuan: String
    get() {
        // For example, 150 gives "1.50", while 200 skips this branch and gives "2".
        if (this % 100 > 0) return String.format("%.2f", (this / 100f))
        return (this / 100).toString()
    }
    set(value) {}

var Int.pointYuan: String
    get() {
        return String.format("%.2f", (this.toFloat()/100))
    }
    set(value) {}

var Long.yuan: String
    get() {
        if (this % 100 > 0) return String.format("%.2f", (this.toFloat() / 100))
        return (this / 100).toString()
    }
    set(value) {}

var Long.pointYuan: String
    get() {
        return String.format("%.2f", (this.toFloat()/100))
    }
    set(value) {}
