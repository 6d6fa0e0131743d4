/*
 * Marker interface with no members, so implementers need define nothing.
 */
package com.velrito.qchat.common.util

interface GsonEnum
