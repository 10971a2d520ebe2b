/*
 * Lists ResolveInfo entries, typed as Object, as rows with each owning app's label and icon from
 * the package manager. The caller supplies both the row layout and the array; the array is kept
 * and indexed directly, so every element must be a ResolveInfo or the cast in getView fails. Rows
 * cache their icon and label views in a ViewHolder tag.
 */
package com.ixtevo.weride.adapters;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevo.weride.R;

public class ShareIntentListAdapter extends ArrayAdapter<Object> {

    /**
     * Kept as an Activity so that getLayoutInflater and getPackageManager can be called on it
     * directly.
     */
    private Activity context;
    private Object[] items;
    private int layoutId;

    public ShareIntentListAdapter(Activity context, int layoutId, Object[] items) {
        super(context, layoutId, items);
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        if (v == null) {
            LayoutInflater inflater = context.getLayoutInflater();

            v = inflater.inflate(layoutId, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);
        } else {
            h = (ViewHolder)v.getTag();
        }

        // Label and icon come from the application that owns the resolved activity, so two
        // activities of the same app show the same label and icon.
        h.label.setText(((ResolveInfo) items[pos]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        h.image.setImageDrawable(((ResolveInfo) items[pos]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));

        return v;
    }


    private class ViewHolder {

        public ImageView image;
        public TextView label;

        private void loadView(View v) {
            image = (ImageView) v.findViewById(R.id.optionIv);
            label = (TextView) v.findViewById(R.id.optionName);

            // Gravity is set once when the holder is built, because it is the same on every row.
            label.setGravity(Gravity.CENTER_VERTICAL);
        }
    }

}
