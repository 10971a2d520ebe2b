/*
 * Shows a friends screen with two inner tabs, my friends and search riders. Each tab replaces the
 * child fragment in friends_realtabcontent and hands it this fragment as its back-reference.
 * setButtonSelected marks the chosen tab active and records it in state, and the click listeners
 * check state so that tapping the active tab does nothing. Resume and options-menu calls are
 * passed on to whichever child is in the container at the time.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;

/**
 * The friends tab: two inner tabs (my friends, search riders) that swap a child fragment into
 * friends_realtabcontent. Both children get this fragment as their back-reference. Tapping the
 * tab that is already active does nothing.
 */
public class MainFriendsFragment extends BaseFragment {

	/**
	 * The two inner tabs. state holds the tab whose child was last swapped in, and it stays null
	 * until showMyFriends runs in onViewCreated.
	 */
	public enum MainFriendsFragmentState {
		MainFriendsFragmentStateMyFriends, MainFriendsFragmentStateSearch
	}

	private LinearLayout rbMyFriends = null;
	private LinearLayout rbSearchUsers = null;
	private TextView tvMyFriends = null;
	private TextView tvSearchUsers = null;
	private ImageView ivSearchUsers = null;
	/**
	 * Read by both click listeners to skip reloading the tab that is already shown.
	 */
	private MainFriendsFragmentState state;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_friends, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rbMyFriends = (LinearLayout) view.findViewById(R.id.rbMyFriends);
		rbSearchUsers = (LinearLayout) view.findViewById(R.id.rbSearchUsers);
		tvMyFriends = (TextView) view.findViewById(R.id.tvMyFriends);
		tvSearchUsers = (TextView) view.findViewById(R.id.tvSearchUsers);
		ivSearchUsers = (ImageView) view.findViewById(R.id.ivSearchUsers);

		// Start with my friends
		showMyFriends();

		// The first tab is shown before the listeners are set, so state already holds my friends
		// by the time a tap can arrive.
		rbMyFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFriendsFragmentState.MainFriendsFragmentStateMyFriends) {
					showMyFriends();
				}
			}
		});

		rbSearchUsers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainFriendsFragmentState.MainFriendsFragmentStateSearch) {
					// The tab is marked before the transaction, so state changes even if the swap
					// is still pending. The new child gets its back-reference before it is handed
					// to FragmentTransition.
					setButtonSelected(MainFriendsFragmentState.MainFriendsFragmentStateSearch);
					UsersSearchFragment fr = new UsersSearchFragment();
					fr.setMainFriendsFr(MainFriendsFragment.this);
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.friends_realtabcontent, fr, "fragment-users-search", false);
				}
			}
		});
	}

	/**
	 * Passes the resume on to the child in friends_realtabcontent.
	 */
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// The child is looked up by container id, so whichever tab is active receives the call. An
		// empty container, or a child that is not a BaseFragment, is skipped.
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.friends_realtabcontent);
		if (frag != null && frag instanceof BaseFragment) {
			((BaseFragment) frag).onFragmentResume();
		}
	}

	@Override
	public void onShowOptionsMenu() {
		// Uses the same lookup as onFragmentResume, so the menu belongs to the active inner tab.
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.friends_realtabcontent);
		if (frag != null && frag instanceof BaseFragment) {
			((BaseFragment) frag).onShowOptionsMenu();
		}
	}

	/**
	 * A new FriendsFragment is created on every switch, rather than reusing the earlier child.
	 */
	private void showMyFriends() {
		setButtonSelected(MainFriendsFragmentState.MainFriendsFragmentStateMyFriends);
		FriendsFragment fr = new FriendsFragment();
		fr.setMainFriendsFr(this);
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.friends_realtabcontent, fr, "fragment-my-friends", false);
	}

	/**
	 * Both tabs swap background and text colour; the search tab also swaps its icon.
	 */
	private void setButtonSelected(MainFriendsFragmentState selected) {
		// Any value other than my friends, which here can only be search, takes the else branch.
		if (selected == MainFriendsFragmentState.MainFriendsFragmentStateMyFriends) {
			rbMyFriends.setBackgroundResource(R.drawable.boto_actividad_on);
			tvMyFriends.setTextColor(getResources().getColor(R.color.white));
			rbSearchUsers.setBackgroundResource(R.drawable.boto_actividad_off);
			tvSearchUsers.setTextColor(getResources().getColor(R.color.darkGray));
			ivSearchUsers.setImageResource(R.drawable.menu_off_buscar);
		} else {
			rbMyFriends.setBackgroundResource(R.drawable.boto_actividad_off);
			tvMyFriends.setTextColor(getResources().getColor(R.color.darkGray));
			rbSearchUsers.setBackgroundResource(R.drawable.boto_actividad_on);
			tvSearchUsers.setTextColor(getResources().getColor(R.color.white));
			ivSearchUsers.setImageResource(R.drawable.menu_on_buscar_lupa);
		}
		state = selected;
	}
}
