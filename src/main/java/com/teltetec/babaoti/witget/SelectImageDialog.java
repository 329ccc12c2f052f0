/*
 * Offers camera, gallery or cancel. It starts the chosen picker from the given fragment, so the
 * result reaches that fragment's onActivityResult with CropHelper's request code.
 */
package com.teltetec.babaoti.witget;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.photolib.CropHelper;
import com.teltetec.babaoti.photolib.CropParams;

/**启动相册或拍照界面的dialog*/
public class SelectImageDialog extends Dialog implements View.OnClickListener{
    /**
     * Shared with the caller and changed in place: both picker actions turn cropping on and
     * compression off before the intent is built.
     */
    CropParams mCropParams;
    private Fragment mFragment;
    public SelectImageDialog(Fragment fragment, CropParams cropParams) {
        // The fragment must already be attached, since its activity becomes the dialog's context.
        super(fragment.getActivity(), R.style.photo_seltct_dialog);
        setContentView(R.layout.view_select_image_layout);
        mCropParams = cropParams;
        mFragment = fragment;
        initView();
    }

    private void initView() {
        findViewById(R.id.tv_photo_cancel).setOnClickListener(this);
        findViewById(R.id.tv_take_a_photo).setOnClickListener(this);
        findViewById(R.id.tv_select_from_album).setOnClickListener(this);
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
                // The request code lets onActivityResult tell gallery results from camera results.
                mFragment.startActivityForResult(intent2, CropHelper.REQUEST_GALLERY);
                dismiss();
                break;
            case R.id.tv_take_a_photo:
                mCropParams.enable = true;
                mCropParams.compress = false; //不压缩图片
                Intent intent1 = CropHelper.buildCameraIntent(mCropParams);
                mFragment.startActivityForResult(intent1, CropHelper.REQUEST_CAMERA);
                dismiss();
                break;
            default:
        }
    }
}
