/*
 * Hosts one of several screens chosen by the caller: the "type" string extra both titles the
 * toolbar and picks, through a switch over the TYPE_ constants, which fragment goes into the
 * container. Callers must pass exactly one of those constants, since the switch compares the whole
 * string. The up arrow and the back key both close the activity with the same slide-out to the
 * right, and activity results are passed on to whatever fragment the container holds.
 */
package com.teltetec.babaoti.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.fragment.AboutFragment;
import com.teltetec.babaoti.fragment.AskFragment;
import com.teltetec.babaoti.fragment.AttentionMainFragment;
import com.teltetec.babaoti.fragment.CleanCacheFragment;
import com.teltetec.babaoti.fragment.CooperationFragment;
import com.teltetec.babaoti.fragment.MarketFragment;
import com.teltetec.babaoti.fragment.MyMissionFragment;
import com.teltetec.babaoti.fragment.NoticeFragment;
import com.teltetec.babaoti.fragment.QARewardFragment;
import com.teltetec.babaoti.fragment.SignInFragment;
import com.teltetec.babaoti.fragment.UserCenterFragment;

public class MoreSubActivity extends BaseActionBarActivity{

    private static String TAG = MoreSubActivity.class.getSimpleName();

    /**
     * Each value serves both as the intent extra that selects the screen and as the title shown on
     * the toolbar, so editing the text of a constant changes both at once.
     */
    public final static String TYPE_MISSION = "赚金币";
    public final static String TYPE_NOTICE = "通知中心";
    public final static String TYPE_ASK = "常见问题";
    public final static String TYPE_CLEAN = "清除缓存";
    public final static String TYPE_SIGNIN = "签到";
    public final static String TYPE_MARKET = "商城";
    public final static String TYPE_ABOUT = "关于霸宝题";
    public final static String TYPE_COOPERATION = "商务合作";
    public final static String TYPE_ATTENTION = "关注院系";
    public final static String TYPE_USER_CENTER = "个人中心";
    public final static String TYPE_MY_QUESTION = "我的提问";
    public final static String TYPE_MY_ANSWERED = "我的回答";
    public final static String TYPE_MY_COLLECTION = "我的收藏";

    private Toolbar toolbar;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment mFragment = null;
        // The same value sets the title and selects the fragment below; a value matching no
        // constant still sets the title but leaves the container empty.
        String title = getIntent().getStringExtra("type");
        setContentView(R.layout.fragment_container);
        toolbar = getActionBarToolbar();
        toolbar.setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() alone would play the default exit animation; the override makes the
                // screen slide out to the right, matching onBackPressed.
                finish();
                overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
            }
        });

        getSupportActionBar().setTitle(title);
        switch (title){
            case TYPE_MARKET:
                mFragment = MarketFragment.newInstance();
                break;
            case TYPE_COOPERATION:
                mFragment = CooperationFragment.newInstance();
                break;
            case TYPE_MISSION:
                mFragment = MyMissionFragment.newInstance();
                break;
            case TYPE_SIGNIN:
                mFragment = SignInFragment.newInstance();
                break;
            case TYPE_NOTICE:
                mFragment = NoticeFragment.newInstance();
                break;
            case TYPE_ABOUT:
                mFragment = AboutFragment.newInstance();
                break;
            case TYPE_CLEAN:
                mFragment = CleanCacheFragment.newInstance();
                break;
            case TYPE_ASK:
                mFragment = AskFragment.newInstance();
                break;
            case TYPE_ATTENTION:
                // Of all the screens here, only this one receives the title itself as an argument.
                mFragment = AttentionMainFragment.newInstance(title);
                break;
            case TYPE_USER_CENTER:
                mFragment = UserCenterFragment.newInstance();
                break;
            case TYPE_MY_QUESTION:
                // The three personal lists share one fragment class, told apart by that class's
                // own type constant rather than by the title string.
                mFragment = QARewardFragment.newInstance(QARewardFragment.TYPE_MY_QUESTION);
                break;
            case TYPE_MY_ANSWERED:
                mFragment = QARewardFragment.newInstance(QARewardFragment.TYPE_MY_ANSWERED);
                break;
            case TYPE_MY_COLLECTION:
                mFragment = QARewardFragment.newInstance(QARewardFragment.TYPE_MY_COLLECTION);
                break;
            default:
                break;
        }
        // On a restore the framework recreates the fragment that was in the container, so adding a
        // new one then would put a second copy on top; a null fragment here comes from an
        // unmatched type.
        if (mFragment != null && savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, mFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-out replaces the default exit animation of the finishing
        // activity.
        overridePendingTransition(R.anim.do_nothing, R.anim.slide_out_to_right);
    }

    /** The photo dialog starts the picker from this activity; the shown fragment takes the result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment currently in the container gets the result; no other fragment is
        // notified.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
