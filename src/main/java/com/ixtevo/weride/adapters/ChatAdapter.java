/*
 * Renders a group chat as one chat_row per Command. Each bubble's side, background and contents
 * depend on who sent it and on its kind: text, image, shared route or WeSpot notice. Rows are
 * recycled through a ViewHolder, so getView resets every view it touches on each bind. Taps are
 * handled by the image, route icon and map button, not by list rows; these push the image view,
 * route details or the group's WeSpot map into R.id.container. The context must be a BaseActivity,
 * because several paths cast it.
 */
package com.ixtevo.weride.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.oblera.android.lib.Utils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.chat.Command;
import com.ixtevo.weride.chat.CommandImage;
import com.ixtevo.weride.chat.CommandMessage;
import com.ixtevo.weride.chat.CommandRoute;
import com.ixtevo.weride.chat.CommandWeSpot;
import com.ixtevo.weride.fragments.ChatFragment;
import com.ixtevo.weride.fragments.GroupWeSpotFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.obj.Chat;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;

/**
 * Items are added through ArrayAdapter's own methods. The chat and fragment are fixed per adapter
 * and are used only by the map button.
 */
public class ChatAdapter extends ArrayAdapter<Command> {
    private final Chat chat;
    private final ChatFragment fragment;


    public ChatAdapter(Context context, ChatFragment fragment, Chat chat) {
        super(context, R.layout.chat_row);

        this.chat = chat;
        this.fragment = fragment;
    }

    /**
     * No row is enabled, so the list itself never handles taps or selection; only child views with
     * listeners respond.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * getView tags the view with its CommandImage only for uploaded images, so failed or
     * in-progress previews carry no tag and do nothing on tap.
     */
    private View.OnClickListener imageClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                CommandImage c = (CommandImage) v.getTag();
                Globals.showImage((BaseActivity) getContext(), c.image);
            }
        }
    };

    private View.OnClickListener routeClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                CommandRoute c = (CommandRoute) v.getTag();

                // Only the id and title are known from the chat command, so the details screen
                // gets a Route with just those two fields set.
                Route route = new Route();
                route.setID(String.valueOf(c.routeID));
                route.setRouteName(c.routeTitle);

                RouteDetailsFragment frDetails = new RouteDetailsFragment();
                frDetails.setRoute(route);
                WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-route-details", true);

            }
        }
    };
    /**
     * Shared by every row, because it reads the adapter's chat rather than the row's command. It
     * flags the chat fragment as showing the WeSpot map before opening that map.
     */
    private View.OnClickListener mapClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Group group = new Group();
            group.setGroupID(String.valueOf(chat.getGroupID()));
            group.setGroupName(chat.getGroupName());
            group.setWeSpotActive(chat.getWeSpotActive());

            fragment.setShowingWeSpotMap(true);


            GroupWeSpotFragment fr = new GroupWeSpotFragment();
            fr.setGroup(group);
            WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, fr, "fragment-group-wespot", true);

        }
    };


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;


        ViewHolder h;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.chat_row, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            // The holder rides in the row's tag, so a recycled convertView returns its cached
            // child views.
            v.setTag(h);
        } else {
            h = (ViewHolder) v.getTag();
        }

        final float toSubstract = 120; //em dp. is padding + max margin between top and bubble
        final float toMultiply = AndroidUtils.getDisplayDensity((Activity) getContext());

        // For example, at density 2.0 the reserve is 240 px, so on a 1080 px wide display the
        // message text can be at most 840 px wide.
        final float used = (toSubstract * toMultiply);
        h.tvMessage.setMaxWidth(AndroidUtils.getDisplayWidth((Activity) getContext()) - ((int) used));

        h.position = position;

        Command c = getItem(position);
        Command cAnt = null;
        if (position > 0) {
            cAnt = getItem(position - 1);
        }

        // A date header starts each day. It shows on the first row and whenever the previous
        // message fell on another calendar day; a row with no date never shows one.
        boolean showDate = true;
        if (cAnt != null && AndroidUtils.isSameDateIgnoringTime(cAnt.date, c.date)) {
            showDate = false;
        }

        if (showDate && c.date != null) {
            h.tvDate.setText(DateFormat.getDateInstance().format(c.date));
            h.tvDate.setVisibility(View.VISIBLE);
        } else {
            h.tvDate.setVisibility(View.GONE);
        }


        // Own messages sit on the right with a 50 px left gap, hide the sender name and show a
        // send status. Other people's messages mirror this on the left. Every value is set in both
        // branches, because a recycled row may come from the other side.
        if (c.isMine) {
            h.tvUsername.setVisibility(View.GONE);
            if (c.useInfoBubble()) {
                h.lBubble.setBackgroundResource(R.drawable.bubble_chat_info_mine);
            } else {
                h.lBubble.setBackgroundResource(R.drawable.bubble_chat_mine);
            }

            LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) h.lContainer.getLayoutParams();
            lpc.leftMargin = 50;
            lpc.rightMargin = 0;
            h.lContainer.setLayoutParams(lpc);

            // New layout params drop any alignment rule left over from the opposite side.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            h.lBubble.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.LEFT_OF, R.id.lBubble);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The time block sits beside the bubble on its inner side, aligned to the bottom.
            h.lTime.setLayoutParams(lp1);


            switch (c.sendStatus) {
                case 0: //pending
                    h.progressBarStatus.setVisibility(View.VISIBLE);
                    h.ivStatus.setVisibility(View.GONE);
                    break;
                case 1: //sent
                    h.progressBarStatus.setVisibility(View.GONE);
                    h.ivStatus.setImageResource(R.drawable.checkmark_image);
                    h.ivStatus.setVisibility(View.VISIBLE);
                    break;
                case 2: //error
                    h.progressBarStatus.setVisibility(View.GONE);
                    h.ivStatus.setImageResource(R.drawable.ico_rechazar);
                    h.ivStatus.setVisibility(View.VISIBLE);
                    break;
            }


        } else {
            h.tvUsername.setVisibility(View.VISIBLE);
            h.tvUsername.setText(c.userName);

            LinearLayout.LayoutParams lpc = (LinearLayout.LayoutParams) h.lContainer.getLayoutParams();
            lpc.leftMargin = 0;
            lpc.rightMargin = 50;
            h.lContainer.setLayoutParams(lpc);

            if (c.useInfoBubble()) {
                h.lBubble.setBackgroundResource(R.drawable.bubble_chat_info_someone);
            } else {
                h.lBubble.setBackgroundResource(R.drawable.bubble_chat_someone);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            h.lBubble.setLayoutParams(lp);

            RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp1.addRule(RelativeLayout.RIGHT_OF, R.id.lBubble);
            lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            h.lTime.setLayoutParams(lp1);


            h.progressBarStatus.setVisibility(View.GONE);
            // INVISIBLE keeps the status slot's space on incoming rows, whereas GONE would
            // collapse it.
            h.ivStatus.setVisibility(View.INVISIBLE);
        }


        // Image rows take one of three looks. A failed own upload shows the local preview with no
        // tap and no progress. A positive imageID shows the preview shifted 136 px with the upload
        // percentage. Any other imageID loads the picture from its address and opens it on tap.
        if (c instanceof CommandImage) {
            CommandImage ci = (CommandImage) c;

            if (ci.isMine && ci.sendStatus == 2) { //error
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(90, 90);
                lp.leftMargin = 0;
                h.ivImage.setLayoutParams(lp);
                h.ivImage.setOnClickListener(null);
                h.ivImage.setTag(null);
                // Cancels any Picasso load still bound to this recycled view, so an earlier row's
                // picture cannot land here after the preview is set.
                Picasso.with(getContext()).cancelRequest(h.ivImage);
                AndroidUtils.setImageViewPicture(h.ivImage, ci.image, 90, 90);
                h.ivImage.setVisibility(View.VISIBLE);
                h.progressBar.setVisibility(View.GONE);
            } else if (ci.imageID > 0) { //pending
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(90, 90);
                lp.leftMargin = 136;
                h.ivImage.setLayoutParams(lp);
                h.ivImage.setOnClickListener(null);
                h.ivImage.setTag(null);
                Picasso.with(getContext()).cancelRequest(h.ivImage);
                AndroidUtils.setImageViewPicture(h.ivImage, ci.image, 90, 90);
                h.ivImage.setVisibility(View.VISIBLE);
                h.progressBar.setVisibility(View.VISIBLE);
                h.progressBar.setProgress(ci.percentage);
            } else if (ci.imageID <= 0) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(90, 90);
                lp.leftMargin = 0;
                h.ivImage.setLayoutParams(lp);
                h.ivImage.setOnClickListener(imageClick);
                h.ivImage.setTag(c);
                h.ivImage.setVisibility(View.VISIBLE);

                System.out.println(ci.image);

                h.progressBar.setVisibility(View.GONE);
                // An empty address starts no load and shows the error picture at once.
                if (ci.image.length() > 0) {
                    // Picasso shows the loading picture until the load ends, then either the image
                    // or the error picture.
                    Picasso.with(getContext()).load(ci.image).placeholder(R.drawable.loading_image).error(R.drawable.error_image).into(h.ivImage);
                } else {
                    Picasso.with(getContext()).cancelRequest(h.ivImage);
                    h.ivImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.error_image));
                }
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(90, 90);
                lp.leftMargin = 0;
                h.ivImage.setLayoutParams(lp);
                h.ivImage.setOnClickListener(null);
                h.ivImage.setTag(null);
                h.progressBar.setVisibility(View.GONE);
                h.ivImage.setVisibility(View.INVISIBLE);
            }

            h.lImage.setVisibility(View.VISIBLE);
            h.btnMap.setVisibility(View.GONE);
            h.tvMessage.setVisibility(View.GONE);
        } else if (c instanceof CommandRoute) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            h.ivImage.setLayoutParams(lp);
            Picasso.with(getContext()).cancelRequest(h.ivImage);
            h.ivImage.setImageResource(R.drawable.share_route_image);
            h.ivImage.setOnClickListener(routeClick);
            h.ivImage.setTag(c);
            h.lImage.setVisibility(View.VISIBLE);
            h.btnMap.setVisibility(View.GONE);
            h.tvMessage.setVisibility(View.VISIBLE);
            h.progressBar.setVisibility(View.GONE);

            h.tvMessage.setText(((CommandRoute) c).routeTitle);
        } else if (c instanceof CommandMessage) {
            h.lImage.setVisibility(View.GONE);
            h.btnMap.setVisibility(View.GONE);
            h.tvMessage.setVisibility(View.VISIBLE);
            h.tvMessage.setText(((CommandMessage) c).message);
            Globals.TextViewLinkUrls(getContext(), h.tvMessage, ((CommandMessage) c).message);
        } else if (c instanceof CommandWeSpot) {
            CommandWeSpot cws = (CommandWeSpot) c;
            if (c.isMine) {
                if (cws.weSpotActive) {
                    h.tvMessage.setText(R.string.groupChatUserSwitchedONWeSpotMsg);
                } else {
                    h.tvMessage.setText(R.string.groupChatUserSwitchedOFFWeSpotMsg);
                }
            } else {
                if (cws.weSpotActive) {
                    h.tvMessage.setText(String.format(getContext().getResources().getString(R.string.pushChatWeSpotActivated), c.userName));
                } else {
                    h.tvMessage.setText(String.format(getContext().getResources().getString(R.string.pushChatWeSpotDeactivated), c.userName));
                }
            }
            h.lImage.setVisibility(View.GONE);
            h.btnMap.setVisibility(View.VISIBLE);
            h.tvMessage.setVisibility(View.VISIBLE);
            h.progressBar.setVisibility(View.GONE);
        }


        // Padding is set again after the background change, because setBackgroundResource can
        // replace the view's padding with the drawable's own.
        h.lBubble.setPadding(18, 6, 18, 6);

        // HH:mm gives a 24-hour clock time, for example 14:05.
        h.tvTime.setText(Utils.formatDateTime("HH:mm", c.date));

        return v;
    }


    /**
     * Caches a row's child views once per inflated row so later binds skip the lookups; position
     * records the row last bound.
     */
    private class ViewHolder {
        public RelativeLayout lContainer;

        public TextView tvDate;

        public ViewGroup lBubble;
        public TextView tvUsername;

        public TextView tvMessage;

        public ViewGroup lImage;
        public ImageView ivImage;
        public ProgressBar progressBar;

        public Button btnMap;

        public RelativeLayout lTime;
        public ProgressBar progressBarStatus;
        public ImageView ivStatus;
        public TextView tvTime;

        public int position;


        private void loadView(View v) {
            lContainer = (RelativeLayout) v.findViewById(R.id.lContainer);
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            lBubble = (ViewGroup) v.findViewById(R.id.lBubble);
            tvUsername = (TextView) v.findViewById(R.id.tvUsername);
            tvMessage = (TextView) v.findViewById(R.id.tvMessage);
            lImage = (ViewGroup) v.findViewById(R.id.lImage);
            ivImage = (ImageView) v.findViewById(R.id.ivImage);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            btnMap = (Button) v.findViewById(R.id.btnMap);
            lTime = (RelativeLayout) v.findViewById(R.id.lTime);
            progressBarStatus = (ProgressBar) v.findViewById(R.id.progressBarStatus);
            ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
            tvTime = (TextView) v.findViewById(R.id.tvTime);

            // The map listener is attached once per row view here, since its action does not
            // depend on the row's command.
            btnMap.setOnClickListener(mapClick);
        }
    }
}
