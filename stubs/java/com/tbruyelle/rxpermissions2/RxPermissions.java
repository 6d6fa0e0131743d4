/*
 * Stand-in for the unserved RxPermissions library (com.tbruyelle.rxpermissions2): only the members
 * this app calls, the FragmentActivity and support-Fragment constructors and request(...). On
 * subscription it checks each permission with ContextCompat.checkSelfPermission and emits true when
 * all are granted. Otherwise it asks for the missing ones (ActivityCompat.requestPermissions, or
 * Fragment.requestPermissions) and emits false at once, without waiting for the user's answer: the
 * callers show their "please allow" message, and the next request after the user has granted the
 * permissions emits true.
 */
package com.tbruyelle.rxpermissions2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {

    /** The request code of the permission requests this class makes. */
    private static final int REQUEST_CODE = 42;

    private final FragmentActivity activity;
    private final Fragment fragment;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public RxPermissions(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Emits one value when subscribed: true when every permission is granted, else false after
     * asking the system for the missing ones.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.fromCallable(() -> {
            Context context = activity != null ? activity : fragment.requireContext();
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                int state = ContextCompat.checkSelfPermission(context, permission);
                if (state != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return true;
            }
            String[] asked = missing.toArray(new String[0]);
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
            } else {
                fragment.requestPermissions(asked, REQUEST_CODE);
            }
            return false;
        });
    }
}
