package com.talmeren.hospitalfinal;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message in an AlertDialog when run on the UI thread. Its button closes the dialog and
 * then runs the listener, if one is set.
 */
public class ErrorDialog implements Runnable {
    private String message;
    private Activity activity;
    private DialogInterface.OnClickListener listener;

    public ErrorDialog(String message, Activity activity) {
        this.message = message;
        this.activity = activity;
    }

    /**
     * Only dialogs built by a later run take this listener.
     */
    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Each run builds and shows a new dialog, so running it twice shows two. With no listener set,
     * the button only closes the dialog.
     */
    @Override
    public void run() {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setTitle("توضیحات")
                .setPositiveButton("باشه", listener)
                .show();
    }
}
