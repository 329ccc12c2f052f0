/*
 * Composes either a new question or an answer to question qaId, made of text plus any number of
 * cropped photos, and for a question also a grade, a subject and a coin reward. Each cropped photo
 * is saved as a local JPEG and appended to both imageList and the on-screen row, which stay in the
 * same order. On submit, checkParam validates the form. The photos are then uploaded one at a
 * time: each UploadHelper finish callback records the result in the photo's holder and starts the
 * next upload, and only after the last one does addQuestion post the form.
 */
package com.teltetec.babaoti.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.SpaceImageDetailActivity;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.DocumentItem;
import com.teltetec.babaoti.beans.QACatalogItem;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.helper.UploadHelper;
import com.teltetec.babaoti.photolib.CropHandler;
import com.teltetec.babaoti.photolib.CropHelper;
import com.teltetec.babaoti.photolib.CropParams;
import com.teltetec.babaoti.task.UpdateUserPointsTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.FileUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.DialogUtil;
import com.teltetec.babaoti.witget.MyAlertDialog;
import com.teltetec.babaoti.witget.SelectImageDialog;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.umeng.analytics.MobclickAgent;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CropHandler so the crop helpers call back into it, and OnClickListener for the
 * add-photo and submit buttons.
 */
public class AddQuestionFragment extends Fragment implements CropHandler, View.OnClickListener {

    private static final String TAG = "AddQuestionFragment";
    /**
     * addQuestion builds a request only for these two values. Any other type, such as 0 when no
     * arguments were given, gets the question layout.
     */
    public static final int TYPE_ADD_QUESTION = 1;
    public static final int TYPE_ANSWER_QUESTION = 2;
    private int type;
    private int qaId;
    /**
     * Default question text, put into the box when a question is submitted with photos but no
     * text.
     */
    private final String DEF_CONTENT = "各位学霸大神们, 求教一下这道题目, 谢谢你们啦!";
    private LinearLayout imageListLayout;
    private EditText contentEditText;
    private List<View> imageList;
    private MaterialSpinner gradeSpinner;
    private MaterialSpinner subjectSpinner;
    private CropParams mCropParams;
    private Button submitBtn;
    private List<QACatalogItem> gradeList;
    private List<QACatalogItem> subjectList;
    private MyArrayAdapter gradeAdapter;
    private MyArrayAdapter subjectAdapter;
    /**
     * Selected catalog ids, where -1 means none. They start from the stored filter and are updated
     * by the spinners. checkParam requires both for a question, and the subject id is sent as
     * catalogId.
     */
    private int selectGradeId;
    private int selectSubjectId;
    /**
     * Reward in coins. The starting 5 matches picker value 0, and each picker step adds 5.
     */
    private int point = 5;
    private ProgressDialog dialog;
    private ImageView imageView;
    /**
     * Retry mode flag. When true, the next photo to upload is the first one marked "error" instead
     * of the next index.
     */
    private boolean isUploadFailed;

    private UploadHelper uploadHelper;
    /**
     * Index of the photo being uploaded in normal mode. Reaching imageList.size() means every
     * photo has been tried.
     */
    private int uploadIndex;
    /**
     * Holder of the photo currently uploading. The progress and finish callbacks write to it, so
     * it must be set before each upload call.
     */
    private ItemImageViewHolder mCurrentHolder;
    private InputMethodManager mInputMethodManager;
    private ImageButton addImageBtn;
    private Gson gson = new Gson();
    private QuestionAnswerHelper helper;
    private OkHttpClient okHttpClient;

    /**
     * Drives the upload chain: each upload reports here and, unless the run ends, the tail of
     * onFinish starts the next one.
     */
    private UploadHelper.UploadListener uploadListener = new UploadHelper.UploadListener() {
        @Override
        public void onProgress(double percent) {
            // The value is scaled by 100 and truncated by the cast, so 0.427 shows as 42.
            mCurrentHolder.uploadProgress.setProgress((int) (percent * 100));
        }

        @Override
        public void onFinish(boolean isOk, String remoteUrl) {
            // Position of the next photo to upload; it is only read at the bottom of the method
            // when no branch returned.
            int index = 0;
            if (isOk) {
                mCurrentHolder.imageRemotePath = remoteUrl;
                ALog.d(remoteUrl);

                if (isUploadFailed) {
                    // The just-finished photo now holds its URL, so this finds the next photo
                    // still marked "error", or -1 when none are left.
                    index = getFirstImage();
                } else {
                    index = ++uploadIndex;
                }
                // -1 means no "error" image is left in retry mode. An index past the end means
                // every image was tried in normal mode; if an earlier one failed, the prompt below
                // is shown as after a failed last image. Otherwise the form is submitted.
                if (index == -1 || index >= imageList.size()) {
                    // Example: three photos where photo 0 failed and photos 1 and 2 succeeded.
                    // After photo 2, index is 3 and getFirstImage returns 0. Holder 0 becomes
                    // current, and the recursive failure call raises uploadIndex to 4 and shows
                    // the retry prompt.
                    if (index != -1 && getFirstImage() != -1) {
                        mCurrentHolder = (ItemImageViewHolder) imageList.get(getFirstImage()).getTag();
                        onFinish(false, null);
                        return;
                    }
                    ALog.d("图片上传完成");
                    // Every photo has a remote URL at this point, so the form is posted; the
                    // progress dialog stays open until the reply.
                    addQuestion();
                    return;
                }

            } else {
                // 上传失败
                mCurrentHolder.imageRemotePath = "error";
                // The "error" mark is what getFirstImage looks for on a retry. In normal mode a
                // failure does not stop the run: later photos are still uploaded and the prompt
                // waits until the end.
                if (!isUploadFailed) {
                    index = ++uploadIndex;
                }
                // In retry mode any failure prompts at once; in normal mode the prompt comes only
                // after the last photo.
                if (isUploadFailed || index >= imageList.size()) {
                    dismissProgressdialog();
                    MyAlertDialog dialog = new MyAlertDialog(getActivity(), "提示", "图片上传失败，是否继续", "确定", "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            showProgressdialog();
                            // Confirming switches to retry mode, and reUpload restarts from the
                            // first "error" photo. Cancelling only closes the prompt and keeps the
                            // marks, so the next submit starts in retry mode.
                            isUploadFailed = true;
                            reUpload();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
            }

            // index is a valid position here, because every branch that could leave it at -1 or
            // past the end has returned. The shade over the photo shows its progress bar during
            // the upload.
            View view = imageList.get(index);
            if (view.getTag() instanceof ItemImageViewHolder) {
                ItemImageViewHolder holder = (ItemImageViewHolder) view.getTag();
                mCurrentHolder = holder;
                holder.shadeView.setVisibility(View.VISIBLE);
                uploadHelper.upload(holder.imageCachePath);
            }
        }
    };

    /**
     * Starts a retry pass at the first photo marked "error", and does nothing when none is marked.
     * showProgressdialog dismisses the dialog the confirm handler opened, so only one stays
     * referenced.
     */
    private void reUpload() {

        int index = getFirstImage();
        if (index != -1) {
            isUploadFailed = true;
            uploadIndex = index;
            View view = imageList.get(uploadIndex);
            if (view.getTag() instanceof ItemImageViewHolder) {
                showProgressdialog();
                ItemImageViewHolder holder = (ItemImageViewHolder) view.getTag();
                mCurrentHolder = holder;
                holder.shadeView.setVisibility(View.VISIBLE);
                uploadHelper.upload(holder.imageCachePath);
            }
        }
    }

    /**
     * The arguments are read back in onCreate; qaid is only used when answering.
     */
    public static AddQuestionFragment newInstance(int type, int qaid) {
        AddQuestionFragment fragment = new AddQuestionFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("qaid", qaid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AddQuestionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, type and qaId both stay 0.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            qaId = getArguments().getInt("qaid");
        }
        uploadHelper = new UploadHelper();
        uploadHelper.setmListener(uploadListener);
        helper = new QuestionAnswerHelper();
        imageList = new ArrayList<View>();

        // Last grade and subject filter kept in Hawk storage, or -1 when nothing is stored.
        selectGradeId = Hawk.get("qa_filter_grade", -1);
        selectSubjectId = Hawk.get("qa_filter_subject", -1);

        ALog.e("selectGradeId:" + selectGradeId + "  selectSubjectId:" + selectSubjectId);
        // Only question mode shows the spinners, so answering skips loading the catalog lists.
        if (type != TYPE_ANSWER_QUESTION) {

            gradeList = helper.getSubList(0);
            subjectList = helper.getSubList(selectGradeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_add_question_layout, container, false);

        contentEditText = (EditText) rootView
                .findViewById(R.id.et_question_content);
        addImageBtn = (ImageButton) rootView.findViewById(R.id.ib_add_photo);
        addImageBtn.setOnClickListener(this);
        imageListLayout = (LinearLayout) rootView
                .findViewById(R.id.ll_question_image_list);
        submitBtn = (Button) rootView.findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);
        imageView = (ImageView) rootView.findViewById(R.id.iv_photo_item);
        // Answer mode hides the grade, subject and coin controls; question mode wires them up.
        if (type == TYPE_ANSWER_QUESTION) {
            initAnswerView(rootView);
        } else {
            initAddView(rootView);
        }
        // Focus is set now, and the keyboard is requested later in onActivityCreated.
        contentEditText.requestFocus();

        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    private void initAnswerView(View view) {
        contentEditText.setHint("请输入您的答案吧！");
        view.findViewById(R.id.layout_filter).setVisibility(View.GONE);
    }

    private void initAddView(View view) {

        contentEditText.setHint("请输入您的问题吧！");
        gradeAdapter = new MyArrayAdapter(gradeList);

        gradeSpinner = (MaterialSpinner) view.findViewById(R.id.sp_grade);
        gradeSpinner.setAdapter(gradeAdapter);






        // Spinner positions here run one ahead of adapter indices, so the stored grade at index i
        // is selected with i + 1. For example, with grade ids 7, 8 and 9 and stored id 8, position
        // 2 is chosen.
        for (int i = 0; i < gradeList.size(); i++) {
            if (gradeList.get(i).getId() == selectGradeId) {
                gradeSpinner.setSelection(i + 1);
            }
        }
        subjectAdapter = new MyArrayAdapter(subjectList);
        subjectSpinner = (MaterialSpinner) view.findViewById(R.id.sp_subject);
        subjectSpinner.setAdapter(subjectAdapter);


        for (int i = 0; i < subjectList.size(); i++) {
            if (subjectList.get(i).getId() == selectSubjectId) {
                subjectSpinner.setSelection(i + 1);
            }
        }
        gradeSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                        // id comes from MyArrayAdapter.getItemId, which is the catalog id. An
                        // event that repeats the current grade, such as the restored selection,
                        // changes nothing, so the restored subject survives.
                        if (selectGradeId != id) {
                            ALog.e("grade id" + id + " position" + position);
                            // Position -1 is treated as no grade: the subjects are emptied so that
                            // none can be picked.
                            if (position == -1) {
                                selectGradeId = -1;
                                subjectList.clear();
                                subjectAdapter = new MyArrayAdapter(subjectList);
                                subjectSpinner.setAdapter(subjectAdapter);
                            } else {
                                selectGradeId = (int) id;
                                List<QACatalogItem> subjectTempList = helper.getSubList(selectGradeId);
                                // subjectList is cleared and refilled in place, then a fresh
                                // adapter is set so the spinner reloads from it.
                                subjectList.clear();
                                subjectList.addAll(subjectTempList);
                                subjectAdapter = new MyArrayAdapter(subjectList);
                                subjectSpinner.setAdapter(subjectAdapter);
                                // Preselects the first real subject at position 1, whose id then
                                // reaches the subject listener.
                                subjectSpinner.setSelection(1);
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // Clearing the grade also clears the subject and moves the subject spinner
                        // back to position 0.
                        selectGradeId = -1;
                        selectSubjectId = -1;
                        subjectSpinner.setSelection(0);
                    }
                });

        subjectSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        ALog.e("subject id" + id + " position" + position);
                        if (position == -1) {
                            selectSubjectId = -1;
                        } else {
                            // Stores the catalog id from getItemId, not the position.
                            selectSubjectId = (int) id;
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        selectSubjectId = -1;
                    }
                });
        NumberPicker valuepicker = (NumberPicker) view.findViewById(R.id.np_point);
        valuepicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Maps the picker value to coins: value 0 gives 5, value 3 gives 20 and value 5
                // gives 30, matching the labels below.
                point = (newVal + 1) * 5;
            }
        });
        String[] pints = {"5", "10", "15", "20", "25", "30"};
        valuepicker.setDisplayedValues(pints);
        valuepicker.setMinValue(0);
        // Range 0 to 5 gives one value per label; with wrapping off, scrolling stops at 5 and 30.
        valuepicker.setMaxValue(pints.length - 1);
        valuepicker.setValue(0);
        valuepicker.setWrapSelectorWheel(false);



    }

    /**
     * Spinner adapter over catalog items whose item ids are the catalog ids, which the listeners
     * take as the selected grade or subject. BaseAdapter's getDropDownView falls back to getView,
     * so the drop-down rows look the same.
     */
    private class MyArrayAdapter extends BaseAdapter {
        private List<QACatalogItem> dataList;

        public MyArrayAdapter(List<QACatalogItem> dataList) {
            this.dataList = dataList;
        }

        /**
         * Swaps the backing list without notifying the spinner; the listeners above set new
         * adapters instead.
         */
        public void setDataList(List<QACatalogItem> dataList) {
            this.dataList = dataList;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return dataList.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A reused convertView keeps its padding. A new row gets 13 dp at the sides and 6 dp
            // at the top and bottom.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_spinner_item, null);
                convertView.setPadding(Utility.dp2px(getActivity(), 13),
                        Utility.dp2px(getActivity(), 6),
                        Utility.dp2px(getActivity(), 13),
                        Utility.dp2px(getActivity(), 6));
            }

            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(dataList.get(position).getCatalog_name());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            return convertView;
        }
    }

    /**
     * Saves the bitmap as a random-named JPEG under the root directory, whose path is the one
     * later uploaded and previewed. It then inflates a photo item and appends it to both imageList
     * and the row.
     */
    private View imageViewInflate(final Bitmap bitmap) {
        String path = BitmapHelpr.saveImageFile(FileUtils.getRootDirectoryPath(), Utility.getRandom() + ".jpg", bitmap);
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.item_add_image_layout, null);
        ImageView imageView = (ImageView) view
                .findViewById(R.id.iv_photo_item);
        ImageButton imageButton = (ImageButton) view
                .findViewById(R.id.ib_delete_photo);
        RelativeLayout shadeView = (RelativeLayout) view.findViewById(R.id.rl_progressbar_shade);
        ProgressBar uploadProgress = (ProgressBar) view.findViewById(R.id.pb_upload);
        ItemImageViewHolder holder = new ItemImageViewHolder();
        holder.parent = view;
        holder.imageView = imageView;
        holder.deleteButton = imageButton;
        holder.shadeView = shadeView;
        holder.uploadProgress = uploadProgress;
        holder.imageCachePath = path;
        // The holder is tagged on both the delete button and the item, so each click handler can
        // reach it from its own view.
        imageButton.setTag(holder);
        view.setTag(holder);
        imageView.setImageBitmap(bitmap);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof ItemImageViewHolder) {
                    ItemImageViewHolder viewHolder = (ItemImageViewHolder) v.getTag();
                    // Removes the photo from the row and from the list together, keeping the order
                    // that uploads and getContent follow.
                    imageListLayout.removeView(viewHolder.parent);
                    imageList.remove(viewHolder.parent);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Utility.isFastDoubleClick()) {
                    // 防止快速点击
                    return;
                }
                if (v.getTag() instanceof ItemImageViewHolder) {
                    ItemImageViewHolder viewHolder = (ItemImageViewHolder) v.getTag();
                    Intent intent = new Intent(getActivity(), SpaceImageDetailActivity.class);
                    // Passes the local file path, not a content Uri, under the "uri" key.
                    intent.putExtra("uri", viewHolder.imageCachePath);
                    startActivity(intent);
                }
            }
        });
        imageList.add(view);
        imageListLayout.addView(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ALog.e("onActivityResult");
        // Hands the result to CropHelper with this fragment as its CropHandler, whose callbacks
        // below receive the outcome.
        CropHelper.handleResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        CropHelper.clearCacheDir();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Generate crop params
        // 实例化裁剪参数
        mCropParams = new CropParams(getActivity());
        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is requested 500 ms later on the main thread, after contentEditText was
        // given focus in onCreateView.
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mInputMethodManager.showSoftInput(contentEditText, 0);
            }
        }, 500);
    }

    @Override
    public void onClick(View v) {
        // The picker dialog's crop result comes back through onActivityResult and onPhotoCropped.
        if (v.getId() == R.id.ib_add_photo) {
            // Click add image button
            new SelectImageDialog(this, mCropParams).show();
        } else if (v.getId() == R.id.submit_btn) {
            // Validates first. With photos, it starts the upload chain, which ends in addQuestion;
            // without photos, the form is posted at once.
            if (checkParam()) {
                showProgressdialog();
                if (imageList != null && !imageList.isEmpty()) {
                    // "error" marks left by an earlier failed run resume retry mode at the first
                    // of them. Otherwise every photo is uploaded starting from index 0.
                    int index = getFirstImage();
                    if (index != -1) {
                        isUploadFailed = true;
                        uploadIndex = index;
                    } else {
                        isUploadFailed = false;
                        uploadIndex = 0;
                    }
                    View view = imageList.get(uploadIndex);
                    if (view.getTag() instanceof ItemImageViewHolder) {
                        ItemImageViewHolder holder = (ItemImageViewHolder) view.getTag();
                        mCurrentHolder = holder;
                        holder.shadeView.setVisibility(View.VISIBLE);
                        uploadHelper.upload(holder.imageCachePath);
                    }
                } else {
                    addQuestion();
                }

            }

        }
    }

    /**
     * Dismisses any earlier dialog before creating the next, so the field only refers to the
     * newest one.
     */
    private void showProgressdialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = DialogUtil.createLoadingDialog(getActivity(),
                getResources().getString(R.string.waitting));

    }

    private void dismissProgressdialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Returns true when the form may be sent, and otherwise shows a toast with the reason.
     */
    private boolean checkParam() {
        String content = contentEditText.getText().toString();
        if (StringUtils.isNullOrEmpty(content)) {
            // Empty text is allowed only with photos. For a question it is replaced with
            // DEF_CONTENT; for an answer it stays empty.
            if (imageList == null || imageList.isEmpty()) {
                ToastUtil.show(getActivity(), "请输入内容,或上传图片！");
                return false;
            } else {
                if (type == TYPE_ADD_QUESTION) {
                    contentEditText.setText(DEF_CONTENT);
                }
            }
        }
        // Answers need no grade, subject or coins.
        if (TYPE_ANSWER_QUESTION == type) {
            return true;
        }

        if (selectGradeId == -1) {
            ToastUtil.show(getActivity(), "请选择年级");
            return false;
        }
        if (selectSubjectId == -1) {
            ToastUtil.show(getActivity(), "请选择学科");
            return false;
        }

        // The stored coins must cover the reward: a point of 20 with 15 available shows the
        // balance and fails. With no stored user info, the check fails without a message.
        UserInfo info = Hawk.get("user_msg");
        if (info != null) {
            if (point > info.getUser_points()) {
                ToastUtil.show(getActivity(), "金币不足，当前可用金币为" + info.getUser_points());
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the imageList index of the first photo whose remote path is "error", or -1 when none
     * is marked or the list is empty. The index counts every view in the list.
     */
    private int getFirstImage() {
        if (imageList != null && !imageList.isEmpty()) {
            int i = 0;
            for (View view : imageList) {
                if (view.getTag() instanceof ItemImageViewHolder) {
                    ItemImageViewHolder holder = (ItemImageViewHolder) view.getTag();
                    if (holder.imageRemotePath.equals("error")) {
                        return i;
                    }
                }
                i++;
            }

        }
        return -1;
    }

    /**
     * Builds the posted body: converted text followed by one <image> tag per image, holding its
     * remote path. Empty text with no images returns "".
     */
    private String getContent() {
        StringBuilder sbBuilder = new StringBuilder();
        String content = contentEditText.getText().toString();
        if (content.equals("") && imageList.isEmpty()) {
            return "";
        }

        // Only the text is converted. Image tags follow it in imageList order, so converted text T
        // with two photos gives T<image>url1</image><image>url2</image>.
        String str = QuestionAnswerHelper.converContent(content);
        sbBuilder.append(str);
        String temp;
        if (imageList != null && !imageList.isEmpty()) {
            for (View view : imageList) {
                if (view.getTag() instanceof ItemImageViewHolder) {
                    ItemImageViewHolder holder = (ItemImageViewHolder) view.getTag();

                    temp = String.format("<image>%s</image>", holder.imageRemotePath);
                    sbBuilder.append(temp);
                }
            }
        }
        ALog.d(sbBuilder.toString());
        return sbBuilder.toString();
    }

    private void addQuestion() {
        FormEncodingBuilder formBuilder;
        // catalogId carries the subject id; the grade itself is not sent.
        if (TYPE_ADD_QUESTION == type) {
            formBuilder = new FormEncodingBuilder().add("funName", "doAddQa")
                    .add("catalogId", String.valueOf(selectSubjectId))
                    .add("qaContent", getContent()).add("point", String.valueOf(point));
        } else if (TYPE_ANSWER_QUESTION == type) {
            formBuilder = new FormEncodingBuilder().add("funName", "doAnsQa").add("qaId", String.valueOf(qaId)).add("content", getContent());
        } else {
            return;
        }
        // Both modes append the stored user id and key word, using "" when either is missing.
        formBuilder.add("userId", Hawk.get("user_id", "")).add("keyWord", Hawk.get("key_word", ""));
        RequestBody body = formBuilder.build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL).post(body).build();
        // enqueue runs the call off the main thread, so every UI step is posted through handler.
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Created when addQuestion runs and bound to the activity's main looper.
            Handler handler = new Handler(getActivity().getMainLooper());

            @Override
            public void onFailure(Request request, IOException e) {
                ALog.e(e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shared by network errors and by the unparsable or empty replies that
                        // onResponse routes here.
                        ToastUtil.show(getActivity(), "请求错误！");
                        dismissProgressdialog();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String resultStr = response.body().string();
                ALog.json(TAG, resultStr);
                // This local Type shadows the field type, which is why the success branch uses
                // AddQuestionFragment.this.type.
                Type type = new TypeToken<ApiResponse<DocumentItem>>() {
                }.getType();
                final ApiResponse<DocumentItem> apiResponse;
                try {
                    apiResponse = gson.fromJson(resultStr, type);
                } catch (JsonParseException e) {
                    // Parse errors are wrapped and handled exactly like network failures.
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressdialog();
                        // Any code other than "2000" shows the server message and keeps the form
                        // open for another try.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                        } else {

                            if (TYPE_ADD_QUESTION == AddQuestionFragment.this.type) {
                                // 仅提问时更新用户积分
                                UpdateUserPointsTask task = new UpdateUserPointsTask(getActivity());
                                task.execute();
                            }

                            // Sends a local broadcast with this action, shows the server message
                            // and closes the host activity.
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                            Intent intent = new Intent();
                            intent.setAction("com.xmsjyl.kaoshibang.qa.answer");
                            localBroadcastManager.sendBroadcast(intent);
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            getActivity().finish();

                        }
                    }
                });
            }
        });
    }

    /**
     * Created in onActivityCreated, so it is null before that.
     */
    @Override
    public CropParams getCropParams() {
        return mCropParams;
    }

    @Override
    public void onPhotoCropped(Uri uri) {
        ALog.d(TAG, "Crop Uri in path: " + uri.getPath());
        // A crop adds a photo to the form only when compress is off; onCompressed below is empty.
        if (!mCropParams.compress) {

            Bitmap bitmap = BitmapHelpr.getBitmapByWidth(uri.getPath(), 400, 0);
            imageViewInflate(bitmap);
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
        Toast.makeText(getActivity(), "抱歉，图片裁剪失败！", Toast.LENGTH_LONG).show();
        // The failure message goes to the analytics error report in addition to the toast.
        MobclickAgent.reportError(getActivity(), "Crop failed: " + message);
    }

    @Override
    public void handleIntent(Intent intent, int requestCode) {
        // Started from the fragment, so the result returns to this fragment's onActivityResult.
        this.startActivityForResult(intent, requestCode);
    }

    /**
     * Per-photo state, tagged on the item view and on its delete button.
     */
    private class ItemImageViewHolder {
        /**
         * Stays "" until an upload finishes, then holds the URL on success or "error" on failure.
         * getFirstImage and getContent read it.
         */
        public String imageRemotePath = "";
        /**
         * Path of the saved JPEG that is uploaded and previewed.
         */
        public String imageCachePath;
        public View parent;
        public ImageView imageView;
        public ImageButton deleteButton;
        public RelativeLayout shadeView;
        public ProgressBar uploadProgress;
    }

}
