/*
 * Main screen with four bottom tab buttons. Each button shows one of four fragments, all created
 * once in onCreate. onClick calls reset() to paint every tab inactive, highlights the tapped tab,
 * and calls switchContent. switchContent tracks the visible fragment in mPreFragment and hides,
 * adds or shows fragments instead of replacing them, so each tab keeps its state. As a
 * CropHandler, the activity opens the photo picker, passes activity results to CropHelper, then
 * scales, saves and uploads a cropped avatar. A successful upload stores the new URL through
 * MotifyUserInfoTask. Back-press handling and the Umeng update check and community login live here
 * too.
 */
package com.teltetec.babaoti.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.fragment.CenterMainFragment;
import com.teltetec.babaoti.fragment.DocumentMainFragment;
import com.teltetec.babaoti.fragment.QAMainFragment;
import com.teltetec.babaoti.fragment.QBMainFragment;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.helper.UploadHelper;
import com.teltetec.babaoti.photolib.CropHandler;
import com.teltetec.babaoti.photolib.CropHelper;
import com.teltetec.babaoti.photolib.CropParams;
import com.teltetec.babaoti.task.ExportFileTask;
import com.teltetec.babaoti.task.MotifyUserInfoTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.DensityUtils;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.UMImageLoaderImpl;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.DialogUtil;
import com.teltetec.babaoti.witget.SelectPhotoDialog;
import com.orhanobut.hawk.Hawk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.comm.core.CommunitySDK;
import com.umeng.comm.core.beans.CommUser;
import com.umeng.comm.core.impl.CommunityFactory;
import com.umeng.comm.core.login.LoginListener;
import com.umeng.comm.core.sdkmanager.ImageLoaderManager;
import com.umeng.comm.core.utils.CommonUtils;
import com.umeng.update.UmengUpdateAgent;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BaseActionBarActivity  implements View.OnClickListener
,CropHandler{

    private static final String TAG = "MainActivity";
    private Button mHomeBtn;
    private Button mRechangeBtn;
    private Button mQaMainBtn;
    private Button mMineBtn;

    /**
     * On/off icon pairs for the four tabs, each scaled to a mTabButtonWH square and given bounds
     * in onCreate; reset and onClick swap between them.
     */
    private Drawable mDrawableHomeOn;
    private Drawable mDrawableHomeOff;
    private Drawable mDrawableReChangeOn;
    private Drawable mDrawableReChangeOff;
    private Drawable mQaMainOn;
    private Drawable mQaMainOff;
    private Drawable mDrawableMimeOn;
    private Drawable mDrawableMimeOff;


    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press is
     * always more than 2000 ms later.
     */
    private long mExitTime;

    /**
     * Tab icon edge in pixels, from 30 dp (for example 90 px at density 3.0). getResizeDrawable
     * reads it, so it must be set before those calls.
     */
    private int mTabButtonWH;

    /**
     * Fragment now shown in the container; while it is null, switchContent adds the first fragment
     * without hiding anything.
     */
    private Fragment mPreFragment;

    private DocumentMainFragment mDocumentMainFragment;
    private QBMainFragment mQBMainFragment;
    private QAMainFragment mQAMainFragment;
    private CenterMainFragment mCenterMainFragment;
    /**
     * Shared with SelectPhotoDialog and CropHelper through getCropParams; onPhotoCropped checks
     * its compress flag.
     */
    private CropParams mCropParams;

    /**
     * Created on the first cropped photo and reused after that, always with uploadListener
     * attached.
     */
    private UploadHelper uploadHelper;

    private Drawer result = null;
    private AccountHeader headerResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTabButtonWH = DensityUtils.dp2px(this,30.0f);


        mDrawableHomeOn = getResizeDrawable(R.drawable.main_tab_home_on);
        // setCompoundDrawables draws with the drawable's own bounds, so each icon needs explicit
        // bounds taken from its scaled size.
        mDrawableHomeOn.setBounds(0, 0, mDrawableHomeOn.getMinimumWidth(),
                mDrawableHomeOn.getMinimumHeight());
        mDrawableHomeOff = getResizeDrawable(R.drawable.main_tab_home_off);
        mDrawableHomeOff.setBounds(0, 0, mDrawableHomeOff.getMinimumWidth(),
                mDrawableHomeOff.getMinimumHeight());

        mDrawableReChangeOn = getResizeDrawable(R.drawable.main_tab_txt_on);
        mDrawableReChangeOn.setBounds(0, 0, mDrawableReChangeOn.getMinimumWidth(),
                mDrawableReChangeOn.getMinimumHeight());
        mDrawableReChangeOff = getResizeDrawable(R.drawable.main_tab_txt_off);
        mDrawableReChangeOff.setBounds(0, 0, mDrawableReChangeOff.getMinimumWidth(),
                mDrawableReChangeOff.getMinimumHeight());

        mQaMainOn = getResizeDrawable(R.drawable.main_tab_recharge_on);
        mQaMainOn.setBounds(0, 0, mQaMainOn.getMinimumWidth(),
                mQaMainOn.getMinimumHeight());
        mQaMainOff = getResizeDrawable(R.drawable.main_tab_recharge_off);
        mQaMainOff.setBounds(0, 0, mQaMainOff.getMinimumWidth(),
                mQaMainOff.getMinimumHeight());


        mDrawableMimeOn = getResizeDrawable(R.drawable.main_tab_mime_on);
        mDrawableMimeOn.setBounds(0, 0, mDrawableMimeOn.getMinimumWidth(),
                mDrawableMimeOn.getMinimumHeight());
        mDrawableMimeOff = getResizeDrawable(R.drawable.main_tab_mime_off);
        mDrawableMimeOff.setBounds(0, 0, mDrawableMimeOff.getMinimumWidth(),
                mDrawableMimeOff.getMinimumHeight());

        // Each fragment is built once and reused, so switching tabs never rebuilds one.
        mCropParams = new CropParams(this);
        mDocumentMainFragment = new DocumentMainFragment();
        mQBMainFragment = new QBMainFragment();
        mQAMainFragment = new QAMainFragment();
        mCenterMainFragment = new CenterMainFragment();

        mHomeBtn =(Button)findViewById(R.id.home_btn) ;
        mRechangeBtn =(Button)findViewById(R.id.rechange_btn) ;
        mQaMainBtn =(Button)findViewById(R.id.qamain) ;
        mMineBtn =(Button)findViewById(R.id.mine_btn) ;

        mHomeBtn.setOnClickListener(this);
        mRechangeBtn.setOnClickListener(this);
        mQaMainBtn.setOnClickListener(this);
        mMineBtn.setOnClickListener(this);

        // All tabs are painted off first, then home is marked on, so exactly one tab starts
        // active.
        reset();
        mHomeBtn.setCompoundDrawables(null, mDrawableHomeOn, null, null);
        mHomeBtn.setTextColor(getResources().getColor(R.color.btn_pressed_color));
        // mPreFragment is still null here, so the document fragment is simply added to the
        // container.
        switchContent(mPreFragment, mDocumentMainFragment);

        // Allows the update check on any network, not just Wi-Fi, and runs it on every onCreate.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

    }

    private MenuItem searchItem;
    private SearchView mSearchView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // 双击返回键退出程序
    private boolean exit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A press more than 2000 ms after the last hint shows the hint and records the
                // time; a press within 2000 ms finishes. Example: hint at 10000 ms, next press at
                // 11500 → gap 1500 → finish; at 12500 → new hint. Returning true keeps the default
                // back action from also running.
                if ((System.currentTimeMillis() - mExitTime) > 2000) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                }else {
                    exit = true;
                    finish();
                }
                break;
            default:
                // Any key other than back gets the default handling, and its result is returned.
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void exportFile(String tempUri) {
        // ExportFileTask starts only for a path under the app cache directory; null or other paths
        // do nothing, and both listener callbacks are empty.
        if(tempUri != null) {
            String tempUriString = tempUri.toString();
            if(tempUriString.startsWith(getCacheDir().getAbsolutePath())) {
                new ExportFileTask(tempUriString, this, new ExportFileTask.Listener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailed(String mesg) {

                    }
                }).execute();
            }
        }
    }

    /**
     * Deletes only the four department keys, then opens LoginActivity and finishes; the user keys
     * stored at login stay in Hawk.
     */
    private void logout() {
        Hawk.delete("depart_name_qb");
        Hawk.delete("depart_name");
        Hawk.delete("depart_id_qb");
        Hawk.delete("depart_id");
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        this.finish();
    }

    private void loginCommunity() {
        //启动社区首页
        final CommunitySDK sdk = CommunityFactory.getCommSDK(MainActivity.this);
        // If the user is already logged into the community it opens at once; otherwise a CommUser
        // is built from the "user_msg" that LoginActivity stored.
        if (CommonUtils.isLogin(this)) {
            sdk.openCommunity(MainActivity.this);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            return;
        } else {
            ImageLoaderManager.getInstance().addAndUse(new UMImageLoaderImpl(MainActivity.this));
            CommUser loginUser = new CommUser();
            UserInfo userInfo = Hawk.get("user_msg");
            String name = userInfo.getUser_name();
            // The name falls back to the phone number when empty, and the icon URL is set only
            // when a head photo exists.
            if(StringUtils.isNullOrEmpty(name)) {
                name = userInfo.getUser_phone();
            }
            if(!StringUtils.isNullOrEmpty(userInfo.getHead_photo())) {
                loginUser.iconUrl = userInfo.getHead_photo();
            }
            loginUser.name= name;
            loginUser.id = userInfo.getPk_kst_user_list();
            final Dialog loginDialog = DialogUtil.createLoadingDialog(this, "登录中...");
            sdk.loginToUmengServer(this, loginUser, new LoginListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(int stCode, CommUser commUser) {
                    ALog.d("tag", "login result is" + stCode);
                    if (loginDialog != null && loginDialog.isShowing()) {
                        loginDialog.dismiss();
                    }
                    // Only stCode 0 opens the community; any other code shows a failure toast.
                    if (stCode == 0) {
                        sdk.openCommunity(MainActivity.this);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        ToastUtil.show(MainActivity.this, "登录失败！");
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Reset comes first so that only the tapped tab ends up highlighted.
        reset();
        switch (v.getId()) {
            case R.id.home_btn:
                mHomeBtn.setCompoundDrawables(null, mDrawableHomeOn, null, null);
                mHomeBtn.setTextColor(getResources().getColor(R.color.cyan_500));
                switchContent(mPreFragment, mDocumentMainFragment);
                break;
            case R.id.mine_btn:
                mMineBtn.setCompoundDrawables(null, mDrawableMimeOn, null, null);
                mMineBtn.setTextColor(getResources().getColor(R.color.cyan_500));
                switchContent(mPreFragment, mCenterMainFragment);
                break;
            case R.id.qamain:
                mQaMainBtn.setCompoundDrawables(null, mQaMainOn, null, null);
                mQaMainBtn.setTextColor(getResources().getColor(R.color.cyan_500));
                switchContent(mPreFragment, mQAMainFragment);
                break;
            case R.id.rechange_btn:
                mRechangeBtn.setCompoundDrawables(null, mDrawableReChangeOn, null, null);
                mRechangeBtn.setTextColor(getResources().getColor(R.color.cyan_500));
                switchContent(mPreFragment, mQBMainFragment);
                break;
            default:
                break;
        }
    }


    public void reset() {
        mHomeBtn.setCompoundDrawables(null, mDrawableHomeOff, null, null);
        mHomeBtn.setTextColor(getResources().getColor(R.color.gray16));
        mRechangeBtn.setCompoundDrawables(null, mDrawableReChangeOff, null, null);
        mRechangeBtn.setTextColor(getResources().getColor(R.color.gray16));
        mQaMainBtn.setCompoundDrawables(null, mQaMainOff, null, null);
        mQaMainBtn.setTextColor(getResources().getColor(R.color.gray16));
        mMineBtn.setTextColor(getResources().getColor(R.color.gray16));
        mMineBtn.setCompoundDrawables(null, mDrawableMimeOff, null, null);
    }

    @SuppressLint("NewApi")
    public void switchContent(Fragment from, Fragment to) {
        // Tapping the current tab returns early. Otherwise mPreFragment is updated before the
        // transaction, while the caller's from still holds the old fragment.
        if(mPreFragment != to)
            mPreFragment = to;
        else
            return;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // A fragment not yet added is added, hiding the old one if there is one. A fragment
        // already added is shown while the old one is hidden. Example: home→mine the first time
        // adds mine; mine→home shows home.
        if (!to.isAdded()) {
            // 隐藏当前的fragment，add当前to到Activity
            if (from == null) {
                getFragmentManager().beginTransaction().add(R.id.container, to).commit();
            } else {
                transaction.hide(from).add(R.id.container, to).commit();
            }
        } else {
            // 隐藏当前的fragment，显示下一个

            transaction.hide(from).show(to).commit();
        }
    }

    /**
     * Decodes the raw resource, closes the stream, and center-crops it to a mTabButtonWH square
     * with ThumbnailUtils. Wrapping it with Resources keeps display density applied.
     */
    private Drawable getResizeDrawable(int resId) {
        InputStream inputStream = getResources().openRawResource(resId);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(inputStream);
        Bitmap bitmap = bitmapDrawable.getBitmap();
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        bitmap = ThumbnailUtils.extractThumbnail(bitmap,mTabButtonWH,mTabButtonWH);

        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * On a successful upload, sends a UserInfo holding only the new head-photo URL through
     * MotifyUserInfoTask, then calls mCenterMainFragment.onResume() to refresh the avatar. A
     * failed upload shows a toast, and progress is ignored.
     */
    private UploadHelper.UploadListener uploadListener = new UploadHelper.UploadListener() {
        @Override
        public void onProgress(double percent) {

        }

        @Override
        public void onFinish(boolean isOk, String remoteUrl) {
            ALog.d(TAG, "upload image finish status: " + isOk + " path:" + remoteUrl);
            if(isOk){
                UserInfo userInfo = new UserInfo();
                userInfo.setHead_photo(remoteUrl);
                new MotifyUserInfoTask(userInfo,MainActivity.this,new MotifyUserInfoTask.Listener() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        //更新头像
                        mCenterMainFragment.onResume();
                    }

                    @Override
                    public void onFailed(String mesg) {

                    }
                }).execute();
            } else {
                ToastUtil.show(MainActivity.this, "上传失败！");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to CropHelper, which reports back through the CropHandler methods
        // below.
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    public void doClickHeadPhoto() {
        new SelectPhotoDialog(this,mCropParams).show();
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        // Runs only when compress is off. The crop is scaled to width 400, saved under a random
        // .jpg name in the root directory, and uploaded.
        if(!mCropParams.compress) {
            final Bitmap avatarBitmap= BitmapHelpr.getBitmapByWidth(uri.getPath(), 400, 0);
            String avatarPath = BitmapHelpr.saveImageFile(FileUtils.getRootDirectoryPath(), Utility.getRandom() + ".jpg", avatarBitmap);
            if(uploadHelper == null) {
                uploadHelper = new UploadHelper();
                uploadHelper.setmListener(uploadListener);
            }
            uploadHelper.upload(avatarPath);
        }
    }

    @Override
    public void onCompressed(Uri uri) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onFailed(String message) {
        // A crop failure shows a toast and sends the message to MobclickAgent.reportError.
        Toast.makeText(this,"抱歉，图片裁剪失败！", Toast.LENGTH_LONG).show();
        MobclickAgent.reportError(this, "Crop failed: "+message);
    }

    @Override
    public void handleIntent(Intent intent, int requestCode) {
        // CropHelper starts its picker and crop intents through this method, so their results come
        // back to onActivityResult.
        startActivityForResult(intent, requestCode);
    }

    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    private static final int BOTTOM_MORE = 0x21;

    public void setSearchItemVisible(boolean visible) {
        // Does nothing while searchItem is null.
        if(searchItem != null){
            searchItem.setVisible(visible);
        }
    }

    private static final int DOC_ID = 0x11;
    private static final int FOCUS_ID = 0x12;

    private static final int QB_ID = 0x13;
    private static final int QA_ID = 0x14;

    private static final int USER_CENTER_ID = 0x15;
    private static final int HEADER_LOGOUT_ID = 0x01;
    private static final int HEADER_PHOTO_ID = 0x02;
    private static final int BOTTOM_RECHARGE = 0x22;
    private static final int BOTTOM_WECHART_ID = 0x23;
}
