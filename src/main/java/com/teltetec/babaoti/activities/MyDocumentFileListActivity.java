/*
 * Shows a searchable document list: a fixed title bar with a back area, a search field with a
 * clear button, and a MyDocumentFileListFragment in the container. The activity does not filter
 * anything itself; pressing search sends the trimmed text as a local broadcast with the "key"
 * extra, and whatever receiver is registered for that action performs the search. The clear
 * button's visibility follows the field's text through a TextWatcher.
 */
package com.teltetec.babaoti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.MyDocumentFileListFragment;

/**
 * 我的文档下一级目录
 *
 */
public class MyDocumentFileListActivity extends BaseActionBarActivity implements View.OnClickListener {

    private static String TAG = MyDocumentFileListActivity.class.getSimpleName();

    private Toolbar toolbar;
    private EditText SeachEt;
    private TextView mSeachBt;
    private ImageButton passwdClearBtn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new2container);
        TextView nav_main_title = (TextView) findViewById(R.id.text_top_title);
        nav_main_title.setText(R.string.document_search);
        LinearLayout layout_left=(LinearLayout)findViewById(R.id.layout_left);
        layout_left.setVisibility(View.VISIBLE);
        layout_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
            }
        });

        // The fragment is built on every create but only added on a fresh start; after a restore
        // the framework brings back the previous one and this instance stays unused.
        Fragment mFragment = MyDocumentFileListFragment.newInstance("");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) transaction.add(R.id.container,mFragment);
        // commitAllowingStateLoss lets the commit go through even if state has already been saved;
        // after a restore it commits an empty transaction.
        transaction.commitAllowingStateLoss();
        mSeachBt=(TextView)findViewById(R.id.seach_btn);
        mSeachBt.setOnClickListener(this);
        SeachEt=(EditText)findViewById(R.id.edit_seach);
        passwdClearBtn=(ImageButton)findViewById(R.id.passwd_clear_btn);
        passwdClearBtn.setOnClickListener(this);

        SeachEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shown only while the field holds at least one character, e.g. after typing "a",
                // and hidden again once the field is emptied.
                if (s.length()>0){
                    passwdClearBtn.setVisibility(View.VISIBLE);
                }else {
                    passwdClearBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back uses the push_right animations, unlike the slide_out_to_right played by the back
        // area in the title bar.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.seach_btn:
                // Trimmed, so "  math " is sent as "math"; an empty or all-space entry is still
                // broadcast, as an empty key.
                String key = SeachEt.getText().toString().trim();
                // LocalBroadcastManager keeps the broadcast inside this app's process, so only
                // receivers registered with it for this action see the key.
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
                Intent intent = new Intent();
                intent.putExtra("key", key);
                intent.setAction("com.xmsjyl.kaoshibang.search");
                localBroadcastManager.sendBroadcast(intent);
                break;
            case R.id.passwd_clear_btn:
                // Setting empty text fires onTextChanged with length 0, which hides this button;
                // focus is then put back on the field for new input.
                SeachEt.setText("");
                //更新按钮状态
                SeachEt.requestFocus();
                break;
            default:
                break;
        }
    }
}
