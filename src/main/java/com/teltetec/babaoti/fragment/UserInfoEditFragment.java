/*
 * Shows the signed-in user's name, school, city and grade for editing, and submits the edited
 * values when the host calls onFragmentChange. The form is filled from the user stored under
 * user_msg. The grade spinner lists GradeHelper values while the saved grade is a GradeHelper key,
 * so the two are linked by index both when the spinner is filled and when the choice is read back.
 * onFragmentChange needs onCreateView to have run first, since it reads the views bound there.
 */
package com.teltetec.babaoti.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.orhanobut.hawk.Hawk;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.helper.GradeHelper;
import com.teltetec.babaoti.task.MotifyUserInfoTask;

/**
 * 修改个人信息: 昵称、学校、城市与年级 (GradeHelper 的取值), 由 UserInfoEditActivity 右上角按钮调用
 * onFragmentChange 提交 (MotifyUserInfoTask 同时更新 Hawk 中的 user_msg)。
 */
public class UserInfoEditFragment extends Fragment {

    private EditText nameET, schoolET, cityET;
    private Spinner gradeSpinner;
    private GradeHelper gradeHelper = new GradeHelper();

    public static UserInfoEditFragment newInstance() {
        UserInfoEditFragment fragment = new UserInfoEditFragment();
        // The arguments bundle is empty; nothing in this class reads it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_info_edit_layout, container, false);
        nameET = (EditText) view.findViewById(R.id.et_user_name);
        schoolET = (EditText) view.findViewById(R.id.et_user_school);
        cityET = (EditText) view.findViewById(R.id.et_user_city);
        gradeSpinner = (Spinner) view.findViewById(R.id.sp_user_grade);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, gradeHelper.getValues());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        gradeSpinner.setAdapter(adapter);

        // Expects a user already stored under user_msg; the form is filled from that local copy,
        // not from the server.
        UserInfo userInfo = Hawk.get("user_msg");
        nameET.setText(userInfo.getUser_name());
        schoolET.setText(userInfo.getUser_school());
        cityET.setText(userInfo.getUser_city());
        // An unknown grade leaves the first entry selected.
        int gradeIndex = gradeHelper.getIndexByKey(userInfo.getUser_grade());
        if (gradeIndex >= 0) {
            gradeSpinner.setSelection(gradeIndex);
        }
        return view;
    }

    /**
     * 保存: sends the edited fields through doUpUserInfo and closes the screen on success.
     */
    public void onFragmentChange() {
        UserInfo info = new UserInfo();
        info.setUser_name(nameET.getText().toString().trim());
        info.setUser_school(schoolET.getText().toString().trim());
        info.setUser_city(cityET.getText().toString().trim());
        // The spinner position indexes the key array, so this relies on getKeys() and getValues()
        // being in the same order: picking the third label sends getKeys()[2].
        info.setUser_grade(gradeHelper.getKeys()[gradeSpinner.getSelectedItemPosition()]);
        new MotifyUserInfoTask(info, getActivity(), new MotifyUserInfoTask.Listener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // The activity may be gone by the time the task reports back, so it is checked
                // before closing.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFailed(String message) {
            }
        }).execute();
    }
}
