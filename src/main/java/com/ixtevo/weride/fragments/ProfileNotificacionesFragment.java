/*
 * Lets the user view and change which notifications they receive, held as five 0/1 flags, each
 * mirrored by a button's selected state. When the view is created it shows a spinner and starts a
 * fetch handler, and that handler's syncDone reply decodes the server's bitmask string into the
 * flags. Each toggle button flips its flag locally. Save packs the flags back into a bitmask
 * string and starts an update handler, whose success closes the screen by popping the back stack.
 * Both handlers report to the same syncDone, which tells them apart by identity, and they share
 * one progress dialog field.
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
import com.ixtevo.weride.sync.SyncHandlerGetUserNtfPerms;
import com.ixtevo.weride.sync.SyncHandlerUpdateUserNtfPerms;

public class ProfileNotificacionesFragment extends BaseSettingsFragment implements SyncHandlerDelegate {

    private Button btnSolicitudAmistad = null;
    private Button btnMensajesAmigos = null;
    private Button btnMensajesGrupos = null;
    private Button btnPeticionLocalizarGrupos = null;
    private Button btnNotificacionesWeForum = null;

    /**
     * Each flag is 0 or 1 once loaded; -1 means not yet loaded, which makes the first ShowData
     * call always update the button, because both 0 and 1 differ from -1.
     */
    private int iSolicitudAmistad = -1;
    private int iMensajesAmigos = -1;
    private int iMensajesGrupos = -1;
    private int iPeticionGrupos = -1;
    private int iNotificacionesWeForum = -1;
    /**
     * Last packed bitmask sent to the server; bits 1, 2, 4, 16 and 32 are used, and 8 is neither
     * set nor read here.
     */
    private int iSaveNotifications = 0;

    private ProgressDialog progessDialog = null;
    private SyncHandlerGetUserNtfPerms handlerGetUserNtfPerms = null;
    private SyncHandlerUpdateUserNtfPerms handlerUpdateUserNtfPerms = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_notificaciones, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnSolicitudAmistad = (Button)view.findViewById(R.id.btnSolicitudAmistad);
        btnMensajesAmigos = (Button)view.findViewById(R.id.btnMensajesWeChatAmigos);
        btnMensajesGrupos = (Button)view.findViewById(R.id.btnMensajesWeChatGrupos);
        btnPeticionLocalizarGrupos = (Button)view.findViewById(R.id.btnPeticionLocalizarGrupos);
        btnNotificacionesWeForum = (Button)view.findViewById(R.id.btnNotificacionesWeForum);

        Button btnSave = (Button)view.findViewById(R.id.btnSave);

        btnSolicitudAmistad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than 0 becomes 0, so a tap before the load finishes turns a -1
                // flag into 0 rather than 1; the other toggles behave the same way.
                setSolicitudAmistad(iSolicitudAmistad == 0 ? 1 : 0);
            }
        });

        btnMensajesAmigos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMensajesAmigos(iMensajesAmigos == 0 ? 1 : 0);
            }
        });

        btnMensajesGrupos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMensajesGrupos(iMensajesGrupos == 0 ? 1 : 0);
            }
        });

        btnPeticionLocalizarGrupos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPeticionGrupos(iPeticionGrupos == 0 ? 1 : 0);
            }
        });

        btnNotificacionesWeForum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNotificacionesWeForum(iNotificacionesWeForum == 0 ? 1 : 0);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.save);
                // A new update handler is created for each save, and syncDone recognises its reply
                // by comparing against this latest reference.
                handlerUpdateUserNtfPerms = new SyncHandlerUpdateUserNtfPerms(getActivity(), ProfileNotificacionesFragment.this);
                // Build the permissions bitmask from the toggled options
                iSaveNotifications = 0;
                // The total is reset before summing so a second save does not add onto the
                // previous one; for example, friend requests and forum on with the rest off gives
                // 1 + 32 = 33, sent as the string "33".
                if (iSolicitudAmistad == 1) iSaveNotifications++;
                if (iMensajesAmigos == 1) iSaveNotifications += 2;
                if (iMensajesGrupos == 1) iSaveNotifications += 4;
                if (iPeticionGrupos == 1) iSaveNotifications += 16;
                if (iNotificacionesWeForum == 1) iSaveNotifications += 32;
                handlerUpdateUserNtfPerms.setNotifications(String.valueOf(iSaveNotifications));
                handlerUpdateUserNtfPerms.start();
            }
        });

        // Loading starts after every listener is attached, so the buttons are already wired when
        // the server values arrive.
        LoadData();

    }

    @Override
    public void onResume() {
        super.onResume();
        WRAnalytics.trackScreenView("And_Notifications-settings");
    }

    /**
     * The button is touched only when the value changes, and it shows as selected only for 1; the
     * four setters below follow the same rule.
     */
    private void setSolicitudAmistad(int solicitudAmistad) {
        if (iSolicitudAmistad != solicitudAmistad) {
            iSolicitudAmistad = solicitudAmistad;
            btnSolicitudAmistad.setSelected(iSolicitudAmistad == 1);
        }
    }

    private void setMensajesAmigos(int mensajesAmigos) {
        if (iMensajesAmigos != mensajesAmigos) {
            iMensajesAmigos = mensajesAmigos;
            btnMensajesAmigos.setSelected(iMensajesAmigos == 1);
        }
    }

    private void setMensajesGrupos(int mensajesGrupos) {
        if (iMensajesGrupos != mensajesGrupos) {
            iMensajesGrupos = mensajesGrupos;
            btnMensajesGrupos.setSelected(iMensajesGrupos == 1);
        }
    }

    private void setPeticionGrupos(int peticionGrupos) {
        if (iPeticionGrupos != peticionGrupos) {
            iPeticionGrupos = peticionGrupos;
            btnPeticionLocalizarGrupos.setSelected(iPeticionGrupos == 1);
        }
    }

    private void setNotificacionesWeForum(int notificacionesWeForum) {
        if (iNotificacionesWeForum != notificacionesWeForum) {
            iNotificacionesWeForum = notificacionesWeForum;
            btnNotificacionesWeForum.setSelected(iNotificacionesWeForum == 1);
        }
    }

    private void LoadData() {
        // The loading spinner uses the save string as its label.
        progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.save);
        handlerGetUserNtfPerms = new SyncHandlerGetUserNtfPerms(getActivity(), this);
        handlerGetUserNtfPerms.start();
    }

    /**
     * Decodes the bitmask: the first flag is passed raw because masking with 1 already yields 0 or
     * 1, and the others are compared with their bit value. For example, 33 sets friend requests
     * and forum to 1 and the rest to 0.
     */
    private void ShowData(int iPerms) {
        setSolicitudAmistad(iPerms & 0x01);
        setMensajesAmigos((iPerms & 0x02) == 2 ? 1 : 0);
        setMensajesGrupos((iPerms & 0x04) == 4 ? 1 : 0);
        setPeticionGrupos((iPerms & 0x10) == 16 ? 1 : 0);
        setNotificacionesWeForum((iPerms & 0x20) == 32 ? 1 : 0);
    }

    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Replies can arrive after the fragment is detached, when getActivity and
        // getFragmentManager may return null; this guard skips all handling then.
        if (isAdded()) {
            // The spinner is dismissed for every outcome before success or failure is handled.
            if (this.progessDialog != null) {
                this.progessDialog.dismiss();
                this.progessDialog = null;
            }
            if (success) {
                if (handler == handlerUpdateUserNtfPerms) {
                    getFragmentManager().popBackStack();
                } else if (handler == handlerGetUserNtfPerms) {
                    // The permissions arrive as a string and are parsed with Integer.valueOf,
                    // which throws NumberFormatException for non-numeric text.
                    ShowData(Integer.valueOf(handlerGetUserNtfPerms.getNotificationsPerms()));
                }
            } else if (!handler.getCancelled()) {
                if ((handler.getErrorMessage() != null) && (handler.getErrorMessage().length() > 0))
                    Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                else
                    Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
            }
        }

    }

}
