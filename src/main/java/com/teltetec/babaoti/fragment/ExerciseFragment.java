/*
 * Shows one exercise question as a page and lets the user answer and bookmark it. The question's
 * store status and saved answer come from the fragment arguments. On creation it posts a request
 * for the question's parts, sorts them by ans_id and renders the HTML text with inline images. A
 * five-part reply becomes a four-option choice question that marks the right and wrong choices.
 * The first answer is broadcast locally and, for the catalog type, reported to the server. Four
 * show methods switch between the loading, content, empty and error panels, with one of them
 * visible at a time.
 */
package com.teltetec.babaoti.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.activities.SpaceImageDetailActivity;
import com.teltetec.babaoti.beans.ApiResponse;
import com.teltetec.babaoti.beans.Exercise;
import com.teltetec.babaoti.beans.ExerciseAnswer;
import com.teltetec.babaoti.beans.Recontent;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.task.CollectQBTask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.APIUtils;
import com.teltetec.babaoti.util.DensityUtils;
import com.teltetec.babaoti.util.OKHttpUtil;
import com.teltetec.babaoti.util.StringUtils;
import com.teltetec.babaoti.util.ToastUtil;
import com.orhanobut.hawk.Hawk;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.XMLReader;

import tr.xip.errorview.ErrorView;

public class ExerciseFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag, also used for the JSON dumps of both server replies.
     */
    private static final String TAG = "ExerciseFragment";
    private View rootView;
    /**
     * position and count only feed the page label; type decides in record whether an answer is
     * reported to the server.
     */
    private int position,count,type;
    private String title;
    private OkHttpClient okHttpClient;
    private Gson gson=new Gson();
    /**
     * Filled once per successful reply and sorted by ans_id; index 0 is the question stem and
     * indexes 1 to 4 are options A to D.
     */
    private List<ExerciseAnswer> dataList;
    private String uid;
    private TextView contentTV, rightTV, errorTV,answerRightTV;
    private LinearLayout answerView,contentView,emptyView,refreshView;
    private ErrorView errorView;
    /**
     * The correct option's ans_id as a string, compared against String.valueOf of each option's
     * ans_id.
     */
    private String que_answer;
    /**
     * Read from the arguments; its store status and my answer are changed in place by the bookmark
     * task and by onChocie.
     */
    private Exercise exercise;
    private ProgressDialog dialog;
    private ImageButton collectionBtn;
    /**
     * Built with the application context at field init, so the handler and its ClickableImage
     * spans hold no reference to the activity.
     */
    MyTagHandler tagHandler = new MyTagHandler(MyApplication.getInstance());

    /**
     * Factory that packs every value into the argument Bundle rather than constructor fields, so
     * the framework can rebuild the fragment with the same arguments; the exercise must be
     * Parcelable for putParcelable.
     */
    public static ExerciseFragment newInstance(int position, int count, String title, Exercise exercise, int type) {
        ExerciseFragment fragment = new ExerciseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("count", count);
        bundle.putInt("type", type);
        bundle.putString("title", title);
        bundle.putParcelable("exercise", exercise);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Restores the arguments; when no arguments exist exercise stays null and setStore in
     * onCreateView would throw. uid falls back to an empty string when Hawk has no stored user id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            position = bundle.getInt("position");
            count = bundle.getInt("count");
            type = bundle.getInt("type");
            title = bundle.getString("title");
            exercise = bundle.getParcelable("exercise");
        }
        Hawk.init(getActivity()).build();
        uid= Hawk.get("user_id", "");
    }

    /**
     * Inflates the layout with loading, answer and verdict areas hidden, fills the header and
     * keeps the root in the field for ChoiceQuestionHelper. The page label is position and count
     * joined by a slash, so position 3 of 20 shows "3/20".
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_do_exercise_layout, container, false);
        refreshView=(LinearLayout)rootView.findViewById(R.id.refresh_layout);
        refreshView.setVisibility(View.GONE);
        errorView = (ErrorView)rootView.findViewById(R.id.error_view);
        emptyView = (LinearLayout)rootView.findViewById(R.id.emptyview);

        contentView = (LinearLayout)rootView.findViewById(R.id.ll_exercise_content);
        contentTV = (TextView) rootView.findViewById(R.id.tv_question_content);
        answerView = (LinearLayout) rootView.findViewById(R.id.ll_answer);
        rightTV = (TextView) rootView.findViewById(R.id.tv_answer_right);
        errorTV = (TextView) rootView.findViewById(R.id.tv_answer_error);
        rightTV.setVisibility(View.GONE);
        errorTV.setVisibility(View.GONE);
        answerView.setVisibility(View.GONE);
        TextView pageTV=(TextView)rootView.findViewById(R.id.tv_page);
        pageTV.setText(position + "/" + count);
        TextView titleTV=(TextView)rootView.findViewById(R.id.tv_title);
        titleTV.setText(title);
        collectionBtn=(ImageButton)rootView.findViewById(R.id.ib_collection);
        collectionBtn.setOnClickListener(this);
        setStore();
        // The list and client must exist before onActivityCreated, where getData first uses them.
        dataList=new ArrayList<>();
        okHttpClient=OKHttpUtil.getOkHttpClient(getActivity());
        this.rootView=rootView;
        return rootView;
    }

    /**
     * Store status "1" shows the collected icon; any other value, including an empty string, shows
     * the plain collect icon.
     */
    private void setStore(){
        if(exercise.getStore_status().equals("1")){
            collectionBtn.setImageResource(R.drawable.com_collected);
        }else{
            collectionBtn.setImageResource(R.drawable.com_collect);
        }
    }

    /**
     * Loading starts here rather than in onCreate because getData switches panels through views
     * that only exist after onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       getData();
    }

    /**
     * Posts a form request for the question and its answers and moves the screen from loading to
     * content, empty or error. OkHttp runs both callbacks off the main thread, so every view
     * change is posted through the handler.
     */
    private void getData() {
        showProgress();
        RequestBody body=new FormEncodingBuilder()
                .add("funName","getQueAndAnsList")
                .add("userId",uid)
                .add("keyWord", Hawk.get("key_word",""))
                .add("queId",String.valueOf(exercise.getId()))
                .build();
        Request request=new Request.Builder().url(APIUtils.BASE_URL)
                .post(body)
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            // Created when the callback object is built, which happens on the calling main thread,
            // and bound to the main looper so posted runnables can touch views.
            Handler handler=new Handler(getActivity().getMainLooper());
            @Override
            public void onFailure(Request request, IOException e) {
                handler.post( new Runnable(){
                    public void run() {
                        showErrorview();
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body can only be read once, so it is kept as a string for both logging and
                // parsing.
                final String body = response.body().string();
                ALog.json(TAG, body);
                // A TypeToken keeps the generic argument ExerciseAnswer, which a plain class
                // literal would lose to erasure.
                Type type = new TypeToken<ApiResponse<ExerciseAnswer>>() {}.getType();
                final ApiResponse<ExerciseAnswer> apiResponse;
                try {
                    apiResponse = gson.fromJson(body, type);
                } catch (JsonParseException e) {
                    // Malformed JSON and an empty reply both go through onFailure, so they end in
                    // the same error panel as a network failure.
                    onFailure(response.request(), new IOException(e));
                    return;
                }
                if (apiResponse == null) {
                    onFailure(response.request(), new IOException("empty reply"));
                    return;
                }
                handler.post( new Runnable(){
                    public void run() {
                        // Only recode "2000" counts as success; any other code shows the server's
                        // message as a toast and then the error panel.
                        if (!apiResponse.getRecode().equals("2000")) {
                            ToastUtil.show(getActivity(), apiResponse.getRemsg());
                            showErrorview();
                        } else {
                            Recontent<ExerciseAnswer> recontent=apiResponse.getRecontent();
                            // A missing recontent, a missing list or an empty list all lead to the
                            // empty panel instead of initView, which would fail on an empty list
                            // at get(0).
                            if(recontent==null || recontent.getRelist()==null|| recontent.getRelist().size()==0){
                                showEmptyView();
                            }else{
                                List<ExerciseAnswer> list = recontent.getRelist();
                                ALog.d(TAG, "=========recode: relist size:" + list.size());
                                // Clearing first means a repeated load replaces the parts instead
                                // of adding to them.
                                dataList.clear();
                                dataList.addAll(list);
                                initView();
                                showContent();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Renders the stem and the answer detail from the sorted list, then builds the choice block
     * when exactly five parts arrived. Sorting must come first because every later index assumes
     * ascending ans_id. For example, ids 12, 7, 9, 10, 8 become 7, 8, 9, 10, 12, so part 7 is the
     * stem and 8 is option A.
     */
    private void initView() {
        Collections.sort(dataList,new SortByAnsId());
        que_answer = dataList.get(0).getQue_answer();
        if (StringUtils.isNullOrEmpty(dataList.get(0).getContent())) {
            contentTV.setText("");
        } else {
            // LinkMovementMethod is what routes taps to the ClickableImage spans that the tag
            // handler places over images.
            contentTV.setClickable(true);
            contentTV.setMovementMethod(LinkMovementMethod.getInstance());
            ALog.e("ExerciseFragment","dataList.get(0).getContent()/"+dataList.get(0).getContent());
            contentTV.setText(Html.fromHtml(dataList.get(0).getContent(), new MyImageGetter(contentTV), tagHandler));

        }
        final TextView answerTV = (TextView) answerView.findViewById(R.id.tv_question_answer);
        answerRightTV= (TextView) answerView.findViewById(R.id.tv_question_answer_right);
        // An empty answer detail is shown as empty text rather than passed to Html.fromHtml.
        if (StringUtils.isNullOrEmpty(dataList.get(0).getQue_answer_detail())) {
            answerTV.setText("");
        } else {
            answerTV.setClickable(true);
            answerTV.setMovementMethod(LinkMovementMethod.getInstance());
            answerTV.setText(Html.fromHtml(dataList.get(0).getQue_answer_detail(),new MyImageGetter(answerTV), tagHandler));
        }

        // Any size other than five leaves the choice block unbuilt, so no options or
        // correct-answer label appear.
        if (dataList.size() == 5) {//5个列表，那么就是选择题
           new ChoiceQuestionHelper(rootView);
        }
    }

    /**
     * Starts the bookmark task for this exercise; on success the new store status is copied onto
     * the fragment's own exercise and the icon is redrawn. On failure the icon keeps its old
     * state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ib_collection:
                new CollectQBTask(exercise, getActivity(), new CollectQBTask.Listener() {
                    @Override
                    public void onSuccess(Exercise exercise) {
                        ExerciseFragment.this.exercise.setStore_status(exercise.getStore_status());
                        setStore();
                    }

                    @Override
                    public void onFailed(String mesg) {

                    }
                }).execute();
                break;
        }
    }

    /**
     * Wires the four option rows A to D to list indexes 1 to 4, finds the correct row and replays
     * a saved answer. Relies on initView having sorted dataList and set que_answer and
     * answerRightTV.
     */
    private class ChoiceQuestionHelper implements View.OnClickListener{
        /**
         * Answer codes stored in the exercise's my answer; 0 means not answered yet.
         */
        private static final int ANSWER_A =1,ANSWER_B=2,ANSWER_C=3,ANSWER_D=4;
        private RelativeLayout aLayout, bLayout, cLayout, dLayout,rightAnswerLayout;
        private TextView aTV, bTV, cTV, dTV;

        ChoiceQuestionHelper(View rootView) {
            rootView.findViewById(R.id.ll_choice).setVisibility(View.VISIBLE);
            aLayout= (RelativeLayout) rootView.findViewById(R.id.rl_choice_a);
            bLayout= (RelativeLayout) rootView.findViewById(R.id.rl_choice_b);
            cLayout= (RelativeLayout) rootView.findViewById(R.id.rl_choice_c);
            dLayout= (RelativeLayout) rootView.findViewById(R.id.rl_choice_d);
            aLayout.setOnClickListener(this);
            bLayout.setOnClickListener(this);
            cLayout.setOnClickListener(this);
            dLayout.setOnClickListener(this);
            aTV= (TextView) rootView.findViewById(R.id.tv_content_a);
            bTV= (TextView) rootView.findViewById(R.id.tv_content_b);
            cTV= (TextView) rootView.findViewById(R.id.tv_content_c);
            dTV= (TextView) rootView.findViewById(R.id.tv_content_d);
            aTV.setClickable(true);
            aTV.setMovementMethod(LinkMovementMethod.getInstance());
            bTV.setClickable(true);
            bTV.setMovementMethod(LinkMovementMethod.getInstance());
            cTV.setClickable(true);
            cTV.setMovementMethod(LinkMovementMethod.getInstance());
            dTV.setClickable(true);
            dTV.setMovementMethod(LinkMovementMethod.getInstance());
            // Each option whose ans_id equals que_answer sets the correct row and adds its letter.
            // With ids 7, 8, 9, 10, 12 and que_answer "9", index 2 matches and the label reads
            // "正确答案：B". With no match the row stays null and the label has no letter; with several
            // matches the last row wins and all the letters are added.
            String answerString="正确答案：";
            if (que_answer.equals(String.valueOf(dataList.get(1).getAns_id()))) {
                rightAnswerLayout=aLayout;
                answerString=answerString+"A";
            }
            if (que_answer.equals(String.valueOf(dataList.get(2).getAns_id()))) {
                rightAnswerLayout=bLayout;
                answerString=answerString+"B";
            }
            if (que_answer.equals(String.valueOf(dataList.get(3).getAns_id()))) {
                rightAnswerLayout=cLayout;
                answerString=answerString+"C";
            }
            if (que_answer.equals(String.valueOf(dataList.get(4).getAns_id()))) {
                rightAnswerLayout=dLayout;
                answerString=answerString+"D";
            }
            answerRightTV.setText(answerString);
            // Only options with non-empty content get text and are made visible.
            if (!StringUtils.isNullOrEmpty(dataList.get(1).getContent())) {
                ALog.e("ExerciseFragment","11="+dataList.get(1).getContent());
                aTV.setText(Html.fromHtml(dataList.get(1).getContent(),
                        new MyImageGetter(aTV), tagHandler));
                aLayout.setVisibility(View.VISIBLE);
            }
            if (!StringUtils.isNullOrEmpty(dataList.get(2).getContent())) {
                ALog.e("ExerciseFragment","22="+dataList.get(1).getContent());
                bTV.setText(Html.fromHtml(dataList.get(2).getContent(),
                        new MyImageGetter(bTV), tagHandler));
                bLayout.setVisibility(View.VISIBLE);

            }
            if (!StringUtils.isNullOrEmpty(dataList.get(3).getContent())) {
                cTV.setText(Html.fromHtml(dataList.get(3).getContent(),
                        new MyImageGetter(cTV), tagHandler));
                cLayout.setVisibility(View.VISIBLE);

            }
            if (!StringUtils.isNullOrEmpty(dataList.get(4).getContent())) {
                dTV.setText(Html.fromHtml(dataList.get(4).getContent(),
                        new MyImageGetter(dTV), tagHandler));
                dLayout.setVisibility(View.VISIBLE);
            }
            // Replaying the saved answer through performClick runs the same marking as a real tap,
            // so a revisited question shows its earlier result.
            setSelect();
        }

        /**
         * My answer 1 to 4 clicks the matching row; 0 or any other value clicks nothing and leaves
         * the options enabled.
         */
        private void setSelect(){
            switch (exercise.getMy_answer()){
                case ANSWER_A:
                    aLayout.performClick();
                    break;
                case ANSWER_B:
                    bLayout.performClick();
                    break;
                case ANSWER_C:
                    cLayout.performClick();
                    break;
                case ANSWER_D:
                    dLayout.performClick();
                    break;
            }
        }

        /**
         * Locks all four rows after the first choice, so a question takes one answer per view. The
         * correct row turns green-styled, and a wrong chosen row gets the error background. The
         * chosen code and verdict then go to onChocie, which skips saving when an answer is
         * already stored, as it is for a replayed click.
         */
        @Override
        public void onClick(View v) {
            aLayout.setEnabled(false);
            bLayout.setEnabled(false);
            cLayout.setEnabled(false);
            dLayout.setEnabled(false);
            if(rightAnswerLayout!=null)
                rightAnswerLayout.setBackgroundResource(R.drawable.bg_question_opt_right);
            boolean isRight=false;
            int answer=0;
            switch (v.getId()) {
                case R.id.rl_choice_a:
                    answer=ANSWER_A;
                    if(rightAnswerLayout==aLayout) {
                        isRight = true;
                    }else {
                        aLayout.setBackgroundResource(R.drawable.bg_question_opt_error);
                        isRight = false;
                    }
                    break;
                case R.id.rl_choice_b:
                    answer=ANSWER_B;
                    if (rightAnswerLayout==bLayout) {
                        isRight = true;
                    } else {
                        bLayout.setBackgroundResource(R.drawable.bg_question_opt_error);
                        isRight = false;
                    }
                    break;
                case R.id.rl_choice_c:
                    answer=ANSWER_C;
                    if (rightAnswerLayout==cLayout) {
                        isRight = true;
                    } else {
                        cLayout.setBackgroundResource(R.drawable.bg_question_opt_error);
                        isRight = false;
                    }
                    break;
                case R.id.rl_choice_d:
                    answer=ANSWER_D;
                    if (rightAnswerLayout==dLayout) {
                        isRight = true;
                    } else {
                        dLayout.setBackgroundResource(R.drawable.bg_question_opt_error);
                        isRight = false;
                    }
                    break;
            }
            onChocie(isRight,answer);
        }
    }


    /**
     * The four panel switches each leave one of refresh, content, error and empty visible and hide
     * the other three.
     */
    private void showProgress() {
        refreshView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showContent() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void showErrorview() {
        refreshView.setVisibility(View.GONE);
        contentView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Orders parts by ans_id ascending (a negative difference puts o1 first). It uses a raw
     * Comparator, so the casts throw if the list ever holds another type.
     */
    class SortByAnsId implements Comparator{
        public int compare(Object o1, Object o2) {
            ExerciseAnswer s1 =(ExerciseAnswer)o1;
            ExerciseAnswer s2 =(ExerciseAnswer)o2;
            return s1.getAns_id()-s2.getAns_id();
        }
    }

    /**
     * Html.TagHandler that lays a ClickableImage span over an img tag's image so tapping it opens
     * the full-size viewer.
     */
    public class MyTagHandler implements Html.TagHandler {
        private Context mContext;

        public MyTagHandler(Context context) {
            mContext = context.getApplicationContext();
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Assumes an ImageSpan already covers the last character of the output; it takes the
            // first such span's source URL and places the clickable span over that same character.
            if(tag.toLowerCase(Locale.getDefault()).equals("img")) {
                int len = output.length();
                String imgURL=output.getSpans(len - 1, len, ImageSpan.class)[0].getSource();
                ALog.e(TAG,"imgURL="+imgURL);
                output.setSpan(new ClickableImage(mContext, imgURL), len - 1, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        /**
         * Click target for one inline image; it keeps only the image URL and a context to start
         * the viewer.
         */
        private class ClickableImage extends ClickableSpan {
            private Context context;
            private String url;

            public ClickableImage(Context context, String url) {
                this.context = context;
                this.url = url;
            }
            /**
             * Prefers the local cache URI from BitmapHelpr and falls back to the remote URL when
             * that is null or empty. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
             * started from an application context, not an activity.
             */
            @Override
            public void onClick(View widget) {
                String localUrl= BitmapHelpr.getImageCacheUri(url);
                Intent intent = new Intent(context, SpaceImageDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(StringUtils.isNullOrEmpty(localUrl)){
                    intent.putExtra("uri", url);
                }else {
                    intent.putExtra("uri", localUrl);
                }

                mContext.startActivity(intent);
            }
        }
    }
    /**
     * Html.ImageGetter that returns a placeholder at once and swaps in the downloaded picture
     * later. The TextView is held weakly so a pending download does not keep a closed screen's
     * view alive.
     */
    public class MyImageGetter implements Html.ImageGetter {
        Context mContext = MyApplication.getInstance();
        //弱引用 防止内存泄漏
        WeakReference<TextView> mTextViewReference;

        public MyImageGetter(TextView textView) {
            mTextViewReference = new WeakReference<TextView>(textView);
        }

        /**
         * Each img source gets its own placeholder and its own background task. The returned
         * object is the one Html embeds in the span, which is why it can be updated in place.
         */
        @Override
        public Drawable getDrawable(String key) {
            URLDrawable urlDrawable = new URLDrawable(mContext);
            ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask(key, urlDrawable);
            getterTask.execute();
            return urlDrawable;
        }

        /**
         * Placeholder drawable whose draw call is handed to an inner drawable; replacing that
         * inner drawable changes what the span shows without rebuilding the text.
         */
        public class URLDrawable extends BitmapDrawable {
            protected Drawable drawable;

            /**
             * Starts as an 18sp square default icon; at a scale of 2.0 that is 36 by 36 pixels.
             */
            public URLDrawable(Context context) {
                int def=DensityUtils.sp2px(getActivity(),18);
                Rect bounds=new Rect(0,0,def,def);
                setBounds(bounds);
                drawable=context.getResources().getDrawable(R.drawable.icon_image_default);
                drawable.setBounds(bounds);
            }

            @Override
            public void draw(Canvas canvas) {
                if (drawable != null) {
                    drawable.draw(canvas);
                }
            }
        }

        /**
         * Fetches one image in the background, sizes it to the screen, and on success hands it to
         * the placeholder and redraws the text.
         */
        public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> {
            WeakReference<URLDrawable> mURLDrawableReference;
            String mUrl;

            public ImageGetterAsyncTask(String url, URLDrawable drawable) {
                mURLDrawableReference = new WeakReference<URLDrawable>(drawable);
                mUrl = url;
            }

            /**
             * Builds a URL only to check the address format; a bad address or any other failure is
             * caught and yields null, so the placeholder stays. maxWidth is the display width
             * minus 18dp on each side. The bitmap size is converted through dp2px, so at density 2
             * a 600 by 300 bitmap becomes 1200 by 600. On a 1080-pixel screen maxWidth is 1080 -
             * 72 = 1008, and with height/width 0.5 the result is 1008 by 504.
             */
            @Override
            protected Drawable doInBackground(String... params) {
                Drawable drawable = null;
                try {

                    URL url = new URL(mUrl);
                    ALog.d(
                            "ImageGetterAsyncTask download form:"+ url.toString());
                    Bitmap bitmapOrg=BitmapHelpr.getNetworkImageWithCache(mUrl);

                    Display display= getActivity().getWindowManager().getDefaultDisplay();
                    int maxWidth=display.getWidth()- DensityUtils.dp2px(getActivity(),18)*2;

                    int bitmapWidth = DensityUtils.dp2px(getActivity(),bitmapOrg.getWidth());
                    int bitmapHeight =DensityUtils.dp2px(getActivity(), bitmapOrg.getHeight());
                    if(bitmapWidth>maxWidth){
                        float scel=(float)bitmapHeight/bitmapWidth;
                        bitmapHeight=(int)(maxWidth*scel);
                        bitmapWidth=maxWidth;
                    }
                    drawable=new BitmapDrawable(mContext.getResources(),bitmapOrg);

                    Rect bounds=new Rect(0,0,bitmapWidth, bitmapHeight);
                    // The placeholder's bounds are widened as well, because the span measures the
                    // drawable that Html embedded, not the new inner one.
                    if(mURLDrawableReference.get()!=null)
                        mURLDrawableReference.get().setBounds(bounds);
                    drawable.setBounds(bounds);

                } catch (Exception e) {
                    e.printStackTrace();
                    drawable = null;
                }
                return drawable;
            }

            /**
             * On the main thread the inner drawable is replaced, then the TextView's text is set
             * again so its spans are measured with the new bounds, followed by a layout pass. A
             * null result changes nothing.
             */
            @Override
            protected void onPostExecute(Drawable result) {
                if (result != null) {                 //重新赋值 并且刷新这个drawable
                    if(mURLDrawableReference.get()!=null)
                        mURLDrawableReference.get().drawable=result;

                    if(mTextViewReference.get()!=null) {
                        mTextViewReference.get().setText(mTextViewReference.get().getText());
                        mTextViewReference.get().requestLayout();
                    }
                }
            }
        }
    }
    /**
     * Always reveals the answer panel, but only a first answer (stored answer 0) is saved on the
     * exercise, broadcast locally with the question id and answer code, and recorded. A replayed
     * or repeated answer therefore causes no broadcast or request.
     */
    private void onChocie(boolean isRight,int answer){
        answerView.setVisibility(View.VISIBLE);
        if (exercise.getMy_answer()==0) {
            exercise.setMy_answer(answer);
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            Intent intent = new Intent();
            intent.setAction("com.xmsjyl.kaoshibang.qb.answered");
            intent.putExtra("queId", exercise.getId());
            intent.putExtra("answer",answer);
            localBroadcastManager.sendBroadcast(intent);
            record(isRight);
        }
    }
    /**
     * Reports the result only when type equals the catalog type; doneRight is "1" for a correct
     * answer and "0" otherwise. The reply is read only to log it, and a failed request is ignored,
     * so the screen never depends on this call.
     */
    private void record(boolean isRight){
        if(DoExerciseMainFragment.TYPE_CATALOG==type){
            String status="0";
            if(isRight){
                status="1";
            }
            RequestBody body=new FormEncodingBuilder()
                    .add("funName","doAddDoneQue")
                    .add("userId",Hawk.get("user_id", ""))
                    .add("keyWord", Hawk.get("key_word", ""))
                    .add("queId",String.valueOf(exercise.getId()))
                    .add("doneRight",status)
                    .build();
            Request request=new Request.Builder().url(APIUtils.BASE_URL)
                    .post(body)
                    .build();
            okHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Request request, IOException e) {
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    try {
                        String jsonStr = response.body().string();
                        ALog.json(TAG, jsonStr);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}
