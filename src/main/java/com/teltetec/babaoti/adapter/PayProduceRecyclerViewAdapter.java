/*
 * Displays a single-choice list of Produce items for payment, where one tap marks a row selected
 * and unmarks the previous one. Selection lives in two places: the isSelected flag of each Produce
 * and the lastIndex field, which names the row last marked. The click handler in the inner
 * ViewHolder updates both, calls the listener, then calls notifyDataSetChanged; onBindViewHolder
 * then reads isSelected to show the icon and colour the price. The listener is captured when each
 * holder is created, so it must be set before rows are built.
 */
package com.teltetec.babaoti.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.malinskiy.materialicons.widget.IconTextView;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.Produce;
import com.teltetec.babaoti.util.ALog;

import java.util.List;

public class PayProduceRecyclerViewAdapter extends RecyclerView.Adapter<PayProduceRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {
    private static final String TAG = "PayProduceRecyclerViewAdapter";

    /**
     * Not static, so its click handler can reach dataSet, lastIndex and notifyDataSetChanged on
     * the enclosing adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView priceTV;
        public TextView contentTV;
        public IconTextView icon;
        public final int SELECT_COLOR = Color.parseColor("#fd9e27");
        public final int UNSELECT_COLOR = Color.parseColor("#696969");

        public ViewHolder(View itemView, final MyOnItemClickListener listener) {
            super(itemView);
            icon = (IconTextView)itemView.findViewById(R.id.itv_icon);
            priceTV = (TextView)itemView.findViewById(R.id.tv_price);
            contentTV = (TextView)itemView.findViewById(R.id.tv_content);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row tapped before the list has laid out again has no position yet.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // A value of -1 means no row is marked, so nothing is cleared; for example,
                    // with lastIndex 0 a tap on row 2 clears row 0 and marks row 2.
                    if(lastIndex != -1){
                        dataSet.get(lastIndex).setIsSelected(false);
                    }
                    int position = getAdapterPosition();
                    dataSet.get(position).setIsSelected(true);
                    lastIndex = position;
                    if (listener != null)//防止为null
                        listener.OnItemClick(view, position);
                    ALog.d(TAG, "Element " + position + " clicked.");
                    // Redraws every row because both the old and the new selection change their
                    // look.
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Starts at 0, so the first tap always clears the flag on row 0; it is public, so a caller can
     * set it to -1 or to a preselected row.
     */
    public int lastIndex = 0;
    private List<Produce> dataSet = null;
    private MyOnItemClickListener mItemClickListener;

    public PayProduceRecyclerViewAdapter(List<Produce> list){
        dataSet = list;
    }

    public interface MyOnItemClickListener{
        public void OnItemClick(View v, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pay_produce, parent, false);
        // The listener current at this moment is the one this row will always use.
        ViewHolder vh = new ViewHolder(v, mItemClickListener);
        return vh;
    }

    @Override
    public void onBindViewHolder(PayProduceRecyclerViewAdapter.ViewHolder viewHolder, int position) {
        Produce item = dataSet.get(position);
        viewHolder.contentTV.setText(item.getPoints());
        // The currency sign and a space are put in front of the amount, so a money value of 30
        // shows as "￥ 30".
        viewHolder.priceTV.setText("￥ " + item.getMoney());
        if(item.isSelected()){
            viewHolder.icon.setVisibility(View.VISIBLE);
            viewHolder.priceTV.setTextColor(viewHolder.SELECT_COLOR);
        }else{
            // INVISIBLE rather than GONE keeps the icon's space, so price and content do not shift
            // between selected and unselected rows.
            viewHolder.icon.setVisibility(View.INVISIBLE);
            viewHolder.priceTV.setTextColor(viewHolder.UNSELECT_COLOR);
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public void setOnItemClickListener(MyOnItemClickListener listener){
        this.mItemClickListener = listener;
    }

    @Override
    public void onClick(View view) {

    }
}
