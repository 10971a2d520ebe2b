/*
 * Binds Forum items to forum list rows and reuses recycled rows through a ViewHolder. Each row
 * shows the title, an author-and-date line, a new-messages icon that turns grey when nothing is
 * unread, and a mute icon. Tapping the mute icon calls changeMute with the row's position on the
 * fragment given at construction. The tap does nothing unless that fragment is a ForumsFragment or
 * a GroupDetailsFragment.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.fragments.ForumsFragment;
import com.ixtevo.weride.fragments.GroupDetailsFragment;
import com.ixtevo.weride.obj.Forum;
import com.ixtevo.weride.obj.Group;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ForumsAdapter extends ArrayAdapter<Forum> {
    /**
     * The fragment that receives mute taps. It is fixed at construction.
     */
    private BaseFragment frg = null;
    private Group group = null;

    public ForumsAdapter(Context context, BaseFragment frg) {
        super(context, R.layout.list_item_weforum);
        this.frg = frg;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        ViewHolder h;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_weforum, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);
        } else {
            h = (ViewHolder) v.getTag();
        }

        final Forum forum = getItem(position);
        final int tmp_position = position;

        h.tvName.setText(forum.getTitle());

        if (forum.getNumNotReadedMessages() > 0) {
            h.ivNewMessages.setVisibility(View.VISIBLE);
            // a recycled row may still carry the greyscale filter
            h.ivNewMessages.clearColorFilter();
        } else {
            // With nothing unread, a color matrix with saturation 0 turns the icon greyscale
            // instead of hiding it.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            h.ivNewMessages.setColorFilter(filter);
        }

        // The formatter is fixed to Locale.US, so the author line reads "by <name> dd/MM/yyyy "
        // whatever the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

        h.tvAuthor.setText(String.format("by %s %s ",forum.getFromUserName() ,sdf.format(forum.getModified())));

        if (forum.isMute()) {
            h.ivFoto.setImageResource(R.drawable.weforum_sound_off);
        } else {
            h.ivFoto.setImageResource(R.drawable.weforum_sound_on);
        }

        // A new listener is set on every bind, so a recycled row's tap uses the current position.
        // The fragment is expected to find the forum by that position.
        h.ivFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (frg instanceof ForumsFragment) {
                    ForumsFragment ffrag = (ForumsFragment) frg;
                    ffrag.changeMute(tmp_position);
                } else if (frg instanceof GroupDetailsFragment) {
                    GroupDetailsFragment gdfrag = (GroupDetailsFragment) frg;
                    gdfrag.changeMute(tmp_position);
                }
            }
        });

        return v;
    }

    /*
     *
     * Implementem el patro View Holder, i aixi no probocar "stuttering"
     */
    private class ViewHolder {
        public ImageView ivFoto;
        public ImageView ivNewMessages;
        public TextView tvName;
        public TextView tvAuthor;

        private void loadView(View v) {
            this.ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
            this.tvName = (TextView) v.findViewById(R.id.tvName);
            this.tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
            this.ivNewMessages = (ImageView) v.findViewById(R.id.ivNewMessages);
        }
    }
}
