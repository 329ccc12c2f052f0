/*
 * Lists DepartmentInfo entries as filter choices, each showing the department name. A selected
 * entry gets the pressed-colour background and any other entry a white one. Selection state lives
 * in the items themselves, so callers change isSelected and then rebind. A row click reports the
 * holder's current adapter position to the listener captured when that holder was created.
 */
package com.teltetec.babaoti.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltetec.babaoti.R;
import com.teltetec.babaoti.beans.DepartmentInfo;
import com.teltetec.babaoti.util.ALog;

import java.util.List;

public class FilterRecyclerViewAdapter extends RecyclerView.Adapter<FilterRecyclerViewAdapter.ViewHolder>
		implements View.OnClickListener{
	private final static String TAG = "FilterRecyclerViewAdapter";
	private List<DepartmentInfo> dataSet = null;
	private MyOnItemClickListener mItemClickListener;

	/**
	 * The list is not copied; selection changes made by the caller on these same objects show up
	 * on the next bind.
	 */
	public FilterRecyclerViewAdapter(List<DepartmentInfo> data) {
		dataSet = data;
	}

	@Override
	public FilterRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.md_listitem_filterchoice, parent, false);
		// The listener is passed in at creation, so it must be set before rows are created to
		// reach them.
		ViewHolder vh = new FilterRecyclerViewAdapter.ViewHolder(v, mItemClickListener);
		return vh;

	}

	@Override
	public void onBindViewHolder(FilterRecyclerViewAdapter.ViewHolder viewHolder, int position) {
		DepartmentInfo item = dataSet.get(position);
		viewHolder.title.setText(item.getDepart_name());
		// Both branches set a background, so a recycled row never keeps the colour of the item it
		// showed before.
		if (item.isSelected()){
			viewHolder.title.setBackgroundResource(R.color.btn_pressed_color);
		}
		else {
			viewHolder.title.setBackgroundResource(R.color.color_white);
		}
	}


	@Override
	public int getItemCount() {
		return dataSet.size();
	}


	public void setOnItemClickListener(MyOnItemClickListener listener) {
		mItemClickListener = listener;
	}

	@Override
	public void onClick(View v) {

	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public TextView title, time, content;
		public CheckBox control;


		public ViewHolder(View itemView, final MyOnItemClickListener listener) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is looked up at click time instead of being stored on bind; it
					// can be RecyclerView.NO_POSITION (-1) while an item removal is pending, and
					// it is passed on unchanged.
					int position = getAdapterPosition();
					if (listener != null) {
						listener.OnItemClick(v, position);
					}
					ALog.d(TAG, "Element " + position + " clicked.");
				}
			});
		}
	}

	public interface MyOnItemClickListener {
		void OnItemClick(View view, int position);
	}
}
