/*
 * Backs a spinner with IconifiedText rows kept in the order they were added, and turns each row
 * into a single TextView whose left compound drawable is the row's icon. BaseAdapter's default
 * drop-down view calls getView, so the closed spinner and its open list draw rows the same way.
 * Positions double as item ids, since rows are only ever appended.
 */
package com.fenredex.android.tactileplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter that shows each entry's icon to the left of its label, both on the spinner and
 * in its drop-down.
 */
public class IconifiedTextListAdapter extends BaseAdapter {
	private final Context context;
	private final List<IconifiedText> items = new ArrayList<IconifiedText>();

	public IconifiedTextListAdapter(Context context) {
		this.context = context;
	}

	public void addItem(IconifiedText item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view handed back here always came from this method, so it is always the
		// TextView inflated below.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = (TextView) LayoutInflater.from(context).inflate(
					android.R.layout.simple_spinner_dropdown_item, parent, false);
		}
		IconifiedText item = items.get(position);
		Drawable icon = item.icon;
		if (icon != null) {
			// Icons of other apps come in any size, so each is drawn 32dp square.
			int size = (int) (32 * context.getResources().getDisplayMetrics().density);
			icon.setBounds(0, 0, size, size);
		}
		// A null icon also clears any icon a recycled view still carries from an earlier row.
		view.setCompoundDrawables(icon, null, null, null);
		view.setCompoundDrawablePadding(8);
		view.setText(item.text);
		return view;
	}
}
