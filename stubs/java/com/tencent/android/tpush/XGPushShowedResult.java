/*
 * Stand-in for the unserved Tencent Xinge push SDK (com.tencent.android.tpush): only the members
 * this app calls. A shown notification; the app uses it only as a parameter type.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
