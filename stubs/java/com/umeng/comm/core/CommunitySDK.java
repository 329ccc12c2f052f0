package com.umeng.comm.core;

import android.content.Context;

import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.login.LoginListener;

/**
 * Plain stand-in for the umeng community SDK, written for this project (not served): there is no community, so a
 * login always ends with a failure code and opening it does nothing.
 */
public class CommunitySDK {
    public void loginToUmengServer(Context context, CommUser user, LoginListener listener) {
        listener.onStart();
        listener.onComplete(-1, user);
    }

    public void openCommunity(Context context) {
    }
}
