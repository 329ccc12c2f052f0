/*
 * Adapts a list of MarketItem into product rows showing the name, the memo, the coin price, the
 * stock left and the count already exchanged, plus a photo. The photo is loaded asynchronously
 * through a BitmapUtils instance configured with avatar_default as its loading and failure image
 * and ARGB_4444 decoding. Bind stores the row position in the holder, and a row click passes that
 * stored position to the listener captured when the holder was created.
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
import com.teltetec.babaoti.beans.MarketItem;
import com.teltetec.babaoti.callback.CustomBitmapLoadCallBack;
import com.teltetec.babaoti.helper.BitmapHelpr;
import com.teltetec.babaoti.util.ALog;
import com.teltetec.babaoti.util.UrlUtils;

import java.util.List;

public class MarketRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
	private final static String TAG="DepartmentRecyclerViewAdapter";
	private List<MarketItem> dataSet=null;
    private ViewHolder.MyOnItemClickListener mItemClickListener;
    public BitmapUtils bitmapUtils;
    
    
	/**
	 * The data list is kept by reference and read on every bind and count.
	 */
	public MarketRecyclerViewAdapter(List<MarketItem> data){
    	dataSet=data;
    	bitmapUtils =BitmapHelpr.getBitmapUtilsInstance(MyApplication.getInstance());
		bitmapUtils.configDefaultLoadingImage(R.drawable.avatar_default);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.avatar_default);
		// ARGB_4444 halves decoded bitmap memory compared with ARGB_8888, at the cost of colour
		// depth.
		bitmapUtils.configDefaultBitmapConfig(Bitmap.Config.ARGB_4444);
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View view = LayoutInflater.from(viewGroup.getContext()).
				inflate(R.layout.item_market_layout, viewGroup, false);
		return new ViewHolder(view,mItemClickListener);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		ViewHolder holder=(ViewHolder) viewHolder;
		MarketItem item=dataSet.get(position);
		// Stored so the click handler, which has no adapter access, knows which row it belongs to.
		holder.index=position;
		holder.titleTV.setText(item.getPro_name());
		holder.subtitleTV.setText(item.getPro_memo());

		// Each %d requires its getter to return an integer type, or String.format throws
		// IllegalFormatConversionException; for example 50 points gives "兑换50金币", and 3 left gives
		// "剩余3".
		holder.priceTV.setText(String.format("兑换%d金币",item.getPoints()));
		holder.hsaTV.setText(String.format("剩余%d",item.getPro_has_num()));
		holder.selTV.setText(String.format("已兑%d",item.getPro_sel_num()));
		String url_logo = UrlUtils.checkUrl(item.getPro_photo());
		// A null or empty URL shows the default picture, not the one a recycled row had.
		if(url_logo!=null&&!url_logo.equals("")) {
			bitmapUtils.display(holder.iconIV,url_logo,new CustomBitmapLoadCallBack(false));
		} else {
			holder.iconIV.setImageResource(R.drawable.avatar_default);
		}


	}

	@Override
	public int getItemCount() {
		return dataSet.size();
	}
	
	public void setOnItemClickListener(ViewHolder.MyOnItemClickListener listener){
		this.mItemClickListener=listener;
	}
	
	/**
	 * selTV is private, but the enclosing adapter can still assign and read it because it is a
	 * nested class.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder{
		public TextView titleTV;
		public TextView subtitleTV;
		public ImageView iconIV;
		public TextView priceTV;
		public TextView hsaTV;
		private TextView selTV;
		public int index;

		
		public interface MyOnItemClickListener{
			void onItemClick(View view,int position);
		}
		
		public ViewHolder(View itemView, final MyOnItemClickListener listener) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null){
						// index holds the position set by the most recent onBindViewHolder for
						// this holder.
						listener.onItemClick(v, index);
					}
					ALog.d(TAG, "Element " + index+ " clicked.");
				}
			});
			titleTV=(TextView)itemView.findViewById(R.id.list_item_title);
			subtitleTV=(TextView)itemView.findViewById(R.id.list_item_subtitle);
			iconIV=(ImageView)itemView.findViewById(R.id.list_item_icon);
			priceTV=(TextView)itemView.findViewById(R.id.tv_item_price);
			hsaTV=(TextView)itemView.findViewById(R.id.tv_item_has);
			selTV=(TextView)itemView.findViewById(R.id.tv_item_sel);
		}
	}
}
