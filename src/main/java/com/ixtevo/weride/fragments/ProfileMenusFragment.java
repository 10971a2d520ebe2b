/*
 * Shows the profile settings menu: a version label plus a set of buttons, each of which swaps a
 * new screen into the R.id.profile_realtabcontent container through WRUtils.FragmentTransition
 * under its own tag, or, for the tutorial video, opens a browser. Screens that take a user get
 * this fragment's user field through setUser just before the transition, so whatever that field
 * holds at click time is what they receive. The version label is filled once when the view is
 * created. A settings screen view is reported to WRAnalytics on every resume.
 */
package com.ixtevo.weride.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.sync.SyncDefinitions;
import com.ixtevo.weride.obj.User;

public class ProfileMenusFragment extends BaseFragment {

    /**
     * User handed to the user-data, motos, preferences, privacy and notification screens; it is
     * read when a button is clicked, not when the listeners are attached.
     */
    private User user = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_menus, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filled once per view creation; onResume does not refresh it.
        TextView textViewVersionNumber = (TextView)view.findViewById(R.id.versionTextCell);
        setTextVersionNumberCell(textViewVersionNumber);

        Button btnMisDatos = (Button)view.findViewById(R.id.btnMisDatos);
        btnMisDatos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click creates a new fragment instance, so nothing is reused between clicks.
                ProfileUserDataFragment fr = new ProfileUserDataFragment();
                fr.setUser(user);
                // Every transition in this menu targets the same container id and differs only in
                // the fragment and its tag string, which must stay distinct per screen.
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, fr , "fragment-profile-mis-datos", true);
            }
        });

        Button btnMisMotos = (Button)view.findViewById(R.id.btnMisMotos);
        btnMisMotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserMotosFragment fr = new UserMotosFragment();
                fr.setUser(user);
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, fr , "fragment-user-motos", true);
            }
        });

        Button btnPreferencias = (Button)view.findViewById(R.id.btnPreferences);
        btnPreferencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePreferencesFragment fr = new ProfilePreferencesFragment();
                fr.setUser(user);
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, fr , "fragment-profile-preferencias", true);
            }
        });

        Button btnPrivacidad = (Button)view.findViewById(R.id.btnPrivacidad);
        btnPrivacidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilePrivacidadFragment fr = new ProfilePrivacidadFragment();
                fr.setUser(user);
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, fr , "fragment-profile-privacidad", true);
            }
        });

        Button btnNotificaciones = (Button)view.findViewById(R.id.btnNotificaciones);
        btnNotificaciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileNotificacionesFragment fr = new ProfileNotificacionesFragment();
                fr.setUser(user);
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, fr , "fragment-profile-notificaciones", true);
            }
        });

        Button btnSubscriptions = (Button)view.findViewById(R.id.btnAjustesSubscriptions);
        btnSubscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the screens above, the subscriptions, share, close-session and help
                // screens get no user.
                InappBillingFragment fr = new InappBillingFragment();
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, fr , "fragment-inapp_billing", true);
            }
        });

        Button btnAjustesCompartir = (Button)view.findViewById(R.id.btnAjustesCompartir);
        btnAjustesCompartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, new ProfileShareFragment(), "fragment-profile-compartir", true);
            }
        });

        Button btnCloseSession = (Button)view.findViewById(R.id.btnCloseSession);
        btnCloseSession.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, new ProfileCloseSessionFragment(), "fragment-profile-cerrar-session", true);
            }
        });

        Button btnVerVideo = (Button)view.findViewById(R.id.btnVerVideo);
        btnVerVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent before the browser is opened, so it is recorded even
                // if opening the browser fails.
                WRAnalytics.trackScreenView("And_See-tutorial-video");
                // The URL is the server base address with the video path resource appended
                // directly; no separator is added here.
                AndroidUtils.openBrowser(getActivity(), SyncDefinitions.SERVER_ADDRESS + getString(R.string.uRLIntroVideo));
            }
        });

        Button btnHelp = (Button)view.findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.profile_realtabcontent, new ProfileHelpFragment(), "fragment-profile-help", true);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including when returning from a sub-screen, so one visit to the
        // menu can be counted more than once.
        WRAnalytics.trackScreenView("And_Settings");
    }

    /**
     * Builds the label as the localized version word, a colon and a space, then the app's
     * versionName from the package manager; for example, versionName 2.4 gives that word followed
     * by ": 2.4". If the package lookup fails, the exception is printed and the label ends after
     * the colon.
     */
    private void setTextVersionNumberCell(TextView textView) {
        String versionText = getString(R.string.version) + ": ";
        try {
            // Flag 0 requests the basic package info only, which already includes versionName.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText = versionText + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Mark pre-production server builds
        if ("http://pro.app.example".contains("pre") || "http://pro.app.example".contains("wr3")) {
            versionText = versionText + " (PRE)";
        }
        textView.setText(versionText);
    }

}
