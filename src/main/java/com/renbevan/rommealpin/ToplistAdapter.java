/*
 * Binds the shared top-list rows to list item views, reusing a recycled view when one is given and
 * inflating toplistpost otherwise. The row's position value decides how it is drawn. Position 0 is
 * a bold column header, a negative position is a no-data message, and a positive one is a rank
 * with name, vertical value and runs.
 */
package com.renbevan.rommealpin;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ToplistAdapter extends BaseAdapter {
	private Context context;
	private List<ToplistData> toplistdata;
	
	/**
	 * Keeps the caller's list itself, so changes the activity makes to it show after
	 * notifyDataSetChanged.
	 */
	public ToplistAdapter(Context context, List<ToplistData> toplistdata) {
		this.context = context;
		this.toplistdata = toplistdata;
	}
	
	public int getCount() {
		return toplistdata.size();
	}

	public Object getItem(int position) {
		return toplistdata.get(position);
	}

	/**
	 * The id is simply the index in the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ToplistData entry = toplistdata.get(position);
		// Inflate the view if needed
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.toplistpost, null);
		}
		TextView p = (TextView) convertView.findViewById(R.id.position);
		TextView n = (TextView) convertView.findViewById(R.id.name);
		TextView v = (TextView) convertView.findViewById(R.id.vmeter);
		TextView r = (TextView) convertView.findViewById(R.id.runs);
		
		// Alternate row background
		RelativeLayout b = (RelativeLayout) convertView.findViewById(R.id.post);
		// Odd positions get the dark background. Header 0 gives 2 % 2 = 0 (light), rank 1 gives 3
		// % 2 = 1 (dark), and the no-data row -1 gives 1 (dark).
		if ((entry.getPosition() + 2) % 2 != 0) {
			b.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.toplistmarker_dark));
		} else {
			b.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.toplistmarker_light));
		}
		// Set text
		if (entry.getPosition() == 0) {
			p.setText(context.getResources().getString(R.string.position));
			n.setText(context.getResources().getString(R.string.name));
			v.setText(context.getResources().getString(R.string.meter));
			r.setText(context.getResources().getString(R.string.runs));
			// Every branch sets the typeface, because a recycled view may still carry the bold
			// style of a header row.
			p.setTypeface(null, Typeface.BOLD);
			n.setTypeface(null, Typeface.BOLD);
			v.setTypeface(null, Typeface.BOLD);
			r.setTypeface(null, Typeface.BOLD);
		} else if (entry.getPosition() < 0) {
			p.setText("");
			n.setText(context.getResources().getString(R.string.no_data));
			v.setText("");
			r.setText("");
			p.setTypeface(null, Typeface.NORMAL);
			n.setTypeface(null, Typeface.NORMAL);
			v.setTypeface(null, Typeface.NORMAL);
			r.setTypeface(null, Typeface.NORMAL);
		} else {
			p.setText(String.valueOf(entry.getPosition()));
			n.setText(entry.getName());
			v.setText(String.valueOf(entry.getVertical()));
			r.setText(String.valueOf(entry.getRuns()));
			p.setTypeface(null, Typeface.NORMAL);
			n.setTypeface(null, Typeface.NORMAL);
			v.setTypeface(null, Typeface.NORMAL);
			r.setTypeface(null, Typeface.NORMAL);
		}
		return convertView;
	}
}
