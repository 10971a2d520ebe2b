/*
 * Lets the user choose distance units, 1 for miles and 0 for kilometres, shown as two buttons of
 * which setUnits selects one. When the view is created it first shows a provisional value, taken
 * from the passed user or from Globals, then starts a fetch handler whose result replaces it and
 * is written back into Globals. Save sends the chosen value through an update handler; on success
 * the value is stored in Globals and the screen is popped. onStop cancels any request still
 * running while the spinner is up, and syncDone ignores replies once the fragment is detached.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetUserUnits;
import com.ixtevo.weride.sync.SyncHandlerUpdateUserUnits;

public class ProfilePreferencesFragment extends BaseSettingsFragment implements SyncHandlerDelegate {

    private Button btnMiles = null;
    private Button btnKm = null;
    /**
     * -1 means no choice yet, so the first setUnits call always updates both buttons.
     */
    private int iUnits = -1;

    private ProgressDialog progessDialog = null;
    private SyncHandlerUpdateUserUnits handlerUpdateUserUnits = null;
    private SyncHandlerGetUserUnits handlerGetUserUnits = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_preferences, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnMiles = (Button)view.findViewById(R.id.btnMiles);
        btnKm = (Button)view.findViewById(R.id.btnKm);

        Button btnSave = (Button)view.findViewById(R.id.btnSave);

        btnMiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnits(1);
            }
        });

        btnKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUnits(0);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.save);
                handlerUpdateUserUnits = new SyncHandlerUpdateUserUnits(getActivity(), ProfilePreferencesFragment.this);
                handlerUpdateUserUnits.setUnits(String.valueOf(iUnits));
                handlerUpdateUserUnits.start();
            }
        });

        // hasObjects is inherited; when it holds, the passed user's units are shown at once,
        // otherwise the value cached in Globals is shown.
        if (hasObjects())
        {
            setUnits(user.getDistanceUnits());
        }
        else
        {
            setUnits(Globals.getUserUnits());
        }

        // The server value fetched here overrides whichever provisional value was just shown.
        progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.save);
        handlerGetUserUnits = new SyncHandlerGetUserUnits(getActivity(), this);
        handlerGetUserUnits.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        WRAnalytics.trackScreenView("And_Preferences-settings");
    }

    private void setUnits(int units)
    {
        // Both buttons are updated together, so exactly one is selected for 0 or 1, and any other
        // value deselects both.
        if (iUnits != units)
        {
            iUnits = units;

            btnMiles.setSelected(iUnits == 1);
            btnKm.setSelected(iUnits == 0);
        }
    }

    private void ShowData()
    {
        // Parses the fetched string with Integer.valueOf, which throws NumberFormatException on
        // non-numeric text.
        setUnits(Integer.valueOf(handlerGetUserUnits.getUserUnits()));
    }

    @Override
    public void onStop() {

        // Handlers are cancelled only while a spinner is showing. A cancelled handler then skips
        // the error dialog in syncDone.
        if (this.progessDialog != null) {

            if (handlerUpdateUserUnits != null)
                handlerUpdateUserUnits.cancel();

            if (handlerGetUserUnits != null)
                handlerGetUserUnits.cancel();

            this.progessDialog.dismiss();
            this.progessDialog = null;
        }

        super.onStop();
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        if (isAdded()) {
            if (success) {
                if (handler == handlerUpdateUserUnits) {
                    // The saved units are written to Globals with the current user id and name
                    // passed through unchanged, before the screen is popped.
                    Globals.setUserData(getActivity(),Globals.getUserID(), Globals.getUserName(), iUnits);
                    getFragmentManager().popBackStack();
                } else if (handler == handlerGetUserUnits) {
                    Globals.setUserData(getActivity(),Globals.getUserID(), Globals.getUserName(), Integer.valueOf(handlerGetUserUnits.getUserUnits()));
                    ShowData();
                }
            } else if (!handler.getCancelled()) {
                if ((handler.getErrorMessage() != null) && (handler.getErrorMessage().length() > 0))
                    Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                else
                    Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
            }
            // Clearing the finished update handler keeps onStop from cancelling it later.
            if (handler == handlerUpdateUserUnits) {
                handlerUpdateUserUnits = null;
            }

            // Dismissed last, after any error dialog has been shown, whatever the outcome.
            if (this.progessDialog != null) {
                this.progessDialog.dismiss();
                this.progessDialog = null;
            }
        }
    }
}
