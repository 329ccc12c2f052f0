/*
 * Backs a RecyclerView of notices. onCreateViewHolder inflates item_notice_layout, and
 * onBindViewHolder copies the title, text and insert time of the notice at that position into the
 * row. Row taps are passed to a listener that the host sets with setOnItemClickListener; until one
 * is set, taps do nothing. The list belongs to the caller and is read live on each bind and count.
 */
package com.teltetec.babaoti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.Notice;

import java.util.List;

/**
 * 通知列表 (NoticeFragment): 每行显示公告标题、内容与发布时间。
 */
public class NoticeRecyclerViewAdapter extends RecyclerView.Adapter<NoticeRecyclerViewAdapter.ViewHolder> {

    /**
     * Looks up the three TextViews once per row view, so binding a recycled row does not search
     * the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleTV, contentTV, timeTV;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTV = (TextView) itemView.findViewById(R.id.tv_title);
            contentTV = (TextView) itemView.findViewById(R.id.tv_content);
            timeTV = (TextView) itemView.findViewById(R.id.tv_time);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        // getAdapterPosition is read at tap time, so it gives the row's current
                        // place in the list, or RecyclerView.NO_POSITION (-1) while an update is
                        // pending.
                        mItemClickListener.OnItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * The caller's list, read directly: refill it and call notifyDataSetChanged.
     */
    private List<Notice> dataSet;
    /**
     * Null until setOnItemClickListener is called; the tap handler checks for that.
     */
    private MyOnItemClickListener mItemClickListener;

    public NoticeRecyclerViewAdapter(List<Notice> list) {
        dataSet = list;
    }

    public interface MyOnItemClickListener {
        public void OnItemClick(View view, int position);
    }

    public void setOnItemClickListener(MyOnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself; parent is
        // passed only so the row's layout params are applied.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notice item = dataSet.get(position);
        holder.titleTV.setText(item.getInfo_title());
        holder.contentTV.setText(item.getInfo_txt());
        holder.timeTV.setText(item.getInsert_time());
    }

    @Override
    public int getItemCount() {
        // The size comes from the shared list on every call, so the RecyclerView must be notified
        // after the caller changes that list.
        return dataSet.size();
    }
}
