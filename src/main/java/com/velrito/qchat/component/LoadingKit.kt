/*
 * Declares LoadingKit, a class with no members.
 */
package com.velrito.qchat.component

class LoadingKit
