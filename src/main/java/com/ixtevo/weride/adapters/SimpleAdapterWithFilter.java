/*
 * Shows strings as rows and marks each row whose text equals the selected string with a check
 * image. The selection starts empty and changes only through setSelectedString; because the
 * adapter does not refresh itself, rows already on screen update only after the caller calls
 * notifyDataSetChanged.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevo.weride.R;

public class SimpleAdapterWithFilter extends ArrayAdapter<String> {

    private String selectedString;

    public SimpleAdapterWithFilter(Context context) {
        super(context, R.layout.list_item_simple_with_filter);
        selectedString = "";
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_simple_with_filter, parent, false);
        }

        String str = getItem(position);

        TextView tvName = (TextView) v.findViewById(R.id.tvName);

        tvName.setText(str);

        // The comparison is an exact, case-sensitive equals, and duplicates of the selected string
        // are all marked. INVISIBLE rather than GONE keeps the image's space, so the row text does
        // not shift.
        if (str.equals(selectedString))
            v.findViewById(R.id.checkedItemImage).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.checkedItemImage).setVisibility(View.INVISIBLE);

        return v;
    }

    /**
     * A null selection marks no row, because String.equals(null) returns false.
     */
    public void setSelectedString(String string) {
        selectedString = string;
    }

}
