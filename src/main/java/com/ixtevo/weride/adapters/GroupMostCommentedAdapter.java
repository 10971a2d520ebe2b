/*
 * Lists Forum items by title, one row each. getView inflates list_item_group_most_commented only
 * when no row is offered for reuse, and keeps that row's TextView in a ViewHolder stored as the
 * view's tag.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.Forum;

/**
 * The most commented forum threads of a group, by title (the server sends only Title and ID).
 * Row taps are handled by the group screen.
 */
public class GroupMostCommentedAdapter extends ArrayAdapter<Forum> {

    public GroupMostCommentedAdapter(Context context) {
        super(context, R.layout.list_item_group_most_commented);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder h;
        // A recycled row already carries its ViewHolder in the tag, so findViewById runs once per
        // inflated row rather than on every bind. Inflating with parent and false takes the
        // parent's layout params without attaching the row.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_group_most_commented, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);
        } else {
            h = (ViewHolder) v.getTag();
        }

        Forum forum = getItem(position);

        h.tvName.setText(forum.getTitle());

        return v;
    }

    private class ViewHolder {
        public TextView tvName;

        private void loadView(View v) {
            this.tvName = (TextView) v.findViewById(R.id.tvName);
        }
    }
}
