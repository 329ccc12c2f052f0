/*
 * Binds question items to feed rows showing author, answer and favourite counts, date, reward,
 * text, category, image thumbnails and avatar, plus three action buttons. Two BitmapUtils
 * instances load images: one set up with avatar defaults, the other with attachment loading and
 * failure images. The adapter itself is the click listener for the favourite, answer and share
 * buttons, and each button carries its row position in its tag. onClick switches on the view id:
 * answer opens AddQuestionActivity for that question, favourite runs CollectQATask on the item,
 * and share opens ShareDialog. Taps on the whole row go to the holder listener, which is captured
 * at holder creation and so must be set first.
 */
package com.teltetec.babaoti.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.AddQuestionActivity;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.beans.QuestionItem;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.fragment.AddQuestionFragment;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.helper.QuestionAnswerHelper;
import com.teltetec.babaoti.task.CollectQATask;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.UrlUtils;
import com.teltetec.babaoti.witget.ShareDialog;

import java.util.List;

public class QARecyclerViewAdapter extends RecyclerView.Adapter<QARecyclerViewAdapter.ViewHolder> implements View.OnClickListener{

    private static final String TAG = "QARecyclerViewAdapter";

    private List<QuestionItem> dataSet = null;
    private ViewHolder.MyOnItemClickListener mItemClickListener;
    private Context mContex;
    /**
     * Avatars and question images need different default images, so each gets its own instance.
     */
    private BitmapUtils headerBitmapUtils;
    private BitmapUtils bitmapUtils;
    private QuestionAnswerHelper helper;

    public QARecyclerViewAdapter(Context context, List<QuestionItem> list){
        mContex = context;
        dataSet = list;
        // Both instances come from the application context, not the adapter's context; only the
        // default images set below differ.
        headerBitmapUtils = BitmapHelpr.getBitmapUtils(MyApplication.getInstance());
        headerBitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
        headerBitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);
        bitmapUtils = BitmapHelpr.getBitmapUtils(MyApplication.getInstance());
        bitmapUtils.configDefaultLoadingImage(R.drawable.icon_image_default);
        bitmapUtils.configDefaultLoadFailedImage(R.drawable.icon_image_fail);
        // Formats insert times and maps catalog ids to names during binding.
        helper = new QuestionAnswerHelper();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView headerPhotoIV;
        public TextView nameTV;
        public TextView commentNumTV;
        public TextView focusNumTV;
        public TextView timestampTV;
        public TextView rewardTV;
        public TextView typeTV;
        public TextView messageTV;
        public LinearLayout imageList;
        public TextView focusBtn;
        public TextView answerBtn;
        public TextView shareBtn;


        public interface MyOnItemClickListener{
            public void OnItemClick(View v, int position);
        }

        /**
         * Only wires the row click; the view fields are filled in by onCreateViewHolder.
         */
        public ViewHolder(View itemView, final ViewHolder.MyOnItemClickListener listener) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)//防止为null
                        listener.OnItemClick(view, getAdapterPosition());
                    ALog.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                }
            });
        }
    }

    @Override
    public QARecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qa_reward_layout, parent, false);

        // The view lookups run once per holder here, and binding then reuses the stored
        // references.
        ViewHolder vh = new QARecyclerViewAdapter.ViewHolder(v, mItemClickListener);
        vh.focusNumTV = (TextView) v.findViewById(R.id.like_count_tv);
        vh.commentNumTV = (TextView) v.findViewById(R.id.comment_count_tv);
        vh.nameTV = (TextView) v.findViewById(R.id.display_name_tv);
        vh.headerPhotoIV = (ImageView) v.findViewById(R.id.user_iv);
        vh.messageTV = (TextView) v.findViewById(R.id.message_tv);
        vh.rewardTV = (TextView) v.findViewById(R.id.tv_reward);
        vh.timestampTV = (TextView) v.findViewById(R.id.timestamp_tv);
        vh.imageList = (LinearLayout) v.findViewById(R.id.ll_qa_imageList);
        vh.typeTV = (TextView) v.findViewById(R.id.tv_qa_type);
        vh.focusBtn = (TextView) v.findViewById(R.id.tv_qa_focus);
        vh.answerBtn = (TextView) v.findViewById(R.id.tv_qa_answer);
        vh.shareBtn = (TextView) v.findViewById(R.id.tv_qa_share);
        return vh;
    }

    @Override
    public void onBindViewHolder(QARecyclerViewAdapter.ViewHolder viewHolder, int position) {
        QuestionItem item = dataSet.get(position);
        viewHolder.nameTV.setText(item.getUser_name());
        // The counts are joined to fixed labels, so an answer count of 3 shows as "3" followed by
        // the answer label.
        viewHolder.commentNumTV.setText(item.getQa_ans_num() + "回答");
        viewHolder.focusNumTV.setText(item.getQa_store_num() + "收藏");
        viewHolder.timestampTV.setText(helper.formatDate(item.getInsert_time()));
        // The %d format needs getPoint to return an integer type; any other type makes
        // String.format throw IllegalFormatConversionException.
        viewHolder.rewardTV.setText(String.format("悬赏%d金币", item.getPoint()));
        viewHolder.messageTV.setText(item.getQa_content());
        viewHolder.typeTV.setText(helper.getNameByCatalogId(item.getCatalog_id()));

        // A recycled holder still holds the previous row's thumbnails, so without this they would
        // pile up on each rebind.
        viewHolder.imageList.removeAllViews();
        List<String> urls = item.getUrlList();
        if(urls != null && urls.size() > 0){
            for (String url: urls) {
                ImageView imageView = new ImageView(mContex);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so this gap is 6 px at every screen density.
                layoutParams.setMargins(6, 6, 0, 0);
                viewHolder.imageList.addView(imageView, layoutParams);
                // Only the loop variable changes, so the item's URL list stays as it was; a URL u
                // is requested as u-thumb.
                url += "-thumb";
                bitmapUtils.display(imageView, url, new CustomBitmapLoadCallBack(false));
            }
        }

        // A null or empty checked URL shows the default avatar.
        String url = UrlUtils.checkUrl(item.getHead_photo());
        // Also treats the empty string as missing, not just null.
        if (url != null && !url.equals("")) {
            headerBitmapUtils.display(viewHolder.headerPhotoIV, url, new CustomBitmapLoadCallBack(true));
        } else {
            viewHolder.headerPhotoIV.setImageResource(R.drawable.avatar_default);
        }
        // A store status of "1" means the question is already a favourite, so the button offers to
        // remove it; any other value offers to add it.
        if (item.getStore_status().equals("1")) {
            viewHolder.focusBtn.setText("取消收藏");
        } else {
            viewHolder.focusBtn.setText("收藏");
        }

        viewHolder.focusBtn.setOnClickListener(this);
        // The position is stored at bind time and read back in onClick to find the item.
        viewHolder.focusBtn.setTag(position);
        viewHolder.answerBtn.setOnClickListener(this);
        viewHolder.answerBtn.setTag(position);
        viewHolder.shareBtn.setOnClickListener(this);
        viewHolder.shareBtn.setTag(position);
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public void setOnItemClickListener(ViewHolder.MyOnItemClickListener listener){
        this.mItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Views whose tag is not an Integer are ignored, so the switch only sees the three action
        // buttons.
        if (view.getTag() instanceof Integer) {
            int index = (int) view.getTag();
            switch (view.getId()) {
                case R.id.tv_qa_answer:
                    Intent intent = new Intent(mContex, AddQuestionActivity.class);
                    intent.putExtra("type", AddQuestionFragment.TYPE_ANSWER_QUESTION);
                    // The item's id is passed under "qaid", together with the answer mode in
                    // "type", so the activity knows which question it answers.
                    intent.putExtra("qaid", dataSet.get(index).getId());
                    mContex.startActivity(intent);
                    break;
                case R.id.tv_qa_focus:
                    // The task receives the item object itself and runs when execute is called.
                    new CollectQATask(dataSet.get(index), mContex, new CollectQATask.Listener() {
                        @Override
                        public void onSuccess(QuestionItem item) {

                        }

                        @Override
                        public void onFailed(String mesg) {

                        }
                    }).execute();
                    break;
                case R.id.tv_qa_share:
                    String shareContent;
                    List<String> urls = dataSet.get(index).getUrlList();
                    // A question with at least one image shares its first image URL; otherwise its
                    // text is shared.
                    if (urls != null && urls.size() > 0) {
                        shareContent = urls.get(0);
                    } else {
                        shareContent = dataSet.get(index).getQa_content();
                    }
                    new ShareDialog(mContex, shareContent).show();
                    break;
            }
        }
    }
}
