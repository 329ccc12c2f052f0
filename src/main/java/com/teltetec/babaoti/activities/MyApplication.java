/*
 * Sets up process-wide services once when the application starts: it stores itself in a static
 * field so getInstance() can hand out the application context, then starts the analytics,
 * feedback, logging, HTTP, location and push components. PreferencesUtil is initialised last,
 * through getInstance(), which works only because the instance was assigned first.
 */
package com.teltetec.babaoti.activities;

import android.app.Application;
import android.support.multidex.MultiDexApplication;

import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.PreferencesUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.comm.core.sdkmanager.LocationSDKManager;
import com.umeng.comm.ui.location.DefaultLocationImpl;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.push.FeedbackPush;
import com.umeng.message.PushAgent;

public class MyApplication extends MultiDexApplication {

    private static MyApplication instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so getInstance() returns non-null for the rest of
        // onCreate, including the PreferencesUtil call at the end.
        instance = this;


        MobclickAgent.setDebugMode(true);

        //umeng feedback push
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.sync();
        agent.openFeedbackPush();
        FeedbackPush.getInstance(this).init(false);

        ALog.init();
        // OKHttp init
        OKHttpUtil.init(this);

        LocationSDKManager.getInstance().addAndUse(new DefaultLocationImpl());

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.enable();
        ALog.e("DeviceToken:"+mPushAgent.getRegistrationId());


        PreferencesUtil.init(MyApplication.getInstance());

    }

}
