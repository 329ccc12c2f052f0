/*
 * Shows one question and its answers as a single RecyclerView list. Position 0 is a header built
 * from the QuestionItem, and every later position is an answer from answerList, shifted down by
 * one. getItemViewType picks the holder kind, onCreateViewHolder inflates it, and the bind methods
 * refill it on each reuse. The answer, focus and applaud buttons all send clicks to this adapter's
 * onClick, which starts AddQuestionActivity or runs CollectQATask or ApplaudAnswerTask; the accept
 * button and each image thumbnail get their own listeners. The question object is shared state:
 * accept success sets is_over, collect success updates store_status, and later binds read both.
 */
package com.teltetec.babaoti.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.AddQuestionActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.activities.SpaceImageDetailActivity;
import com.teltetec.babaoti.beans.AnswerItem;
import com.teltetec.babaoti.beans.QuestionItem;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.fragment.AddQuestionFragment;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.task.AcceptAnswerTask;
import com.teltetec.babaoti.task.ApplaudAnswerTask;
import com.teltetec.babaoti.task.CollectQATask;
import com.teltetec.babaoti.util.UrlUtils;
import com.teltetec.babaoti.util.Utility;
import com.orhanobut.hawk.Hawk;

import java.util.List;

public class QuestionDetailViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final String TAG = QuestionDetailViewAdapter.class.getSimpleName();
    /**
     * View type constants; getItemViewType returns TYPE_HEADER only for position 0 and TYPE_ITEM
     * for every other position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private List<AnswerItem> answerList = null;
    private Context mContex;
    /**
     * Image loader for thumbnails in both header and answers, configured in the constructor with
     * image loading and failure placeholders.
     */
    private BitmapUtils bitmapUtils;
    /**
     * Separate loader for avatars, so its placeholders can be the default avatar instead of the
     * image placeholders.
     */
    private BitmapUtils headerBitmapUtils;
    private QuestionAnswerHelper helper;
    /**
     * Current user id, read once in the constructor and later parsed as an int to decide who may
     * accept an answer.
     */
    private String uid;
    private QuestionItem question;
    /**
     * Focus button of the most recently created header holder; the collect callback has no holder,
     * so it relabels the button through this field.
     */
    private Button focusBtn;

    public QuestionDetailViewAdapter(Context contex, List<AnswerItem> list, QuestionItem qa) {
        this.mContex = contex;
        this.answerList = list;
        this.question = qa;

        // Both loaders come from BitmapHelpr with the application instance, and each gets its own
        // placeholders right after.
        headerBitmapUtils = BitmapHelpr.getBitmapUtils(MyApplication.getInstance());
        headerBitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
        headerBitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);
        bitmapUtils = BitmapHelpr.getBitmapUtils(MyApplication.getInstance());
        bitmapUtils.configDefaultLoadingImage(R.drawable.icon_image_default);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_image_fail);

        helper = new QuestionAnswerHelper();
        uid = Hawk.get("user_id","");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_ITEM) {
            holder = createItemViewHolder(parent, viewType);
        } else if (viewType == TYPE_HEADER) {
            holder = createHeaderViewHolder(parent, viewType);
        } else {
            // Reached only for a view type other than the two constants above.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    private RecyclerView.ViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_qa_detail_herader_layout, parent, false);
        HeaderViewHolder hvh = new HeaderViewHolder(v);
        hvh.header = (ImageView)v.findViewById(R.id.iv_qa_header);
        hvh.name = (TextView)v.findViewById(R.id.tv_qa_name);
        hvh.time = (TextView)v.findViewById(R.id.tv_qa_time);
        hvh.reword = (TextView)v.findViewById(R.id.tv_qa_reword);
        hvh.typ = (TextView)v.findViewById(R.id.tv_qa_type);
        hvh.content = (TextView)v.findViewById(R.id.tv_qa_content);
        hvh.imageList = (LinearLayout)v.findViewById(R.id.ll_qa_imageList);
        hvh.answer = (Button)v.findViewById(R.id.btn_qa_answer);
        hvh.focus = (Button)v.findViewById(R.id.btn_qa_focus);

        // Kept so the asynchronous CollectQATask callback in onClick can update this button's
        // label.
        focusBtn = hvh.focus;

        return hvh;
    }

    private RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_comment_layout, parent, false);
        ItemViewHolder vh = new ItemViewHolder(v);
        vh.nameTV = (TextView) v.findViewById(R.id.tv_ans_name);
        vh.headerPhotoIV = (ImageView) v.findViewById(R.id.iv_ans_header);
        vh.messageTV = (TextView) v.findViewById(R.id.tv_ans_content);
        vh.timestampTV = (TextView) v.findViewById(R.id.tv_ans_time);
        vh.imageList = (LinearLayout)v.findViewById(R.id.ll_ans_imageList);
        vh.zanTV = (TextView)v.findViewById(R.id.tv_ans_zan_num);
        vh.zanBtn = (ImageButton)v.findViewById(R.id.ib_ans_zan);
        vh.acceptBtn = (Button)v.findViewById(R.id.btn_accept);
        vh.goodIV = (ImageView)v.findViewById(R.id.iv_good);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Dispatches on the holder's class rather than the position, since each class is created
        // only for its own view type.
        if (holder instanceof HeaderViewHolder) {
            bindHeaderViewHolder(holder, position);
        }
        else if(holder instanceof ItemViewHolder){
            // the header occupies position 0
            int pos =  position - 1;
            // For example, adapter position 3 binds answerList.get(2).
            bindItemViewHolder(holder, pos);
        }
    }

    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, final int position) {
        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
        // The avatar is requested only when checkUrl yields a non-null, non-empty string.
        String herderUrl = UrlUtils.checkUrl(question.getHead_photo());
        if(herderUrl != null && !herderUrl.equals(""))
        {
            headerBitmapUtils.display(viewHolder.header, herderUrl, new CustomBitmapLoadCallBack(true));
        }

        viewHolder.name.setText(question.getUser_name());
        viewHolder.time.setText(helper.formatDate(question.getInsert_time()));
        // Inserts the question's point value into the reward label's %d placeholder; a point of 50
        // fills in 50.
        viewHolder.reword.setText(String.format("悬赏%d金币",question.getPoint()));
        viewHolder.typ.setText(helper.getNameByCatalogId(question.getCatalog_id()));
        viewHolder.content.setText(question.getQa_content());

        // Holders are reused, so old thumbnails are removed first; without this, images from
        // earlier binds would pile up.
        viewHolder.imageList.removeAllViews();
        List<String> urls = question.getUrlList();

        if(urls != null && urls.size() > 0){
            for (String url : urls) {

                ImageView imageView = new ImageView(mContex);
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The tag keeps the full URL without the thumbnail suffix; the click listener
                // reads it back from the view and sends it as the "uri" extra.
                imageView.setTag(url);

                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mParams.setMargins(6, 6, 0, 0);

                viewHolder.imageList.addView(imageView, mParams);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Utility.isFastDoubleClick filters rapid repeat taps so one tap opens
                        // only one SpaceImageDetailActivity.
                        if(!Utility.isFastDoubleClick()) {
                            Intent intent = new Intent(mContex, SpaceImageDetailActivity.class);
                            intent.putExtra("uri", (String) v.getTag());

                            mContex.startActivity(intent);
                        }
                    }
                });

                // Loads a thumbnail by adding "-thumb" to the URL, so "a.jpg" is fetched as
                // "a.jpg-thumb", while the tag still holds "a.jpg".
                bitmapUtils.display(imageView, url + "-thumb", new CustomBitmapLoadCallBack(false));
            }
        }

        // A store_status of the string "1" marks the question as collected and shows the cancel
        // label; any other value shows the collect label.
        if(question.getStore_status().equals("1"))
        {
            setFocusBtn(viewHolder.focus);
        }else
        {
            setUnfocusBtn(viewHolder.focus);
        }
        // Both buttons go to this adapter's onClick, which tells them apart by view id.
        viewHolder.answer.setOnClickListener(this);
        viewHolder.focus.setOnClickListener(this);
    }

    private void setFocusBtn(Button btn)
    {
        btn.setText("取消收藏");
    }

    private void setUnfocusBtn(Button btn)
    {
        btn.setText("收藏此题");
    }

    /**
     * position is already an index into answerList, shifted by onBindViewHolder.
     */
    public void bindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        final AnswerItem item = answerList.get(position);
        viewHolder.nameTV.setText(item.getUser_name());
        viewHolder.timestampTV.setText(helper.formatDate(item.getInsert_time()));
        viewHolder.messageTV.setText(item.getContent());
        viewHolder.zanTV.setText(String.valueOf(item.getApplaud()));

        // Once the question is over, no row shows the accept button, and only the answer with
        // is_ans 1 shows the good marker.
        if(question.getIs_over() == 1)
        {
            viewHolder.acceptBtn.setVisibility(View.GONE);
            if(item.getIs_ans() == 1)
            {
                viewHolder.goodIV.setVisibility(View.VISIBLE);
            }else
            {
                viewHolder.goodIV.setVisibility(View.GONE);
            }
        }else
        {
            viewHolder.goodIV.setVisibility(View.GONE);
            // Accept appears only for the question's owner, and not on the owner's own answer.
            // With uid "12" and question owner 12, an answer by user 7 shows the button and an
            // answer by user 12 hides it.
            if(question.getUser_id() == Integer.parseInt(uid) && question.getUser_id() != item.getUser_id())
            {
                viewHolder.acceptBtn.setVisibility(View.VISIBLE);
                viewHolder.acceptBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new AcceptAnswerTask(item, mContex, new AcceptAnswerTask.Listener() {
                            @Override
                            public void onSuccess(AnswerItem answer) {
                                // Marks the shared question as over locally; rows bound after this
                                // take the is_over branch above.
                                question.setIs_over(1);
                            }

                            @Override
                            public void onFailed(String mesg) {

                            }
                        }).execute();
                    }
                });
            }else
            {
                // Hidden explicitly because a recycled holder may still show the button from an
                // earlier bind.
                viewHolder.acceptBtn.setVisibility(View.GONE);
            }
        }

        // An applaud_status of "1" disables applauding; the else branch re-enables it so a
        // recycled holder does not stay disabled.
        if(item.getApplaud_status().equals("1")){
            viewHolder.zanBtn.setEnabled(false);
        }else {
            viewHolder.zanBtn.setEnabled(true);
        }

        // The tag carries the answerList index that onClick's ib_ans_zan case reads back.
        viewHolder.zanBtn.setTag(position);
        viewHolder.zanBtn.setOnClickListener(this);

        viewHolder.imageList.removeAllViews();
        List<String> urls = item.getUrlList();

        if(urls != null && urls.size() > 0){

            for (String url : urls) {
                ImageView imageView = new ImageView(mContex);
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(!Utility.isFastDoubleClick()) {
                            Intent intent = new Intent(mContex, SpaceImageDetailActivity.class);
                            intent.putExtra("uri", (String) v.getTag());

                            mContex.startActivity(intent);
                        }
                    }
                });
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mParams.setMargins(6, 6, 0, 0);
                // Set after the listener is attached, which is fine because the listener reads the
                // tag only when clicked.
                imageView.setTag(url);
                viewHolder.imageList.addView(imageView, mParams);

                bitmapUtils.display(imageView, url + "-thumb", new CustomBitmapLoadCallBack(false));
            }
        }

        String url = UrlUtils.checkUrl(item.getHead_photo());
        if(url != null && !url.equals(""))
        {
            headerBitmapUtils.display(viewHolder.headerPhotoIV, url, new CustomBitmapLoadCallBack(true));
        } else {
            // The default avatar is set explicitly when there is no URL, so a recycled holder does
            // not keep an earlier answer's avatar.
            viewHolder.headerPhotoIV.setImageResource(R.drawable.avatar_default);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the header, so an empty answer list still shows the question.
        return answerList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {

        return position == 0?TYPE_HEADER:TYPE_ITEM;
    }

    /**
     * Its fields are filled by createHeaderViewHolder, not by the constructor.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ImageView header;
        public TextView name;
        public TextView time;
        public TextView reword;
        public TextView typ;
        public TextView content;
        public LinearLayout imageList;
        public Button answer;
        public Button focus;

        public HeaderViewHolder(View itemView) {
            super(itemView);

        }
    }

    /**
     * Shared click handler for the answer and focus buttons in the header and the applaud button
     * in each row.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_qa_answer:
            {
                Intent intent = new Intent(mContex, AddQuestionActivity.class);
                intent.putExtra("type", AddQuestionFragment.TYPE_ANSWER_QUESTION);
                // Opens AddQuestionActivity in answer mode, passing the question id as "qaid".
                intent.putExtra("qaid", question.getId());
                mContex.startActivity(intent);
            }

            break;
            case R.id.btn_qa_focus:
            {
                new CollectQATask(question, mContex, new CollectQATask.Listener() {
                    @Override
                    public void onSuccess(QuestionItem item) {

                        // Copies the returned store_status into the shared question so later
                        // header binds agree, then relabels the stored focus button.
                        question.setStore_status(item.getStore_status());
                        if(question.getStore_status().equals("1"))
                        {
                            setFocusBtn(focusBtn);
                        }else
                        {
                            setUnfocusBtn(focusBtn);
                        }
                    }

                    @Override
                    public void onFailed(String mesg) {

                    }
                }).execute();
            }
            break;
            case R.id.ib_ans_zan:
                // The tag is read as an Integer only after checking its type; a missing or
                // different tag leaves the click ignored.
                if(v.getTag() instanceof Integer)
                {
                    int index = (Integer)v.getTag();
                    // The tag is the shifted list index, so it indexes answerList directly; the
                    // success callback changes neither the list nor the views.
                    new ApplaudAnswerTask(answerList.get(index), mContex, new ApplaudAnswerTask.Listener() {
                        @Override
                        public void onSuccess(AnswerItem item) {

                        }

                        @Override
                        public void onFailed(String mesg) {

                        }
                    }).execute();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Its fields are filled by createItemViewHolder, not by the constructor.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameTV;
        public TextView timestampTV;
        public TextView messageTV;
        public ImageView headerPhotoIV;
        public LinearLayout imageList;
        public ImageButton zanBtn;
        public TextView zanTV;
        public Button acceptBtn;
        public ImageView goodIV;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
