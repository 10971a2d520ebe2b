package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevo.weride.R;

/**
 * Plain list of names, one text row each, for the pickers.
 */
public class SimpleAdapter extends ArrayAdapter<String> {

    public SimpleAdapter(Context context) {
        super(context, R.layout.list_item_simple);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_simple, parent, false);
        }

        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        tvName.setText(getItem(position));

        return v;
    }
}
