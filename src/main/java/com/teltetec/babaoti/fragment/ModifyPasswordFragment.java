/*
 * Lets the user change their password: when the submit button is clicked, check() validates the
 * three text fields, and if they pass, modify() sends MD5 digests of the old and new passwords
 * through ModifyPwdTask. check() stores the entered old and new passwords in fields that modify()
 * then reads, so check() must run first. On success the new password is saved under the Hawk key
 * "passwd" and the host activity is closed.
 */
package com.teltetec.babaoti.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.task.ModifyPwdTask;
import com.teltetec.babaoti.util.MD5Helper;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;

public class ModifyPasswordFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "ModifyPasswordFragment";

    private EditText oldPwd;
    private EditText newPwd;
    private EditText reNewPwd;

    private String oldString;
    private String newString;


    /**
     * The arguments bundle is left empty; the fragment reads nothing from it.
     */
    public static ModifyPasswordFragment newInstance() {
        ModifyPasswordFragment fragment = new ModifyPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ModifyPasswordFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_modify_pwd_layout, container, false);

        // 原密码
        oldPwd = (EditText) rootView.findViewById(R.id.et_old_pwd);
        // 新密码
        newPwd = (EditText) rootView.findViewById(R.id.et_new_pwd);
        // 再次输入密码
        reNewPwd = (EditText) rootView.findViewById(R.id.et_renew_pwd);


        Button submitBtn = (Button) rootView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_btn:
                // modify() depends on the oldString and newString that check() has just filled in;
                // a failing check shows its own toast and sends nothing.
                if (check()) {
                    modify();
                }
                break;
        }
    }

    private void modify() {
        new ModifyPwdTask(getActivity(), new ModifyPwdTask.Listener() {
            @Override
            public void onSuccess() {
                // The plain new password, not its MD5 digest, is stored locally, replacing
                // whatever was under "passwd".
                Hawk.put("passwd", newString);
                getActivity().finish();
            }

            @Override
            public void onFailed(String mesg) {

            }
        }).execute(MD5Helper.encodeMD5(oldString), MD5Helper.encodeMD5(newString));
    }

    private boolean check() {

        // Fields are checked in the order old, new, repeat; the first failure shows one toast and
        // returns, so at most one message appears per click.
        oldString = oldPwd.getText().toString();
        if (StringUtils.isNullOrEmpty(oldString)) {
            ToastUtil.show(getActivity(), "原密码不能为空！");
            return false;
        }

        newString = newPwd.getText().toString();
        if (StringUtils.isNullOrEmpty(newString)) {
            ToastUtil.show(getActivity(), "新密码不能为空！");
            return false;
        }

        String renewString = reNewPwd.getText().toString();
        if (StringUtils.isNullOrEmpty(renewString)) {
            ToastUtil.show(getActivity(), "请再输入密码！");
            return false;
        }

        // The comparison is exact and case-sensitive with no trimming, so "abc" and "abc " count
        // as different.
        if (!newString.equals(renewString)) {
            ToastUtil.show(getActivity(), "两次密码不一致！");
            return false;
        }

        return true;

    }

}
