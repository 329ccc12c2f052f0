package com.umeng.comm.core.sdkmanager;

import com.umeng.comm.ui.location.DefaultLocationImpl;

/** Plain stand-in for the umeng community SDK's location registry, written for this project (not served); does nothing. */
public class LocationSDKManager {
    private static final LocationSDKManager INSTANCE = new LocationSDKManager();

    public static LocationSDKManager getInstance() {
        return INSTANCE;
    }

    public void addAndUse(DefaultLocationImpl location) {
    }
}
