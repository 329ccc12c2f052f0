/*
 * Search bar built in code: a single-line input with the search IME action, and a button beside
 * it. Every text change passes the raw text to the listener's onRefreshAutoComplete. The button
 * and any editor action both go through search(), which passes the trimmed text to onSearch. Until
 * setSearchViewListener is called, changes and searches are silently dropped.
 */
package com.teltetec.babaoti.witget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 搜索框：输入框加“搜索”按钮。文字变化时回调 onRefreshAutoComplete，点按钮或键盘搜索键时回调 onSearch。
 */
public class SearchView extends LinearLayout {

    private EditText editText;
    private SearchViewListener mListener;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setHint("请输入搜索内容");
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Width 0 with weight 1 lets the input take all the width the button leaves free.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button button = new Button(context);
        button.setText("搜索");
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // The actionId is not checked, so an Enter key event also starts a search.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search();
                // Returning true consumes the action, so the keyboard does not also run its
                // default handling.
                return true;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke with untrimmed text, including "" when the box is
                // cleared.
                if (mListener != null) {
                    mListener.onRefreshAutoComplete(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void search() {
        if (mListener != null) {
            // Trimmed, so "  abc " is sent as "abc" and input made only of spaces is sent as "".
            mListener.onSearch(editText.getText().toString().trim());
        }
    }

    public void setSearchViewListener(SearchViewListener listener) {
        mListener = listener;
    }

    /**
     * The owner implements both callbacks: live text for suggestions and the final query.
     */
    public interface SearchViewListener {
        void onRefreshAutoComplete(String text);

        void onSearch(String text);
    }
}
