/*
 * Binds timeline activity records to recycled list rows. Each row has a shared header (avatar,
 * name, date, message) plus optional sections that are switched on by the string code from
 * getTypeRequest. getView first hides every section and clears per-row click listeners, then one
 * branch of an if/else chain fills the sections for that code, and AddTextViewLinks writes the
 * header sentence with tappable names. Images load asynchronously through Picasso; when a row has
 * no URL, the pending request is cancelled so a recycled row keeps its default image. Every tap
 * builds a Route, Group or User holding only ids and names and passes a fragment to
 * WRUtils.FragmentTransition, which receives the context cast to BaseActivity, so the adapter must
 * be created with a BaseActivity context.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevo.weride.ClickSpan;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.fragments.ChatsFragment;
import com.ixtevo.weride.fragments.ForumMessagesFragment;
import com.ixtevo.weride.fragments.GroupDetailsFragment;
import com.ixtevo.weride.fragments.GroupInfoFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.fragments.UserDetailsFragment;
import com.ixtevo.weride.fragments.WeShopFragment;
import com.ixtevo.weride.obj.Activity;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.User;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements Globals.URLClickedInterface so the adapter can pass itself to Globals.fromHtml; links
 * inside info-post markup then come back to OnURLClicked on this adapter.
 */
public class ActivitiesAdapter extends ArrayAdapter<Activity> implements Globals.URLClickedInterface {

    /**
     * The item list starts empty and is filled through addAll. The layout id given to the
     * superclass matches the one getView inflates itself.
     */
    public ActivitiesAdapter(Context context) {
        super(context, R.layout.list_item_activity);

    }

    /**
     * Caches every child view of one row, so findViewById runs only when a row is first inflated.
     * The holder is stored in the row's tag and read back whenever the row is recycled.
     */
    private class ViewHolder {
        public ImageView ivFoto;
        public TextView tvName;
        public TextView tvDate;
        public TextView tvMessage;
        /**
         * Section containers that getView hides on each bind and then shows again for the matching
         * type code.
         */
        private View lMessageImage = null;
        private View lMessageRoute = null;
        private View lMessageGroup = null;
        private View lMessageChat = null;
        private View lMessageMoto = null;
        private View lMessageFriendship = null;
        public ImageView ivMessageImage;
        public ImageView ivMessageImagePost;
        public TextView tvRouteName;
        public TextView tvRouteTime;
        public TextView tvRouteDistance;
        public TextView tvRouteCategory;
        private ImageButton btnRouteButton = null;
        private ImageButton btnGroupImage = null;
        public TextView tvGroupName;
        public TextView tvGroupCity;
        public TextView tvGroupCategory;
        public TextView tvGroupMembers;
        public TextView tvChatName;
        public TextView tvChatGroup;
        public ImageButton btnMotoButton = null;
        public TextView tvMotoMarca = null;
        public TextView tvMotoModel = null;
        public TextView tvMotoAny = null;
        private View lMessageInfo = null;
        public TextView tvDateInfo = null;
        public TextView tvMessageInfo = null;
        public RelativeLayout RelativeLayoutListItem = null;
        /**
         * Views of the shop advert card, used only by type code 90.
         */
        private RelativeLayout activityWeShopAdLayout;
        private TextView activityWeShopAdMessage;
        private ImageView activityWeShopAdImage;
        public ImageButton btnFriendshipFriendImage = null;
        public ImageButton btnFriendshipUserImage = null;
        private View lMessageImagePost = null;

        /**
         * The list_item_activity layout must contain every id looked up here, because getView
         * calls methods on each of these views without null checks.
         */
        private void loadView(View v) {
            ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvMessage = (TextView) v.findViewById(R.id.tvMessage);
            lMessageImage = v.findViewById(R.id.lMessageImage);
            lMessageGroup = v.findViewById(R.id.lMessageGroup);
            lMessageChat = v.findViewById(R.id.lMessageChat);
            lMessageMoto = v.findViewById(R.id.lMessageMoto);
            ivMessageImage = (ImageView) v.findViewById(R.id.ivMessageImage);
            lMessageRoute = v.findViewById(R.id.lMessageRoute);
            lMessageFriendship = v.findViewById(R.id.lMessageFriendship);
            tvRouteName = (TextView) v.findViewById(R.id.tvRouteName);
            tvRouteTime = (TextView) v.findViewById(R.id.tvRouteTime);
            tvRouteDistance = (TextView) v.findViewById(R.id.tvRouteDistance);
            tvRouteCategory = (TextView) v.findViewById(R.id.tvRouteCategory);
            btnRouteButton = (ImageButton) v.findViewById(R.id.btnRouteImage);
            btnGroupImage = (ImageButton) v.findViewById(R.id.btnGroupImage);
            tvGroupName = (TextView) v.findViewById(R.id.tvGroupName);
            tvGroupCity = (TextView) v.findViewById(R.id.tvGroupCity);
            tvGroupCategory = (TextView) v.findViewById(R.id.tvGroupCategory);
            tvGroupMembers = (TextView) v.findViewById(R.id.tvGroupMembers);
            tvChatName = (TextView) v.findViewById(R.id.tvChatName);
            tvChatGroup = (TextView) v.findViewById(R.id.tvChatGroup);
            btnMotoButton = (ImageButton) v.findViewById(R.id.btnMotoImage);
            tvMotoMarca = (TextView) v.findViewById(R.id.tvMotoMarca);
            tvMotoModel = (TextView) v.findViewById(R.id.tvMotoModel);
            tvMotoAny = (TextView) v.findViewById(R.id.tvMotoAny);
            lMessageInfo = v.findViewById(R.id.lMessageInfo);
            tvDateInfo = (TextView) v.findViewById(R.id.tvDateInfo);
            tvMessageInfo = (TextView) v.findViewById(R.id.tvMessageInfo);
            RelativeLayoutListItem = (RelativeLayout) v.findViewById(R.id.RelativeLayoutListItem);
            btnFriendshipFriendImage = (ImageButton) v.findViewById(R.id.btnFriendshipFriendImage);
            btnFriendshipUserImage = (ImageButton) v.findViewById(R.id.btnFriendshipUserImage);
            lMessageImagePost = v.findViewById(R.id.lMessageImagePost);
            ivMessageImagePost = (ImageView) v.findViewById(R.id.ivMessageImagePost);
            activityWeShopAdMessage = (TextView) v.findViewById(R.id.activityWeShopAdMessage);
            activityWeShopAdImage = (ImageView) v.findViewById(R.id.activityWeShopAdImage);
            activityWeShopAdLayout = (RelativeLayout) v.findViewById(R.id.activityWeShopAdLayout);
        }
    }

    /**
     * Builds or recycles a row, resets all state the previous item may have left, fills the
     * sections for this item's type code, and finally attaches the tap handlers. Each listener
     * captures this call's activity, so the handlers are replaced on every bind.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        
        // Inflating with the parent and false applies the parent's layout params without attaching
        // the view, which is what AdapterView expects from getView.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_activity, parent, false);
            h = new ViewHolder();
            h.loadView(v);
            v.setTag(h);

        } else {
            // A recycled row still shows the previous item's text, images, visibility and
            // listeners. For that reason every property that any branch below changes must be
            // reset or overwritten on each bind.
            h = (ViewHolder) v.getTag();
        }
        // Declared final because the anonymous click listeners further down capture it.
        final Activity activity = getItem(position);

        // Both a null and an empty picture URL fall back to the default avatar.
        if (activity.getPictureUserURL() != null && activity.getPictureUserURL().length() > 0)
            Picasso.with(getContext()).load(activity.getPictureUserURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivFoto);
        else {
            // Cancelling matters for recycled rows: without it, a load still pending from the
            // row's previous item could finish later and replace the default avatar set on the
            // next line.
            Picasso.with(getContext()).cancelRequest(h.ivFoto);
            h.ivFoto.setImageResource(R.drawable.ico_avatar_usuario2);
        }

        h.tvName.setText(activity.getUserName());
        // Locale.US keeps the digits ASCII whatever the device language is. The header date is
        // shown as day/month/year followed by one trailing space.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        if (activity.getDate() != null)
            h.tvDate.setText(String.format("%s ", df.format(activity.getDate())));
        else
            h.tvDate.setText("");

        // Codes 100 and 90 hide the whole header. Every other code sets it visible again, because
        // a recycled row may have been hidden by one of those two codes.
        if (activity.getTypeRequest().equalsIgnoreCase("100") || activity.getTypeRequest().equalsIgnoreCase("90")) {
            // info posts and WeShop ads have no user header
            h.ivFoto.setVisibility(View.GONE);
            h.tvName.setVisibility(View.GONE);
            h.tvDate.setVisibility(View.GONE);
            h.tvMessage.setVisibility(View.GONE);
        }
        else {
            h.ivFoto.setVisibility(View.VISIBLE);
            h.tvName.setVisibility(View.VISIBLE);
            h.tvDate.setVisibility(View.VISIBLE);
            h.tvMessage.setVisibility(View.VISIBLE);
        }

        // Resets every optional section to GONE, so only the branch below for the current code
        // shows anything.
        h.lMessageRoute.setVisibility(View.GONE);
        h.lMessageImage.setVisibility(View.GONE);
        h.lMessageGroup.setVisibility(View.GONE);
        h.lMessageChat.setVisibility(View.GONE);
        h.lMessageMoto.setVisibility(View.GONE);
        h.lMessageInfo.setVisibility(View.GONE);
        h.lMessageFriendship.setVisibility(View.GONE);
        h.lMessageImagePost.setVisibility(View.GONE);
        h.activityWeShopAdLayout.setVisibility(View.GONE);
        // Only code 29 sets a listener on ivMessageImage and only code 90 sets one on the row
        // root. Clearing both here stops a recycled row from keeping the previous item's
        // navigation.
        h.ivMessageImage.setOnClickListener(null);
        h.ivMessageImage.setClickable(false);
        h.RelativeLayoutListItem.setOnClickListener(null);
        h.RelativeLayoutListItem.setClickable(false);

        // Codes 4, 5 and 17 to 20 show the route card: name, time, distance and category.
        if (activity.getTypeRequest().equalsIgnoreCase("4") || activity.getTypeRequest().equalsIgnoreCase("5") || activity.getTypeRequest().equalsIgnoreCase("17") || activity.getTypeRequest().equalsIgnoreCase("18") || activity.getTypeRequest().equalsIgnoreCase("19") || activity.getTypeRequest().equalsIgnoreCase("20")) {
            h.lMessageRoute.setVisibility(View.VISIBLE);
            h.tvRouteName.setText(activity.getRouteName());
            int time = 0;
            int distance = 0;

            // An empty time string leaves 0. A non-empty one must be a plain integer (for example
            // "3600" becomes 3600) or parseInt throws NumberFormatException. The same rule applies
            // to the distance below.
            if (activity.getRouteTime().length() > 0)
                time = Integer.parseInt(activity.getRouteTime());
            h.tvRouteTime.setText(Globals.formatTime(time));

            if (activity.getRouteDistance().length() > 0)
                distance = Integer.parseInt(activity.getRouteDistance());
            h.tvRouteDistance.setText(Globals.formatDistance(getContext(), distance));

            h.tvRouteCategory.setText(activity.getRouteCategory());
            // The raw category code set on the line above is replaced straight away by its
            // description from Globals.getCategoryDescription.
            h.tvRouteCategory.setText(Globals.getCategoryDescription(getContext(), activity.getRouteCategory()));

            // The background is set only when a category code exists, and that code must parse as
            // an integer.
            if (activity.getRouteCategory().length() > 0)
                h.tvRouteCategory.setBackgroundResource(Globals.getCategoryChatMessageListRouteBgResId(Integer.parseInt(activity.getRouteCategory())));
        } else if (activity.getTypeRequest().equalsIgnoreCase("6") || activity.getTypeRequest().equalsIgnoreCase("7") || activity.getTypeRequest().equalsIgnoreCase("12") || activity.getTypeRequest().equalsIgnoreCase("14") || activity.getTypeRequest().equalsIgnoreCase("16")) {
            if (activity.getPhotoURL().length() > 0) {
                h.lMessageImage.setVisibility(View.VISIBLE);
                if (activity.getPhotoURL() != null && activity.getPhotoURL().length() > 0)
                    Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImage);
                else
                    h.ivMessageImage.setImageResource(R.drawable.error_image);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("21")) {
            if (activity.getPhotoURL().length() > 0) {
                h.lMessageImage.setVisibility(View.VISIBLE);
                h.ivMessageImage.setImageResource(R.drawable.transparent);
                if (activity.getPhotoURL() != null && activity.getPhotoURL().length() > 0)
                    Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImage);
                else
                    h.ivMessageImage.setImageResource(R.drawable.error_image);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("10") || activity.getTypeRequest().equalsIgnoreCase("30") || activity.getTypeRequest().equalsIgnoreCase("31")) {
            h.lMessageGroup.setVisibility(View.VISIBLE);
            h.tvGroupName.setText(activity.getGroupName());
            h.tvGroupCity.setText(activity.getGroupCity());

            // The member count string goes through Integer.valueOf and %d, so "012" becomes "12".
            // The result from getSpannableButtonLeftImg is converted to a plain String, so setText
            // receives plain text. A non-numeric count throws NumberFormatException.
            if (activity.getGroupNumMembers().length() > 0)
                h.tvGroupMembers.setText(Globals.getSpannableButtonLeftImg(getContext(), R.drawable.ico_miembros, String.format("%d", Integer.valueOf(activity.getGroupNumMembers()))).toString());

            h.tvGroupCategory.setText(Globals.getCategoryDescription(getContext(), activity.getGroupCategory()));
            // The category background comes from getCategoryImageResId, which takes the category
            // string directly. The route card instead uses a different lookup that takes a parsed
            // int.
            h.tvGroupCategory.setBackgroundResource(Globals.getCategoryImageResId(activity.getGroupCategory()));

            // If the group picture is missing, the pending load is cancelled and the default group
            // icon is used, the same way the header avatar is handled.
            if (activity.getGroupPicture() != null && activity.getGroupPicture().length() > 0)
                Picasso.with(getContext()).load(activity.getGroupPicture()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_grupo).into(h.btnGroupImage);
            else {
                Picasso.with(getContext()).cancelRequest(h.btnGroupImage);
                h.btnGroupImage.setImageResource(R.drawable.ico_avatar_grupo);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("11") || activity.getTypeRequest().equalsIgnoreCase("24")) {
            h.lMessageChat.setVisibility(View.VISIBLE);
            h.tvChatName.setText(activity.getChatName());
            h.tvChatGroup.setText(activity.getGroupName());
        } else if (activity.getTypeRequest().equalsIgnoreCase("22") || activity.getTypeRequest().equalsIgnoreCase("23")) {
            if (activity.getPhotoURL().length() > 0) {
                h.lMessageImage.setVisibility(View.VISIBLE);
                if (activity.getPhotoURL() != null && activity.getPhotoURL().length() > 0)
                    Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImage);
                else
                    h.ivMessageImage.setImageResource(R.drawable.transparent);
            }

            // The motorbike card is shown even when no photo exists; brand, model and year are
            // copied as they are.
            h.lMessageMoto.setVisibility(View.VISIBLE);
            h.tvMotoMarca.setText(activity.getMotoBrand());
            h.tvMotoModel.setText(activity.getMotoModel());
            h.tvMotoAny.setText(activity.getMotoYear());

            if (activity.getPhotoURL() != null && activity.getPhotoURL().length() > 0)
                Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.btnMotoButton);
            else {
                Picasso.with(getContext()).cancelRequest(h.btnMotoButton);
                h.btnMotoButton.setImageResource(R.drawable.transparent);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("100")) {
            h.lMessageInfo.setVisibility(View.VISIBLE);
            if (activity.getDate() != null)
                h.tvDateInfo.setText(String.format("%s ", df.format(activity.getDate())));
            else
                h.tvDateInfo.setText("");

            // line breaks become <br/> so the HTML parser keeps them
            String message_info = activity.getMessage().replaceAll("\n\r", "<br/>").replaceAll("\r\n", "<br/>").replaceAll("\n", "<br/>").replaceAll("\r", "<br/>");
            // Globals.fromHtmlImage reads an image URL out of the same markup. When the result is
            // non-empty it is shown in lMessageImagePost below the text.
            String imgUrl = Globals.fromHtmlImage(message_info);
            // Passing this adapter as the URL callback means that tapping a link in the rendered
            // markup calls OnURLClicked.
            Spannable marked_up = Globals.fromHtml(getContext(), message_info, this);

            // On API 14 and later the spans are kept, and a LinkMovementMethod is installed so
            // clickable spans receive taps. It is installed only when not already present, so a
            // recycled row reuses it. Older devices get plain text without tappable links.
            if (Build.VERSION.SDK_INT >= 14) {
                h.tvMessageInfo.setText(marked_up, TextView.BufferType.SPANNABLE);
                MovementMethod m = h.tvMessageInfo.getMovementMethod();
                if (m == null || !(m instanceof LinkMovementMethod))
                    h.tvMessageInfo.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
                h.tvMessageInfo.setText(marked_up.toString());

            // The image is cleared to transparent before loading, so an old bitmap does not flash
            // while the new one loads.
            if (imgUrl != null && imgUrl.length() > 0) {
                h.lMessageImagePost.setVisibility(View.VISIBLE);
                h.ivMessageImagePost.setImageResource(R.drawable.transparent);
                Picasso.with(getContext()).load(imgUrl).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImagePost);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("25")) {
            h.lMessageFriendship.setVisibility(View.VISIBLE);

            if (activity.getPictureUserURL() != null && activity.getPictureUserURL().length() > 0)
                Picasso.with(getContext()).load(activity.getPictureUserURL()).placeholder(R.drawable.ico_avatar_usuario2).into(h.btnFriendshipFriendImage);
            else {
                Picasso.with(getContext()).cancelRequest(h.btnFriendshipFriendImage);
                h.btnFriendshipFriendImage.setImageResource(R.drawable.ico_avatar_usuario2);
            }

            if (activity.getFriendPicture() != null && activity.getFriendPicture().length() > 0)
                Picasso.with(getContext()).load(activity.getFriendPicture()).placeholder(R.drawable.ico_avatar_usuario2).into(h.btnFriendshipUserImage);
            else {
                Picasso.with(getContext()).cancelRequest(h.btnFriendshipUserImage);
                h.btnFriendshipUserImage.setImageResource(R.drawable.ico_avatar_usuario2);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("26")) {
            h.lMessageGroup.setVisibility(View.VISIBLE);
            h.tvGroupName.setText(activity.getGroupName());
            h.tvGroupCity.setText(activity.getGroupCity());

            if (activity.getGroupNumMembers().length() > 0)
                h.tvGroupMembers.setText(Globals.getSpannableButtonLeftImg(getContext(), R.drawable.ico_miembros, String.format("%d", Integer.valueOf(activity.getGroupNumMembers()))).toString());

            h.tvGroupCategory.setText(Globals.getCategoryDescription(getContext(), activity.getGroupCategory()));
            h.tvGroupCategory.setBackgroundResource(Globals.getCategoryImageResId(activity.getGroupCategory()));

            String groupPictureURL = activity.getGroupPicture();
            if (groupPictureURL != null && groupPictureURL.length() > 0)
                Picasso.with(getContext()).load(groupPictureURL).error(R.drawable.ico_avatar_grupo).into(h.btnGroupImage);
            else {
                Picasso.with(getContext()).cancelRequest(h.btnGroupImage);
                h.btnGroupImage.setImageResource(R.drawable.ico_avatar_grupo);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("27")) {
            String groupPictureURL = activity.getGroupPicture();
            if (groupPictureURL != null && groupPictureURL.length() > 0)
                Picasso.with(getContext()).load(groupPictureURL).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_grupo).into(h.ivFoto);
            else {
                Picasso.with(getContext()).cancelRequest(h.ivFoto);
                h.ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("28") || activity.getTypeRequest().equalsIgnoreCase("29")) {
            String groupPictureURL = activity.getGroupPicture();
            if (groupPictureURL != null && groupPictureURL.length() > 0)
                Picasso.with(getContext()).load(groupPictureURL).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_grupo).into(h.ivFoto);
            else {
                Picasso.with(getContext()).cancelRequest(h.ivFoto);
                h.ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
            }

            if (activity.getPhotoURL().length() > 0) {
                h.lMessageImage.setVisibility(View.VISIBLE);
                h.ivMessageImage.setImageResource(R.drawable.transparent);
                if (activity.getPhotoURL() != null && activity.getPhotoURL().length() > 0) {
                    // Only for code 29 does tapping the image open route details. The Route
                    // carries just the id, and this listener replaces the null one set during the
                    // reset.
                    if (activity.getTypeRequest().equalsIgnoreCase("29")) {
                        Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImage);
                        h.ivMessageImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Route route = new Route();
                                route.setID(activity.getRouteID());
                                RouteDetailsFragment frDetails = new RouteDetailsFragment();
                                frDetails.setRoute(route);
                                WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-route-details", true);
                            }
                        });
                    }
                    else
                        Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImage);
                }
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("30")) {
            h.tvMessage.setVisibility(View.VISIBLE);
            h.tvMessage.setTag(activity.getMessage());
        }
        else if (activity.getTypeRequest().equalsIgnoreCase("31")) {
            h.tvMessage.setVisibility(View.VISIBLE);
            h.tvMessage.setTag(activity.getMessage());
        }
        else if (activity.getTypeRequest().equalsIgnoreCase("32")) {
            String groupPictureURL = activity.getGroupPicture();
            if (groupPictureURL != null && groupPictureURL.length() > 0)
                Picasso.with(getContext()).load(groupPictureURL).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_grupo).into(h.ivFoto);
            else {
                Picasso.with(getContext()).cancelRequest(h.ivFoto);
                h.ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
            }

            if (activity.getPhotoURL() != null && activity.getPhotoURL().length() > 0) {
                h.lMessageImage.setVisibility(View.VISIBLE);
                h.ivMessageImage.setImageResource(R.drawable.transparent);
                Picasso.with(getContext()).load(activity.getPhotoURL()).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(h.ivMessageImage);
            }
        } else if (activity.getTypeRequest().equalsIgnoreCase("90")) {
            String weshopProductImageUrl = activity.getWeShopAdProductImage();

            h.ivFoto.setVisibility(View.GONE);
            h.tvDate.setVisibility(View.GONE);
            h.tvName.setVisibility(View.GONE);
            h.tvMessage.setVisibility(View.GONE);

            h.activityWeShopAdLayout.setVisibility(View.VISIBLE);
            // This writes into the list item itself, so the shown text is fixed for this item and
            // any later bind of the same item reads the same message.
            activity.setMessage("¡Nuevos productos en WeShop!");
            h.activityWeShopAdMessage.setVisibility(View.VISIBLE);
            h.activityWeShopAdImage.setVisibility(View.VISIBLE);
            h.activityWeShopAdMessage.setText(activity.getMessage());
            h.activityWeShopAdImage.setImageResource(R.drawable.transparent);

            // The whole row becomes tappable and opens the shop only when a product image URL
            // exists. Otherwise the reset listener stays null and an error image is shown.
            if (weshopProductImageUrl != null && weshopProductImageUrl.length() > 0) {
                Picasso.with(getContext()).load(weshopProductImageUrl).placeholder(R.drawable.loading_image).error(R.drawable.error_image).into(h.activityWeShopAdImage);
                h.RelativeLayoutListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // open fragment weshop
                        loadWeShop();
                    }
                });
            }
            else
                h.activityWeShopAdImage.setImageResource(R.drawable.error_image);
        }

        // The header sentence is built after the type branches for every code, including 90 and
        // 100, whose tvName is hidden.
        AddTextViewLinks(h.tvName, activity);

        // Only codes 27, 28 and 29 with a non-empty message show it, wrapped in double quotes
        // (hello becomes "hello"). Every other case hides tvMessage, which overrides the VISIBLE
        // set earlier. getMessage must be non-null.
        if (!activity.getMessage().equalsIgnoreCase("") &&
                (activity.getTypeRequest().equalsIgnoreCase("27") || activity.getTypeRequest().equalsIgnoreCase("28") || activity.getTypeRequest().equalsIgnoreCase("29")))
            h.tvMessage.setText("\"" + activity.getMessage() + "\"");
        else
            h.tvMessage.setVisibility(View.GONE);

        // Listeners are attached on every bind whatever the type. A section left GONE cannot
        // receive taps, so only the visible sections react. The row position is stored in each
        // section's tag.
        h.lMessageRoute.setTag(position);
        h.lMessageRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                viewRoute(activity.getRouteID(), activity.getRouteName());
            }
        });

        // The route thumbnail button opens the same route screen as tapping the route card.
        h.btnRouteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                viewRoute(activity.getRouteID(), activity.getRouteName());
            }
        });

        h.lMessageGroup.setTag(position);
        h.lMessageGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Kept boxed because viewGroup and Group.setIsPublic receive a Boolean.
                Boolean groupIsPublic = activity.isPublic();
                viewGroup(activity.getGroupID(), activity.getGroupName(), groupIsPublic);
            }
        });

        h.btnGroupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                viewGroup(activity.getGroupID(), activity.getGroupName(), activity.isPublic());
            }
        });

        h.lMessageImage.setTag(position);
        // Tapping the photo section opens the full photo from this item's photo URL through
        // Globals.showImage.
        h.lMessageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                viewFoto(activity.getPhotoURL());
            }
        });

        h.lMessageChat.setTag(position);
        // Public items open the forum thread, identified by getRefID. Private items open the
        // group's chat list, identified by getGroupID. Whichever id is used must be a numeric
        // string, or Integer.valueOf throws NumberFormatException.
        h.lMessageChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (activity.isPublic())
                    viewForumChat(Integer.valueOf(activity.getRefID()), activity.getGroupName(), activity.getChatName());
                else
                    viewChat(Integer.valueOf(activity.getGroupID()), activity.getGroupName());
            }
        });

        return v;
    }

    /**
     * ArrayAdapter.addAll(Collection) exists only from API 11. On older platforms calling it
     * raises NoSuchMethodError at run time, and the loop then adds items one at a time. With the
     * default notifyOnChange, each add notifies observers.
     */
    public void addAll (ArrayList<Activity> activities) {
        try {
            super.addAll(activities);
        } catch (NoSuchMethodError ex) {
            for (Activity act : activities) {
                add(act);
            }
        }
    }

    /**
     * The shop screen replaces profile_realtabcontent instead of container and passes false as the
     * last argument, unlike the detail screens, which pass true.
     */
    private void loadWeShop() {
        WeShopFragment fr = new WeShopFragment();
        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.profile_realtabcontent, fr, "fragment-weshop", false);
    }

    /**
     * The Route carries only the id and name; RouteDetailsFragment receives nothing else from
     * here.
     */
    private void viewRoute(String routeID, String routeName) {
        Route route = new Route();
        route.setID(routeID);
        route.setRouteName(routeName);
        RouteDetailsFragment frDetails = new RouteDetailsFragment();
        frDetails.setRoute(route);
        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-route-details", true);
    }

    /**
     * The Group carries the id, name and public flag taken from the tapped item.
     */
    private void viewGroup(String groupID, String groupName, Boolean groupIsPublic) {
        Group group = new Group();
        group.setGroupID(groupID);
        group.setGroupName(groupName);
        group.setIsPublic(groupIsPublic);
        GroupDetailsFragment frDetails = new GroupDetailsFragment();
        frDetails.setGroup(group);
        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-group-details", true);
    }

    private void viewFoto(String fotoUrl) {
        Globals.showImage((BaseActivity) getContext(), fotoUrl);
    }

    /**
     * Opens ChatsFragment for a private group using the numeric group id parsed by the caller.
     */
    private void viewChat(int groupID, String groupName) {
        ChatsFragment fr = new ChatsFragment();
        fr.setGroupID(groupID);
        fr.setGroupName(groupName);
        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, fr, "fragment-converses", true);
    }

    /**
     * Opens ForumMessagesFragment for a public thread; the chat id is the item's ref id parsed by
     * the caller.
     */
    private void viewForumChat(int refID, String groupName, String chatName) {
        ForumMessagesFragment frForumMessages = new ForumMessagesFragment();
        frForumMessages.setChatID(refID);
        frForumMessages.setChatName(chatName);
        frForumMessages.setGroupName(groupName);
        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frForumMessages, "fragment-forum-messages", true);
    }

    /**
     * Picks a template string for the type code, fills its placeholders, sets it on the header
     * TextView, and then turns each substituted name into a tappable span. Codes without a
     * template here, such as 90 and 100, leave the text empty.
     */
    private void AddTextViewLinks(TextView tv, final Activity activity) {
        String text_tmp = "";

        if (activity.getTypeRequest().equalsIgnoreCase("4"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserPublishedNewRoute);
        else if (activity.getTypeRequest().equalsIgnoreCase("5"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserAddedRouteToGroup);
        else if (activity.getTypeRequest().equalsIgnoreCase("6"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserPublishedNewPhoto);
        else if (activity.getTypeRequest().equalsIgnoreCase("7"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserAddedPhotoToGroup);
        else if (activity.getTypeRequest().equalsIgnoreCase("8"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserPublishedNewVideo);
        else if (activity.getTypeRequest().equalsIgnoreCase("9"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserAddedVideoToGroup);
        else if (activity.getTypeRequest().equalsIgnoreCase("10"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserIsNowMemberOfGroup);
        else if (activity.getTypeRequest().equalsIgnoreCase("11")) {
            // A private item uses the chat-thread template. A public item whose user name equals
            // the group name uses the admin template, so the poster is treated as the group
            // itself.
            if (!activity.isPublic())
                text_tmp = getContext().getResources().getString(R.string.timelineUserNewWeChatThreadInGroup);
            else {
                // public
                if (activity.getUserName().equalsIgnoreCase(activity.getGroupName())) {
                    // post del admin
                    text_tmp = getContext().getResources().getString(R.string.timelineNewAdminThreadInGroup);
                }
                else {
                    // post normal
                    text_tmp = getContext().getResources().getString(R.string.timelineNewThreadInGroup);
                }
            }
        }
        else if (activity.getTypeRequest().equalsIgnoreCase("12"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserCommentedYourPhoto);
        else if (activity.getTypeRequest().equalsIgnoreCase("13"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserCommentedYourVideo);
        else if (activity.getTypeRequest().equalsIgnoreCase("14"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserLikeYourPhoto);
        else if (activity.getTypeRequest().equalsIgnoreCase("15"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserLikeYourVideo);
        else if (activity.getTypeRequest().equalsIgnoreCase("16"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserAddedPhotoToRoute);
        else if (activity.getTypeRequest().equalsIgnoreCase("17"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserSharedRoute);
        else if (activity.getTypeRequest().equalsIgnoreCase("18"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserSharedRouteInGroup);
        else if (activity.getTypeRequest().equalsIgnoreCase("19"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserCommentedRoute);
        else if (activity.getTypeRequest().equalsIgnoreCase("20"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserLikedRoute);
        else if (activity.getTypeRequest().equalsIgnoreCase("21"))
            text_tmp = activity.getUserName() + " " + getContext().getResources().getString(R.string.timelineUserChangedProfilePhoto);
        else if (activity.getTypeRequest().equalsIgnoreCase("22"))
            text_tmp = activity.getUserName() + " " + getContext().getResources().getString(R.string.timelineUserChangedMotorbikePhoto);
        else if (activity.getTypeRequest().equalsIgnoreCase("23"))
            text_tmp = activity.getUserName() + " " + getContext().getResources().getString(R.string.timelineUserAddedNewMotorbike);
        else if (activity.getTypeRequest().equalsIgnoreCase("24")) {
            // Code 24 applies the same name-equals-group rule to choose between the admin and the
            // normal template.
            if (activity.getUserName().equalsIgnoreCase(activity.getGroupName())) {
                // post del admin
                text_tmp = getContext().getResources().getString(R.string.timelineAdminPostedInThreadGroup);
            }
            else {
                // post normal
                text_tmp = getContext().getResources().getString(R.string.timelineUserPostedInThreadGroup);
            }
        }
        else if (activity.getTypeRequest().equalsIgnoreCase("25"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserIsFriendOfUser);
        else if (activity.getTypeRequest().equalsIgnoreCase("26"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserIsNowMemberOfGroup);
        else if (activity.getTypeRequest().equalsIgnoreCase("27"))
            text_tmp = getContext().getResources().getString(R.string.timelineNewTextPostInWall);
        else if (activity.getTypeRequest().equalsIgnoreCase("28"))
            text_tmp = getContext().getResources().getString(R.string.timelineSharedPhotoInWall);
        else if (activity.getTypeRequest().equalsIgnoreCase("29"))
            text_tmp = getContext().getResources().getString(R.string.timelineSharedRouteInWall);
        else if (activity.getTypeRequest().equalsIgnoreCase("30"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserLikedPost);
        else if (activity.getTypeRequest().equalsIgnoreCase("31"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserCommentedPost);
        else if (activity.getTypeRequest().equalsIgnoreCase("32"))
            text_tmp = getContext().getResources().getString(R.string.timelineUserAddedPhotoToGroup);

        // Each placeholder is replaced wherever it appears. String.replace rejects a null
        // replacement, so all five getters used here must return non-null, even when the template
        // lacks that placeholder. For example, with a template "{UserName} liked {RouteName}",
        // user name "Ride A" and route name "Loop", the result is "Ride A liked Loop".
        text_tmp = text_tmp.replace("{UserName}", activity.getUserName());
        text_tmp = text_tmp.replace("{GroupName}", activity.getGroupName());
        text_tmp = text_tmp.replace("{RouteName}", activity.getRouteName());
        text_tmp = text_tmp.replace("{ChatName}", activity.getChatName());
        text_tmp = text_tmp.replace("{FriendName}", activity.getFriendName());
        // The post message is added with a leading colon and space, so message "Nice" becomes ":
        // Nice".
        text_tmp = text_tmp.replace("{PostMessage}", ": " + activity.getMessage());
        tv.setText(text_tmp);

        final Activity ac = activity;
        // Globals.clickify places a ClickSpan over the user name. When the user name equals the
        // group name, matching the admin templates above, the tap opens the group instead of a
        // user profile.
        Globals.clickify(tv, activity.getUserName(), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                if (ac.getUserName().equalsIgnoreCase(ac.getGroupName()))
                    openGroupLink(ac);
                else
                    openUserLink(false, ac);
            }
        });
        Globals.clickify(tv, activity.getGroupName(), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                openGroupLink(ac);
            }
        });
        // For codes 30 and 31 the route-name link opens the group, as the comment inside says.
        // Every other code opens the route.
        Globals.clickify(tv, activity.getRouteName(), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                // abrir grupo si fuera un comentario en el muro o una me gusta en un post del muro del grupo
                if (ac.getTypeRequest().equalsIgnoreCase("30") || ac.getTypeRequest().equalsIgnoreCase("31"))
                    openGroupLink(ac);
                else
                    openRouteLink(ac);
            }
        });
        // The chat-name link opens the forum thread and needs getRefID to parse as an int.
        Globals.clickify(tv, activity.getChatName(), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                openForumLink(ac);
            }
        });
        // The friend-name link opens the friend's profile, using the friend id rather than the
        // poster's id.
        Globals.clickify(tv, activity.getFriendName(), new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                openUserLink(true, ac);
            }
        });

        // Applied after all spans are added, so every link in the header is blue and has no
        // underline.
        tv.setLinkTextColor(getContext().getResources().getColor(R.color.blue));
        Globals.stripUnderlines(tv);
    }

    /**
     * Chooses the target from the link text. A leading r, g or u marks an internal id that follows
     * it, so "r42" opens route 42. Because any string beginning with those letters takes these
     * branches, they are checked before the weshop and external-URL cases.
     */
    @Override
    public void OnURLClicked(String url) {
        if (url.startsWith("r")) {
            String id = url.substring(1);
            Route route = new Route();
            route.setID(id);
            RouteDetailsFragment frDetails = new RouteDetailsFragment();
            frDetails.setRoute(route);
            WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, frDetails, "fragment-route-details", true);
        } else if (url.startsWith("g")) {
            String id = url.substring(1);
            Group group = new Group();
            group.setGroupID(id);
            // Groups reached through markup links are always opened as public, since the link
            // carries no visibility flag.
            group.setIsPublic(true);
            GroupDetailsFragment frDetails = new GroupDetailsFragment();
            frDetails.setGroup(group);
            WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, frDetails, "fragment-group-details", true);
        } else if (url.startsWith("u")) {
            String id = url.substring(1);
            User user = new User();
            user.setUserID(id);
            UserDetailsFragment frDetails = new UserDetailsFragment();
            frDetails.setUser(user);
            WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, frDetails, "fragment-user-details", true);
        }
        else if (url.contains("weshop")) {
            // The shop link does nothing unless Globals.isComercialCountry returns true.
            if (Globals.isComercialCountry()) {
                // load weshop
                WeShopFragment frDetails = new WeShopFragment();
                WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.profile_realtabcontent, frDetails, "fragment-weshop", false);
            }
        }
        else {
            // Any other link goes to the system with ACTION_VIEW, which opens it in whichever app
            // handles the URI.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            getContext().startActivity(i);
        }
    }

    /**
     * Same target as viewForumChat, but built straight from the activity, with the ref id parsed
     * as an int.
     */
    private void openForumLink(Activity activity) {
        ForumMessagesFragment frForumMessages = new ForumMessagesFragment();
        frForumMessages.setChatID(Integer.parseInt(activity.getRefID()));
        frForumMessages.setChatName(activity.getChatName());
        frForumMessages.setGroupName(activity.getGroupName());
        WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, frForumMessages, "fragment-forum-messages", true);
    }

    /**
     * The flag chooses between the friend's id and name and the poster's own id and name.
     */
    private void openUserLink(boolean isFriendClicked, Activity activity) {
        User user = new User();
        if (isFriendClicked) {
            user.setUserID(activity.getFriendID());
            user.setUserName(activity.getFriendName());
        }
        else {
            user.setUserID(activity.getUserID());
            user.setUserName(activity.getUserName());
        }
        UserDetailsFragment frDetails = new UserDetailsFragment();
        frDetails.setUser(user);
        WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, frDetails, "fragment-user-details", true);
    }

    private void openGroupLink(Activity activity) {
        Group group = new Group();
        group.setGroupID(activity.getGroupID());
        group.setGroupName(activity.getGroupName());
        group.setIsPublic(activity.isPublic());

        // Code 32 items open GroupInfoFragment with the fragment tag fragment-group-info. Every
        // other code opens GroupDetailsFragment.
        if (activity.getTypeRequest().equalsIgnoreCase("32")) {
            GroupInfoFragment infoFrag = new GroupInfoFragment();
            infoFrag.setGroup(group);
            WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, infoFrag, "fragment-group-info", true);
        }
        else {
            GroupDetailsFragment frDetails = new GroupDetailsFragment();
            frDetails.setGroup(group);
            WRUtils.FragmentTransition((BaseActivity)getContext(), R.id.container, frDetails, "fragment-group-details", true);
        }
    }

    /**
     * Builds the same Route as viewRoute, with id and name, taken straight from the activity.
     */
    private void openRouteLink(Activity activity) {
        Route route = new Route();
        route.setID(activity.getRouteID());
        route.setRouteName(activity.getRouteName());
        RouteDetailsFragment frDetails = new RouteDetailsFragment();
        frDetails.setRoute(route);
        WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-route-details", true);
    }

}
