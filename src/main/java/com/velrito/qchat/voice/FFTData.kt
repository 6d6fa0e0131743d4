/*
 * Empty class with no members, state or behaviour.
 */
package com.velrito.qchat.voice

class FFTData
