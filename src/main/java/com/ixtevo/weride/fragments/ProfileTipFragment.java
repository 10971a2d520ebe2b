/*
 * Shows a reminder asking the user to complete their profile. One button postpones the reminder by
 * storing a date seven days ahead, and the other opens MainFragment flagged to go to the profile
 * user data. Both buttons replace R.id.container with a fresh MainFragment under the
 * "fragment-main" tag.
 */
package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.oblera.android.lib.Utils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.User;

import java.util.Date;

public class ProfileTipFragment extends BaseFragment{
	
	/**
	 * Held only for callers through getUser and setUser; nothing else in this class reads it.
	 */
	private User user = null;
	
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}

	
	public ProfileTipFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tracked in onCreate, so each fragment instance counts once rather than on every resume.
		trackAnalyticsScreenView();
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_tip, container, false);
	}
	
		@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		final Button btnAhoraNo = (Button) view.findViewById(R.id.btnAhoraNo);
		btnAhoraNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Example: when tapped, to_date is the current moment plus 7 days, which
				// Globals.setProfileTipDate stores before the screen is replaced.
				Date to_date = Utils.dateAddDays(Utils.now(), 7);
				Globals.setProfileTipDate(getActivity(), to_date);
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, 
				new MainFragment(), "fragment-main", false);
			}
		});
		
		final Button btnCompletarPerfil = (Button) view.findViewById(R.id.btnCompletarPerfil);
		btnCompletarPerfil.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				MainFragment frg = new MainFragment();
				// Same transition as the other button, except this flag tells the new MainFragment
				// to go to the profile user data.
				frg.setGotoProfileUserData(true);
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, 
						frg, "fragment-main", false);
			}
		});
		
	}
	

	private void trackAnalyticsScreenView()
	{
		WRAnalytics.trackScreenView("And_Fill-user-data_reminder");
	}

}
