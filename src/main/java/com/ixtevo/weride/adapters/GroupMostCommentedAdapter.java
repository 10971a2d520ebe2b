package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.Forum;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The most commented forum threads of a group: title, then author and date of the last change.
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

        // Same "by <name> <date>" line as the forum list; a thread without a date shows the name only.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String date = forum.getModified() != null ? sdf.format(forum.getModified()) : "";
        h.tvAuthor.setText(String.format("by %s %s", forum.getFromUserName(), date).trim());

        return v;
    }

    private class ViewHolder {
        public TextView tvName;
        public TextView tvAuthor;

        private void loadView(View v) {
            this.tvName = (TextView) v.findViewById(R.id.tvName);
            this.tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
        }
    }
}
