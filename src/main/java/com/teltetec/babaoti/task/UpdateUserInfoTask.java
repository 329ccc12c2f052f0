/*
 * Refreshes the stored user's profile after an edit by reusing the parent's fetch and broadcast,
 * copying seven fields instead of one.
 */
package com.teltetec.babaoti.task;

import android.content.Context;

import com.teltetec.babaoti.beans.UserInfo;
import com.orhanobut.hawk.Hawk;

/**
 * 更新用户信息任务：和 UpdateUserPointsTask 一样重新读取当前用户，但把积分之外的资料也写回
 * Hawk "user_msg"（和 MotifyUserInfoTask 一样逐项复制，保留登录时存下的 key_word），
 * 然后发送同一个本地广播。
 */
public class UpdateUserInfoTask extends UpdateUserPointsTask {

    public UpdateUserInfoTask(Context context) {
        super(context);
    }

    @Override
    protected void save(UserInfo fresh) {
        // This reads, changes and writes back the stored copy, so fields not listed here survive.
        // It runs on the background thread from doInBackground.
        UserInfo old = Hawk.get("user_msg");
        old.setUser_points(fresh.getUser_points());
        old.setSign_num(fresh.getSign_num());
        old.setHead_photo(fresh.getHead_photo());
        old.setUser_grade(fresh.getUser_grade());
        old.setUser_name(fresh.getUser_name());
        old.setUser_city(fresh.getUser_city());
        old.setUser_school(fresh.getUser_school());
        Hawk.put("user_msg", old);
    }
}
