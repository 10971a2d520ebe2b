package com.ixtevo.weride.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ixtevo.weride.R;

/**
 * Plain list of names, one text row each, for the pickers.
 */
public class SimpleAdapter extends ArrayAdapter<String> {

    public SimpleAdapter(Context context) {
        super(context, R.layout.list_item_simple, R.id.tvName);
    }
}
