/*
 * Shows the login form, prefilled from credentials stored with Hawk, and hands checked input to
 * the hosting LoginActivity. On resume it either auto-submits after a short delay or, when
 * Utility.isVersionUpgradeChecked returns true, first runs getAppData. getAppData fetches update
 * XML from the server with getxml, parses it with parseVersionXml, and then either starts
 * VersionUpdate or falls back to the same delayed auto-submit. The username and passwd fields are
 * shared by onCreate, onResume, getAppData and onClick: they seed the text fields and gate
 * auto-login, and are overwritten with the trimmed input on each submit. Every clickable view in
 * the layout is routed through the single onClick switch.
 */
package com.teltetec.babaoti.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.HelpActivity;
import com.teltetec.babaoti.activities.LoginActivity;
import com.teltetec.babaoti.activities.VersionUpdate;
import com.teltetec.babaoti.beans.VersionInfo;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.NetworkHelper;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.Utility;
import com.orhanobut.hawk.Hawk;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "LoginFragment";
    private ProgressBar progressBar;
    private TextView registerBtn;
    private EditText usernameTV, passwdTV;
    private String username, passwd;
    private ImageButton usernameClearBtn, passwdClearBtn;
    private Button submitBtn;
    private TextView forgetPasswdBtn;
    private ProgressDialog dialog;
    private Dialog dialog2;
    private Button version_update_later, version_update_now;
    private int curProgress;
    /**
     * Copied from the arguments in onCreate; when false, stored credentials only prefill the form
     * and are never submitted automatically.
     */
    private boolean autoLogin;

    /**
     * The flag goes into the arguments bundle, which Android restores when it re-creates the
     * fragment through its no-argument constructor, so auto-login behaviour survives re-creation.
     */
    public static LoginFragment newInstance(boolean autoLogin) {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("autoLogin", autoLogin);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is dereferenced directly, so the fragment has to be created through
        // newInstance, which always attaches a bundle; a missing key reads as false.
        autoLogin = getArguments().getBoolean("autoLogin", false);
        // load saved credentials
        Hawk.init(getActivity()).build();
        // Missing keys yield empty strings, and these values are what onResume and getAppData test
        // with StringUtils.isNullOrEmpty before deciding on auto-login.
        username = Hawk.get("user_name", "");
        passwd = Hawk.get("passwd", "");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_layout, container, false);

        usernameTV = (EditText) view.findViewById(R.id.login_username);
        // Keeps the clear button in step with the field: visible as soon as there is at least one
        // character, gone when the field becomes empty.
        usernameTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

        // The text watchers above dereference these buttons, so the lookups must happen before any
        // setText on the fields, which is why prefilling is left to the end of this method.
        usernameClearBtn = (ImageButton) view.findViewById(R.id.username_clear_btn);
        passwdClearBtn = (ImageButton) view.findViewById(R.id.passwd_clear_btn);
        usernameClearBtn.setOnClickListener(this);
        passwdClearBtn.setOnClickListener(this);
        submitBtn = (Button) view.findViewById(R.id.submit_btn);     // 提交登录
        submitBtn.setOnClickListener(this);
        registerBtn = (TextView) view.findViewById(R.id.register_btn);     // 跳转到注册页面
        registerBtn.setOnClickListener(this);
        forgetPasswdBtn = (TextView) view.findViewById(R.id.forget_passwd_btn);     // 忘记密码
        forgetPasswdBtn.setOnClickListener(this);

        TextView OutlineBtn = (TextView) view.findViewById(R.id.outline_view_btn);
        OutlineBtn.setOnClickListener(this);

        // Setting the stored values fires the text watchers, so the clear buttons appear for any
        // non-empty saved username or password.
        usernameTV.setText(username);
        passwdTV.setText(passwd);

        dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getResources().getString(R.string.logining));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called when the Fragment is visible to the user.  This is generally
     * tied to {Activity#onResume() Activity.onResume} of the containing
     * Activity's lifecycle.
     * <p>
     * <p>If you override this method you must call through to the superclass
     * implementation.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When isVersionUpgradeChecked is false, go straight to the optional auto-login; otherwise
        // getAppData performs the version check and auto-logs in only if no differing version name
        // comes back.
        if (!Utility.isVersionUpgradeChecked(getActivity())) {
            if (!StringUtils.isNullOrEmpty(username) && !StringUtils.isNullOrEmpty(passwd) && autoLogin) {
                // performClick routes through onClick with the submit id, so auto-login runs the
                // same network check, field validation and LoginActivity.login call as a manual
                // tap, 500 ms after resume.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitBtn.performClick();
                    }
                }, 500);
            }
        } else {
            getAppData();
        }
    }

    // 检查更新app
    public void getAppData() {
        // getxml blocks until the reply is read and returns an empty string on any error; parsing
        // that fails inside parseVersionXml, which then returns a VersionInfo holding only its
        // default values.
        String result = getxml();
        VersionInfo versionInfo = parseVersionXml(result);
        // An update is offered when the server supplies a version name that differs from the
        // installed one as a string, in either direction; e.g. installed 1.2 against server 1.3 or
        // 1.1 both differ, while 1.2 against 1.2 goes to auto-login.
        if (versionInfo.getVersionName() != null && !Utility.getVersionName(getActivity()).equals(versionInfo.getVersionName())) {
            // Both branches make the same call and differ only in the force flag given to the
            // VersionUpdate constructor; the download address is the server's url element appended
            // to APIUtils.BASE_URL.
            if (versionInfo.isForceUpdate()) {
                // 强制更新
                VersionUpdate mVersion_Update = new VersionUpdate(getActivity(), true);
                mVersion_Update.checkUpdateInfo(APIUtils.BASE_URL + versionInfo.getUrl(), versionInfo.isForceUpdate());
            } else {
                // 非强制更新
                VersionUpdate mVersion_Update = new VersionUpdate(getActivity(), false);
                mVersion_Update.checkUpdateInfo(APIUtils.BASE_URL + versionInfo.getUrl(), versionInfo.isForceUpdate());
            }
        }
        else {
            // No differing version: use the same delayed auto-login as onResume, so auto-login is
            // never triggered on the path that starts VersionUpdate.
            if (!StringUtils.isNullOrEmpty(username) && !StringUtils.isNullOrEmpty(passwd) && autoLogin) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        submitBtn.performClick();
                    }
                }, 500);
            }
        }
    }

    // 解析更新的版本信息
    public VersionInfo parseVersionXml(String xml) {
        // Walks the direct children of the root element, takes the value of each one's first child
        // node, and maps the six known tag names onto the VersionInfo; unknown tags and empty
        // elements are skipped. Any exception, such as malformed XML or a non-numeric versionCode,
        // is printed and the object filled so far is returned, so the result is never null.
        VersionInfo version = new VersionInfo();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations where the parser supports it
            try {
                // If the parser does not recognise this feature, the ParserConfigurationException
                // is swallowed and parsing continues without it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document document = builder.parse(is);

            Element root = document.getDocumentElement();
            NodeList childNodes = root.getChildNodes();

            for (int j = 0; j < childNodes.getLength(); j++) {
                Node childNode = childNodes.item(j);
                // getChildNodes also returns text and comment nodes, such as the whitespace
                // between tags, so only element nodes are considered.
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element) childNode;
                    String nodeValue = null;
                    if (childElement.getFirstChild() != null)
                        nodeValue = childElement.getFirstChild().getNodeValue();
                    if (nodeValue != null) {
                        if ("versionCode".equals(childElement.getNodeName())) {
                            // Integer.parseInt throws on surrounding whitespace or non-digits,
                            // which ends the loop so tags after versionCode are not read.
                            version.setVersionCode(Integer.parseInt(nodeValue));
                        } else if ("versionName".equals(childElement.getNodeName())) {
                            version.setVersionName(nodeValue);
                        } else if ("forceUpgrade".equals(childElement.getNodeName())) {
                            // Boolean.parseBoolean gives true only for "true" in any letter case;
                            // any other text, such as "1", gives false.
                            version.setForceUpdate(Boolean.parseBoolean(nodeValue));
                        } else if ("url".equals(childElement.getNodeName())) {
                            version.setUrl(nodeValue);
                        } else if ("publishTime".equals(childElement.getNodeName())) {
                            version.setPublishTime(nodeValue);
                        } else if ("publishText".equals(childElement.getNodeName())) {
                            version.setPublishText(nodeValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    @SuppressLint("NewApi")
    @TargetApi(9)
    public String getxml() {
        // Permits every operation under StrictMode for the calling thread, so this blocking
        // request runs on whichever thread calls it, which from onResume is the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        PrintWriter out = null;
        BufferedReader in = null;
        String result = "";
        try {
            // Sends the form body xml=update to kstApp/update.xml under APIUtils.BASE_URL; with
            // setDoOutput(true) an HTTP URLConnection issues a POST.
            URL realUrl = new URL(APIUtils.BASE_URL + "kstApp/update.xml");
            // 打开和URL之间的连接
            URLConnection conn = realUrl.openConnection();
            // 设置通用的请求属性
            conn.setRequestProperty("accept", "*/*");
            // 发送POST请求必须设置如下两行
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // 获取URLConnection对象对应的输出流
            out = new PrintWriter(conn.getOutputStream());
            // 发送请求参数
            out.print("xml=update");
            // flush输出流的缓冲
            out.flush();
            // 定义BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            // readLine strips line terminators and the lines are joined with nothing between them,
            // so the returned XML contains no newlines.
            while ((line = in.readLine()) != null) {
                result += line;
            }
            ALog.d(TAG,result);
            // The version bookkeeping in Utility is updated only after a complete read; on any
            // exception it is skipped, the finally block closes both streams, and an empty string
            // is returned.
            Utility.saveVersionInfo(getActivity());
            return result;
        } catch (Exception e) {
            System.out.println("发送 POST 请求出现异常！" + e);
            e.printStackTrace();
        }
        // 使用finally块来关闭输出流、输入流
        finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return "";

    }

    @Override
    public void onClick(View v) {
        // Clicks arriving after the fragment is detached are ignored, since every branch below
        // needs the activity.
        if (getActivity() == null)
            return;
        switch (v.getId()) {
            case R.id.username_clear_btn:
                usernameTV.setText("");
                usernameTV.requestFocus();
                break;

            case R.id.passwd_clear_btn:
                passwdTV.setText("");
                passwdTV.requestFocus();
                break;

            case R.id.submit_btn:
                if (!NetworkHelper.networkStatusOK(getActivity())) {
                    ToastUtil.show(getActivity(), getString(R.string.error_view_no_network));
                    return;
                }
                // The trimmed input replaces the stored values held in the fields, so a later
                // onResume decides auto-login from the last submitted input.
                username = usernameTV.getText().toString().trim();
                passwd = passwdTV.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    ToastUtil.show(getActivity(), getString(R.string.name_input_error));
                    return;
                }
                // The password must keep at least 6 characters after trimming; e.g. " abc12 "
                // trims to 5 characters and is rejected before any request is made.
                if (TextUtils.isEmpty(passwd) || passwd.length() < 6) {
                    ToastUtil.show(getActivity(), getString(R.string.passwd_input_error));
                    return;
                }
                ALog.d(TAG, "userName " + username);
                // The cast requires the host activity to be LoginActivity; the login request
                // itself is made there.
                LoginActivity loginActivity = (LoginActivity) getActivity();
                loginActivity.login(username, passwd);
                break;

            // Register and forgot-password both replace this fragment with RegisterFragment,
            // differing only in the mode argument 1 or 2; addToBackStack lets Back return to this
            // form.
            case R.id.register_btn:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment = RegisterFragment.newInstance(1);
                transaction.replace(R.id.container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.forget_passwd_btn:
                FragmentTransaction transaction2 = getFragmentManager().beginTransaction();
                Fragment fragment2 = RegisterFragment.newInstance(2);
                transaction2.replace(R.id.container, fragment2);
                transaction2.addToBackStack(null);
                transaction2.commit();
                break;
            case R.id.outline_view_btn:
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
                // Sets the slide animation for the HelpActivity transition; it has to follow
                // startActivity to apply to that transition.
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

            default:
                break;
        }
    }

}
