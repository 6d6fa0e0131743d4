/*
 * Record states: 0 created, 1 succeeded, -1 failed.
 */
package com.velrito.qchat.manager.pay.model

object PayRecordStatus {
  const val CREATED = 0
  const val SUCCESS = 1
  const val FAILED = -1
}
