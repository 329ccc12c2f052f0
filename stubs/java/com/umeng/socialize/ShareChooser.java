package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Plain stand-in for the umeng share SDK's share action, written for this project (not served):
 * the text or the image goes to the system share chooser (ACTION_SEND), whatever the platform.
 */
public class ShareChooser {
    public static void share(Context context, SHARE_MEDIA platform, String text, Bitmap image) {
        Intent send = new Intent(Intent.ACTION_SEND);
        if (image != null) {
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), image, "share", null);
            if (uri == null) {
                return;
            }
            send.setType("image/*");
            send.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        } else {
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
        }
        Intent chooser = Intent.createChooser(send, "分享到");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
