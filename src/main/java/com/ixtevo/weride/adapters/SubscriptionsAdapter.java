/*
 * Builds the rows of a subscription list: row 0 is a header about the user's subscription state,
 * and every later row shows one SkuDetails item's title and price. Both the header and the product
 * rows read UserManagerWeRide's subscribed flag on each bind, so a subscribed user sees an
 * expiration date and greyed-out, non-clickable products. The two row types use separate layouts,
 * and the list recycles each type only into rows of that type.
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
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.SkuDetails;

import java.text.DateFormat;
import java.util.Date;

public class SubscriptionsAdapter extends ArrayAdapter<SkuDetails> {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_SUBSCRIPTION = 1;

	public SubscriptionsAdapter(Context context) {
		super(context, R.layout.list_item_subscription);
	}

	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, so a recycled convertView always has
		// the layout of the row it is reused for.
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		boolean enabled = true;
		int type = this.getItemViewType(position);
		// The literal 1 is TYPE_SUBSCRIPTION. The header is never selectable, and product rows
		// become unselectable once the user is subscribed.
		if ( type == 1 ) {
			enabled = !UserManagerWeRide.getInstance().isUserSuscribed();
		} else {
			enabled = false;
		}
		return enabled;
	}

	@Override
	public int getItemViewType(int position) {
		// The list position goes straight to getItem later, so item indexes match row indexes,
		// header row included.
		return position == 0 ? TYPE_HEADER : TYPE_SUBSCRIPTION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		int type = this.getItemViewType(position);

		// Only new views are inflated. A reused convertView already has the right layout because
		// recycling is split by view type.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if ( type == TYPE_HEADER ) {
				view = vi.inflate(R.layout.subscriptions_header, parent, false);
			} else {
				view = vi.inflate(R.layout.list_item_subscription, parent, false);
			}
		}

		// Every bind sets all header fields again, because a reused header may still show a
		// previous subscribed or unsubscribed state.
		if ( type == TYPE_HEADER ) {
			TextView title = (TextView) view.findViewById(R.id.subscriptionsTitleTextView);
			title.setText(getContext().getResources().getString(R.string.inAppPurchasesTableHeaderTitle));

			TextView description = (TextView) view.findViewById(R.id.subscriptionsDescriptionTextView);
			description.setText(getContext().getResources().getString(R.string.inAppPurchasesTableHeaderDescription));

			ImageView icon = (ImageView) view.findViewById(R.id.imageView);

			TextView expiration = (TextView) view.findViewById(R.id.subscriptionsExpirationDateTextView);
			if ( UserManagerWeRide.getInstance().isUserSuscribed() ) {
				// The date is formatted with the device's default locale date-time style and added
				// after the label text with one space.
				Date expirationDate = UserManagerWeRide.getInstance().getUser_2().getUserSubscriptionExpirationDate();
				String expirationText = getContext().getResources().getString(R.string.inAppPurchasesUserSubscribebLabelText)+" "+DateFormat.getDateTimeInstance().format(expirationDate);
				expiration.setText(expirationText);
				expiration.setVisibility(View.VISIBLE);

				icon.setImageResource(R.drawable.weride_icon_verified);
			} else {
				expiration.setVisibility(View.GONE);

				icon.setImageResource(R.drawable.weride_icon);
			}

		} else {

			SkuDetails sku = getItem(position);

			// The cut ends one character before the first "(", so the space before it is dropped
			// too. For "Monthly (App)", "(" is at index 8 and the result is substring(0, 7),
			// "Monthly".
			TextView subscriptionName = (TextView) view.findViewById(R.id.subscriptionNameTextView);
			// Strip the trailing " (App name)" part of the store title
			String title = sku.getTitle().substring(0, sku.getTitle().indexOf("(")-1);
			subscriptionName.setText(title);

			TextView subscriptionPrice = (TextView) view.findViewById(R.id.subscriptionPriceTextView);
			subscriptionPrice.setText(sku.getPrice());

			ImageView disclosure = (ImageView) view.findViewById(R.id.ivArrow);

			// The visibility is set in both branches so a recycled row doesn't keep the other
			// state's arrow.
			if ( UserManagerWeRide.getInstance().isUserSuscribed() ) {
				subscriptionName.setEnabled(false);
				disclosure.setVisibility(View.INVISIBLE);
			} else {
				subscriptionName.setEnabled(true);
				disclosure.setVisibility(View.VISIBLE);
			}

		}

		return view;
	}


}
