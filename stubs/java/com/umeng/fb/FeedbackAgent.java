package com.umeng.fb;

import android.content.Context;

/** Plain stand-in for the umeng feedback SDK, written for this project (not served); does nothing. */
public class FeedbackAgent {
    public FeedbackAgent(Context context) {
    }

    public void sync() {
    }

    public void openFeedbackPush() {
    }
}
