/*
 * Adapts a list of DocumentItem into file rows showing the name without ".pdf", the price in
 * coins, a five-star praise rating and a download-status label. A row has two click paths. The
 * whole row calls onFileItemClick through the listener given to the holder when it was created,
 * using the adapter position at click time. The "more" button calls onItemMoreClick with the
 * position it was bound with, reading the adapter's listener only when clicked.
 */
package com.teltetec.babaoti.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.DocumentItem;
import com.teltetec.babaoti.util.ALog;

import java.util.List;

public class MyDocumentFileRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private static final String TAG = "MyDocumentFileRecyclerViewAdapter";
	private List<DocumentItem> dataSet=null;
	private MyDocumentViewHolder.MyOnItemClickListener mItemClickListener;
    
	/**
	 * The list is used by reference; getData_name and getDown_status must be non-null for every
	 * item, as bind calls methods on both.
	 */
	public MyDocumentFileRecyclerViewAdapter(List<DocumentItem> data){
    	dataSet = data;
    }
    
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.item_my_document_file_layout, viewGroup, false);
		return new MyDocumentViewHolder(view,mItemClickListener);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		final MyDocumentViewHolder holder=(MyDocumentViewHolder) viewHolder;
		DocumentItem item = dataSet.get(position);
		// replace removes every ".pdf" occurrence, not only a suffix: "notes.pdf" becomes "notes"
		// and "a.pdf.pdf" becomes "a".
		holder.titleTV.setText(item.getData_name().replace(".pdf",""));
		holder.subtitleTV.setText(item.getData_points()+"金币");
		// Every row shows the literal text "id", whatever the item.
		holder.idTV.setText("id");
		holder.ratingBar.setNumStars(5);

		// With max 5 and 5 stars each star is one progress unit, so RatingBar rounds the rating to
		// whole stars: a praise value of 3.6 draws 4 stars.
		holder.ratingBar.setRating(item.getPraise_val());
		// Status code "1" shows "not downloaded", "2" shows "downloaded", and any other value
		// shows "not purchased".
		if(item.getDown_status().equals("1")){
			holder.downStatusTV.setText("未下载");
		}else if(item.getDown_status().equals("2")){
			holder.downStatusTV.setText("已下载");
		}else{
			holder.downStatusTV.setText("未购买");
		}
		// A new listener is attached on every bind, replacing the one a recycled holder had.
		// Because mItemClickListener is read at click time, a listener set after binding still
		// receives the call.
		holder.moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mItemClickListener!=null){
					mItemClickListener.onItemMoreClick(v, position);
				}
			}
		});
	}

	@Override
	public int getItemCount() {
		return dataSet.size();
	}
	
	public void setOnItemClickListener(MyDocumentViewHolder.MyOnItemClickListener listener){
		this.mItemClickListener=listener;
	}
	
	public static class MyDocumentViewHolder extends RecyclerView.ViewHolder{
		public TextView titleTV;
		public TextView subtitleTV;
		public TextView idTV;
		public TextView downStatusTV;
		public ImageButton moreBtn;
		public RatingBar ratingBar;
		
		public interface MyOnItemClickListener{
			void onFileItemClick(View view, int index);
			void onItemMoreClick(View view,int index);
		}
		
		public MyDocumentViewHolder(View itemView, final MyOnItemClickListener listener) {
			super(itemView);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null){
						// The adapter position is looked up on each click rather than stored, so
						// no index field is kept in this holder.
						listener.onFileItemClick(v, getAdapterPosition());
					}
					ALog.d(TAG, "Element " + getAdapterPosition()+ " clicked.");
				}
			});
			titleTV=(TextView)itemView.findViewById(R.id.list_item_title);
			subtitleTV=(TextView)itemView.findViewById(R.id.list_item_subtitle);
			idTV=(TextView)itemView.findViewById(R.id.list_item_id_label);
			ratingBar = (RatingBar)itemView.findViewById(R.id.ratingbar);
			ratingBar.setMax(5);
			// tint the filled stars layer
			LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
			// Layer 2 of the progress LayerDrawable is tinted with SRC_ATOP, which keeps the star
			// shapes and replaces their colour with color_accent; the cast requires the rating
			// bar's progress drawable to be a LayerDrawable with at least three layers.
			stars.getDrawable(2).setColorFilter(itemView.getResources().getColor(R.color.color_accent), PorterDuff.Mode.SRC_ATOP);
			downStatusTV = (TextView)itemView.findViewById(R.id.down_status);
			moreBtn = (ImageButton)itemView.findViewById(R.id.item_more_btn);

		}
	}

}
