package com.umeng.comm.core.impl;

import android.content.Context;

import com.umeng.comm.core.CommunitySDK;

/** Plain stand-in for the umeng community SDK's entry point, written for this project (not served). */
public class CommunityFactory {
    public static CommunitySDK getCommSDK(Context context) {
        return new CommunitySDK();
    }
}
