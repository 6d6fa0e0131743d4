/*
 * Lazily created singleton holding one Toast built on the application context; each show call
 * replaces that toast's text and shows it again, so a new message takes over the existing toast
 * instead of queuing another.
 */
package com.velrito.qchat.common.util;

import android.widget.Toast;

import com.velrito.qchat.QChatApplication;

public class QChatToast {

    private Toast toast;
    private static QChatToast instance;

    private QChatToast() {
        toast = Toast.makeText(QChatApplication.Companion.getINSTANCE(), "", Toast.LENGTH_SHORT);
    }

    public static QChatToast getInstance(){
        if (instance == null) {
            instance = new QChatToast();
        }
        return instance;
    }

    public void show(String msg){
        toast.setText(msg);
        toast.show();
    }

    public void show(int resId){
        toast.setText(resId);
        toast.show();
    }
}
