/*
 * Hosts the login screen and sends the login request. onCreate puts a LoginFragment in the
 * container, passes on the intent's autoLogin flag, and hides the toolbar. login() shows a
 * progress dialog and posts the credentials as a form to APIUtils.BASE_URL with OkHttp. The reply
 * arrives on a background thread. When recode is "2000", the user is parsed with Gson, saved in
 * Hawk, and the screen moves on to HelpActivity or MainActivity. Otherwise the server's remsg is
 * shown. All UI work goes back through a main-looper Handler, and every outcome dismisses the
 * dialog first.
 */
package com.teltetec.babaoti.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.fragment.LoginFragment;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.DialogUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.socialize.utils.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActionBarActivity {

    private final static String TAG = "LoginActivity";

    /**
     * showDialog, dismissDialog and onCreateDialog must all use this same id so that they refer to
     * the one loading dialog.
     */
    private static final int PROGRESS_DIALOG_ID = 1;

    private OkHttpClient okHttpClient;
    /**
     * Used from the OkHttp callback thread to map a successful body to ApiResponse<UserInfo>.
     */
    private Gson gson = new Gson();
    private Toolbar toolbar;

    /**
     * Returns the toolbar found in onCreate, or null if onCreate has not run yet.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        toolbar = getActionBarToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Navigation tap swaps whatever fragment is in the container for a fresh LoginFragment
        // with autoLogin false, then hides the toolbar again.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment fragment = LoginFragment.newInstance(false);
                ft.replace(R.id.container, fragment).commit();
                if (toolbar != null) toolbar.setVisibility(View.GONE);
            }
        });
        toolbar.setVisibility(View.GONE);
        boolean autoLogin = getIntent().getBooleanExtra("autoLogin", false);
        Fragment mLoginFragment = LoginFragment.newInstance(autoLogin);
        FragmentManager fm = getSupportFragmentManager();
        // Uses add rather than replace because the container starts empty when the activity is
        // first created.
        FragmentTransaction ft = fm.beginTransaction().add(R.id.container, mLoginFragment);
        // commitAllowingStateLoss lets the transaction run even after state has been saved, at the
        // cost of it being lost on restore.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only PROGRESS_DIALOG_ID is built here; any other id falls back to the platform default.
        switch (id) {
            case PROGRESS_DIALOG_ID:
                return DialogUtil.createLoadingDialog(this, getResources().getString(R.string.logining));
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * login
     */

    public void login(final String username,final String passwd) {
        showDialog(PROGRESS_DIALOG_ID);
        okHttpClient = OKHttpUtil.getOkHttpClient(this);
        // The password is sent as MD5Helper's hash, not as typed; phoneType is always "1".
        RequestBody body = new FormEncodingBuilder()
                .add("funName", "doLogin")
                .add("userName",username)
                .add("userPass", MD5Helper.encodeMD5(passwd))
                .add("phoneType", "1")
                .build();
        final Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(body)
                .build();
        Log.i("==kgb=","==APIUtils.BASE_URL=="+APIUtils.BASE_URL);
        okHttpClient.newCall(request).enqueue(new Callback() {
            // OkHttp runs the callbacks off the UI thread, so dialogs, toasts and activity starts
            // are posted to this main-looper handler.
            private Handler handler = new Handler(getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog(PROGRESS_DIALOG_ID);
                        ToastUtil.show(LoginActivity.this,getString(R.string.login_error));
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can be read only once, so the string is kept and reused for both
                // org.json and Gson parsing.
                String body = response.body().string();
                ALog.json(TAG, body);
                Log.i("==kgb=", "body ： "+body);
                try {
                    // org.json reads recode first without knowing the reply's shape; only the
                    // success branch maps the whole body.
                    JSONObject resopse =new JSONObject(body);
                    String reocde = resopse.getString("recode");
                    if (reocde.equals("2000")){
                        // The anonymous TypeToken subclass keeps UserInfo as the generic argument
                        // at runtime, so Gson builds relist entries as UserInfo.
                        Type type = new TypeToken<ApiResponse<UserInfo>>() {
                        }.getType();
                        ApiResponse<UserInfo> user = gson.fromJson(body, type);
                        final Recontent<UserInfo> usermsg=user.getRecontent();
                        final List<UserInfo> relist=usermsg.getRelist();
                        // Takes the first entry; an empty relist throws IndexOutOfBoundsException
                        // out of onResponse, which the JSONException handler does not catch.
                        final UserInfo info=relist.get(0);
                        ALog.d(TAG,"====kgb=====" + "recode: " + " userName:" + info.getUser_name() + "  key_word   " +info.getKey_word());
                        // These keys are read elsewhere; MainActivity, for example, reads
                        // "user_msg" to build its community user.
                        Hawk.put("user_name", username);
                        Hawk.put("passwd", passwd);
                        Hawk.put("key_word", info.getKey_word());
                        Hawk.put("user_id", info.getPk_kst_user_list());
                        Hawk.put("user_msg", info);
                        handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog(PROGRESS_DIALOG_ID);
                                        Toast.makeText(LoginActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                                        // first_in defaults to 1 when absent, so only a stored
                                        // value other than 1 leads to HelpActivity, and that value
                                        // is then reset to 1. Example: stored 0 → HelpActivity,
                                        // becomes 1 → later logins go to MainActivity.
                                        int firstInFlag = Hawk.get("first_in", 1);
                                        if (firstInFlag != 1){
                                            Hawk.put("first_in",1);
                                            Intent intent =new Intent(LoginActivity.this, HelpActivity.class);
                                            intent.putExtra("type", HelpActivity.TYPE_FIRST);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                            // finish() in both branches removes the login screen
                                            // from the back stack.
                                            finish();
                                        }else {
                                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                            finish();
                                        }
                                    }
                                });
                    }else {
                        // A missing remsg also throws JSONException, so that reply ends in
                        // onFailure's generic message.
                        final String remsg = resopse.getString("remsg");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDialog(PROGRESS_DIALOG_ID);
                                ToastUtil.show(LoginActivity.this, remsg);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is reported like a network error: the dialog is dismissed
                    // and login_error is shown.
                    onFailure(response.request(), new IOException(e));
                }
            }
        });
    }
}
