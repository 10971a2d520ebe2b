/*
 * Lets the user choose which of three profile areas are shown. The choice is one integer bit mask
 * that is loaded from the server and saved back to it. onViewCreated wires the toggle buttons and
 * the save button, then starts the load. syncDone receives both the load and the save results:
 * after a load it copies the mask into the buttons, and after a save it leaves the screen. The
 * privacity field holds the mask between these steps, and progessDialog is the single spinner that
 * both requests share.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetUserPrivacity;
import com.ixtevo.weride.sync.SyncHandlerUpdateUserPrivacity;

public class ProfilePrivacidadFragment extends BaseSettingsFragment implements SyncHandlerDelegate{

	/**
	 * Each button's selected state stands for one privacy bit; a click only flips that state, and
	 * nothing is sent until Save is pressed.
	 */
	private ImageButton btnShowAmigos = null, btnShowGrupos = null, btnShowRutas = null;
	private ProgressDialog progessDialog = null;
	private SyncHandlerGetUserPrivacity handlerGetUserPrivacity = null;
	private SyncHandlerUpdateUserPrivacity handlerUpdateUserPrivacity = null;
	/**
	 * Bit mask as received from the server; it stays 0 until the load finishes, so a save before
	 * then starts from an empty mask.
	 */
	private int privacity = 0;
	
	public ProfilePrivacidadFragment() {
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_privacidad, container, false);
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		btnShowAmigos = (ImageButton) view.findViewById(R.id.btnShowAmigos);
		btnShowGrupos = (ImageButton) view.findViewById(R.id.btnShowGrupos);
		btnShowRutas = (ImageButton) view.findViewById(R.id.btnShowRutas);
		Button btnSave = (Button) view.findViewById(R.id.btnSave);
		
		View.OnClickListener onClickListenerPrivacity = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
			}
		};
		
		btnShowAmigos.setOnClickListener(onClickListenerPrivacity);
		btnShowGrupos.setOnClickListener(onClickListenerPrivacity);
		btnShowRutas.setOnClickListener(onClickListenerPrivacity);
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The mask is rebuilt from the buttons before the handler is created, so
				// setPrivacity receives the current choice.
				UpdatePrivacity();
				progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.save);
				handlerUpdateUserPrivacity = new SyncHandlerUpdateUserPrivacity(getActivity(), ProfilePrivacidadFragment.this);
				handlerUpdateUserPrivacity.setPrivacity(privacity);
				handlerUpdateUserPrivacity.start();
			}
		});
		
		LoadData();

	}
	
	@Override
	public void onStop() {
		// A non-null dialog means a request may still be running, so whichever handler is still
		// referenced is cancelled before the spinner is removed.
		if (progessDialog != null) {
			if (handlerUpdateUserPrivacity != null) {
				handlerUpdateUserPrivacity.cancel();
			}
			if (handlerGetUserPrivacity != null) {
				handlerGetUserPrivacity.cancel();
			}
			
			progessDialog.dismiss();
			progessDialog = null;
		}
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		trackAnalyticsScreenView();
	}
	
	
	private void trackAnalyticsScreenView()
	{
		WRAnalytics.trackScreenView("And_Privacy-settings");
	}	
	
	private void LoadData (){
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.save);
		handlerGetUserPrivacity = new SyncHandlerGetUserPrivacity(getActivity(), this);
		handlerGetUserPrivacity.start();
	}
	
	// Privacy bits: 1 = friends, 2 = groups, 4 = routes
	private void ShowData (){
		// Example: a mask of 5 (1|4) selects the friends and routes buttons and clears the groups
		// button.
		btnShowAmigos.setSelected(Globals.checkUserPrivacy(privacity, 1));
		btnShowGrupos.setSelected(Globals.checkUserPrivacy(privacity, 2));
		btnShowRutas.setSelected(Globals.checkUserPrivacy(privacity, 4));
	}
	
	/**
	 * Only bits 1, 2 and 4 are set or cleared, so any other bits in the loaded mask are saved
	 * unchanged; for example, a loaded 8 with all three buttons selected becomes 15.
	 */
	private void UpdatePrivacity() {
		
		setPrivacyActive(1, btnShowAmigos.isSelected());
		setPrivacyActive(2, btnShowGrupos.isSelected());
		setPrivacyActive(4, btnShowRutas.isSelected());
	}
	
	/**
	 * OR sets the bit and AND with its complement clears it; for example, privacity 7 with
	 * setPrivacyActive(2, false) gives 7 & ~2 = 5.
	 */
	void setPrivacyActive (int privacityType, boolean active) {
		if (active)
			privacity |= privacityType;
		else
			privacity &= ~privacityType;
	}

	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// Results that arrive while the fragment is not attached are ignored, so no dialog or
		// back-stack change is attempted without an activity.
		if (isAdded())
		{
			if (success)
			{
				if (handler == handlerUpdateUserPrivacity)
				{
					// The in-memory user is updated only when hasObjects() holds; the screen is
					// popped either way.
					if (hasObjects())
						user.setPrivacity(privacity);
					if (getFragmentManager() != null)
						getFragmentManager().popBackStack();
				}
				else if (handler == handlerGetUserPrivacity)
				{
					privacity = handlerGetUserPrivacity.getPrivacity();
					ShowData();
				}
			}
			else
			{
				// A cancelled request ends silently; otherwise the handler's own message is
				// preferred, and the generic connection error is used when that message is null or
				// empty.
				if (!handler.getCancelled())
				{
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length()>0){
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					}
					else{
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}	
				}
			}
			
			// Clearing the matching reference stops the identity checks above from matching a
			// finished handler and keeps onStop from cancelling it.
			if(handler == handlerUpdateUserPrivacity){
				handlerUpdateUserPrivacity = null;
			}
			if(handler == handlerGetUserPrivacity){
				handlerGetUserPrivacity = null;
			}
			
			if (progessDialog != null){
				progessDialog.dismiss();
				progessDialog = null;
			}
		}
	}

}
