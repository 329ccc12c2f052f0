package com.umeng.message;

import android.content.Context;

/** Plain stand-in for the umeng push SDK, written for this project (not served); does nothing and has no device token. */
public class PushAgent {
    private static final PushAgent INSTANCE = new PushAgent();

    public static PushAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void enable() {
    }

    public String getRegistrationId() {
        return "";
    }
}
