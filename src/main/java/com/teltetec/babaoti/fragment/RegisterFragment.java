/*
 * Runs phone-number sign-up and password reset through one shared form, with the mode taken from
 * the "type" argument that newInstance stores. Pressing the code button checks the phone number
 * and posts a doSendSms form to APIUtils.BASE_URL. When the reply's recode is "2000", a 60-second
 * countdown starts: a Timer task feeds ticks to the main-thread Handler, which relabels and later
 * re-enables the button. Submitting checks the phone, a password of at least six characters and a
 * non-empty code, then posts doCheckVcode. Only a successful check moves on to register or
 * resetPwd, whose success passes username and passwd to LoginActivity.login. Network callbacks
 * re-post to the main looper before touching views, and the fields filled in onClick carry the
 * input through this request chain.
 */
package com.teltetec.babaoti.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.Gson;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.LoginActivity;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.util.NetworkHelper;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.DialogUtil;
import com.teltetec.babaoti.witget.MyAlertDialog;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册与重置密码公用此界面Fragment
 */
public class RegisterFragment extends Fragment implements View.OnClickListener{

    /**
     * 注册
     */
    public static final int TYPE_REG = 1;

    /**
     * 重置密码
     */
    public static final int TYPE_RESET = 2;

    private static final String TAG = "RegisterFragment";

    /**
     * Assigned in onCreateView from OKHttpUtil; the SMS, code-check, register and reset requests
     * are all enqueued on this client.
     */
    private OkHttpClient okHttpClient;

    /**
     * 注册中
     */
    private static final int MSG_REGISTER = 19;

    /**
     * 重置密码
     */
    private static final int MSG_RESET = 20;

    /**
     * 获取验证码 Handler 消息 时间变化
     */
    private static final int MSG_TIME_UPDATE = 17;

    /**
     * 验证码错误
     */
    private static final int MSG_CODE_WRONG = 18;

    /**
     * 时间间隔
     */
    public static final int GET_CODE_INTERVAL = 60;

    /**
     * 区号
     */
    public static final String PHONE_ZONE = "86";

    /**
     * Read from the arguments in onCreateView. Any value other than TYPE_REG or TYPE_RESET leaves
     * the layout's default texts, and checkCode's success branch then does nothing.
     */
    private int type;

    /**
     * The one loading dialog shared by every step. showDialog replaces it and dismissDialog hides
     * it, so each request step swaps in its own message.
     */
    private ProgressDialog progressDialog;

    private Button getCodeBtn;

    private Button submitBtn;

    private EditText usernameTV;
    private ImageButton usernameClearBtn;

    private EditText passwdTV;
    private ImageButton passwdClearBtn;

    private EditText spreadCodeTV;
    private ImageButton spreadCodeClearBtn;

    /**
     * Values copied from the inputs in onClick. The async requests read these fields, not the
     * EditTexts, so edits made after pressing submit do not change a request chain already
     * running.
     */
    private String username;
    private String passwd;
    private String spreadCode;
    private String code;

    private EditText codeTV;

    private Gson gson = new Gson();

    /**
     * Seconds left in the code countdown. Zero means no countdown is running, and startTimer uses
     * that as its guard. The Timer thread decrements it.
     */
    private int mResidueTime = 0;
    /**
     * One Timer for the fragment's lifetime. Each countdown schedules a new MyTimerTask on it
     * because a TimerTask can be scheduled only once. After onDestroy cancels it, nothing more can
     * be scheduled.
     */
    private final Timer mTimer = new Timer();

    private TimerTask mTimerTask;

    /**
     * Stores the mode under the "type" key, which onCreateView reads back with getInt. The
     * argument bundle lets the mode survive when the fragment is recreated.
     */
    public static RegisterFragment newInstance(int type) {
        RegisterFragment registerFragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        registerFragment.setArguments(args);
        return registerFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialises the Hawk key-value store with the host activity as its context each time the
        // fragment is created.
        Hawk.init(getActivity()).build();
    }

    private void initRegisterView() {
        // The host must be a LoginActivity; any other activity makes this cast throw
        // ClassCastException.
        LoginActivity loginActivity = (LoginActivity) getActivity();
        loginActivity.getSupportActionBar().setTitle(getString(R.string.register));
        loginActivity.getToolbar().setVisibility(View.VISIBLE);
        passwdTV.setHint(R.string.password);
        submitBtn.setText(R.string.register);
        //注册是邀请人信息设置为可见
        spreadCodeTV.setVisibility(View.VISIBLE);

    }

    private void initResetPwdView() {
        LoginActivity loginActivity = (LoginActivity) getActivity();
        loginActivity.getSupportActionBar().setTitle(getString(R.string.password_reset));
        loginActivity.getToolbar().setVisibility(View.VISIBLE);
        passwdTV.setHint(R.string.new_password);
        submitBtn.setText(R.string.reset);
        // Reset mode sends no spreadCode, so both the field and its clear button are hidden. In
        // register mode the clear button's visibility is left to the TextWatcher.
        spreadCodeTV.setVisibility(View.GONE);
        spreadCodeClearBtn.setVisibility(View.GONE);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so the Handler no longer relabels getCodeBtn after the fragment is
        // destroyed.
        mTimer.cancel();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_layout, container, false);
        usernameTV = (EditText) view.findViewById(R.id.login_username);
        // The watcher refers to usernameClearBtn, which is only assigned further down. This works
        // because onTextChanged runs on later edits, not when the listener is added.
        usernameTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the field has text. For example, deleting the
                // last character brings the length to 0 and hides the button.
                if (s.length() > 0) {
                    usernameClearBtn.setVisibility(View.VISIBLE);
                } else {
                    usernameClearBtn.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwdTV = (EditText) view.findViewById(R.id.login_passwd);
        passwdTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    passwdClearBtn.setVisibility(View.VISIBLE);
                } else {
                    passwdClearBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        spreadCodeTV = (EditText) view.findViewById(R.id.spreadCode);
        spreadCodeTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    spreadCodeClearBtn.setVisibility(View.VISIBLE);
                } else {
                    spreadCodeClearBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The code field has no clear button and no watcher; it is only read when the form is
        // submitted.
        codeTV = (EditText) view.findViewById(R.id.et_code);

        usernameClearBtn = (ImageButton) view.findViewById(R.id.username_clear_btn);
        passwdClearBtn = (ImageButton) view.findViewById(R.id.passwd_clear_btn);
        usernameClearBtn.setOnClickListener(this);
        passwdClearBtn.setOnClickListener(this);

        spreadCodeClearBtn = (ImageButton) view.findViewById(R.id.spreadCode_clear_btn);
        spreadCodeClearBtn.setOnClickListener(this);

        submitBtn = (Button) view.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);

        getCodeBtn = (Button) view.findViewById(R.id.get_code_btn);
        getCodeBtn.setOnClickListener(this);

        // Runs after every view field is assigned, because initRegisterView and initResetPwdView
        // set texts and visibility on passwdTV, submitBtn and spreadCodeTV.
        type = getArguments().getInt("type");
        if (TYPE_REG == type) {
            // The manual-registration help button is wired only in register mode; reset mode hides
            // it.
            view.findViewById(R.id.register_failed_btn).setOnClickListener(this);
            initRegisterView();
        } else if (TYPE_RESET == type) {
            view.findViewById(R.id.register_failed_btn).setVisibility(View.GONE);
            initResetPwdView();
        }

        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.get_code_btn:
                // Trims the input and checks it with StringUtils.checkPhoneNum before any SMS
                // request. An empty or malformed number only shows a toast.
                username = usernameTV.getText().toString().trim();
                if (!TextUtils.isEmpty(username) && StringUtils.checkPhoneNum(username)) {
                    checkPhoneExist(username);
                } else {
                    ToastUtil.show(getActivity(), getString(R.string.phone_input_error));
                }
                break;
            case R.id.username_clear_btn:
                usernameTV.setText("");
                usernameTV.requestFocus();
                break;
            case R.id.passwd_clear_btn:
                passwdTV.setText("");
                passwdTV.requestFocus();
                break;
            case R.id.spreadCode_clear_btn:
                spreadCodeTV.setText("");
                spreadCodeTV.requestFocus();
                break;
            case R.id.submit_btn:

                // Checks connectivity first so that an offline submit fails at once with a toast,
                // before any field validation.
                if (!NetworkHelper.networkStatusOK(getActivity())) {
                    ToastUtil.show(getActivity(), getString(R.string.error_view_no_network));
                    return;
                }

                username = usernameTV.getText().toString().trim();

                if (!TextUtils.isEmpty(username) && StringUtils.checkPhoneNum(username)) {
                    passwd = passwdTV.getText().toString().trim();
                    // The length is measured after trimming. For example, "  12345 " trims to five
                    // characters and is rejected. spreadCode is optional and is read without
                    // validation.
                    if (!TextUtils.isEmpty(passwd) && passwd.length() >= 6) {
                        code = codeTV.getText().toString().trim();
                        if (TextUtils.isEmpty(code)) {
                            ToastUtil.show(getActivity(), getString(R.string.code_input_empty));
                            return;
                        }
                        spreadCode = spreadCodeTV.getText().toString().trim();
                        // checkCode then calls showDialog again, which dismisses this dialog and
                        // replaces it with its own.
                        showDialog(getString(R.string.wait));
                        checkCode();
                    } else {
                        ToastUtil.show(getActivity(), getString(R.string.passwd_input_error));
                    }
                } else {
                    ToastUtil.show(getActivity(), getString(R.string.phone_input_error));
                }
                break;
            case R.id.register_failed_btn:
                new MyAlertDialog(getActivity(), "温馨提示", "当收不到验证码或注册失败，您可以选择人工注册，" +
                        "编辑短信：姓名+城市+学校，发送到13000000000，示例学堂尽快为您注册！", "好的",
                        null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null).show();
                break;
            default:
                break;
        }

    }

    /**
     * The zero guard stops a second countdown from starting while one is running. The task runs at
     * once and then every 1000 ms.
     */
    private void startTimer() {
        if (0 == mResidueTime) {
            mTimerTask = new MyTimerTask();
            getCodeBtn.setEnabled(false);
            mResidueTime = GET_CODE_INTERVAL;
            mTimer.schedule(mTimerTask, 0, 1000);
        }
    }

    /**
     * Runs on the Timer thread, so it cannot touch views and passes the count through mHandler in
     * arg1. It sends before decrementing, so the Handler receives 60, 59 and so on down to 0: 61
     * messages over about 60 seconds.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            Message m = mHandler.obtainMessage(MSG_TIME_UPDATE);
            m.arg1 = mResidueTime;
            mHandler.sendMessage(m);

            if (0 == mResidueTime) {
                // mTimerTask is this same task, because startTimer creates a new one only when the
                // count is zero. mResidueTime stays at 0, which lets startTimer begin again.
                mTimerTask.cancel();
            } else {
                mResidueTime--;
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment. Timer ticks, code errors and the dialog states of register and
     * reset all pass through it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_UPDATE: //更新时间
                    int time = msg.arg1;
                    // A tick of 0 ends the countdown; the label goes back to the default and the
                    // button is enabled again.
                    if (0 == time) {
                        getCodeBtn.setText(R.string.get_code);
                        getCodeBtn.setEnabled(true);
                    } else {
                        // Tick 55 comes about five seconds after the countdown starts, since tick
                        // 60 arrives at time 0. It closes the send_code dialog that
                        // checkPhoneExist shows on success.
                        if (55 == time) {
                            dismissDialog();
                        }
                        getCodeBtn.setText(time + "秒");
                    }
                    break;
                case MSG_CODE_WRONG: //验证码错误
                    dismissDialog();
                    ToastUtil.show(getActivity(), getString(R.string.code_input_error));
                    break;
                case MSG_REGISTER: //注册
                    // register() sends this before building its request, so the dialog text
                    // changes to the register state.
                    showDialog("注册中...");
                    break;
                case MSG_RESET: //重置密码
                    showDialog("重置中...");
                    break;
                default:
                    break;
            }
        }
    };


    private void showDialog(String mesg) {
        // Dismisses the previous dialog before creating a new one, so at most one loading dialog
        // is referenced at a time.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = DialogUtil.createLoadingDialog(getActivity(), mesg);
        progressDialog.setIndeterminate(true);

    }

    private void dismissDialog() {
        // Checks for null and isShowing, so it can be called when no dialog exists or the dialog
        // is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    /**
     * 注册请求
     */
    private void register() {
        // Returns without feedback if either field is empty; onClick's validation normally
        // prevents this.
        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(passwd)) return;

        mHandler.sendEmptyMessage(MSG_REGISTER);

        // The password is sent as the MD5 of the trimmed input. spreadCode is added only when it
        // is non-empty.
        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder()
                .add("funName", "doRes")
                .add("userPhone", username)
                .add("userPass", MD5Helper.encodeMD5(passwd));
        if (!TextUtils.isEmpty(spreadCode)) {
            formEncodingBuilder.add("spreadCode", spreadCode);
        }
        RequestBody requestBody = formEncodingBuilder.build();


        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {

            // 在主线程显示结果
            private Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dismissDialog();
                        ToastUtil.show(getActivity(), getString(R.string.opt_failed));
                    }
                });

            }


            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read on the OkHttp thread before posting, because reading it is
                // blocking I/O and it can be consumed only once.
                final String body = response.body().string();
                ALog.json(TAG, body);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Returns if the fragment has lost its activity while the request was in
                        // flight.
                        if (getActivity() == null) return;
                        dismissDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            final String remsg = jsonObject.getString("remsg");
                            String recode = jsonObject.getString("recode");
                            // Only recode "2000" counts as success; then the plain passwd field,
                            // not its hash, is handed to LoginActivity.login. Any other code just
                            // shows the server's remsg.
                            if (recode.equals("2000")) {
                                ToastUtil.show(getActivity(), remsg);
                                LoginActivity loginActivity = (LoginActivity) getActivity();
                                loginActivity.login(username, passwd);
                            } else {
                                ToastUtil.show(getActivity(), remsg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.show(getActivity(), "网络错误！");
                        }
                    }
                });
            }
        });

    }

    /**
     * 重置密码请求
     */
    private void resetPwd() {
        if (StringUtils.isNullOrEmpty(username) || StringUtils.isNullOrEmpty(passwd)) return;
        mHandler.sendEmptyMessage(MSG_RESET);

        // The date uses the device clock, formatted as yyyyMMdd. The sign is MD5 of the phone,
        // then that date, then the hashed password, joined with no separators. The same date
        // string and hash are also sent as separate fields.
        String date1 = Utility.dataToString(new Date().getTime(), "yyyyMMdd");
        String password = MD5Helper.encodeMD5(passwd);

        String stringSignTemp = username + date1 + password;
        String signature = MD5Helper.encodeMD5(stringSignTemp);


        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder()
                .add("funName", "doFindPass")
                .add("date", date1)
                .add("newPass", password)
                .add("sign", signature)
                .add("userPhone", username);


        RequestBody requestBody = formEncodingBuilder.build();


        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();

        okHttpClient.newCall(request).enqueue(new Callback() {

            // 在主线程显示结果
            private Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dismissDialog();
                        ToastUtil.show(getActivity(), getString(R.string.opt_failed));
                    }
                });

            }


            @Override
            public void onResponse(Response response) throws IOException {
                final String body = response.body().string();
                ALog.json(TAG, body);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dismissDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            final String remsg = jsonObject.getString("remsg");
                            String recode = jsonObject.getString("recode");
                            // Success logs in at once with the new password through
                            // LoginActivity.login.
                            if (recode.equals("2000")) {
                                ToastUtil.show(getActivity(), remsg);
                                LoginActivity loginActivity = (LoginActivity) getActivity();
                                loginActivity.login(username, passwd);
                            } else {
                                ToastUtil.show(getActivity(), remsg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.show(getActivity(), "请求错误！");
                        }
                    }
                });
            }
        });
    }


    /**
     * 验证码检测
     */
    private void checkCode() {
        // Replaces the wait dialog from onClick and posts doCheckVcode with the phone and the
        // entered code.
        showDialog("验证中...");
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "doCheckVcode")
                .add("phone", username)
                .add("vcode", code)
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {

            // 在主线程显示结果
            private Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        ToastUtil.show(getActivity(), "网络错误！");
                    }
                });

            }


            @Override
            public void onResponse(Response response) throws IOException {
                final String body = response.body().string();
                ALog.json(TAG, body);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dismissDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            String remsg = jsonObject.getString("remsg");
                            String recode = jsonObject.getString("recode");
                            // A "2000" reply continues to register or resetPwd according to type.
                            // Each of those swaps in its own dialog through mHandler.
                            if (recode.equals("2000")) {
                                if (TYPE_REG == type) {
                                    register();
                                } else if (TYPE_RESET == type) {
                                    resetPwd();
                                }

                            } else {
                                // A rejected code goes through MSG_CODE_WRONG, so the Handler
                                // dismisses the dialog and shows the code-error toast.
                                mHandler.sendEmptyMessage(MSG_CODE_WRONG);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.show(getActivity(), "网络错误！");
                        }
                    }
                });
            }
        });
    }


    /**
     * 注册 重置密码手机号检验
     *
     * @param phone
     */
    private void checkPhoneExist(String phone) {
        // Posts funName doSendSms with the username field as the phone value; nothing else is
        // sent.
        showDialog("验证中...");
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "doSendSms")
                .add("phone", username)
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {

            // 在主线程显示结果
            private Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        ToastUtil.show(getActivity(), "网络错误！");
                    }
                });

            }


            @Override
            public void onResponse(Response response) throws IOException {
                final String body = response.body().string();
                ALog.json(TAG, body);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        dismissDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(body);
                            String remsg = jsonObject.getString("remsg");
                            String recode = jsonObject.getString("recode");
                            // Both modes act the same: they show the send_code dialog and start
                            // the countdown. That dialog stays open until the Handler reaches tick
                            // 55.
                            if (recode.equals("2000")) {
                                if (type == TYPE_REG) {
                                    showDialog(getString(R.string.send_code));
                                    startTimer();
                                } else if (type == TYPE_RESET) {
                                    showDialog(getString(R.string.send_code));
                                    startTimer();
                                }
                            } else {
                                // On rejection the server's remsg is shown, no countdown starts,
                                // and the code button stays enabled.
                                ToastUtil.show(getActivity(), remsg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUtil.show(getActivity(), "网络错误！");
                        }
                    }
                });
            }
        });

    }

}
