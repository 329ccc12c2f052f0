/*
 * Offers the same camera and gallery choices as SelectImageDialog but started from an Activity, so
 * picker results reach that activity's onActivityResult. It adds an entry that opens the stored
 * user's head photo in SpaceImageDetailActivity.
 */
package com.teltetec.babaoti.witget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.SpaceImageDetailActivity;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.photolib.CropHelper;
import com.teltetec.babaoti.photolib.CropParams;
import com.orhanobut.hawk.Hawk;

/**启动拍照、从相册选择或查看大图的对话框
 *
 */
public class SelectPhotoDialog extends Dialog implements View.OnClickListener{
    /**
     * Changed in place for the caller: both picker actions turn cropping on and compression off.
     */
    CropParams mCropParams;
    private Activity mContext;
    public SelectPhotoDialog(Activity context, CropParams cropParams) {
        super(context, R.style.photo_seltct_dialog);
        setContentView(R.layout.view_select_photo_layout);
        mCropParams = cropParams;
        mContext = context;
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_photo_cancel).setOnClickListener(this);
        findViewById(R.id.tv_take_a_photo).setOnClickListener(this);
        findViewById(R.id.tv_select_from_album).setOnClickListener(this);
        findViewById(R.id.tv_show_big_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_photo_cancel:
                dismiss();
                break;
            case R.id.tv_select_from_album:
                mCropParams.enable = true;
                mCropParams.compress = false;
                Intent intent2 = CropHelper.buildGalleryIntent(mCropParams);
                mContext.startActivityForResult(intent2, CropHelper.REQUEST_GALLERY);
                dismiss();
                break;
            case R.id.tv_take_a_photo:
                mCropParams.enable = true;
                mCropParams.compress = false; //不压缩图片
                Intent intent1 = CropHelper.buildCameraIntent(mCropParams);
                mContext.startActivityForResult(intent1, CropHelper.REQUEST_CAMERA);
                dismiss();
                break;

            case R.id.tv_show_big_photo:
                // Reads the UserInfo stored under user_msg; when none is stored the tap does
                // nothing. Unlike the picker actions, this one leaves the dialog open.
                UserInfo userInfo = Hawk.get("user_msg");
                if(userInfo != null) {
                    Intent i = new Intent(mContext, SpaceImageDetailActivity.class);
                    // The head photo is passed under the extra key uri.
                    i.putExtra("uri", userInfo.getHead_photo());
                    mContext.startActivity(i);
                }
                break;
            default:
        }
    }
}
