package com.teltetec.babaoti.util;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

/**
 * Short messages: show() as a Toast, SnackerShow() as a Snackbar on the activity's content view
 * (a Toast when the context is not an activity). A null context (a detached fragment) is ignored.
 */
public class ToastUtil {

    public static void show(Context context, String msg) {
        if (context == null) return;
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void SnackerShow(Context context, String msg) {
        if (context == null) return;
        View view = context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null;
        if (view == null) {
            show(context, msg);
            return;
        }
        Snackbar.make(view, msg, Snackbar.LENGTH_SHORT).show();
    }
}
