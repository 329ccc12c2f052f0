/*
 * Shows the signed-in user's profile and lets them replace their avatar. The profile comes from
 * the UserInfo stored in Hawk under "user_msg". onCreate prepares the image loader and the crop
 * parameters, and onCreateView inflates the layout and fills it. A local broadcast receiver,
 * registered in onActivityCreated and removed in onDestroy, rereads the stored user and refreshes
 * either the avatar or the text fields. For a new avatar, tapping it opens a photo dialog; the
 * crop result comes back through onActivityResult and CropHelper to onPhotoCropped, which scales,
 * saves and uploads the image, and the upload listener then sends the new photo URL to the server.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.ModifyPasswordActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.activities.PayActivity;
import com.teltetec.babaoti.activities.UserInfoEditActivity;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.helper.GradeHelper;
import com.teltetec.babaoti.helper.UploadHelper;
import com.teltetec.babaoti.photolib.CropHandler;
import com.teltetec.babaoti.photolib.CropHelper;
import com.teltetec.babaoti.photolib.CropParams;
import com.teltetec.babaoti.task.MotifyUserInfoTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.UrlUtils;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.SelectPhotoDialog;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class UserCenterFragment extends Fragment implements View.OnClickListener, CropHandler{
    private static final String TAG = "UserCenterFragment";
    private View rootView;
    private BitmapUtils bitmapUtils;
    private UploadHelper uploadHelper;
    /**
     * User shown on screen: set lazily in initView and replaced from Hawk on every user-update
     * broadcast.
     */
    private UserInfo userInfo;
    private CropParams mCropParams;

    /**
     * Maps the stored grade code to its label, for both the user-type text and the grade text.
     */
    GradeHelper gradeHelper = new GradeHelper();
    /**
     * Progress is ignored. On success the new URL goes to the server, but both task callbacks are
     * empty, so in this class the avatar on screen changes only when a user-update broadcast
     * arrives.
     */
    private UploadHelper.UploadListener uploadListener = new UploadHelper.UploadListener() {
        @Override
        public void onProgress(double percent) {
        }

        @Override
        public void onFinish(boolean isOk, String remoteUrl) {
            ALog.d(TAG, "upload image finish status: " + isOk + " path:" + remoteUrl);

            if (isOk) {
                // A fresh UserInfo, not the field, so the request carries only the head photo URL
                // that is set here.
                UserInfo userInfo = new UserInfo();
                userInfo.setHead_photo(remoteUrl);

                new MotifyUserInfoTask(userInfo, getActivity(), new MotifyUserInfoTask.Listener() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                    }

                    @Override
                    public void onFailed(String mesg) {
                    }
                }).execute();
            } else {
                ToastUtil.show(getActivity(), "上传失败！");
            }
        }
    };

    /**
     * The arguments bundle is empty; the fragment reads everything it shows from Hawk.
     */
    public static UserCenterFragment newInstance() {
        UserCenterFragment fragment = new UserCenterFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared loader built on the application context; the default avatar is shown both while
        // an image loads and when it fails.
        bitmapUtils = BitmapHelpr.getBitmapUtilsInstance(MyApplication.getInstance());
        bitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);

        // Built once per fragment and handed to the photo dialog and to CropHelper through
        // getCropParams, so both work on the same settings.
        mCropParams = new CropParams(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_center_layout, container, false);
        // Kept in the field because initView, updateHeaderPhoto and updateView all find their
        // views through rootView, so it must be set before initView runs.
        this.rootView = rootView;
        initView();
        rootView.findViewById(R.id.iv_avatar).setOnClickListener(this);
        rootView.findViewById(R.id.iv_icon_property).setOnClickListener(this);
        rootView.findViewById(R.id.btn_edit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_motify_pwd).setOnClickListener(this);
        return rootView;
    }

    /**
     * Reads Hawk only when no user is cached yet. The type label falls back to "其他" when the grade
     * code is unknown, e.g. "30002" gives "初中", while "99999" gives "" and is shown as "其他".
     */
    private void initView() {
        if (userInfo == null) {
            userInfo = Hawk.get("user_msg");
        }
        TextView userType = (TextView) rootView.findViewById(R.id.tv_user_type);
        String type = gradeHelper.getValue(userInfo.getUser_grade());
        if (StringUtils.isNullOrEmpty(type)) {
            type = "其他";
        }
        userType.setText(type);

        TextView logion = (TextView) rootView.findViewById(R.id.tv_logion);
        logion.setText(getRadomLogion());

        updateHeaderPhoto();
        updateView();
    }

    /**
     * nextInt needs a positive bound, so the user_logion array must hold at least one entry; each
     * entry is equally likely on each call.
     */
    private String getRadomLogion() {
        Random random = new Random();
        String[] logions = getActivity().getResources().getStringArray(R.array.user_logion);
        int randomNumber = random.nextInt(logions.length);

        return logions[randomNumber];
    }

    /**
     * The stored photo is passed through UrlUtils.checkUrl first; when the result is null or empty
     * the ImageView keeps whatever it already shows.
     */
    private void updateHeaderPhoto() {
        String herderUrl = UrlUtils.checkUrl(userInfo.getHead_photo());
        if (herderUrl != null && !herderUrl.equals("")) {
            ImageView headerPhoto = (ImageView) rootView.findViewById(R.id.iv_avatar);

            bitmapUtils.display(headerPhoto, herderUrl, new CustomBitmapLoadCallBack(true));
        }
    }

    /**
     * Null strings are shown as empty text. Unlike the user-type label, the grade text has no
     * fallback, so an unknown code leaves it blank.
     */
    private void updateView() {
        TextView point = (TextView) rootView.findViewById(R.id.tv_point);
        point.setText(String.valueOf(userInfo.getUser_points()));

        TextView nikeName = (TextView) rootView.findViewById(R.id.tv_nike_name);
        nikeName.setText(getSafeString(userInfo.getUser_name()));

        TextView phone = (TextView) rootView.findViewById(R.id.tv_phone);
        phone.setText(getSafeString(userInfo.getUser_phone()));

        TextView spread = (TextView) rootView.findViewById(R.id.tv_spread_code);
        spread.setText(getSafeString(userInfo.getSpread_code()));

        TextView city = (TextView) rootView.findViewById(R.id.tv_user_city);
        city.setText(getSafeString(userInfo.getUser_city()));

        TextView school = (TextView) rootView.findViewById(R.id.tv_user_school);
        school.setText(getSafeString(userInfo.getUser_school()));

        TextView grade = (TextView) rootView.findViewById(R.id.tv_user_grade);
        grade.setText(gradeHelper.getValue(userInfo.getUser_grade()));
    }

    private String getSafeString(String in) {
        if (in == null) {
            return "";
        }
        return in;
    }

    /**
     * Listens for the user-update action; the matching unregister is in onDestroy, so each
     * registration is paired with one removal.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xmsjyl.kaoshibang.userUpdate");
        localBroadcastManager.registerReceiver(myBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Created on the application context during construction, so it is ready before
     * onActivityCreated and does not depend on the activity.
     */
    private final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());

    /**
     * Always rereads the user from Hawk first. A true "headPhoto" extra refreshes only the avatar;
     * a false or missing extra refreshes only the text fields.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            userInfo = Hawk.get("user_msg");

            boolean flag = intent.getBooleanExtra("headPhoto", false);
            if (flag) {
                updateHeaderPhoto();
            } else {
                updateView();
            }
        }
    };

    /**
     * The three navigation buttons each start their screen with the same slide-left transition.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_avatar:
                new SelectPhotoDialog(getActivity(), mCropParams).show();
                break;
            case R.id.iv_icon_property:
                Intent intent = new Intent(getActivity(), PayActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.btn_edit:
                intent = new Intent(getActivity(), UserInfoEditActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.btn_motify_pwd:
                intent = new Intent(getActivity(), ModifyPasswordActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    /**
     * Runs only when compress is off. The cropped image is scaled by width with 400 as the target,
     * saved as a random-named .jpg in the root directory, and uploaded. The UploadHelper is
     * created on first use and reused with the same listener.
     */
    @Override
    public void onPhotoCropped(Uri uri) {
        if (!mCropParams.compress) {
            Bitmap bitmap = BitmapHelpr.getBitmapByWidth(uri.getPath(), 400, 0);

            String path = BitmapHelpr.saveImageFile(FileUtils.getRootDirectoryPath(),
                    Utility.getRandom() + ".jpg", bitmap);

            if (uploadHelper == null) {
                uploadHelper = new UploadHelper();
                uploadHelper.setmListener(uploadListener);
            }

            uploadHelper.upload(path);
        }
    }

    /**
     * Compressed results trigger nothing, so with compress on no upload happens.
     */
    @Override
    public void onCompressed(Uri uri) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Tells the user the crop failed and reports the message to analytics.
     */
    @Override
    public void onFailed(String message) {
        Toast.makeText(getActivity(), "抱歉，图片裁剪失败！", Toast.LENGTH_LONG).show();
        MobclickAgent.reportError(getActivity(), "Crop failed: " + message);
    }

    /**
     * Starting intents from the fragment routes their results back to this fragment's
     * onActivityResult.
     */
    @Override
    public void handleIntent(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    /**
     * Every result is handed to CropHelper, which matches the request code and calls the crop
     * callbacks above.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 重写onActivityResult
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }
}
