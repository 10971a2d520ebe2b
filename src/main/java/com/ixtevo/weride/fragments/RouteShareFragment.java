/*
 * Shows the summary of one route (name, time, distance and category) and offers five ways to share
 * it: with a friend or private group through a server sync, or through Facebook, Twitter or an
 * email chooser. The friend and group buttons push a selection fragment that reports back through
 * onValueSelected, which configures and starts a reused SyncHandlerShareRoute and shows a spinner
 * that syncDone later dismisses. The social buttons build texts and links from the route ID and
 * hand them to WRSocialNetworkManager, whose results come back through the SocialNetworkListener
 * callbacks. setRoute must be called before the view is created, because onViewCreated and every
 * share action read the route without a null check.
 */
package com.ixtevo.weride.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.FacebookData;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerShareRoute;

import java.util.List;
import java.util.concurrent.CancellationException;

public class RouteShareFragment extends BaseFragment implements
		SyncHandlerDelegate, OnValueSelectedListener, SocialNetworkListener {

	/**
	 * Must be set through setRoute before the fragment's view is created, since onViewCreated
	 * dereferences it immediately.
	 */
	private Route route = null;
	private RelativeLayout lMail = null;
	/**
	 * Created lazily on the first friend or group pick and reused for later shares; syncDone
	 * compares against it to tell this share's result apart and drops it when a run was cancelled.
	 */
	private SyncHandlerShareRoute handlerShare = null;
	/**
	 * Shown while a friend or group share is sending and dismissed and cleared by syncDone.
	 */
	private ProgressDialog progessDialog = null;
	private boolean shareMail = false;
	private boolean shareInstagram = false;

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route value) {
		route = value;
	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Route-share");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_route_share, container,
				false);
		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Button btnShareFriend = (Button) view
				.findViewById(R.id.btnShareFriend);

		Button btnShareGroup = (Button) view.findViewById(R.id.btnShareGroup);

		Button facebookButton = (Button) view
				.findViewById(R.id.FacebookButton);

		Button twitterButton = (Button) view.findViewById(R.id.TwitterButton);

		Button mailButton = (Button) view.findViewById(R.id.EmailButton);

		TextView tvRouteName = (TextView) view.findViewById(R.id.tvRouteName);
		TextView tvRouteDistance = (TextView) view
				.findViewById(R.id.tvRouteDistance);
		TextView tvRouteTime = (TextView) view.findViewById(R.id.tvRouteTime);
		TextView tvRouteCategory = (TextView) view
				.findViewById(R.id.tvRouteCategory);

		// Fills the summary labels: time and distance are formatted by Globals, and the route type
		// picks both the category text and its background resource.
		tvRouteName.setText(route.getRouteName());
		tvRouteTime.setText(Globals.formatTime(route.getTotalTime()));
		tvRouteDistance.setText(Globals.formatDistance(getActivity(),
				route.getTotalMeters()));
		tvRouteCategory.setText(Globals.getCategoryDescription(getActivity(),
				route.getRouteType()));

		tvRouteCategory.setBackgroundResource(Globals
				.getCategoryChatMessageListRouteBgResId(route.getRouteType()));

		btnShareFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareFriend();
			}
		});

		btnShareGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareGroup();
			}
		});

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareFacebook();
			}
		});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareTwitter();
			}
		});

		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareMail();
			}
		});

		// Relaxes the current thread's StrictMode policy with permitAll on API levels above 9.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
					.build();
			StrictMode.setThreadPolicy(policy);
		}
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {

		// A result that arrives after the fragment is detached is ignored, because getActivity
		// would be unavailable for the toast or dialog.
		if (!isAdded()) {
			return;
		}

		// Success toasts only for the share handler; a non-cancelled failure shows the handler's
		// own message, or the generic connection error when that message is null or empty; a
		// cancelled run just forgets the handler so the next pick builds a new one.
		if (success) {
			if (handler == handlerShare) {
				Toast.makeText(getActivity(), R.string.shareRouteRouteShared,
						Toast.LENGTH_SHORT).show();
			}
		} else if (!handler.getCancelled()) {
			if (handler.getErrorMessage() != null
					&& handler.getErrorMessage().length() > 0) {
				Globals.showDialog(getActivity(), R.string.error,
						handler.getErrorMessage());
			} else {
				Globals.showDialog(getActivity(), R.string.error,
						R.string.connectionErrorMsg);
			}
		} else {
			if (handler == handlerShare) {
				handlerShare = null;
			}
		}

		// Runs for success, failure and cancellation alike, so the sending spinner is closed
		// whatever the outcome.
		if (progessDialog != null) {
			progessDialog.dismiss();
			progessDialog = null;
		}

	}

	@Override
	public void onValueSelected(Object value) {

		// A User target clears the group ID and a Group target clears the user ID, both set to the
		// empty string, so the reused handler never keeps the previous share's other target.
		if (value instanceof User) {

			if (handlerShare == null) {
				handlerShare = new SyncHandlerShareRoute(getActivity(), this);
			}

			progessDialog = Globals.showDialogWithSpinner(getActivity(),
					R.string.sending);

			handlerShare.setGroupID("");
			handlerShare.setRouteID(route.getID());
			handlerShare.setToUserID(((User) value).getUserID());
			handlerShare.start();

			// Pops the most recent back-stack entry right after starting the send, without waiting
			// for the result, which syncDone reports later.
			getActivity().getSupportFragmentManager().popBackStack();

		} else if (value instanceof Group) {

			if (handlerShare == null) {
				handlerShare = new SyncHandlerShareRoute(getActivity(), this);
			}

			progessDialog = Globals.showDialogWithSpinner(getActivity(),
					R.string.sending);

			handlerShare.setToUserID("");
			handlerShare.setRouteID(route.getID());
			handlerShare.setGroupID(((Group) value).getGroupID());
			handlerShare.start();

			getActivity().getSupportFragmentManager().popBackStack();
		}

	}

	/**
	 * Pushes the friend picker with this fragment as its listener, so the chosen User comes back
	 * through onValueSelected.
	 */
	void ShareFriend() {

		SelectFriendFragment fr = new SelectFriendFragment();
		fr.setListener(this);
		WRUtils.FragmentTransition((BaseActivity) getActivity(),
				R.id.container, fr, "fragment-select-friend", true);
	}

	// Grups
	void ShareGroup() {

		SelectGroupFragment fr = new SelectGroupFragment();
		// Restricts the picker to private groups; the chosen Group comes back through
		// onValueSelected.
		fr.setOnlyPrivateGroups(true);
		fr.setListener(this);
		WRUtils.FragmentTransition((BaseActivity) getActivity(),
				R.id.container, fr, "fragment-select-group", true);
	}

	void ShareFacebook() {

		// The image and page links embed the route ID through %s, so a route whose ID is 42 yields
		// links ending in 42.
		String image = String.format(
				"http://rideshare.example/app/route_image.php?id=%s",
				route.getID());
		String url = String.format("http://webapp.rideshare.example/routes/%s",
				route.getID());
		String title = String.format(getResources().getString(
				R.string.shareRouteFacebookTitle), route.getRouteName());
		// The description format takes three arguments in order: the current user's name, the
		// route name and the site address.
		String description = String.format(getResources().getString(
				R.string.shareRouteFacebookDescription), UserManagerWeRide
				.getInstance().getUser_2().getUserName(), route.getRouteName(),
				"http://www.rideshare.example");

		// The result arrives later through onFacebookShareFinished or
		// onFacebookShareFinishedError.
		WRSocialNetworkManager.getInstance().shareOnFacebook(getActivity(),
				title, url, image, description, this);

	}

	void ShareTwitter() {

		String imageUrl = String.format(
				"http://rideshare.example/app/route_image.php?id=%s",
				route.getID());
		String url = String.format("http://webapp.rideshare.example/routes/%s",
				route.getID());
		// The Twitter message format takes the route name followed by the route page link.
		String text = String.format(
				getResources().getString(R.string.shareRouteTwitterMessage),
				route.getRouteName(), url);

		WRSocialNetworkManager.getInstance().shareOnTwitter(getActivity(),
				text, imageUrl, url);

	}

	void ShareMail() {

		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		i.setType("message/rfc822");

		// The body format takes the user name from Globals, the route name and the route page link
		// built from the route ID.
		String body = String.format(
				getResources().getString(R.string.shareRouteEmailBody),
				Globals.getUserName(), route.getRouteName(),
				String.format("http://webapp.rideshare.example/routes/%s",
						route.getID()));
		i.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				getResources().getString(R.string.shareRouteEmailSubject));
		i.putExtra(android.content.Intent.EXTRA_TEXT, body);

		// An ActivityNotFoundException from the chooser is caught and nothing is shown to the
		// user.
		try {
			startActivity(Intent.createChooser(i, getResources().getString(
					R.string.shareRouteEmailSubject)));
		} catch (ActivityNotFoundException ex) {
		}
	}

	/**
	 * Login and page callbacks are not used by this screen, so these overrides do nothing.
	 */
	@Override
	public void onFacebookLogged(FacebookData data) {

	}

	@Override
	public void onFacebookLoggedError(RuntimeException exception) {

	}

	@Override
	public void onGetFacebookUserPages(List<FacebookData> data) {

	}

	@Override
	public void onGetFacebookUserPagesError(RuntimeException exception) {

	}

	@Override
	public void onFacebookShareFinished() {
		Globals.showDialog(getActivity(), R.string.information,
				R.string.sharedCorrectly);
	}

	@Override
	public void onFacebookShareFinishedError(RuntimeException exception) {
		// A CancellationException produces no dialog; any other error shows the Facebook posting
		// alert.
		if (!(exception instanceof CancellationException)) {
			Globals.showDialog(getActivity(), R.string.alert,
					R.string.postOnFacebookErrorMsg);
		}
	}

	@Override
	public void onTwitterLogged(String accessToken, String username) {

	}

	@Override
	public void onTwitterLoggedError(RuntimeException exception) {
		// Only a Twitter login error is reported, as a long toast; the Twitter login callback
		// itself does nothing here.
		String text = getString(R.string.loginWithTwitterErrorMessage);
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onTwitterShare() {
		Globals.showDialog(getActivity(), R.string.information,
				R.string.sharedCorrectly);
	}

	@Override
	public void onTwitterShareError(RuntimeException exception) {
		// Every Twitter share error shows the same alert, whatever the exception type.
		Globals.showDialog(getActivity(), R.string.alert,
				R.string.postOnTwitterErrorMsg);

	}
}
