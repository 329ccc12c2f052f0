/*
 * Shows a list of strings as clickable rows, with each row's title taken from the list entry and
 * its subtitle and id labels set to fixed text. The adapter hands its click listener to every view
 * holder it creates, and each holder reports taps with the row's current adapter position. The
 * listener is read only when a holder is created, so setOnItemClickListener must be called before
 * the list first lays out its rows.
 */
package com.teltetec.babaoti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.util.ALog;

import java.util.List;

public class MyDocumentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MyDocumentRecyclerViewAdapter";

    private List<String> dataSet = null;
    /**
     * Read only in onCreateViewHolder, so changing it later does not reach holders that already
     * exist.
     */
    private MyDocumentFileViewHolder.MyOnItemClickListener mItemClickListener;

    public MyDocumentRecyclerViewAdapter(List<String> list){
        dataSet = list;
    }

    /**
     * Finds the three text views once, so binding a recycled row does not search its view tree
     * again.
     */
    public static class MyDocumentFileViewHolder extends RecyclerView.ViewHolder{

        public TextView titleTV;
        public TextView subtitleTV;
        public TextView idTV;

        public interface MyOnItemClickListener{
            public void OnItemClick(View v, int position);
        }

        public MyDocumentFileViewHolder(View itemView, final MyDocumentFileViewHolder.MyOnItemClickListener listener) {
            super(itemView);

            // The position is read at tap time rather than bind time, so it follows moves and can
            // be RecyclerView.NO_POSITION (-1) while the row is being changed; the log line runs
            // even when no listener is set.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)//防止为null
                        listener.OnItemClick(view, getAdapterPosition());
                    ALog.d(TAG, "Element " + getAdapterPosition() + " clicked.");
                }
            });

            titleTV = (TextView)itemView.findViewById(R.id.list_item_title);
            subtitleTV = (TextView)itemView.findViewById(R.id.list_item_subtitle);
            idTV = (TextView)itemView.findViewById(R.id.list_item_id_label);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so the layout params are resolved.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_document_folder_layout, parent, false);
        MyDocumentRecyclerViewAdapter.MyDocumentFileViewHolder vh = new MyDocumentRecyclerViewAdapter.MyDocumentFileViewHolder(v, mItemClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever builds MyDocumentFileViewHolder, so this cast holds for
        // every holder passed in.
        MyDocumentRecyclerViewAdapter.MyDocumentFileViewHolder viewHolder = (MyDocumentRecyclerViewAdapter.MyDocumentFileViewHolder)holder;
        viewHolder.titleTV.setText(dataSet.get(position));
        viewHolder.subtitleTV.setText("this is subtitle");
        viewHolder.idTV.setText("id");
    }

    @Override
    public int getItemCount() {
        // The list is kept by reference, so the caller's changes show up once the adapter is
        // notified.
        return dataSet.size();
    }

    public void setOnItemClickListener(MyDocumentRecyclerViewAdapter.MyDocumentFileViewHolder.MyOnItemClickListener listener){
        this.mItemClickListener = listener;
    }
}
