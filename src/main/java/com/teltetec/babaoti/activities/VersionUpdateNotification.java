/*
 * Shows an update screen and, on entry, starts the update flow with the "download_url" extra in
 * its non-forced form, so the later button only closes the notice. The back text finishes this
 * activity.
 */
package com.teltetec.babaoti.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.teltetec.babaoti.R;

public class VersionUpdateNotification extends Activity implements View.OnClickListener {

	private TextView version_update_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.version_update_notification);

		String packageUrl = "";
		Intent intent = getIntent();
		// Without the extra the URL stays empty, and the download thread will then do nothing.
		if (intent.hasExtra("download_url")) {
			packageUrl = intent.getStringExtra("download_url");
		}
		System.out.println("url" +packageUrl);
		VersionUpdate mVersion_Update = new VersionUpdate(
				VersionUpdateNotification.this,false);
		mVersion_Update.checkUpdateInfo(packageUrl,false);

		version_update_back = (TextView) findViewById(R.id.version_update_back);
		version_update_back.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == version_update_back) {
			finish();
		}
	}
}
