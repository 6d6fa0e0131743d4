/*
 * Empty class with no members, body or constructor parameters.
 */
package com.velrito.qchat.common.util

class PreferenceHelper
