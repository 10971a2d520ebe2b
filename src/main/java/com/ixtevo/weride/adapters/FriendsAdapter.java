/*
 * Binds User items to rows in one of three layouts chosen by the hasChecks and hasArrows flags: a
 * checkbox layout, a friend layout with a favourite star, or a plain user layout. Each row shows
 * name, getMotoDesc text, country and avatar. Child views are looked up again on every bind
 * instead of being cached.
 */
package com.ixtevo.weride.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.obj.User;
import com.squareup.picasso.Picasso;

public class FriendsAdapter extends ArrayAdapter<User> {

	/**
	 * Only the four-argument constructor sets this. When true, favourited users get a star and a
	 * yellow background in the friend layout.
	 */
	private boolean isAppUserFriends = false;
	private boolean hasChecks = false;
	private boolean hasArrows = true;
	
	public FriendsAdapter(Context context, boolean hasChecks, boolean hasArrows) {
		super(context, getLayoutResId(hasChecks, hasArrows));
		this.hasChecks = hasChecks;
		this.hasArrows = hasArrows;
	}

	public FriendsAdapter(Context context, boolean hasChecks, boolean hasArrows, boolean isAppUser) {
		super(context, getLayoutResId(hasChecks, hasArrows));
		this.isAppUserFriends = isAppUser;
		this.hasChecks = hasChecks;
		this.hasArrows = hasArrows;
	}

	public boolean getHasChecks() {
		return hasChecks;
	}
	public void setHasChecks(boolean hasChecks) {
		this.hasChecks = hasChecks;
	}

	public boolean isHasArrows() {
		return hasArrows;
	}

	public void setHasArrows(boolean hasArrows) {
		this.hasArrows = hasArrows;
	}
	
	/**
	 * Static so it can be called inside super(...). Checks take priority over arrows: (true, any)
	 * gives list_item_user_check, (false, true) gives list_item_friend, and (false, false) gives
	 * list_item_user.
	 */
	private static int getLayoutResId(boolean hasChecks, boolean hasArrows) {
		return hasChecks ? R.layout.list_item_user_check : hasArrows ? R.layout.list_item_friend : R.layout.list_item_user;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(getLayoutResId(hasChecks, hasArrows), parent, false);
		}

		User cellUserData = getItem(position);

		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		tvName.setText(cellUserData.getUserName());

		TextView tvModel = (TextView) v.findViewById(R.id.tvModel);
		tvModel.setText(cellUserData.getMotoDesc());

		TextView tvLocation = (TextView) v.findViewById(R.id.tvLocation);
		tvLocation.setText(cellUserData.getCountry());

		ImageView ivFoto = (ImageView) v.findViewById(R.id.ivFoto);
		// The avatar is cleared first, so a recycled row does not show the previous user's picture
		// while the new one loads.
		ivFoto.setImageResource(R.drawable.transparent);

		// Only the friend layout holds ivEstrelleta and friendTot, so this block runs only for it.
		// Both branches reset the star and background of a recycled row.
		if (hasArrows && !hasChecks) {

			ImageView ivEstrelleta = (ImageView) v.findViewById(R.id.ivEstrelleta);
			RelativeLayout rLTot = (RelativeLayout) v.findViewById(R.id.friendTot);

			if (isAppUserFriends && cellUserData.isFavorited()) {
				ivEstrelleta.setVisibility(View.VISIBLE);
				rLTot.setBackgroundColor(getContext().getResources().getColor(R.color.favoriteYellow));
			} else {
				ivEstrelleta.setVisibility(View.GONE);
				rLTot.setBackgroundResource(R.drawable.list_item_silverbg);
			}
		}


		if (cellUserData.getPictureURL()!=null && cellUserData.getPictureURL().length()>0) {
			String url = cellUserData.getPictureURL();
			Picasso.with(getContext()).load(url).placeholder(R.drawable.loading_image).error(R.drawable.ico_avatar_usuario2).into(ivFoto);
		} else {
			// Cancelling a pending load keeps a late image from replacing the default avatar.
			Picasso.with(getContext()).cancelRequest(ivFoto);
			ivFoto.setImageResource(R.drawable.ico_avatar_usuario2);
		}

		// The check layout shows a checked or unchecked image based on the user's checked flag.
		if (hasChecks) {
			ImageView ivCheck = (ImageView) v.findViewById(R.id.ivCheck);
			if (cellUserData.getChecked())
				ivCheck.setImageResource(R.drawable.check_checked);
			else
				ivCheck.setImageResource(R.drawable.check_unchecked);
		}
			
		
		return v;
	}
}
