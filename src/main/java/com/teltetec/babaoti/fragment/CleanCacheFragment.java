/*
 * Lets the user clear cached documents or cached images and shows how much space each group takes.
 * When the activity is ready, CountTask measures three directories off the UI thread and writes
 * formatted sizes into the two labels. The second and third directories are summed into the
 * picture label. Tapping a row opens a confirm dialog, which starts CleanTask with CLEAN_DOC or
 * CLEAN_IMG. When cleaning ends, CleanTask shows a toast, starts a new CountTask to refresh the
 * labels, and sends a local broadcast naming which group was cleared.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.artifex.mupdfdemo.AsyncTask;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.entities.DocumentRecord;
import com.teltetec.babaoti.entities.ImageCache;
import com.teltetec.babaoti.helper.DBHelper;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.witget.DialogUtil;
import com.teltetec.babaoti.witget.MyAlertDialog;

import java.io.File;

/**
 * 清除缓存
 */
public class CleanCacheFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "CleanCacheFragment";

    /**
     * Only compared with ==: CleanTask treats CLEAN_DOC as documents and every other value,
     * CLEAN_IMG included, as images.
     */
    private static final int CLEAN_DOC = 0b01;

    private static final int CLEAN_IMG = 0b10;

    /**
     * Assigned in onCreateView and written by CountTask progress updates, so counting must not
     * start before the view exists.
     */
    private TextView docSizeTV, picSizeTV;

    public CleanCacheFragment() {
    }

    /**
     * The bundle is empty; this fragment reads no arguments.
     */
    public static CleanCacheFragment newInstance() {
        CleanCacheFragment fragment = new CleanCacheFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_clean_cache_layout, container, false);
        rootView.findViewById(R.id.ll_clean_doc_cache).setOnClickListener(this);
        rootView.findViewById(R.id.ll_clean_pic_cache).setOnClickListener(this);
        docSizeTV = (TextView) rootView.findViewById(R.id.tv_doc_size);
        picSizeTV = (TextView) rootView.findViewById(R.id.tv_pic_size);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has already run here, so the size labels exist when the first progress
        // update arrives.
        super.onActivityCreated(savedInstanceState);
        //异步统计
        new CountTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_clean_doc_cache:
                MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示", "是否清除缓存文档！", "确定", "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs the cleaning off the UI thread; the dialog is dismissed
                                // right after the task starts, not when it finishes.
                                new CleanTask().execute(CLEAN_DOC);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
            case R.id.ll_clean_pic_cache:
                MyAlertDialog dialog1 = new MyAlertDialog(getActivity(), "提示", "是否清除缓存图片！", "确定", "取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same flow as the document row, but with the image flag, which
                                // clears the image table and two cache directories.
                                new CleanTask().execute(CLEAN_IMG);
                                dialog.dismiss();
                            }
                        }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog1.show();
                break;
        }
    }

    /**
     * 清理缓存任务
     */
    private class CleanTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * Set from the task argument in doInBackground and read again in onPostExecute to pick the
         * broadcast action.
         */
        private int type;

        /**
         * Created in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
         * background run.
         */
        ProgressDialog dialog;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Only the first argument is used, and the call fails if the task is started with
            // none.
            type = params[0];
            try {
                if (type == CLEAN_DOC) {
                    // Both the database rows and the files are removed, so records are not left
                    // pointing at deleted files.
                    DBHelper.getDbUtils().deleteAll(DocumentRecord.class);
                    FileUtils.deleteFolderFile(FileUtils.getFileDownloadBasePath(), false);
                } else {
                    DBHelper.getDbUtils().deleteAll(ImageCache.class);
                    FileUtils.deleteFolderFile(FileUtils.getCacheBasePath(), false);
                    FileUtils.deleteFolderFile(FileUtils.getImageCacheBasePath(), false);
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DialogUtil.createLoadingDialog(getActivity(), getString(R.string.waitting));
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            dialog.dismiss();
            String result;
            if (aBoolean) {
                result = "清理成功！";
            } else {
                result = "清除失败！";
            }
            ToastUtil.show(getActivity(), result);
            // The sizes are recounted and the broadcast is sent whether or not the cleaning
            // succeeded.
            new CountTask().execute();
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent();
            if (type == CLEAN_DOC) {
                intent.setAction("com.xmsjyl.kaoshibang.document.clean");
            } else {
                intent.setAction("com.xmsjyl.kaoshibang.image.clean");
            }
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * 统计缓存任务
     */
    private class CountTask extends AsyncTask<Void, Long, Void> {

        /**
         * Holds the image-cache size from progress index 1 until index 2 arrives, then the two are
         * added together.
         */
        private long cacheSize;

        @Override
        protected Void doInBackground(Void... params) {
            String[] paths = getDirPath();
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i]);
                long size = FileUtils.getFolderSize(file);
                // Sends the directory index with its size; onProgressUpdate uses the index to
                // choose the label.
                publishProgress((long) i, size);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // Index 0 fills the document label. Index 1 shows the image-cache size and keeps it.
            // Index 2 replaces that with the sum: for example, 2 MB plus 3 MB shows 5 MB. This
            // relies on the updates arriving in publish order.
            switch ((int) values[0].longValue()) {
                case 0:
                    docSizeTV.setText(FileUtils.getFormatSize(values[1]));
                    break;
                case 1:
                    picSizeTV.setText(FileUtils.getFormatSize(values[1]));
                    cacheSize = values[1];
                    break;
                case 2:
                    picSizeTV.setText(FileUtils.getFormatSize(values[1] + cacheSize));
                    break;
            }
        }
    }

    private String[] getDirPath() {
        // The order is fixed and matches the indexes in onProgressUpdate: downloads, image cache,
        // then general cache.
        String[] paths = new String[]{FileUtils.getFileDownloadBasePath(), FileUtils.getImageCacheBasePath(), FileUtils.getCacheBasePath()};
        return paths;
    }
}
