/*
 * Shows the "more" menu as a plain ListView inside the container layout and opens the tapped
 * entry. 修改密码 starts ModifyPasswordActivity, and every other entry starts MoreSubActivity with its
 * label as the "type" extra. The labels in ITEMS are therefore both the shown text and the key
 * that MoreSubActivity receives.
 */
package com.teltetec.babaoti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.teltetec.babaoti.R;

/**
 * 更多: 列出其它界面未提供的入口, 修改密码打开 ModifyPasswordActivity, 其余按 MoreSubActivity 的 TYPE_* 打开。
 */
public class MoreActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Label of the one entry that does not go to MoreSubActivity; onItemClick compares it by
     * value.
     */
    private static final String TYPE_MODIFY_PASSWORD = "修改密码";

    /**
     * Array order is display order, and a tap's position indexes straight back into it, e.g.
     * position 2 is 修改密码.
     */
    private static final String[] ITEMS = {MoreSubActivity.TYPE_ATTENTION, MoreSubActivity.TYPE_USER_CENTER,
            TYPE_MODIFY_PASSWORD, MoreSubActivity.TYPE_MARKET, MoreSubActivity.TYPE_ASK,
            MoreSubActivity.TYPE_COOPERATION, MoreSubActivity.TYPE_CLEAN};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerContent("更多");
        // The list is built in code rather than inflated, and it can only be added once
        // setContainerContent has put R.id.container on screen.
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, ITEMS));
        listView.setOnItemClickListener(this);
        ((FrameLayout) findViewById(R.id.container)).addView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        if (TYPE_MODIFY_PASSWORD.equals(ITEMS[position])) {
            intent = new Intent(this, ModifyPasswordActivity.class);
        } else {
            intent = new Intent(this, MoreSubActivity.class);
            // The label itself is the type, so renaming a MoreSubActivity TYPE_* constant changes
            // both the shown text and the key that is sent.
            intent.putExtra("type", ITEMS[position]);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }
}
