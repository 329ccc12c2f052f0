/*
 * Shows a document's name above a five-star RatingBar. Confirming dismisses the dialog and starts
 * a RatingDocTask with the last rating chosen; cancelling only dismisses. The view is built in
 * onCreate from the document passed to the constructor.
 */
package com.teltetec.babaoti.witget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.DocumentItem;
import com.teltetec.babaoti.task.RatingDocTask;
import com.teltetec.babaoti.util.ALog;

public class RatingDialog extends AlertDialog implements View.OnClickListener{

    private DocumentItem doc;
    private Context mContext;

    /**
     * Whole-star rating taken from the bar; it stays 0 if the user never touches the bar, and that
     * 0 is what gets sent.
     */
    private int ratingVal;

    public RatingDialog(Context context, DocumentItem doc) {
        super(context, R.style.loading_dialog);
        this.doc = doc;
        mContext = context;
        
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = LayoutInflater.from(mContext).
                inflate(R.layout.view_rating_dialog, null);

        TextView docNameTV = (TextView) v.findViewById(R.id.tv_ratingdialog_content);
        docNameTV.setText(doc.getData_name());
        RatingBar ratingBar=(RatingBar) v.findViewById(R.id.ratingbar);
        ratingBar.setMax(5);//设置最大的等级
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ALog.d("onRatingChanged:" + rating);
                // The cast drops any fraction, so 3.5 becomes 3.
                ratingVal = (int) rating;
            }
        });

        TextView negativeTextView = (TextView) v.findViewById(R.id.tv_negative);
        negativeTextView.setOnClickListener(this);
        TextView positiveTextView = (TextView) v.findViewById(R.id.tv_positive);
        positiveTextView.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = manager.getDefaultDisplay().getWidth();
        // Same two-thirds-of-screen width as MyAlertDialog.
        setContentView(v, new LinearLayout.LayoutParams(width * 2 / 3, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_negative:
                dismiss();
                break;

            case R.id.tv_positive:
                // The dialog is gone before the task runs, and both listener methods are empty, so
                // the outcome is not shown here.
                dismiss();
                RatingDocTask task = new RatingDocTask(ratingVal, doc, mContext, new RatingDocTask.Listener() {
                    @Override
                    public void onSuccess(DocumentItem doc) {
                    }

                    @Override
                    public void onFailed(String mesg) {
                    }
                });
                task.execute();

                break;

            default:
                break;
        }
    }
}
