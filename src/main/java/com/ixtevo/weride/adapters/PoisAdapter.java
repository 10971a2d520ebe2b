package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevo.weride.R;

/**
 * The extra locations of a group being created, one row per place name with a pin. Tapping a row
 * is handled by the list's owner (it offers to delete the location).
 */
public class PoisAdapter extends ArrayAdapter<String> {

    public PoisAdapter(Context context) {
        super(context, R.layout.list_item_poi);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_poi, parent, false);
        }

        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        tvName.setText(getItem(position));

        return v;
    }
}
