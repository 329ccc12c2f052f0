/*
 * Shows one image, given as the "uri" extra, full screen with pinch zoom: a BitmapUtils from
 * BitmapHelpr loads it into the ImageView with placeholder and failure images, and a
 * PhotoViewAttacher adds zoom and pan. The load finishes later, so the callback asks the attacher
 * to update once the bitmap is in place.
 */
package com.teltetec.babaoti.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看图片
 *
 */
public class SpaceImageDetailActivity extends BaseActionBarActivity {

    private PhotoViewAttacher mAttacher;
    private ImageView imageView;
    private BitmapUtils bitmapUtils;
    private CustomBitmapLoadCallBack callBack;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bitmapUtils = BitmapHelpr.getBitmapUtilsInstance(MyApplication.getInstance());
        //加载中显示的默认图片
        bitmapUtils.configDefaultLoadingImage(R.drawable.icon_image_default);

        //加载失败时显示的图片
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_image_fail);

        //设置图片的显示格式
        bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_4444);
        //callback
        callBack = new CustomBitmapLoadCallBack(false);
        callBack.setListener(new CustomBitmapLoadCallBack.Listener() {
            @Override
            public void onLoadCompleted(){
                // mAttacher is assigned only after display() has been started, so this check
                // covers a completion that arrives before the attacher exists.
                if(null!=mAttacher){
                    mAttacher.update();
                }
            }
        });


        String uri = getIntent().getStringExtra("uri");

        setContentView(R.layout.activity_image_show);
        imageView = (ImageView) findViewById(R.id.cziv_show);
        bitmapUtils.display(imageView, uri, callBack);



        mAttacher = new PhotoViewAttacher(imageView);
        // CENTER shows the image at its own size, unscaled and centred in the view.
        mAttacher.setScaleType(ImageView.ScaleType.CENTER);

    }


    private float getScale() {
        return getResources().getDisplayMetrics().density;
    }

}
