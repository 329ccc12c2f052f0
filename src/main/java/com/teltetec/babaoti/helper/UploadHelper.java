/*
 * Posts one local file as a multipart form with the stored user id and key word, counting the
 * bytes of the file part as they are written so progress can be reported. The request runs
 * asynchronously on OkHttp's threads. Progress and finish both post to a main-looper handler, so
 * the listener runs on the UI thread. A listener set or cleared with setmListener affects every
 * callback not yet run, because it is read when each posted runnable executes.
 */
package com.teltetec.babaoti.helper;

import android.os.Handler;
import android.os.Looper;

import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 上传文件到服务器文件库（multipart，funName doUploadFile，文件部分名为 "file"）。
 * 进度（0..1）和结果（成功时为文件的远程地址）都在主线程回调给 UploadListener。
 */
public class UploadHelper {
    private static final String TAG = "UploadHelper";
    private UploadListener mListener;
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setmListener(UploadListener listener) {
        mListener = listener;
    }

    public void upload(String path) {
        File file = new File(path);
        // The part is labelled image/jpeg whatever the file actually holds.
        final RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
        // Wraps the file part so every chunk written to the socket is reported as progress.
        RequestBody countingBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return fileBody.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return fileBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // For a file body this is the file length, so a 1,000,000 byte file that has sent
                // 250,000 bytes reports 0.25.
                final long total = contentLength();
                // A new counting sink is made on each writeTo call, so a repeated write of the
                // body starts its count again from zero.
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written = 0;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        // An empty file has a total of 0 and reports 0 instead of dividing by
                        // zero.
                        progress(total > 0 ? (double) written / total : 0);
                    }
                });
                fileBody.writeTo(counting);
                // The buffered sink holds the tail of the file until it is flushed. Without this,
                // the last bytes would reach neither the request nor the count, and progress would
                // stop short of 1.
                counting.flush();
            }
        };
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("funName", "doUploadFile")
                .addFormDataPart("userId", Hawk.get("user_id", ""))
                .addFormDataPart("keyWord", Hawk.get("key_word", ""))
                .addFormDataPart("file", file.getName(), countingBody)
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        OKHttpUtil.getOkHttpClient(MyApplication.getInstance()).newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                finish(false, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String json = response.body().string();
                ALog.json(TAG, json);
                try {
                    JSONObject object = new JSONObject(json);
                    // Only recode "2000" with recontent.file_url counts as success; any other
                    // code, a missing field or an unparsable body falls through to a failed
                    // finish.
                    if (object.getString("recode").equals("2000")) {
                        finish(true, object.getJSONObject("recontent").getString("file_url"));
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish(false, null);
            }
        });
    }

    private void progress(final double percent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onProgress(percent);
                }
            }
        });
    }

    private void finish(final boolean isOk, final String remoteUrl) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onFinish(isOk, remoteUrl);
                }
            }
        });
    }

    public interface UploadListener {
        /**
         * percent runs from 0 to 1.
         */
        void onProgress(double percent);

        void onFinish(boolean isOk, String remoteUrl);
    }
}
