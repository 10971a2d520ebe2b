package com.ixtevo.weride.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixtevo.weride.ClickSpan;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.obj.User;

/**
 * Shown after login, instead of the main screen, to accounts that were created outside the app.
 * It shows the logged-in user's name and mail with the terms of use, and Continue finishes the
 * sign-up the same way a new registration does, on the welcome screen.
 */
public class IxtevoRegisterFragment extends BaseFragment {

	private User user = null;

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_ixtevo_register, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView tvUserName = (TextView) view.findViewById(R.id.tvIxtevoUserName);
		TextView tvMail = (TextView) view.findViewById(R.id.tvIxtevoMail);
		TextView tvInfo = (TextView) view.findViewById(R.id.tvIxtevoInfo);
		Button btnContinue = (Button) view.findViewById(R.id.btnIxtevoContinue);

		if (user != null) {
			tvUserName.setText(user.getUserName());
			tvMail.setText(user.getMail());
		}

		// Same terms link as the register screen: the registerInfo2 part opens the terms of use.
		tvInfo.setText(getString(R.string.registerInfo1) + " " + getString(R.string.registerInfo2));
		Globals.clickify(tvInfo, getString(R.string.registerInfo2), new ClickSpan.OnClickListener() {
			@Override
			public void onClick() {
				UsageConditionsFragment fr = new UsageConditionsFragment();
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-usage-conditions", true);
			}
		});

		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, new WelcomeFragment(), "fragment-welcome", false);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Register_existing_account");
	}
}
