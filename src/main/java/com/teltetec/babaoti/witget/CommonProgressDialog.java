/*
 * Horizontal-bar progress dialog, set to that style when it is constructed.
 */
package com.teltetec.babaoti.witget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度对话框：水平进度条，进度和最大值为字节数。
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
        setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }
}
