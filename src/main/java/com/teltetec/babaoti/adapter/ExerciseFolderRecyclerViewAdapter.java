/*
 * Adapts a list of ExerciseFolder into rows showing each folder's catalog name and numeric id. The
 * click listener is handed to each holder when it is created. Each bind stores the row position in
 * the holder, and clicks report that stored position through onFolderItemClick.
 */
package com.teltetec.babaoti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.ExerciseFolder;
import com.teltetec.babaoti.util.ALog;

import java.util.List;

public class ExerciseFolderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private final static String TAG="MyDocumentFolderRecyclerViewAdapter";
	private List<ExerciseFolder> dataSet=null;
    private MyFolderViewHolder.MyOnItemClickListener mItemClickListener;
    
	/**
	 * The list is kept by reference and read live; changes to it need a notify call on the
	 * adapter.
	 */
	public ExerciseFolderRecyclerViewAdapter(List<ExerciseFolder> data){
    	dataSet=data;
    }
    
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.item_exercise_folder_layout, viewGroup, false);
		// Holders keep the listener they were created with, so set the listener before the
		// RecyclerView first lays out rows.
		return new MyFolderViewHolder(view,mItemClickListener);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		MyFolderViewHolder holder=(MyFolderViewHolder) viewHolder;
		ExerciseFolder item=dataSet.get(position);
		// Updated on each bind so that clicks on a recycled holder report the current row.
		holder.index=position;
		holder.titleTV.setText(item.getCatalog_name());
		// The int id is turned into text first, because TextView.setText(int) would treat it as a
		// string resource id; an id of 12 is shown as "12".
		holder.idTV.setText(String.valueOf(item.getId()));
	}

	@Override
	public int getItemCount() {
		return dataSet.size();
	}
	
	public void setOnItemClickListener(MyFolderViewHolder.MyOnItemClickListener listener){
		this.mItemClickListener=listener;
	}
	
	public static class MyFolderViewHolder extends RecyclerView.ViewHolder{
		public TextView titleTV;
		public TextView subtitleTV;
		public TextView idTV;
		public int index;
		
		public interface MyOnItemClickListener{
			void onFolderItemClick(View view,int position);
		}
		
		public MyFolderViewHolder(View itemView, final MyOnItemClickListener listener) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null){
						listener.onFolderItemClick(v, index);
					}
					ALog.d(TAG, "Element " + index+ " clicked.");
				}
			});
			titleTV=(TextView)itemView.findViewById(R.id.list_item_title);
			subtitleTV=(TextView)itemView.findViewById(R.id.list_item_subtitle);
			idTV=(TextView)itemView.findViewById(R.id.list_item_id_label);
		}
	}

}
