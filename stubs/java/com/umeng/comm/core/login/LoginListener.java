package com.umeng.comm.core.login;

import com.umeng.comm.core.beans.CommUser;

/** Plain stand-in for the umeng community SDK's login callback, written for this project (not served); stCode 0 is success. */
public interface LoginListener {
    void onStart();

    void onComplete(int stCode, CommUser user);
}
