/*
 * Shows the groups section as a bar of four tab buttons above the groups_realtabcontent container,
 * and puts one child fragment into that container for each tab. Each click listener first checks
 * the state field. Only when a different tab is chosen does it call setButtonSelected, which
 * repaints the buttons and records the new state, and then pass a new child fragment to
 * WRUtils.FragmentTransition. onViewCreated binds the views, so setButtonSelected, setImageChecked
 * and jumpToTab need it to have run first.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;

import java.util.Locale;

public class MainGroupsFragment extends BaseFragment {

	/**
	 * Tab buttons, labels and icons stay null until onViewCreated binds them from the inflated
	 * layout.
	 */
	private LinearLayout rbGroups = null;
	private LinearLayout rbCreate = null;
	private LinearLayout rbSearch = null;
	private LinearLayout rbMap = null;
	private ImageView ivSearch = null;
	private ImageView ivMap = null;
	private TextView tvGroups = null;
	private TextView tvCreate = null;
	/**
	 * Selected tab. Only setButtonSelected writes it; the click listeners and onFragmentResume
	 * read it.
	 */
	private MainGroupsFragmentState state;

	/**
	 * One constant per tab, in the same order as indices 0 to 3 in setButtonSelected and
	 * setImageChecked.
	 */
	public enum MainGroupsFragmentState {
		MainGroupsFragmentStateMyGroups, MainGroupsFragmentStateCreateGroup, MainGroupsFragmentStateSearchGroups, MainGroupsFragmentStateGroupsMap
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_groups, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rbGroups = (LinearLayout) view.findViewById(R.id.rbGroups);
		rbCreate = (LinearLayout) view.findViewById(R.id.rbCreate);
		rbSearch = (LinearLayout) view.findViewById(R.id.rbSearch);
		rbMap = (LinearLayout) view.findViewById(R.id.rbMap);
		tvGroups = (TextView) view.findViewById(R.id.tvGroups);
		tvCreate = (TextView) view.findViewById(R.id.tvCreate);
		ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
		ivMap = (ImageView) view.findViewById(R.id.ivMap);

		// The labels are upper-cased in code with the device locale, instead of being shown as the
		// resource text is.
		tvGroups.setText(tvGroups.getText().toString().toUpperCase(Locale.getDefault()));
		tvCreate.setText(tvCreate.getText().toString().toUpperCase(Locale.getDefault()));
		tvCreate.setTextColor(getResources().getColor(R.color.darkGray));

		// Set UI
		setImageChecked(0, true);
		// The list tab is selected before its fragment is added, so state is MyGroups from the
		// start and a first tap on that tab does nothing.
		setButtonSelected(0);

		// Start with groups fragment
		GroupsFragment fr = new GroupsFragment();
		WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.groups_realtabcontent, fr, "fragment-groups", false);

		// OnClick listeners
		rbGroups.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the tab that is already selected keeps the current child fragment
				// instead of replacing it with a new one. The other three tabs have the same
				// check.
				if (state != MainGroupsFragmentState.MainGroupsFragmentStateMyGroups) {
					setButtonSelected(0);
					GroupsFragment fr = new GroupsFragment();
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.groups_realtabcontent, fr, "fragment-groups", false);
				}
			}
		});

		rbCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainGroupsFragmentState.MainGroupsFragmentStateCreateGroup) {
					setButtonSelected(1);
					GroupCreateFragment fr = new GroupCreateFragment();
					// Only the create screen gets a reference back to this fragment.
					fr.setMainGroupsFr(MainGroupsFragment.this);
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.groups_realtabcontent, fr, "fragment-group-create", false);
				}
			}
		});

		rbSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainGroupsFragmentState.MainGroupsFragmentStateSearchGroups) {
					setButtonSelected(2);
					GroupsSearchFragment fr = new GroupsSearchFragment();
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.groups_realtabcontent, fr, "fragment-groups-search", false);
				}
			}
		});

		rbMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state != MainGroupsFragmentState.MainGroupsFragmentStateGroupsMap) {
					setButtonSelected(3);
					GroupsMapFragment fr = new GroupsMapFragment();
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.groups_realtabcontent, fr, "fragment-groups-map", false);
				}
			}
		});
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// On the list tab each resume puts in a new GroupsFragment, so the list is rebuilt. The
		// other tabs keep their fragment and only log a screen view.
		if (state == MainGroupsFragmentState.MainGroupsFragmentStateMyGroups) {
			GroupsFragment fr = new GroupsFragment();
			WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.groups_realtabcontent, fr, "fragment-groups", false);
		} else if (state == MainGroupsFragmentState.MainGroupsFragmentStateCreateGroup) {
			WRAnalytics.trackScreenView("And_create_group");
		} else if (state == MainGroupsFragmentState.MainGroupsFragmentStateSearchGroups) {
			WRAnalytics.trackScreenView("And_group-search");
		} else {
			WRAnalytics.trackScreenView("And_groups-map");
		}
	}

	@Override
	public void onShowOptionsMenu() {
		// Finds whatever child fills the tab container through the activity's fragment manager,
		// the same activity passed to FragmentTransition. The call is forwarded only if that child
		// is a BaseFragment; an empty container does nothing.
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.groups_realtabcontent);
		if (frag != null && frag instanceof BaseFragment) {
			((BaseFragment) frag).onShowOptionsMenu();
		}
	}
	
	/**
	 * Index order is 0 my groups, 1 create, 2 search, 3 map. Any other index changes neither the
	 * buttons nor state.
	 */
	public void setButtonSelected(int idx) {
		switch (idx) {
		case 0:
			setImageChecked(0, true);
			setImageChecked(1, false);
			setImageChecked(2, false);
			setImageChecked(3, false);
			state = MainGroupsFragmentState.MainGroupsFragmentStateMyGroups;
			break;
		case 1:
			setImageChecked(0, false);
			setImageChecked(1, true);
			setImageChecked(2, false);
			setImageChecked(3, false);
			state = MainGroupsFragmentState.MainGroupsFragmentStateCreateGroup;
			break;
		case 2:
			setImageChecked(0, false);
			setImageChecked(1, false);
			setImageChecked(2, true);
			setImageChecked(3, false);
			state = MainGroupsFragmentState.MainGroupsFragmentStateSearchGroups;
			break;
		case 3:
			setImageChecked(0, false);
			setImageChecked(1, false);
			setImageChecked(2, false);
			setImageChecked(3, true);
			state = MainGroupsFragmentState.MainGroupsFragmentStateGroupsMap;
			break;
		default:
			break;
		}
	}

	/**
	 * Tabs 0 and 1 switch background and text colour; tabs 2 and 3 switch background and icon.
	 * Checking one button also unchecks the other three, so a single call with true leaves exactly
	 * one tab lit.
	 */
	public void setImageChecked(int idx, boolean checked) {
		switch (idx) {
		case 0:
			if (checked) {
				rbGroups.setBackgroundResource(R.drawable.boto_actividad_on);
				tvGroups.setTextColor(getResources().getColor(R.color.white));
				// These nested calls pass false, so they only repaint and never recurse further.
				setImageChecked(1, false);
				setImageChecked(2, false);
				setImageChecked(3, false);
			} else {
				rbGroups.setBackgroundResource(R.drawable.boto_actividad_off);
				tvGroups.setTextColor(getResources().getColor(R.color.darkGray));
			}
			break;
		case 1:
			if (checked) {
				rbCreate.setBackgroundResource(R.drawable.boto_actividad_on);
				tvCreate.setTextColor(getResources().getColor(R.color.white));
				setImageChecked(2, false);
				setImageChecked(3, false);
				setImageChecked(0, false);
			} else {
				rbCreate.setBackgroundResource(R.drawable.boto_actividad_off);
				tvCreate.setTextColor(getResources().getColor(R.color.darkGray));
			}
			break;
		case 2:
			if (checked) {
				rbSearch.setBackgroundResource(R.drawable.boto_actividad_on);
				ivSearch.setImageResource(R.drawable.menu_on_buscar_lupa);
				setImageChecked(3, false);
				setImageChecked(0, false);
				setImageChecked(1, false);
			} else {
				rbSearch.setBackgroundResource(R.drawable.boto_actividad_off);
				ivSearch.setImageResource(R.drawable.menu_off_buscar);
			}
			break;
		case 3:
			if (checked) {
				rbMap.setBackgroundResource(R.drawable.boto_actividad_on);
				ivMap.setImageResource(R.drawable.menu_on_mapa);
				setImageChecked(1, false);
				setImageChecked(2, false);
				setImageChecked(0, false);
			} else {
				rbMap.setBackgroundResource(R.drawable.boto_actividad_off);
				ivMap.setImageResource(R.drawable.menu_off_mapa);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Selects a tab by its button id, such as R.id.rbSearch, through a simulated click, so the
	 * listener's state check and fragment swap run as for a real tap. An id not found is ignored.
	 * The view must exist, because getView() is used without a check.
	 */
	public void jumpToTab(int radioButtonResId) {
		View rb = getView().findViewById(radioButtonResId);
		if (rb != null) {
			rb.performClick();
		}
	}

}
