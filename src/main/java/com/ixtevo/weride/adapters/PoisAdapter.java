package com.ixtevo.weride.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixtevo.weride.R;

/**
 * The extra locations of a group being created, one row per place name with a pin. Tapping a row
 * is handled by the list's owner (it offers to delete the location).
 */
public class PoisAdapter extends ArrayAdapter<String> {

    public PoisAdapter(Context context) {
        super(context, R.layout.list_item_poi, R.id.tvName);
    }
}
