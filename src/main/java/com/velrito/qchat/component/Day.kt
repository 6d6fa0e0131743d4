/*
 * Mutable holder for a day's time, label, two flags and four floats.
 */
package com.velrito.qchat.component

class Day {
	var timeMillis: Long = 0L
	var today: Boolean = false
	var text: String = ""
	var enable: Boolean = true

	var rect = FloatArray(4)
}
