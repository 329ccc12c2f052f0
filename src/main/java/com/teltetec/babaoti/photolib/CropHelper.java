package com.teltetec.babaoti.photolib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltetec.babaoti.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选图/拍照工具：生成相册和相机的 Intent，并把返回的图片按 CropParams 裁剪缩放后写到
 * CropParams.uri，再交给 CropHandler。请求码 127 为相册，128 为相机（见 SelectPhotoDialog）。
 */
public class CropHelper {

    public static final int REQUEST_GALLERY = 127;
    public static final int REQUEST_CAMERA = 128;

    private static File getCacheDir() {
        File dir = new File(FileUtils.getRootDirectoryPath(), "crop");
        dir.mkdirs();
        return dir;
    }

    /**
     * A new file uri in the crop directory under the app root directory (external, so a camera
     * app can write to it).
     */
    public static Uri generateUri() {
        return Uri.fromFile(new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg"));
    }

    public static Intent buildGalleryIntent(CropParams params) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(params.type);
        return intent;
    }

    public static Intent buildCameraIntent(CropParams params) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, params.uri);
        return intent;
    }

    /**
     * The picked or taken image is decoded, centre-cropped to the aspect and output size of the
     * params when enable is on, written to params.uri (at compressQuality when compress is on),
     * and passed to onPhotoCropped, or to onCompressed when compress is on.
     */
    public static void handleResult(CropHandler handler, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            handler.onCancel();
            return;
        }
        CropParams params = handler.getCropParams();
        Uri source = requestCode == REQUEST_GALLERY && data != null ? data.getData() : params.uri;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(params, source, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= params.outputX
                    && options.outHeight / (sample * 2) >= params.outputY) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decode(params, source, options);
            if (params.enable) {
                bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                        params.outputX, params.outputX * params.aspectY / params.aspectX);
            }
            OutputStream out = new FileOutputStream(params.uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.valueOf(params.outputFormat),
                    params.compress ? params.compressQuality : 100, out);
            out.close();
        } catch (Exception e) {
            handler.onFailed(String.valueOf(e));
            return;
        }
        if (params.compress) {
            handler.onCompressed(params.uri);
        } else {
            handler.onPhotoCropped(params.uri);
        }
    }

    private static Bitmap decode(CropParams params, Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = params.context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the files left in the crop cache directory.
     */
    public static void clearCacheDir() {
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
