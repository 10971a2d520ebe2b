/*
 * Binds IconListViewItem objects into rows of a given layout, filling a title text, a description
 * text and an image resource into the views with the stored ids. Each constructor sets a different
 * subset of those ids, and getView skips any field whose id is still 0.
 */
package com.oblera.android.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconListViewAdapter extends ArrayAdapter<IconListViewItem> {

	/**
	 * An id of 0 means the field is not bound.
	 */
	private int titleViewId = 0;
	private int descViewId = 0;
	private int imgViewId = 0;
	private int rowLayoutId = 0;
	
	public IconListViewAdapter(Context context, int rowLayoutId, int titleViewId) {
		super(context, rowLayoutId);
		this.rowLayoutId = rowLayoutId;
		this.titleViewId = titleViewId;
	}

	public IconListViewAdapter(Context context, int rowLayoutId, int titleViewId, int imgViewId) {
		super(context, rowLayoutId);
		this.rowLayoutId = rowLayoutId;
		this.titleViewId = titleViewId;
		this.imgViewId = imgViewId;
	}
	
	public IconListViewAdapter(Context context, int rowLayoutId, int titleViewId, int descViewId, int imgViewId) {
		super(context, rowLayoutId);
		this.rowLayoutId = rowLayoutId;
		this.titleViewId = titleViewId;
		this.descViewId = descViewId;
		this.imgViewId = imgViewId;
	}	
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) { 
		View v = convertView; 
		// A recycled row is reused as is; only without one is the layout inflated, with no parent.
		if (v == null) { 
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			v = vi.inflate(rowLayoutId, null);
		}
		IconListViewItem o = getItem(position);
		if (o != null) { 
			if (titleViewId != 0) {
				TextView tvTitle = (TextView) v.findViewById(titleViewId);
				// A row layout lacking the id is tolerated, because findViewById then returns
				// null.
				if (tvTitle != null) tvTitle.setText(o.getTitle());
			}
			if (descViewId != 0) {
				TextView tvDesc = (TextView) v.findViewById(descViewId);
				if (tvDesc != null) tvDesc.setText(o.getDescription());
			}
			if (imgViewId != 0) {
				ImageView ivImage = (ImageView) v.findViewById(imgViewId);
				// getImage is used as a drawable resource id.
				if (ivImage != null) ivImage.setImageResource(o.getImage());
			}
		} 
		return v; 
	} 
}
