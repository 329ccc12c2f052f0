package fr.ganfra.materialspinner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Stand-in for the MaterialSpinner library, written for this project: a Spinner whose row 0 is a
 * hint (the android:prompt text, else "请选择") in front of the adapter's items, so item i is
 * selected as i + 1. The item-selected listener gets the adapter's position (i, or -1 for the hint)
 * and the adapter's item id (-1 for the hint).
 */
public class MaterialSpinner extends Spinner {

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(final SpinnerAdapter adapter) {
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount() + 1;
            }

            @Override
            public Object getItem(int position) {
                return position == 0 ? null : adapter.getItem(position - 1);
            }

            @Override
            public long getItemId(int position) {
                return position == 0 ? -1 : adapter.getItemId(position - 1);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public int getItemViewType(int position) {
                return position == 0 ? IGNORE_ITEM_VIEW_TYPE : adapter.getItemViewType(position - 1);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return position == 0 ? hint() : adapter.getView(position - 1, reusable(convertView), parent);
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return position == 0 ? hint() : adapter.getDropDownView(position - 1, reusable(convertView), parent);
            }
        });
    }

    /** A view made for the hint row is never handed to the wrapped adapter. */
    private View reusable(View convertView) {
        return convertView != null && convertView.getTag() == MaterialSpinner.class ? null : convertView;
    }

    private View hint() {
        TextView view = new TextView(getContext());
        view.setTag(MaterialSpinner.class);
        CharSequence prompt = getPrompt();
        view.setText(prompt != null ? prompt : "请选择");
        view.setTextColor(Color.GRAY);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }
}
