/*
 * Builds a two-button alert from a custom layout. The title, either button and the divider line
 * are hidden when their text is null or blank. Button taps are forwarded to the caller's
 * DialogInterface.OnClickListener objects.
 */
package com.teltetec.babaoti.witget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.babaoti.R;

public class MyAlertDialog extends Dialog implements View.OnClickListener {

	/**
	 * Either listener may be null, and then its button does nothing; neither tap dismisses the
	 * dialog by itself.
	 */
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;

	public MyAlertDialog(Context context, String title, String content,
						 String positiveText, String negativeText,
						 OnClickListener positiveListener, OnClickListener negativeListener) {
		super(context, R.style.loading_dialog);

		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;

		View v = LayoutInflater.from(context).inflate(R.layout.view_alert_dialog, null);

		TextView titleTextView = (TextView) v.findViewById(R.id.tv_ratingdialog_title);
		if (noEmpty(title)) {
			titleTextView.setText(title);
		} else {
			titleTextView.setVisibility(View.GONE);
		}
		TextView contentTextView = (TextView) v.findViewById(R.id.tv_ratingdialog_content);
		contentTextView.setText(content);

		TextView negativeTextView = (TextView) v.findViewById(R.id.tv_negative);
		negativeTextView.setOnClickListener(this);
		TextView positiveTextView = (TextView) v.findViewById(R.id.tv_positive);
		positiveTextView.setOnClickListener(this);

		View lineView = v.findViewById(R.id.v_line);
		// The divider is hidden as soon as either button is, so it only shows when both buttons
		// do.
		if (noEmpty(positiveText)) {
			positiveTextView.setText(positiveText);

		} else {
			positiveTextView.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}

		if (noEmpty(negativeText)) {
			negativeTextView.setText(negativeText);
		} else {
			negativeTextView.setVisibility(View.GONE);
			lineView.setVisibility(View.GONE);
		}
		setCanceledOnTouchOutside(false);
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int width = manager.getDefaultDisplay().getWidth();
		// The content takes two thirds of the display width, so 720 px gives 480 px, and is as
		// tall as it needs.
		setContentView(v, new LinearLayout.LayoutParams(width * 2 / 3, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Blank strings count as empty, so a title made only of spaces hides the title view.
	 */
	private boolean noEmpty(String str) {
		return str != null && !str.trim().equals("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_negative:
				if (negativeListener != null) {
					// Both buttons pass 0 as which, so a listener shared by both cannot tell them
					// apart by that argument.
					this.negativeListener.onClick(this, 0);
				}
				break;

			case R.id.tv_positive:
				if (positiveListener != null) {
					this.positiveListener.onClick(this, 0);
				}
				break;

			default:
				break;
		}
	}
}
