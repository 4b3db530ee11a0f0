/*
 * Keeps one lazily created instance that owns at most one ProgressDialog. show always dismisses
 * the previous dialog before it builds a new one, so loaders never stack, and dismiss does nothing
 * when no dialog is showing.
 */
package com.mobile.androidapprecharge;

import android.app.ProgressDialog;
import android.content.Context;

/** The app's single "please wait" dialog. */
public class LoadingHelper {

    private static LoadingHelper instance;
    private ProgressDialog dialog;

    public static LoadingHelper getInstance() {
        if (instance == null) {
            instance = new LoadingHelper();
        }
        return instance;
    }

    public void show(Context context, String message, boolean cancelable) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
