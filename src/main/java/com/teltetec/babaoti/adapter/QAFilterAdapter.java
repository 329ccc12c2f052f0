/*
 * Builds the rows of a catalog filter, making a new centered, single-line TextView for each entry
 * and ignoring convertView. A selected entry is drawn in the disabled state of the text colour
 * list and background selector. setData only swaps the list reference, so a redraw needs
 * notifyDataSetChanged.
 */
package com.teltetec.babaoti.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.QACatalogItem;

import java.util.List;

public class QAFilterAdapter extends BaseAdapter {

	private List<QACatalogItem> dataList;
	private Context context;

	public QAFilterAdapter(Context context, List<QACatalogItem> dataList) {
		this.dataList = dataList;
		this.context = context;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not stay with an entry if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView catalogTv = new TextView(context);
		catalogTv.setText(dataList.get(position).getCatalog_name());
		catalogTv.setTextSize(16);
		catalogTv.setSingleLine();
		// Long catalog names are cut at the end with an ellipsis instead of wrapping.
		catalogTv.setEllipsize(TextUtils.TruncateAt.END);
		catalogTv.setTextColor(context.getResources().getColorStateList(R.color.qa_filter_txt_manage));
		catalogTv.setBackgroundResource(R.drawable.sl_btn_qa_filter_manage);
		catalogTv.setGravity(Gravity.CENTER);
		// The enabled flag is reset for every new view.
		if (dataList.get(position).isSelect()) {
			catalogTv.setEnabled(false);
		}else{
			catalogTv.setEnabled(true);
		}
		return catalogTv;
	}
	
	public void setData(List<QACatalogItem> data) {
		this.dataList = data;
	}
}
