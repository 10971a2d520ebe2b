/*
 * Renders route comments as read-only rows: a date line, then a body in which the author's name is
 * coloured blue ahead of the comment text, with URLs in the text handled by
 * Globals.TextViewLinkUrls. No row is enabled, so the list treats every row as non-clickable.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.oblera.android.lib.Utils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.Comment;

public class RouteCommentsAdapter extends ArrayAdapter<Comment> {

    public RouteCommentsAdapter(Context context) {
        super(context, R.layout.list_item_route_comment);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_route_comment, parent, false);
        }

        Comment comment = getItem(position);

        TextView tvDate = (TextView) v.findViewById(R.id.tvDate);

        // Fills the commentDate format string with the app-formatted date and the comment's time
        // as 24-hour HH:mm.
        tvDate.setText(
                String.format(
                        getContext().getString(R.string.commentDate),
                        Globals.formatDate(getContext(), comment.getDate()),
                        Utils.formatDateTime("HH:mm", comment.getDate())
                )
        );

        TextView tvComment = (TextView) v.findViewById(R.id.tvComment);

        // The pattern is "%s " followed by the comment, and the user name is supplied for the blue
        // colouring; for example, comment "Nice" builds the pattern "%s Nice".
        tvComment.setText(
                Globals.getSpannableColor("%s " + comment.getComment(), comment.getUserName(), getContext().getResources().getColor(R.color.blue))
        );

        // Stores the raw comment, without the name prefix, as the row's tag.
        v.setTag(comment.getComment());

        Globals.TextViewLinkUrls(getContext(),tvComment, comment.getComment());

        return v;

    }

    /**
     * Returning false for every position disables all rows, so item clicks and selection do not
     * fire.
     */
    @Override
    public boolean isEnabled(int position){
        return false;
    }

}
