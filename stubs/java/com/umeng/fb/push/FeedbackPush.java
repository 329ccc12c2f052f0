package com.umeng.fb.push;

import android.content.Context;

/** Plain stand-in for the umeng feedback SDK's push part, written for this project (not served); does nothing. */
public class FeedbackPush {
    private static final FeedbackPush INSTANCE = new FeedbackPush();

    public static FeedbackPush getInstance(Context context) {
        return INSTANCE;
    }

    public void init(boolean debug) {
    }
}
