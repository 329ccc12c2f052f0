package com.teltetec.babaoti.photolib;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

@SuppressWarnings("ALL")
public class CropParams {

    public static final int DEFAULT_ASPECT = 1;
    public static final int DEFAULT_COMPRESS_HEIGHT = 854;
    public static final int DEFAULT_COMPRESS_WIDTH = 640;
    public static final int DEFAULT_COMPRESS_QUALITY = 90;
    public static final int DEFAULT_OUTPUT = 300;
    public static final String CROP_TYPE = "image/*";
    public static final String OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();
    public Uri uri;
    public int aspectX, aspectY, outputX, outputY;
    public boolean scale, enable, rotateToCorrectDirection, scaleUpIfNeeded, returnData, compress;
    public int compressQuality, compressWidth, compressHeight;
    public String type, crop, outputFormat;
    public boolean noFaceDetection;
    public Context context;


    public CropParams(Context context) {
        this.context = context;
        type = CROP_TYPE;
        outputFormat = OUTPUT_FORMAT;
        // crop is stored as the string "true", not as a boolean.
        crop = String.valueOf(true);
        scale = noFaceDetection = scaleUpIfNeeded = enable = true;
        returnData = rotateToCorrectDirection = false;

        compress = false;
        compressQuality = DEFAULT_COMPRESS_QUALITY;
        compressWidth = DEFAULT_COMPRESS_WIDTH;
        compressHeight = DEFAULT_COMPRESS_HEIGHT;

        aspectX = aspectY = DEFAULT_ASPECT;
        outputX = outputY = DEFAULT_OUTPUT;
        // Runs last, so every new instance already carries a target uri.
        refreshUri();
    }

    /**
     * Swaps in a new uri from CropHelper.generateUri(), so the same settings can be reused for
     * another crop.
     */
    public void refreshUri() {
        uri = CropHelper.generateUri();
    }

}
