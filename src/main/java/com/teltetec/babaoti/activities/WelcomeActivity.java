/*
 * Splash screen that shows a welcome image chosen by orientation and waits two seconds. It then
 * opens the guide screen when the stored version code differs from the installed one, saving the
 * new code, and otherwise opens the login screen with auto-login; either way it finishes itself.
 */
package com.teltetec.babaoti.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.helper.DBHelper;
import com.teltetec.babaoti.util.ShareUtil;
import com.teltetec.babaoti.util.Utility;
import com.orhanobut.hawk.Hawk;

public class WelcomeActivity extends Activity {
	private static final String LOG_TAG = "WelcomeActivity";
	private static final int TIME_DELAY_IN = 2000;
	private int versionCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// init hawk library
		Hawk.init(this).build();

		versionCode = Utility.getVersionCode(this);
		ImageView logoWelcome = (ImageView)findViewById(R.id.iv_welcome_logo);

		if(getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT){
			logoWelcome.setImageResource(R.drawable.bg_welcome);
		}//竖屏
		else{
			logoWelcome.setImageResource(R.drawable.bg_welcome2);
		}//横屏

		// The runnable is queued on the main thread, so it cannot run before onCreate returns; the
		// database and share-platform setup below therefore always completes before the redirect.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent intent;
				// show the guide once per installed version
				if(Hawk.get("version_code",-1)!=versionCode){
					// On first launch nothing is stored, so get returns the default -1 and the
					// guide opens unless versionCode itself is -1.
					intent = new Intent(WelcomeActivity.this,GuideActivity.class);
					Hawk.put("version_code", versionCode);
				}
				else{
					intent = new Intent(WelcomeActivity.this, LoginActivity.class);
					intent.putExtra("autoLogin",true);
				}
				WelcomeActivity.this.startActivity(intent);
				WelcomeActivity.this.overridePendingTransition(
						R.anim.push_left_in, R.anim.push_left_out);
				// Finishing takes the splash off the back stack, so Back from the next screen does
				// not return here.
				WelcomeActivity.this.finish();
			}

		}, TIME_DELAY_IN);

		DBHelper.init();
		ShareUtil share =new ShareUtil(getApplicationContext());
        share.initPlatforms();
	}

}
