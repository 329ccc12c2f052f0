/*
 * Runs the profile screen: it shows the cached user's name and avatar, sends taps to the edit,
 * wealth, sub-page, more and logout screens, and handles daily sign-in. Profile and sign-in state
 * live in Hawk, which onCreate initialises before onResume reads user_msg; the sign-in keys end
 * with the user's pk_kst_user_list. onActivityCreated builds the OkHttp client and asks the server
 * for sign-in state, and a tap on the sign-in label posts doSignIn2. Gson parses both replies on
 * the network thread, the results are applied on the main looper, and updateViewMissionOne then
 * redraws the label from Hawk.
 */
package com.teltetec.babaoti.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.LoginActivity;
import com.teltetec.babaoti.activities.MainActivity;
import com.teltetec.babaoti.activities.MoreActivity;
import com.teltetec.babaoti.activities.MoreSubActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.activities.PayActivity;
import com.teltetec.babaoti.activities.UserInfoEditActivity;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.beans.SignMesg;
import com.teltetec.babaoti.beans.UserInfo;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.helper.UploadHelper;
import com.teltetec.babaoti.task.ExportFileTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.teltetec.babaoti.util.UrlUtils;
import com.teltetec.babaoti.util.Utility;
import com.teltetec.babaoti.witget.DialogUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * 我的首页
 */
public class CenterMainFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "CenterMainFragment";
    /**
     * Shared loader from BitmapHelpr; onCreateView sets its loading and failure images to the
     * default avatar.
     */
    private BitmapUtils bitmapUtils;

    private TextView nikeName;
    private ImageView headerPhoto;
    private TextView missionOneUndoTV;
    private View rootView;

    private ViewPager pager;
    private TabLayout tabLayout;
    /**
     * Set in onActivityCreated; signIn and getSignInMesg both call newCall on it, so neither may
     * run before that callback.
     */
    private OkHttpClient okHttpClient;
    /**
     * Created only by signIn, so it stays null until the first sign-in tap; the sign-in query's
     * failure path checks for null for that reason.
     */
    private ProgressDialog dialog;
    /**
     * Copy of the Hawk entry user_msg, reloaded in onResume and replaced after a successful
     * sign-in; its pk_kst_user_list ends every per-user sign-in key.
     */
    private UserInfo userInfo;
    private Gson gson = new Gson();
    /**
     * True when the stored last sign-in date equals today's; recomputed by updateViewMissionOne
     * and read by onActivityCreated and the sign-in tap.
     */
    private boolean isSignIn = false;

    private UploadHelper uploadHelper;
    /**
     * Dates are compared as plain strings in this pattern, so two times on the same calendar day
     * give equal text and times on different days never do.
     */
    private final String DATE_FORMAT = "yyyyMMdd";

    private String[] titles = null;

    public CenterMainFragment() {
        // Required empty public constructor
    }

    /**
     * param is ignored; the fragment gets an empty argument Bundle.
     */
    public static CenterMainFragment newInstance(String param) {
        CenterMainFragment fragment = new CenterMainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hawk must be built before any get or put, and onResume, the click handlers and the
        // network replies all use it.
        Hawk.init(getActivity()).build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a user_msg saved while another screen was in front is shown
        // on return.
        userInfo = Hawk.get("user_msg");
        ALog.e(TAG, "userInfo=" + userInfo.getHead_photo());
        updateView();
        updateHeaderPhoto();
        // Runs after userInfo is set, because the sign-in keys it reads end with userInfo's
        // pk_kst_user_list.
        updateViewMissionOne();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        this.rootView = rootView;
        headerPhoto = (ImageView)rootView.findViewById(R.id.iv_avatar);
        headerPhoto.setOnClickListener(this);
        rootView.findViewById(R.id.layout_edit).setOnClickListener(this);
        rootView.findViewById(R.id.layout_mywealth).setOnClickListener(this);
        rootView.findViewById(R.id.layout_makegold).setOnClickListener(this);
        rootView.findViewById(R.id.layout_about).setOnClickListener(this);
        rootView.findViewById(R.id.layout_notice).setOnClickListener(this);
        rootView.findViewById(R.id.layout_more).setOnClickListener(this);
        rootView.findViewById(R.id.layout_logout).setOnClickListener(this);
        ((TextView)rootView.findViewById(R.id.text_top_title)).setText(R.string.mydata);
        // While an avatar loads, or if its load fails, the default avatar image is shown.
        bitmapUtils = BitmapHelpr.getBitmapUtilsInstance(MyApplication.getInstance());
        bitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);
        nikeName=(TextView)rootView.findViewById(R.id.tv_nike_name);
        missionOneUndoTV=(TextView)rootView.findViewById(R.id.tv_one_undo);
        missionOneUndoTV.setOnClickListener(this);
        return rootView;
    }

    /**
     * Falls back to Hawk when userInfo is still null; a null user name is shown as empty text
     * through getSafeString.
     */
    private void updateView(){
        if(userInfo == null) {
            userInfo = Hawk.get("user_msg");
        }
        String user_name= userInfo.getUser_name();
        nikeName.setText(getSafeString(user_name));
    }

    private void updateHeaderPhoto() {
        // The stored head_photo goes through UrlUtils.checkUrl; if that gives null or empty text,
        // no load starts and the view keeps its current image.
        String herderUrl=UrlUtils.checkUrl(userInfo.getHead_photo());
        if(herderUrl !=null && !(herderUrl.equals(""))){
            bitmapUtils.display(headerPhoto,herderUrl,new CustomBitmapLoadCallBack(true));
        }
    }

    private String getSafeString(String in){
        return in==null ? "":in;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The client must exist before getSignInMesg below and before any sign-in tap.
        okHttpClient = OKHttpUtil.getOkHttpClient(getActivity());
        // On first creation onResume has not run yet, so isSignIn is still false and the query
        // runs; if the view is rebuilt for an instance already marked as signed in today, the
        // query is skipped.
        if(!isSignIn) {
            // 查询服务端的签到状态
            getSignInMesg();
        }
    }

    private void setSearchItemVisible(boolean enable) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setSearchItemVisible(enable);
        }
    }

    @Override
    public void onClick(View v) {
        // Each registered view id maps to one action; the avatar case casts the host to
        // MainActivity, so it relies on being hosted there.
        switch (v.getId()){
            case R.id.iv_avatar:
                ((MainActivity)getActivity()).doClickHeadPhoto();
                break;
            case R.id.layout_edit:
                useredit();
                break;
            case R.id.layout_mywealth:
                mywealth();
                break;
            case R.id.layout_makegold:
                makegold();
                break;
            case R.id.layout_notice:
                notice();
                break;
            case R.id.layout_about:
                about();
                break;
            case R.id.layout_more:
                more();
                break;
            case R.id.layout_logout:
                logout();
                break;
            case R.id.tv_one_undo:
                // isSignIn comes from the last updateViewMissionOne call, so a second tap on the
                // same day only shows a toast and sends no request.
                if(!isSignIn) {
                    signIn();
                } else {
                    ToastUtil.show(getActivity(), "您已经签到过");
                }
                break;
        }
    }

    private void useredit() {
        Intent intent=new Intent(getActivity(), UserInfoEditActivity.class);
        startActivity(intent);
        // overridePendingTransition applies to the startActivity just made, so it must come right
        // after it; every launcher here uses the same push-left pair.
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }
    private void mywealth(){
        Intent intent=new Intent(getActivity(), PayActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    /**
     * makegold, notice and about all open MoreSubActivity and differ only in the type extra they
     * pass.
     */
    private void makegold(){
        Intent intent=new Intent(getActivity(), MoreSubActivity.class);
        intent.putExtra("type", "赚金币");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

    }
    private void notice(){
        Intent intent=new Intent(getActivity(), MoreSubActivity.class);
        intent.putExtra("type", "通知中心");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }
    private void about(){
        Intent intent=new Intent(getActivity(), MoreSubActivity.class);
        intent.putExtra("type", "关于霸宝题");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);

    }

    private void more(){
        Intent intent=new Intent(getActivity(),MoreActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
    }

    /**
     * The department keys and the stored password are cleared, so the next start does not log in
     * by itself; user_name (the login form's phone), user_msg, user_id and key_word stay in Hawk.
     */
    private void logout(){
        Hawk.delete("depart_name_qb");
        Hawk.delete("depart_name");
        Hawk.delete("depart_id_qb");
        Hawk.delete("depart_id");
        Hawk.delete("passwd");
        Intent intent=new Intent(getActivity(),LoginActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // finish drops this screen, so going back from LoginActivity does not return to the
        // profile.
        getActivity().finish();
    }

    /**
     * When signed in today the label shows the stored streak, for example a stored count of 5
     * gives 连续签到5天; otherwise it shows the plain sign-in text.
     */
    private void updateViewMissionOne(){
        isSignIn = checkSignin();
        if(isSignIn) {
            int signNum = Hawk.get("user_sign_in_num" + userInfo.getPk_kst_user_list());
            missionOneUndoTV.setText(String.format("连续签到%d天", signNum));
        }else {
            missionOneUndoTV.setText(String.format("签到"));
        }
    }

    /**
     * Returns true only when this user's stored last date is non-empty and equals today's yyyyMMdd
     * text; with no stored date, or yesterday's date, the strings differ or the check is skipped,
     * and the result is false.
     */
    private boolean checkSignin(){
        boolean rst = false;
        String lastDate = Hawk.get("user_last_sign_in_date" + userInfo.getPk_kst_user_list());
        if(!StringUtils.isNullOrEmpty(lastDate)) {
            String currentDate = Utility.dataToString(System.currentTimeMillis(), DATE_FORMAT);
            if (currentDate.equals(lastDate)) {
                rst = true;
            } else {
                rst = false;
            }
        }
        return rst;
    }

    /**
     * Callback handlers bind to the main looper; once the fragment is detached, the application's
     * main looper is used so posting still works.
     */
    private Looper getLooper() {
        return getActivity() == null ? Looper.getMainLooper() : getActivity().getMainLooper();
    }

    private void exportFile(String uri) {
        String path;
        if(uri != null) {
            path = uri.toString();
        }else {
            return;
        }
        if(!path.startsWith(getActivity().getCacheDir().getAbsolutePath())) {
            return;
        }
        new ExportFileTask(path, getActivity(), new ExportFileTask.Listener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(String mesg) {

            }
        }).execute();
    }

    /**
     * Posts doSignIn2 with the stored user_id and key_word, sending empty text when either is
     * missing. On success the reply is merged into user_msg: the sign count is replaced and the
     * points are added, so 120 stored plus 10 returned becomes 130.
     */
    private void signIn() {
        dialog = DialogUtil.createLoadingDialog(getActivity(), "签到中...");
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "doSignIn2")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Built on the thread that enqueues the call; runnables posted to it run on the main
            // thread, where views and the dialog may be touched.
            Handler handler = new Handler(getLooper());
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.httpError));
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // onResponse runs on OkHttp's worker thread, so reading and parsing happen here
                // and only the view and Hawk updates are posted.
                String body = response.body().string();
                ALog.json(TAG, body);
                Type typeToken = new TypeToken< ApiResponse<UserInfo> >(){}.getType();
                final ApiResponse<UserInfo> apiResponse;
                // A parse error, or a null result such as from an empty body, goes through
                // onFailure, so it dismisses the dialog and shows the network-error snackbar like
                // a transport failure.
                try {
                    apiResponse = gson.fromJson(body, typeToken);
                } catch (JsonParseException e) {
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
                        Recontent<UserInfo> recontent = apiResponse.getRecontent();
                        // Only a non-empty relist counts as success; its first entry supplies the
                        // new sign count and a points value added to the stored total.
                        if(recontent !=null && recontent.getRelist()!=null &&  recontent.getRelist().size() !=0){

                            List<UserInfo> list= recontent.getRelist();
                            UserInfo newInfo = list.get(0);
                            ALog.d(TAG, "=========recode: relist size:" + list.size());
                            // The stored copy is updated in place rather than replaced, so every
                            // other profile field keeps its cached value.
                            UserInfo old = Hawk.get("user_msg");
                            old.setSign_num(newInfo.getSign_num());
                            old.setUser_points(old.getUser_points() + newInfo.getUser_points());
                            userInfo = old;
                            Hawk.put("user_msg", old);
                            Hawk.put("user_sign_in_num" + userInfo.getPk_kst_user_list(), newInfo.getSign_num());
                            // Storing today's date here lets the updateViewMissionOne call below
                            // see the user as signed in and show the new streak.
                            Hawk.put("user_last_sign_in_date" + userInfo.getPk_kst_user_list(), Utility.dataToString(System.currentTimeMillis(), DATE_FORMAT));
                            updateViewMissionOne();
                            // The broadcast goes out only when the returned points are non-zero,
                            // so receivers of this action are told only when the total changed.
                            if(newInfo.getUser_points() != 0) {
                                //发送广播
                                Intent intent = new Intent();
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
                                intent.setAction("com.xmsjyl.kaoshibang.userUpdate");
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            if(dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        }else {
                            // With no relist the server's remsg is shown and no sign-in state is
                            // written, so the next tap sends a fresh request.
                            dialog.dismiss();
                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks getSignInfo for the server's sign count and status without a loading dialog. It stores
     * the count, treats a non-zero user_status as signed in today by writing today's date, and
     * then redraws the label.
     */
    private void getSignInMesg() {
        RequestBody requestBody = new FormEncodingBuilder()
                .add("funName", "getSignInfo")
                .add("userId", Hawk.get("user_id", ""))
                .add("keyWord", Hawk.get("key_word", ""))
                .build();
        Request request = new Request.Builder()
                .url(APIUtils.BASE_URL)
                .post(requestBody)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            Handler handler = new Handler(getLooper());
            @Override
            public void onFailure(final Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        if(dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        ToastUtil.SnackerShow(getActivity(), getActivity().getString(R.string.httpError));
                    }
                });
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                String body = response.body().string();
                ALog.json(TAG, body);
                Type typeToken = new TypeToken< ApiResponse<SignMesg> >(){}.getType();
                final ApiResponse<SignMesg> apiResponse;
                try {
                    apiResponse = gson.fromJson(body, typeToken);
                } catch (JsonParseException e) {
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
                        Recontent<SignMesg> recontent = apiResponse.getRecontent();
                        if(recontent !=null && recontent.getRelist()!=null &&  recontent.getRelist().size() !=0){

                            List<SignMesg> list= recontent.getRelist();
                            SignMesg signMesg = list.get(0);
                            Hawk.put("user_sign_in_num" + userInfo.getPk_kst_user_list(), signMesg.getSign_num());
                            // A zero status writes no date, so a date already stored for today
                            // still counts as signed in.
                            if(signMesg.getUser_status() != 0) {
                                Hawk.put("user_last_sign_in_date" + userInfo.getPk_kst_user_list(), Utility.dataToString(System.currentTimeMillis(), DATE_FORMAT));
                            }
                            updateViewMissionOne();
                        } else {
                            ToastUtil.SnackerShow(getActivity(), apiResponse.getRemsg());
                        }
                    }
                });
            }
        });
    }


}
