package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Request;

import java.util.ArrayList;

/**
 * The tab host shown after login, tagged "fragment-main" in R.id.container. Five tabs (routes,
 * groups, friends, WeChat, profile) swap their fragment into realtabcontent. The goto flags, set
 * by pushes and by the profile tip, choose the tab the next checkFlags opens; they are acted on
 * once and then cleared. The WeChat and profile tabs carry the unread chats and pending requests
 * badges.
 */
public class MainFragment extends BaseFragment {

	public enum MainFragmentState {
		MainFragmentStateRoutes, MainFragmentStateGroups, MainFragmentStateFriends, MainFragmentStateWeChat, MainFragmentStateProfile
	}

	private LinearLayout tabRoutes = null;
	private LinearLayout tabGroups = null;
	private LinearLayout tabFriends = null;
	private LinearLayout tabWeChat = null;
	private LinearLayout tabProfile = null;
	private TextView tvRoutes = null;
	private TextView tvGroups = null;
	private TextView tvFriends = null;
	private TextView tvWeChat = null;
	private TextView tvProfile = null;
	private TextView tvChatsBadge = null;
	private TextView tvRequestsBadge = null;
	private MainFragmentState state;
	/**
	 * True between onViewCreated and onDestroyView, while the tabs can be switched.
	 */
	private boolean created = false;

	private boolean gotoProfile = false;
	private boolean gotoProfileRequests = false;
	private boolean gotoProfileUserData = false;
	private boolean gotoWeChat = false;
	private boolean gotoWeShop = false;
	private String weChatID = "";

	public boolean isCreated() {
		return created;
	}

	public void setGotoProfile(boolean gotoProfile) {
		this.gotoProfile = gotoProfile;
	}

	public void setGotoProfileRequests(boolean gotoProfileRequests) {
		this.gotoProfileRequests = gotoProfileRequests;
	}

	public void setGotoProfileUserData(boolean gotoProfileUserData) {
		this.gotoProfileUserData = gotoProfileUserData;
	}

	public void setGotoWeChat(boolean gotoWeChat) {
		this.gotoWeChat = gotoWeChat;
	}

	public void setGotoWeShop(boolean gotoWeShop) {
		this.gotoWeShop = gotoWeShop;
	}

	/**
	 * The chat the WeChat tab opens with when gotoWeChat is set; empty opens only the list.
	 */
	public void setWeChatID(String weChatID) {
		this.weChatID = weChatID;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tabRoutes = (LinearLayout) view.findViewById(R.id.tabRoutes);
		tabGroups = (LinearLayout) view.findViewById(R.id.tabGroups);
		tabFriends = (LinearLayout) view.findViewById(R.id.tabFriends);
		tabWeChat = (LinearLayout) view.findViewById(R.id.tabWeChat);
		tabProfile = (LinearLayout) view.findViewById(R.id.tabProfile);
		tvRoutes = (TextView) view.findViewById(R.id.tvRoutes);
		tvGroups = (TextView) view.findViewById(R.id.tvGroupsTab);
		tvFriends = (TextView) view.findViewById(R.id.tvFriends);
		tvWeChat = (TextView) view.findViewById(R.id.tvWeChat);
		tvProfile = (TextView) view.findViewById(R.id.tvProfileTab);
		tvChatsBadge = (TextView) view.findViewById(R.id.tvChatsBadge);
		tvRequestsBadge = (TextView) view.findViewById(R.id.tvRequestsBadge);

		// OnClick listeners. Tapping the tab that is already active does nothing.
		tabRoutes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFragmentState.MainFragmentStateRoutes) {
					showRoutes();
				}
			}
		});

		tabGroups.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFragmentState.MainFragmentStateGroups) {
					showGroups();
				}
			}
		});

		tabFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFragmentState.MainFragmentStateFriends) {
					showFriends();
				}
			}
		});

		tabWeChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFragmentState.MainFragmentStateWeChat) {
					showWeChat(new ChatsFragment());
				}
			}
		});

		tabProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFragmentState.MainFragmentStateProfile) {
					showProfile(new MainProfileFragment());
				}
			}
		});

		created = true;

		// A flag set before the view existed picks the first tab; otherwise it is Routes.
		if (hasFlags()) {
			checkFlags();
		} else {
			showRoutes();
		}

		updateRequestsCounter();
		updateNonReadChatMessagesCounter();
	}

	@Override
	public void onDestroyView() {
		created = false;
		super.onDestroyView();
	}

	/**
	 * The badges are redrawn from the counts the user manager keeps; nothing is fetched here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updateRequestsCounter();
		updateNonReadChatMessagesCounter();
	}

	/**
	 * Shown again after the screens above it were popped: the active tab gets the same call.
	 */
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		if (frag != null && frag instanceof BaseFragment) {
			((BaseFragment) frag).onFragmentResume();
		}
		updateRequestsCounter();
		updateNonReadChatMessagesCounter();
	}

	/**
	 * Forwards the options menu request to the fragment of the active tab.
	 */
	@Override
	public void onShowOptionsMenu() {
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		if (frag != null && frag instanceof BaseFragment) {
			((BaseFragment) frag).onShowOptionsMenu();
		}
	}

	private boolean hasFlags() {
		return gotoProfile || gotoProfileRequests || gotoProfileUserData || gotoWeChat || gotoWeShop;
	}

	/**
	 * Opens the tab the goto flags ask for, in the order requests, WeChat, WeShop, user data,
	 * profile, and clears them all. Needs the view (isCreated); without a flag it does nothing.
	 */
	public void checkFlags() {
		if (!created || getActivity() == null) {
			return;
		}

		if (gotoProfileRequests) {
			MainProfileFragment fr = new MainProfileFragment();
			fr.setGoto_requests(true);
			showProfile(fr);
		} else if (gotoWeChat) {
			ChatsFragment fr = new ChatsFragment();
			if (weChatID != null && weChatID.length() > 0) {
				fr.setChatID(weChatID);
			}
			showWeChat(fr);
		} else if (gotoWeShop) {
			MainProfileFragment fr = new MainProfileFragment();
			fr.setGotoWeShop(true);
			showProfile(fr);
		} else if (gotoProfileUserData) {
			MainProfileFragment fr = new MainProfileFragment();
			fr.setGoto_user_data(true);
			showProfile(fr);
		} else if (gotoProfile) {
			showProfile(new MainProfileFragment());
		}

		gotoProfile = false;
		gotoProfileRequests = false;
		gotoProfileUserData = false;
		gotoWeChat = false;
		gotoWeShop = false;
		weChatID = "";
	}

	private void showRoutes() {
		setButtonSelected(MainFragmentState.MainFragmentStateRoutes);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, new RoutesMenuFragment(), "fragment-routes-menu", false);
	}

	private void showGroups() {
		setButtonSelected(MainFragmentState.MainFragmentStateGroups);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, new MainGroupsFragment(), "fragment-main-groups", false);
	}

	private void showFriends() {
		setButtonSelected(MainFragmentState.MainFragmentStateFriends);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, new MainFriendsFragment(), "fragment-main-friends", false);
	}

	private void showWeChat(ChatsFragment fr) {
		setButtonSelected(MainFragmentState.MainFragmentStateWeChat);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, fr, "fragment-chats", false);
	}

	private void showProfile(MainProfileFragment fr) {
		setButtonSelected(MainFragmentState.MainFragmentStateProfile);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.realtabcontent, fr, "fragment-main-profile", false);
	}

	/**
	 * Marks the given tab active and the other four inactive, and records it in state.
	 */
	private void setButtonSelected(MainFragmentState selected) {
		setImageChecked(tabRoutes, tvRoutes, selected == MainFragmentState.MainFragmentStateRoutes);
		setImageChecked(tabGroups, tvGroups, selected == MainFragmentState.MainFragmentStateGroups);
		setImageChecked(tabFriends, tvFriends, selected == MainFragmentState.MainFragmentStateFriends);
		setImageChecked(tabWeChat, tvWeChat, selected == MainFragmentState.MainFragmentStateWeChat);
		setImageChecked(tabProfile, tvProfile, selected == MainFragmentState.MainFragmentStateProfile);
		state = selected;
	}

	private void setImageChecked(LinearLayout tab, TextView label, boolean checked) {
		if (checked) {
			tab.setBackgroundResource(R.drawable.boto_actividad_on);
			label.setTextColor(getResources().getColor(R.color.white));
		} else {
			tab.setBackgroundResource(R.drawable.boto_actividad_off);
			label.setTextColor(getResources().getColor(R.color.darkGray));
		}
	}

	/**
	 * Shows the number of pending requests on the profile tab, or hides the badge at zero. For
	 * example, 3 pending requests shows "3". Does nothing before the view exists.
	 */
	public void updateRequestsCounter() {
		if (tvRequestsBadge == null) {
			return;
		}
		ArrayList<Request> requests = UserManagerWeRide.getInstance(getActivity()).getPendingRequests();
		setBadge(tvRequestsBadge, requests != null ? requests.size() : 0);
	}

	/**
	 * Shows the number of unread chat messages on the WeChat tab, or hides the badge at zero.
	 */
	public void updateNonReadChatMessagesCounter() {
		if (tvChatsBadge == null) {
			return;
		}
		setBadge(tvChatsBadge, UserManagerWeRide.getInstance(getActivity()).getPendingChats());
	}

	private void setBadge(TextView badge, int count) {
		if (count > 0) {
			badge.setVisibility(View.VISIBLE);
			badge.setText(String.valueOf(count));
		} else {
			badge.setVisibility(View.GONE);
		}
	}
}
