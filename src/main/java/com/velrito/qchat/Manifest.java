/*
 * Holds the MIPUSH_RECEIVE permission name as a compile-time string constant.
 */
package com.velrito.qchat;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE =
                "com.velrito.qchat.permission.MIPUSH_RECEIVE";
    }
}
