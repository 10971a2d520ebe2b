/*
 * Shows the profile section as a bar of five tab buttons over profile_realtabcontent, with a badge
 * that counts pending requests. onViewCreated binds the views, selects the activities tab,
 * attaches the click listeners and then calls redirectUser, which picks the first child fragment
 * from the goto flags set beforehand. Each click swaps in a new child fragment only when state
 * differs, and setButtonSelected repaints the buttons and records the state. loadRequests starts a
 * SyncHandlerGetRequests, syncDone stores its result in UserManagerWeRide, and
 * updateRequestsCounter refreshes this badge and the one in the fragment tagged fragment-main.
 */
package com.ixtevo.weride.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetRequests;

public class MainProfileFragment extends BaseFragment implements SyncHandlerDelegate {

	public enum MainProfileFragmentState {
		MainProfileFragmentStateHome, MainProfileFragmentStateWeShop, MainProfileFragmentStateActivity, MainProfileFragmentStateRequests, MainProfileFragmentStateSettings
	}

	/**
	 * Only the views that setImageChecked or updateRequestsCounter touch are kept as fields; the
	 * tab buttons stay local to onViewCreated.
	 */
	private TextView tvActividades = null;
	private ImageView ivWeShop = null;
	private ImageView ivSolicitudes = null;
	private ImageView ivConfig = null;
	private ImageView ivProfile = null;
	private View activities_BG = null;
	private TextView tvNotReaded = null;
	/**
	 * Current fetch of pending requests. syncDone compares each finished handler with this field
	 * by identity, so only this handler's result updates the stored requests.
	 */
	private SyncHandlerGetRequests handlerGetRequests = null;
	/**
	 * Selected tab. Only setButtonSelected writes it; the click listeners and onFragmentResume
	 * read it.
	 */
	private MainProfileFragmentState state;
	/**
	 * redirectUser reads these flags when the view is created, so they must be set before then.
	 * The first true flag wins, in this order: share, user data, requests, WeShop.
	 */
	private boolean goto_share_social = false;
	private boolean goto_user_data = false;
	private boolean goto_requests = false;
	private boolean gotoWeShop = false;

	boolean isGoto_share_social() {
		return goto_share_social;
	}

	public void setGoto_share_social(boolean goto_share_social) {
		this.goto_share_social = goto_share_social;
	}

	boolean isGoto_user_data() {
		return goto_user_data;
	}

	public void setGoto_user_data(boolean goto_user_data) {
		this.goto_user_data = goto_user_data;
	}

	boolean isGoto_requests() {
		return goto_requests;
	}

	public void setGoto_requests(boolean goto_requests) {
		this.goto_requests = goto_requests;
	}

	public boolean isGotoWeShop() {
		return gotoWeShop;
	}

	public void setGotoWeShop(boolean gotoWeShop) {
		this.gotoWeShop = gotoWeShop;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		LinearLayout rbActividades = (LinearLayout) view.findViewById(R.id.rbActividades);
		LinearLayout rbWeShop = (LinearLayout) view.findViewById(R.id.rbWeShop);
		LinearLayout rbSolicitudes = (LinearLayout) view.findViewById(R.id.rbSolicitudes);
		LinearLayout rbConfig = (LinearLayout) view.findViewById(R.id.rbConfig);
		LinearLayout rbProfile = (LinearLayout) view.findViewById(R.id.rbProfile);
		activities_BG = view.findViewById(R.id.activity_bg_view);
		tvActividades = (TextView) view.findViewById(R.id.tvActividades);
		ivWeShop = (ImageView) view.findViewById(R.id.ivWeShop);
		ivSolicitudes = (ImageView) view.findViewById(R.id.ivSolicitudes);
		ivConfig = (ImageView) view.findViewById(R.id.ivConfig);
		ivProfile = (ImageView) view.findViewById(R.id.ivProfile);
		tvNotReaded = (TextView) view.findViewById(R.id.tvNotReaded);

		// A new handler is built for each view. syncDone sets the field to null after the first
		// completion while the fragment is added, and loadRequests then builds a new one.
		handlerGetRequests = new SyncHandlerGetRequests(getActivity(), this);

		// Set UI
		setButtonSelected(2);

		// OnClick listeners
		rbProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainProfileFragmentState.MainProfileFragmentStateHome) {
					setButtonSelected(0);
					// The home tab shows the current user's details. They are built from the id
					// and name held in Globals, not loaded here.
					User user = new User();
					user.setUserID(Globals.getUserID());
					user.setUserName(Globals.getUserName());
					UserDetailsFragment frDetails = new UserDetailsFragment();
					frDetails.setUser(user);
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, frDetails, "fragment-user-details",
							false);
				}
			}
		});

		rbWeShop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainProfileFragmentState.MainProfileFragmentStateWeShop) {
					setButtonSelected(1);
					WeShopFragment fr = new WeShopFragment();
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, fr, "fragment-weshop", false);
				}
			}
		});

		rbActividades.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainProfileFragmentState.MainProfileFragmentStateActivity) {
					setButtonSelected(2);
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, new ActivitiesFragment(),
							"fragment-activities", false);
				}
			}
		});

		rbSolicitudes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainProfileFragmentState.MainProfileFragmentStateRequests) {
					setButtonSelected(3);
					RequestsFragment fr = new RequestsFragment();
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, fr, "fragment-requests", false);
				}
			}
		});

		rbConfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainProfileFragmentState.MainProfileFragmentStateSettings) {
					setButtonSelected(4);
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, new ProfileMenusFragment(),
							"fragment-profile-menus", false);
				}
			}
		});

		// Redirect user
		redirectUser();

		// The button is hidden after redirectUser has run, so a WeShop redirect still opens the
		// shop while its button is invisible. INVISIBLE keeps the button's space in the bar.
		if (!Globals.isComercialCountry())
			rbWeShop.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The badge is recomputed on every resume from the count already stored in
		// UserManagerWeRide; no request is started here.
		updateRequestsCounter();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Of the five tabs, only settings logs a screen view on fragment resume.
		if (state == MainProfileFragmentState.MainProfileFragmentStateSettings) {
			WRAnalytics.trackScreenView("And_Settings");
		}
	}

	/**
	 * Nothing here clears the goto flags, so a recreated view takes the same redirect again. The
	 * share and user-data branches leave the activities button selected from onViewCreated, while
	 * the requests and WeShop branches select their own button. With no flag set, the activities
	 * list is shown.
	 */
	private void redirectUser() {
		User user = new User();
		user.setUserID(Globals.getUserID());
		user.setUserName(Globals.getUserName());

		if (isGoto_share_social()) {
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, new ProfileShareFragment(),
					"fragment-profile-compartir", false);
		} else if (isGoto_user_data()) {
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, new ProfileUserDataFragment(),
					"fragment-profile-mis-datos", false);
		} else if (isGoto_requests()) {
			setButtonSelected(3);
			RequestsFragment fr = new RequestsFragment();
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, fr, "fragment-requests", false);
		} else if (isGotoWeShop()) {
			setButtonSelected(1);
			WeShopFragment fr = new WeShopFragment();
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, fr, "fragment-weshop", false);
		} else {
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.profile_realtabcontent, new ActivitiesFragment(), "fragment-activities",
					false);
		}
	}

	/**
	 * Index order is 0 home, 1 WeShop, 2 activities, 3 requests, 4 settings; other indices change
	 * nothing. setImageChecked here does not uncheck the other buttons, so this method alone keeps
	 * a single tab lit.
	 */
	public void setButtonSelected(int idx) {
		switch (idx) {
		case 0:
			setImageChecked(0, true);
			setImageChecked(1, false);
			setImageChecked(2, false);
			setImageChecked(3, false);
			setImageChecked(4, false);
			state = MainProfileFragmentState.MainProfileFragmentStateHome;
			break;
		case 1:
			setImageChecked(0, false);
			setImageChecked(1, true);
			setImageChecked(2, false);
			setImageChecked(3, false);
			setImageChecked(4, false);

			state = MainProfileFragmentState.MainProfileFragmentStateWeShop;

			break;
		case 2:
			setImageChecked(0, false);
			setImageChecked(1, false);
			setImageChecked(2, true);
			setImageChecked(3, false);
			setImageChecked(4, false);

			state = MainProfileFragmentState.MainProfileFragmentStateActivity;
			break;
		case 3:
			setImageChecked(0, false);
			setImageChecked(1, false);
			setImageChecked(2, false);
			setImageChecked(3, true);
			setImageChecked(4, false);

			state = MainProfileFragmentState.MainProfileFragmentStateRequests;
			break;
		case 4:
			setImageChecked(0, false);
			setImageChecked(1, false);
			setImageChecked(2, false);
			setImageChecked(3, false);
			setImageChecked(4, true);

			state = MainProfileFragmentState.MainProfileFragmentStateSettings;
			break;
		default:
			break;
		}
	}

	private void setImageChecked(int idx, boolean checked) {
		switch (idx) {
		case 0:
			if (checked) {
				ivProfile.setImageResource(R.drawable.home_on);
			} else {
				ivProfile.setImageResource(R.drawable.home_off);
			}
			break;
		case 1:
			if (checked) {
				ivWeShop.setImageResource(R.drawable.weshop_on);
			} else {
				ivWeShop.setImageResource(R.drawable.weshop_off);
			}
			break;
		case 2:
			if (checked) {
				// The activities tab is text over a background view, not an icon. Selecting it
				// shows the background and colours the text.
				tvActividades.setTextColor(getResources().getColor(R.color.WRBlue));
				activities_BG.setVisibility(View.VISIBLE);
			} else {
				tvActividades.setTextColor(Color.GRAY);
				activities_BG.setVisibility(View.INVISIBLE);
			}
			break;
		case 3:
			if (checked) {
				ivSolicitudes.setImageResource(R.drawable.requests_on);
			} else {
				ivSolicitudes.setImageResource(R.drawable.requests_off);
			}
			break;
		case 4:
			if (checked) {
				ivConfig.setImageResource(R.drawable.settings_on);
			} else {
				ivConfig.setImageResource(R.drawable.settings_off);
			}
			break;
		default:
			break;
		}
	}

	public void updateRequestsCounter() {
		// Example: with three stored pending requests the badge shows 3. With zero it is set to
		// GONE and takes no space.
		int pendingRequests = UserManagerWeRide.getInstance().getPendingRequests().size();
		if (pendingRequests > 0) {
			tvNotReaded.setVisibility(View.VISIBLE);
			tvNotReaded.setText(String.valueOf(pendingRequests));
		} else {
			tvNotReaded.setVisibility(View.GONE);
		}

		// Update main counter
		MainFragment fr = (MainFragment) getActivity().getSupportFragmentManager().findFragmentByTag("fragment-main");
		if (fr != null) {
			fr.updateRequestsCounter();
		}
	}

	@Override
	public void onShowOptionsMenu() {
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.profile_realtabcontent);
		if (frag != null && frag instanceof BaseFragment) {
			((BaseFragment) frag).onShowOptionsMenu();
		}
	}

	public void jumpToTab(int radioButtonResId) {
		View rb = getView().findViewById(radioButtonResId);
		if (rb != null) {
			rb.performClick();
		}
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive while the fragment is not added are dropped entirely, including the
		// error dialog and the handler reset below.
		if (isAdded()) {
			if (success) {
				// Successful request
				if (handler == handlerGetRequests) {
					// Update requests
					UserManagerWeRide.getInstance().setPendingRequests(handlerGetRequests.getRequests());

					// Update requests notification
					updateRequestsCounter();
				}
			} else if (!handler.getCancelled()) {
				// A failure that was not cancelled shows the handler's own message when it is
				// non-empty, and the generic connection error otherwise. This holds for any
				// handler, not just the requests one.
				if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
					Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
				} else {
					Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
				}
			}

			// Clearing the field makes the next loadRequests build a new handler instead of
			// restarting the finished one.
			if (handler == handlerGetRequests) {
				handlerGetRequests = null;
			}
		}
	}

	public void loadRequests() {
		// A handler that has not completed, such as the one built in onViewCreated, is reused, and
		// start is called on it in either case.
		if (handlerGetRequests == null) {
			handlerGetRequests = new SyncHandlerGetRequests(getActivity(), this);
		}
		handlerGetRequests.start();
	}
}
