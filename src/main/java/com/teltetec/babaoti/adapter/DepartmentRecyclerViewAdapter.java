/*
 * Adapts a list of DepartmentInfo into rows that show the department name, its info text and a
 * logo. The logo is loaded asynchronously through a BitmapUtils instance, set up so that
 * avatar_default appears while loading and on failure. Each holder receives the click listener
 * when it is created and the row index when it is bound. A click passes that stored index back to
 * the listener.
 */
package com.teltetec.babaoti.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.teltetec.babaoti.R;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.UrlUtils;

import java.util.List;

public class DepartmentRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private final static String TAG="DepartmentRecyclerViewAdapter";
	/**
	 * Held by reference: getItemCount and onBindViewHolder read the caller's list directly, so the
	 * caller must notify the adapter after changing it.
	 */
	private List<DepartmentInfo> dataSet=null;
    private DepartmentViewHolder.MyOnItemClickListener mItemClickListener;
    public BitmapUtils bitmapUtils;
    
    
	public DepartmentRecyclerViewAdapter(List<DepartmentInfo> data){
    	dataSet=data;
    	bitmapUtils =BitmapHelpr.getBitmapUtilsInstance(MyApplication.getInstance());
		bitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);
		// ARGB_4444 stores 2 bytes per pixel instead of the 4 of ARGB_8888, so a 100x100 logo
		// decodes to about 20 KB rather than 40 KB.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_4444);
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.item_department_layout, viewGroup, false);
		// The listener is captured now, so setOnItemClickListener only affects holders created
		// after it is called.
		return new DepartmentViewHolder(view,mItemClickListener);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		DepartmentViewHolder holder=(DepartmentViewHolder) viewHolder;
		DepartmentInfo item=dataSet.get(position);
		// Rewritten on every bind so that a recycled holder reports the row it currently shows,
		// not the row it was first created for.
		holder.index=position;
		holder.titleTV.setText(item.getDepart_name());
		holder.subtitleTV.setText(item.getDepart_info());
		String url_logo = UrlUtils.checkUrl(item.getDepart_logo_path());
		// The image load is only started when checkUrl returns a non-null, non-empty string.
		if(url_logo!=null&&!url_logo.equals("")) {
			bitmapUtils.display(holder.iconIV,url_logo,new CustomBitmapLoadCallBack(true));
		}
	}

	@Override
	public int getItemCount() {
		return dataSet.size();
	}
	
	public void setOnItemClickListener(DepartmentViewHolder.MyOnItemClickListener listener){
		this.mItemClickListener=listener;
	}
	
	public static class DepartmentViewHolder extends RecyclerView.ViewHolder{
		public TextView titleTV;
		public TextView subtitleTV;
		public ImageView iconIV;
		public int index;
		
		public interface MyOnItemClickListener{
			void onItemClick(View view,int position);
		}
		
		public DepartmentViewHolder(View itemView, final MyOnItemClickListener listener) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null){
						// index is the position from the holder's last bind, set in
						// onBindViewHolder.
						listener.onItemClick(v, index);
					}
					ALog.d(TAG, "Element " + index+ " clicked.");
				}
			});
			titleTV=(TextView)itemView.findViewById(R.id.list_item_title);
			subtitleTV=(TextView)itemView.findViewById(R.id.list_item_subtitle);
			iconIV=(ImageView)itemView.findViewById(R.id.list_item_icon);
		}
	}
}
