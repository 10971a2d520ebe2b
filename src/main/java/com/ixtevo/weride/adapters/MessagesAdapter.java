/*
 * Renders Comment items as message rows with the author's picture, name, text and a day/month/year
 * date. Each row's child views are looked up once and cached in a ViewHolder stored as the row's
 * tag, so recycled rows skip findViewById. Pictures load asynchronously through Picasso into the
 * cached ImageView.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.Comment;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessagesAdapter extends ArrayAdapter<Comment> {

    private BaseFragment frg = null;

    public MessagesAdapter(Context context, BaseFragment frg) {
        super(context, R.layout.list_item_messages);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_messages, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);
        } else {
            h = (ViewHolder)v.getTag();
        }

        Comment comment = getItem(position);


        // Cancels any pending load still aimed at this recycled ImageView and blanks it, so a late
        // response for the previous comment cannot land on this row, and rows without a picture
        // stay empty.
        Picasso.with(getContext()).cancelRequest(h.ivFoto);
        h.ivFoto.setImageResource(R.drawable.transparent);
        // Only a non-null, non-empty URL starts a load; the loading drawable shows until it
        // finishes and the error drawable replaces it if it fails.
        if(comment.getUserPicture() != null && comment.getUserPicture().length() > 0) {
            String url = comment.getUserPicture();
            Picasso.with(getContext())
                .load(url)
                .placeholder(R.drawable.loading_image)
                .error(R.drawable.error_image)
                .into(h.ivFoto);
        }

        h.tvName.setText(comment.getUserName());

        h.tvMessage.setText(comment.getComment());


        // The pattern gives a two-digit day and month and a four-digit year, and a trailing space
        // is appended; Locale.US fixes the digit style whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        h.tvDate.setText(String.format("%s ", sdf.format(comment.getDate())));

        return v;
    }


    /**
     * Holds the four child views of one inflated row; it is filled once by loadView and read back
     * through the row's tag on reuse.
     */
    private class ViewHolder {

        public ImageView ivFoto;
        public TextView tvName;
        public TextView tvDate;
        public TextView tvMessage;

        private void loadView(View v) {
            ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            tvMessage = (TextView) v.findViewById(R.id.tvMessage);
        }
    }


}
