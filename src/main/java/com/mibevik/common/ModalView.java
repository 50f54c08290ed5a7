package com.mibevik.common;

import android.app.Activity;
import android.app.AlertDialog;

public class ModalView {
    /**
     * Shows a message with a title and one OK button, and returns at once. Note the argument
     * order: the message comes before the title.
     */
    public static void msgDialog(Activity act, String message, String title) {
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
