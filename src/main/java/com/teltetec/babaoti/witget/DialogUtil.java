package com.teltetec.babaoti.witget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载中对话框工具。
 */
public class DialogUtil {

    /**
     * Creates and shows a spinner dialog with the given text; the caller dismisses it.
     */
    public static ProgressDialog createLoadingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
