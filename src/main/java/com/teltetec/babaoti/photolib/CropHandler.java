/*
 * Crop-flow callbacks: intents with request codes, cropped or compressed URIs, cancel, failure
 * text, and the CropParams to use.
 */
package com.teltetec.babaoti.photolib;

import android.content.Intent;
import android.net.Uri;

public interface CropHandler {

    public void handleIntent(Intent intent, int requestCode);

    public void onPhotoCropped(Uri uri);
    public void onCompressed(Uri uri);

    public void onCancel();

    public void onFailed(String message);

    public CropParams getCropParams();

}
