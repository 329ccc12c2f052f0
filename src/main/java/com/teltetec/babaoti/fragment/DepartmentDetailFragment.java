/*
 * Shows one department's details, fetched by the id passed to newInstance, and lets the user
 * follow or unfollow it. getData posts a form request through OkHttp and parses the JSON with Gson
 * on the callback thread. It then posts to a main-looper Handler, which picks the progress,
 * content, empty or error panel. initContent fills the text fields and stores the department in
 * dep. The focus button sends dep to AttentionDepTask, whose success callback replaces dep and
 * relabels the button.
 */
package com.teltetec.babaoti.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.task.AttentionDepTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.UrlUtils;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;

import tr.xip.errorview.ErrorView;

public class DepartmentDetailFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "DepartmentDetailFragment";

    /**
     * Read from the arguments in onCreate; a null id makes getData show the empty panel without a
     * request.
     */
    private String departmentId;

    /**
     * Taken from OKHttpUtil in onCreateView, so getData must run after the view is created.
     */
    private OkHttpClient okHttpClient;

    /**
     * Null until a successful load runs initContent, then replaced by each successful follow
     * toggle; onClick hands it to AttentionDepTask as it stands.
     */
    private DepartmentInfo dep;

    private Gson gson = new Gson();

    /**
     * Shown as the loading indicator by showProgress and hidden by every other panel method.
     */
    private LinearLayout refreshView, emptyView;

    private View contentView;

    private ErrorView errorView;

    private ImageView avatarImageView;

    /**
     * Created lazily on the first logo load and reused for later loads by this fragment.
     */
    public BitmapUtils bitmapUtils;

    private TextView depNameTV, depIntroducetionTV, depAddressTV, depPhoneTV, depChargerTV, depTimeTV;

    private Button focusBtn;

    public DepartmentDetailFragment() {
    }

    public static DepartmentDetailFragment newInstance(String arg) {
        DepartmentDetailFragment fragment = new DepartmentDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("departmentId", arg);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is non-null only when the fragment is built through newInstance.
        this.departmentId = getArguments().getString("departmentId");
        ALog.d(TAG, "new fragment instance " + this.departmentId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_department_detail_layout, container, false);
        refreshView = (LinearLayout) rootView.findViewById(R.id.refresh_layout);
        refreshView.setVisibility(View.GONE);
        errorView = (ErrorView) rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout) rootView.findViewById(R.id.emptyview);
        contentView = rootView.findViewById(R.id.content_layout);
        avatarImageView = (ImageView) rootView.findViewById(R.id.iv_avatar);
        depNameTV = (TextView) rootView.findViewById(R.id.tv_dep_name);
        depAddressTV = (TextView) rootView.findViewById(R.id.tv_address);
        depChargerTV = (TextView) rootView.findViewById(R.id.tv_charger);
        depIntroducetionTV = (TextView) rootView.findViewById(R.id.tv_dep_introduction);
        depPhoneTV = (TextView) rootView.findViewById(R.id.tv_phone);
        depTimeTV = (TextView) rootView.findViewById(R.id.tv_time);
        focusBtn = (Button) rootView.findViewById(R.id.btn_focus);
        focusBtn.setOnClickListener(this);
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getData();
    }

    private void getData() {
        if (departmentId == null) {
            showEmptyView();
            return;
        }
        showProgress();
        // The user id defaults to an empty string when nothing is stored under "user_id" in Hawk.
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "getDepartInfo")
                .add("departId", departmentId)
                .add("userId", Hawk.get("user_id", ""))
                .build();
        Request request = new Request.Builder().url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request)
                .enqueue(new Callback() {
                    // Built when the callback is created, on the calling thread, so getActivity()
                    // must be non-null at request time. OkHttp calls back on a worker thread, so
                    // every view change is posted through this handler.
                    Handler handler = new Handler(getActivity().getMainLooper());

                    @Override
                    public void onFailure(Request request, IOException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorview();
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is read and parsed on the worker thread, so only the view
                        // updates go to the main thread.
                        final String result = response.body().string();
                        ALog.json(TAG, result);
                        Type type = new TypeToken<ApiResponse<DepartmentInfo>>() {
                        }.getType();
                        final ApiResponse<DepartmentInfo> apiResponse = gson.fromJson(result, type);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any recode other than "2000" is a failure: the server message is
                                // toasted and the error panel shown.
                                if (!apiResponse.getRecode().equals("2000")) {
                                    ToastUtil.show(getActivity(), apiResponse.getRemsg());
                                    showErrorview();
                                } else {
                                    Recontent<DepartmentInfo> recontent = apiResponse.getRecontent();
                                    // A null content object, a null list or an empty list all
                                    // count as no data; otherwise only the first list entry is
                                    // shown.
                                    if (recontent == null || recontent.getRelist() == null || recontent.getRelist().size() == 0) {
                                        showEmptyView();
                                    } else {
                                        initContent(recontent.getRelist().get(0));
                                        showContent();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    private void initContent(DepartmentInfo department) {
        this.dep = department;
        depNameTV.setText(department.getDepart_name());
        depIntroducetionTV.setText(department.getDepart_info());
        depPhoneTV.setText(department.getDepart_phone());
        depChargerTV.setText(department.getDepart_user());
        depAddressTV.setText(department.getDepart_address());
        String time = department.getInsert_time();
        if (!StringUtils.isNullOrEmpty(time)) {
            // Keeps only the text before the first space, so a date-and-time value shows just its
            // date part; a null or empty value shows blank.
            time = time.split(" ")[0];
        } else {
            time = "";
        }
        // A status of "1" means the department is followed, so the button offers to unfollow; any
        // other value offers to follow.
        if(department.getFocus_status().equals("1")){
            focusBtn.setText("取消关注");
        }else{
            focusBtn.setText("关注");
        }
        depTimeTV.setText(time);
        String avatarUrl = department.getDepart_logo_path();
        // The logo is requested only when the checked URL is non-empty; otherwise the image view
        // keeps its layout default.
        avatarUrl = UrlUtils.checkUrl(avatarUrl);
        if ((avatarUrl != null) && (!avatarUrl.equals(""))) {
            if (bitmapUtils == null) {
                bitmapUtils = BitmapHelpr.getBitmapUtilsInstance(MyApplication.getInstance());
                bitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
                bitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);
                // The defaults are set once, when the shared instance is first taken: the default
                // avatar for loading and failure, and a lower-memory 4444 bitmap format.
                bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_4444);
            }
            bitmapUtils.display(avatarImageView, avatarUrl, new CustomBitmapLoadCallBack(true));
        }
    }

    /**
     * The four show methods each set all four panels, so whichever ran last fully decides what is
     * on screen.
     */
    private void showProgress() {
        refreshView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(LinearLayout.GONE);
    }

    private void showContent() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(LinearLayout.GONE);
        errorView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        // Unlike showProgress and showErrorview, the content layout stays visible here, with the
        // empty panel shown alongside it.
        contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(LinearLayout.VISIBLE);
        errorView.setVisibility(ErrorView.GONE);
    }

    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(LinearLayout.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_focus:
                // The task gets the current dep; on success the returned department becomes the
                // new dep, so the next tap toggles from the updated status.
                AttentionDepTask attentionDepTask = new AttentionDepTask(dep, getActivity(), new AttentionDepTask.Listener() {
                    @Override
                    public void onSuccess(DepartmentInfo dep) {
                        DepartmentDetailFragment.this.dep = dep;
                        if(dep.getFocus_status().equals("1")){
                            focusBtn.setText("取消关注");
                        }else{
                            focusBtn.setText("关注");
                        }
                    }
                    @Override
                    public void onFailed(String mesg) {
                    }
                });
                attentionDepTask.execute();
                break;
        }
    }
}
