package com.teltetec.babaoti.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.teltetec.babaoti.R;

/**
 * 所有界面的基类: 布局中的 Toolbar (R.id.toolbar) 作为 ActionBar 使用。
 */
public class BaseActionBarActivity extends AppCompatActivity {

    private Toolbar toolbar;

    /**
     * Finds R.id.toolbar in the content view and sets it as the support action bar.
     */
    protected Toolbar getActionBarToolbar() {
        if (toolbar == null) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * Shows fragment_container under a toolbar titled title, whose up button closes this screen;
     * the caller adds its fragment to R.id.container.
     */
    protected void setContainerContent(CharSequence title) {
        setContentView(R.layout.fragment_container);
        Toolbar bar = getActionBarToolbar();
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
            }
        });
    }
}
