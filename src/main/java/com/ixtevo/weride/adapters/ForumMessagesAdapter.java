/*
 * Binds ChatMessage items to forum message rows and turns taps on a row into navigation to user or
 * route detail screens. getView reuses recycled rows through a ViewHolder and fills in author,
 * avatar, text and date. It then shows an attached image section, a route section or both,
 * depending on the message type. The click listeners capture the message bound in that call.
 * viewRoute and viewUser build minimal Route or User objects and hand them to a detail fragment
 * through WRUtils.FragmentTransition. Both methods cast the adapter's context to BaseActivity, so
 * the adapter must be created with such an activity.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.fragments.GroupDetailsFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.fragments.UserDetailsFragment;
import com.ixtevo.weride.obj.ChatMessage;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.User;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ForumMessagesAdapter extends ArrayAdapter<ChatMessage> {
	private Group group;

	public ForumMessagesAdapter(Context context) {
		super(context, R.layout.list_item_forum_message);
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
			v = vi.inflate(R.layout.list_item_forum_message, parent, false);
			h = new ViewHolder();
			h.loadView(v);
			v.setTag(h);
		} else {
			h = (ViewHolder) v.getTag();
		}

		final ChatMessage chatMessage = getItem(position);
		// The avatar is cleared first, so a recycled row does not show the previous author's
		// picture while the new one loads.
		h.ivFoto.setImageResource(R.drawable.transparent);
		String imageUrl = "";
		h.tvName.setText(chatMessage.getUserName());
		if (chatMessage.getUserPicture().length() > 0)
			imageUrl = chatMessage.getUserPicture();
		// imageUrl stays "" unless the message has a non-empty picture. In that case any pending
		// load into this view is cancelled and the default user avatar is shown.
		if (imageUrl.length() > 0)
			Picasso.with(getContext()).load(imageUrl).placeholder(R.drawable.loading_image).into(h.ivFoto);
		else {
			Picasso.with(getContext()).cancelRequest(h.ivFoto);
			h.ivFoto.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ico_avatar_usuario2));
		}
		
		h.tvMessage.setText(chatMessage.getMessage());
		
		// A new formatter is built for each row and follows the device locale. It produces
		// day/month/four-digit year, followed by a space.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		h.tvDate.setText(String.format("%s ", sdf.format(chatMessage.getModified())));
		
		// Both optional sections start hidden on every bind, so a recycled row only shows the
		// sections this message needs.
		h.lMessageImage.setVisibility(View.GONE);
		h.lMessageRoute.setVisibility(View.GONE);
		// Types 2 and 4 carry an image, and type 4 also enters the route branch below, so it shows
		// both sections. Tapping the image passes its URL to Globals.showImage.
		if ((chatMessage.getMessageType() == 2 || chatMessage.getMessageType() == 4) && chatMessage.getPicture().length() > 0) {
			h.lMessageImage.setVisibility(View.VISIBLE);
			h.ivMessageImage.setImageResource(R.drawable.transparent);
			if (chatMessage.getPicture() != null && chatMessage.getPicture().length() > 0) {
				final String url_image = chatMessage.getPicture();
				Picasso.with(getContext()).load(url_image).placeholder(R.drawable.loading_image).error(R.drawable.error_image).into(h.ivMessageImage);
				h.ivMessageImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Globals.showImage((BaseActivity)getContext(), url_image);
					}
				});
			}
		}
		if (chatMessage.getMessageType() == 1 || chatMessage.getMessageType() == 4) {
			h.lMessageRoute.setVisibility(View.VISIBLE);
			h.tvRouteName.setText(chatMessage.getRouteName());
			// Route time and distance arrive as strings. An empty string leaves the value at 0,
			// while non-numeric text makes Integer.parseInt throw NumberFormatException.
			int time = 0;
			int distance = 0;
			if (chatMessage.getRouteTime().length() > 0)
				time = Integer.parseInt(chatMessage.getRouteTime());
			h.tvRouteTime.setText(Globals.formatTime(time));
			if (chatMessage.getRouteDistance().length() > 0)
				distance = Integer.parseInt(chatMessage.getRouteDistance());
			h.tvRouteDistance.setText(Globals.formatDistance(getContext(), distance));
			h.tvRouteCategory.setText(chatMessage.getRouteCategory());
			h.tvRouteCategory.setText(Globals.getCategoryDescription(getContext(), chatMessage.getRouteCategory()));
			// The category is parsed as an integer to pick the background. An empty category
			// leaves the background from the layout or from a recycled row.
			if (chatMessage.getRouteCategory().length() > 0) {
				h.tvRouteCategory.setBackgroundResource(Globals.getCategoryChatMessageListRouteBgResId(Integer.parseInt(chatMessage.getRouteCategory())));
			}
		}

		h.btnRouteButton.setTag(position);
		
		// The route section and the route button open the same screen. Both listeners are replaced
		// on every bind, so they always use the current message's route ID and name.
		h.lMessageRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewRoute(chatMessage.getRefID(), chatMessage.getRouteName());
			}
		});
		h.btnRouteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewRoute(chatMessage.getRefID(), chatMessage.getRouteName());
			}
		});
		
		// Tapping the author's avatar opens that user's details, using only the user's ID and
		// name.
		h.ivFoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewUser(chatMessage.getUserID(), chatMessage.getUserName());
			}
		});
		
		
		Globals.TextViewLinkUrls(getContext(), h.tvMessage, chatMessage.getMessage());
		
		return v;
	}

	private void viewGroup() {
		GroupDetailsFragment frDetails = new GroupDetailsFragment();
		frDetails.setGroup(group);
		WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-user-details", true);
	}

	/**
	 * Builds a Route holding only ID and name and shows RouteDetailsFragment in R.id.container
	 * under the tag "fragment-route-details".
	 */
	void viewRoute(String routeID, String routeName) {
		Route route = new Route();
		route.setID(routeID);
		route.setRouteName(routeName);
		RouteDetailsFragment frDetails = new RouteDetailsFragment();
		frDetails.setRoute(route);
		WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-route-details", true);
	}

	/**
	 * Works like viewRoute but for a user, under the tag "fragment-user-details".
	 */
	private void viewUser(String userID, String userName) {
		User user = new User();
		user.setUserID(userID);
		user.setUserName(userName);
		UserDetailsFragment frDetails = new UserDetailsFragment();
		frDetails.setUser(user);
		WRUtils.FragmentTransition((BaseActivity) getContext(), R.id.container, frDetails, "fragment-user-details", true);
	}

	/*
	 * 
	 * Implementem el patro View Holder, i aixi no probocar "stuttering"
	 */
	private class ViewHolder {
		public ImageView ivFoto;
		public TextView tvName;
		public TextView tvDate;
		public TextView tvMessage;
		private View lMessageImage = null;
		public ImageView ivMessageImage;
		private View lMessageRoute = null;
		public TextView tvRouteName;
		public TextView tvRouteTime;
		public TextView tvRouteDistance;
		public TextView tvRouteCategory;
		private ImageButton btnRouteButton = null;

		/**
		 * Runs once per inflated row. Every ID must exist in list_item_forum_message, because
		 * getView uses all of these fields.
		 */
		private void loadView(View v) {
			this.ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
			this.tvName = (TextView) v.findViewById(R.id.tvName);
			this.tvDate = (TextView) v.findViewById(R.id.tvDate);
			this.tvMessage = (TextView) v.findViewById(R.id.tvMessage);
			this.lMessageImage = v.findViewById(R.id.lMessageImage);
			this.ivMessageImage = (ImageView) v.findViewById(R.id.ivMessageImage);
			this.lMessageRoute = v.findViewById(R.id.lMessageRoute);
			this.tvRouteName = (TextView) v.findViewById(R.id.tvRouteName);
			this.tvRouteTime = (TextView) v.findViewById(R.id.tvRouteTime);
			this.tvRouteDistance = (TextView) v.findViewById(R.id.tvRouteDistance);
			this.tvRouteCategory = (TextView) v.findViewById(R.id.tvRouteCategory);
			this.btnRouteButton = (ImageButton) v.findViewById(R.id.btnRouteImage);

		}
	}

}
