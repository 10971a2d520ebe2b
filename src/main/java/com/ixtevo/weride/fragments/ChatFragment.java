/*
 * Shows one chat conversation and lets the user send text, pictures and routes, switch group
 * location sharing (WeSpot) on or off, and mute the chat. On resume it loads the stored commands
 * into the adapter and asks the activity to start the chat service. When the service connects, the
 * fragment logs into the chat with a main-thread Handler, and service events come back as numbered
 * messages. Outgoing commands are shown at once, saved offline and passed to the service; a
 * picture or route made while disconnected is held until login. WeSpot state and mute changes go
 * through sync handlers that report to syncDone, and a failed WeSpot fetch is retried.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.activities.MainActivity;
import com.ixtevo.weride.adapters.ChatAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.chat.ChatInfo;
import com.ixtevo.weride.chat.ChatListener;
import com.ixtevo.weride.chat.ChatsService;
import com.ixtevo.weride.chat.Command;
import com.ixtevo.weride.chat.CommandImage;
import com.ixtevo.weride.chat.CommandMessage;
import com.ixtevo.weride.chat.CommandRoute;
import com.ixtevo.weride.chat.CommandWeSpot;
import com.ixtevo.weride.interfaces.OnSelectRouteListener;
import com.ixtevo.weride.obj.Chat;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetWeSpot;
import com.ixtevo.weride.sync.SyncHandlerSetChatMute;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Acts as the ChatListener for service connect and disconnect, as the OnSelectRouteListener for
 * the route picker result, and as the SyncHandlerDelegate for the WeSpot fetch and mute requests.
 */
public class ChatFragment extends BaseFragment implements ChatListener, OnSelectRouteListener, SyncHandlerDelegate {

    /**
     * Request code for the camera intent; onActivityResult treats request code 1 as a picked
     * gallery image.
     */
    private final int           REQUEST_CODE_CAMERA = 0;
    private final String        TAG = "ChatFragment";
    /**
     * Bundle key for the serialized chat, so a recreated fragment that was never given setChat can
     * restore it in onViewCreated.
     */
    private final static String SAVE_STATE_CHAT = "Chat";
    private TextView            tvStatus = null;
    private ViewGroup           lWeSpot = null;
    private ImageButton         btnWeSpotOff = null;
    private ImageButton         btnWeSpotOn = null;
    private ViewGroup           lMas = null;
    private ImageButton         btnMasWeSpot = null;
    private ImageButton         btnMasMute = null;
    private ImageButton         btnMas = null;
    private ImageButton         btnMenos = null;
    private Button              btnSend = null;
    private EditText            etMessage = null;
    private ListView            listView = null;
    private ProgressBar         progressBarWeSpot = null;
    private GestureDetector     gestureDetectorList = null;
    private GestureDetector     gestureDetectorEdit = null;
    private ChatAdapter         adapter = null;
    private Chat                chat = null;
    /**
     * Parsed from the chat's string ID in onViewCreated and stays 0 when there is no chat; used
     * for login, for loading offline commands and on image commands.
     */
    private long                chatID = 0;
    /**
     * Last keyboard state seen by the edit-field tap detector; a tap only scrolls the list when
     * the current state differs from this value.
     */
    private boolean             isAcceptingText = false;
    private InputMethodManager  inputManager = null;
    /**
     * True only from the login message until logout, connection loss, service disconnect or pause.
     * It gates the send button and decides whether a picture or route is sent now or held.
     */
    private boolean             connected = false;
    private ChatsService        chatService = null;
    private Handler             handlerService = null;
    /**
     * Set in onResume and cleared in onPause; doConnectionLost logs in again only while it is
     * true.
     */
    private boolean             isActive = false;
    private SyncHandlerGetWeSpot handlerGetWeSpot = null;
    private SyncHandlerSetChatMute handlerMute = null;
    private ProgressDialog      progessDialog = null;
    /**
     * For group chats, a true value makes the next onFragmentResume fetch the WeSpot state. It
     * starts true for groups and is set again when the map opens, so coming back from the map
     * refreshes the state.
     */
    private boolean             showingWeSpotMap = false;
    /**
     * Holds at most one command; a second picture or route made before login replaces the first.
     * It is read and written together with connected under commandToSendOnLoginLck.
     */
    private Command             commandToSendOnLogin = null;
    /**
     * Session returned by chatService.loginChat. Its monitor also guards the adapter and
     * info.commands, and its handler field is how the service reaches this fragment.
     */
    private ChatInfo            info = null;
    private final Object        commandToSendOnLoginLck = new Object();
    /**
     * Set by doFoto before the camera starts, or from the resolved path of a picked image;
     * sendPicture reads it.
     */
    private File                pictureFile = null;
    /**
     * Created on the first failed WeSpot fetch to post retries; cleared on success, and its
     * pending callback is removed in onDestroy.
     */
    private Handler             handlerCheckWeSpot = null;

    public ChatFragment() {
        super();
    }

    public Chat getChat() { return  chat; }
    public void setChat( Chat c ) { chat = c; }

    public boolean isShowingWeSpotMap() { return showingWeSpotMap; }
    public void setShowingWeSpotMap( boolean s ) { showingWeSpotMap = s; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is built before inflation and bound to the current chat; onViewCreated
        // configures it and attaches it to the list.
        adapter = new ChatAdapter(getActivity(), this, chat);
        return inflater.inflate(R.layout.fragment_wechat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        gestureDetectorList = new GestureDetector(getActivity(), new GestureDetectorList());
        gestureDetectorEdit = new GestureDetector(getActivity(), new GestureDetectorEdit());

        if ( chat == null && savedInstanceState != null ) {
            chat = (Chat) savedInstanceState.getSerializable(SAVE_STATE_CHAT);
        }

        // Long.parseLong throws NumberFormatException if the chat ID string is not numeric.
        if ( chat != null ) { chatID = Long.parseLong(chat.getChatID()); }

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvStatus = (TextView) view.findViewById(R.id.tvStatus);
        lWeSpot = (ViewGroup) view.findViewById(R.id.lWeSpot);
        btnWeSpotOff = (ImageButton) view.findViewById(R.id.btnWeSpotOff);
        btnWeSpotOn = (ImageButton) view.findViewById(R.id.btnWeSpotOn);
        Button btnWeSpotMap = (Button) view.findViewById(R.id.btnWeSpotMap);
        ImageButton btnCloseWeSpot = (ImageButton) view.findViewById(R.id.btnCloseWeSpot);
        lMas = (ViewGroup) view.findViewById(R.id.lMas);
        ImageButton btnMasSelFoto = (ImageButton) view.findViewById(R.id.btnMasSelFoto);
        ImageButton btnMasCaptura = (ImageButton) view.findViewById(R.id.btnMasCaptura);
        ImageButton btnMasRoute = (ImageButton) view.findViewById(R.id.btnMasRoute);
        btnMasWeSpot = (ImageButton) view.findViewById(R.id.btnMasWeSpot);
        btnMasMute = (ImageButton) view.findViewById(R.id.btnMasMute);
        btnMas = (ImageButton) view.findViewById(R.id.btnMas);
        btnMenos = (ImageButton) view.findViewById(R.id.btnMenos);
        btnSend = (Button) view.findViewById(R.id.btnSend);
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        listView = (ListView) view.findViewById(R.id.listView);
        progressBarWeSpot = (ProgressBar) view.findViewById(R.id.progressBarWeSpot);

        // Adding to the adapter does not refresh it, so each add in this class is followed by an
        // explicit notifyDataSetChanged, which also fires the auto-scroll observer below.
        adapter.setNotifyOnChange(false);

        btnWeSpotMap.setText(Globals.getSpannableButtonLeftImg(getActivity(), R.drawable.ico_map_wespot, getString(R.string.map).toUpperCase(Locale.getDefault())));

        // Chat type 0 is handled as a group: group name as title, and the spinner shown with the
        // Off button hidden until the fetch started by onFragmentResume reports. Setting
        // showingWeSpotMap is what triggers that fetch. Other types show the user name and hide
        // the WeSpot button.
        if (chat.getChatType() == 0) {
            tvTitle.setText(chat.getGroupName());
            progressBarWeSpot.setVisibility(View.VISIBLE);
            btnWeSpotOff.setVisibility(View.GONE);
            showingWeSpotMap = true;
        } else {
            tvTitle.setText(chat.getUserName());
            btnMasWeSpot.setVisibility(View.GONE);
        }
        tvStatus.setText("");
        lWeSpot.setVisibility(View.GONE);
        lMas.setVisibility(View.GONE);
        // Stays disabled until doLoggedIn enables it; doConnectionLost disables it again.
        btnMas.setEnabled(false);
        listView.setAdapter(adapter);
        // The button's selected state mirrors the chat's mute flag; doMute asks for the opposite
        // of it.
        btnMasMute.setSelected(chat.getIsMute());

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                return gestureDetectorList.onTouchEvent(ev);
            }
        });

        etMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorEdit.onTouchEvent(event);
            }
        });

        // Each time the adapter notifies, the list jumps to the last item and scrolls to it. With
        // three commands the target is position 2.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(adapter.getCount() - 1);
                listView.smoothScrollToPosition(adapter.getCount() - 1);
            }
        });

        // buttons
        btnMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lMas.setVisibility(View.VISIBLE);
                btnMas.setVisibility(View.GONE);
                btnMenos.setVisibility(View.VISIBLE);
            }
        });

        // Collapses both panels and deselects the WeSpot button, so the next press of that button
        // opens its panel again.
        btnMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lWeSpot.setVisibility(View.GONE);
                lMas.setVisibility(View.GONE);
                btnMenos.setVisibility(View.GONE);
                btnMas.setVisibility(View.VISIBLE);
                btnMasWeSpot.setSelected(false);
            }
        });

        // The button's selected state tracks whether the WeSpot panel is open; opening the panel
        // also clears focus and hides the keyboard.
        btnMasWeSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( btnMasWeSpot.isSelected() ) {
                    lWeSpot.setVisibility(View.GONE);
                    btnMasWeSpot.setSelected(false);
                } else {
                    lWeSpot.setVisibility(View.VISIBLE);
                    btnMasWeSpot.setSelected(true);
                    etMessage.clearFocus();
                    AndroidUtils.hideKeyboard(getActivity(), etMessage);
                }
            }
        });

        btnCloseWeSpot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lWeSpot.setVisibility(View.GONE);
                btnMasWeSpot.setSelected(false);
            }
        });

        // The Off button requests activation and the On button requests deactivation; the result
        // arrives through doCommandSent or doCommandSendError.
        btnWeSpotOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doWeSpot(true);
            }
        });

        btnWeSpotOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doWeSpot(false);
            }
        });

        btnWeSpotMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doWeSpotMap();
            }
        });

        // Send is enabled only for non-empty text while connected. Text typed while disconnected
        // leaves it disabled until doLoggedIn checks the length again.
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                btnSend.setEnabled(s.length() > 0 && connected);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSend();
            }
        });

        btnMasCaptura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doFoto();
            }
        });

        btnMasSelFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.pictureChoose(ChatFragment.this, getActivity());
            }
        });

        btnMasRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSelectRoute();
            }
        });

        btnMasMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doMute();
            }
        });

        // handler for chat callbacks
        handlerService = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch ( msg.what ) {
                    case 1:
                        doLoggedIn();
                        break;
                    case 2:
                        doLoggedOut();
                        break;
                    case 3:
                        doCommandSent((Command)msg.obj);
                        break;
                    case 4:
                        doCommandSendError((Command) msg.obj);
                        break;
                    case 5:
                        doCommandReceived((Command) msg.obj);
                        break;
                    case 6:
                        doConnectionLost();
                        break;
                    case 7:
                        adapter.notifyDataSetChanged();
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // The chat is written before super so the restore path in onViewCreated can read it back.
        outState.putSerializable(SAVE_STATE_CHAT, chat);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;

        // load offline commands of this chat
        ChatInfo.loadCommandsOffline(getActivity(), chatID, adapter);

        ((MainActivity)getActivity()).startChatsService(this);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // Type 1 is tracked as a friend chat and every other type as a group chat.
        if ( chat.getChatType() == 1 ){
            WRAnalytics.trackScreenView("And_chat-with-friend");
        } else {
            WRAnalytics.trackScreenView("And_chat-with-group");
        }

        // A fetch starts only for group chats, only when none is running, and only when the flag
        // is set. Clearing the flag at once means later resumes do not fetch again unless the map
        // was opened.
        if ( chat.getChatType() == 0 && handlerGetWeSpot == null && showingWeSpotMap ) {
            showingWeSpotMap = false;
            progressBarWeSpot.setVisibility(View.VISIBLE);
            btnWeSpotOff.setVisibility(View.GONE);

            handlerGetWeSpot = new SyncHandlerGetWeSpot(getActivity(), this);
            handlerGetWeSpot.setGroupID(String.valueOf(chat.getGroupID()));
            handlerGetWeSpot.start();
        }
    }

    @Override
    public void onPause() {
        // Marking the fragment inactive stops doConnectionLost from logging in again while paused.
        isActive = false;
        connected = false;

        // unregister handler to avoid message delivering
        if ( info != null ) {
            // Locks on info, the same monitor the service-side code paths here use, so clearing
            // the handler does not race with a command being added.
            synchronized (info) {
                info.handler = null;
            }
        }
        if ( getActivity()!= null ) {
            ((MainActivity)getActivity()).stopChatService(info);

            // save the last chat commands
            Globals.saveChatLastCommands(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The pending retry is removed before the fetch handler is cancelled and nulled, so the
        // runnable never runs against a null handlerGetWeSpot.
        if (handlerCheckWeSpot != null) {
            handlerCheckWeSpot.removeCallbacks(runnableCheckWeSpot);
            handlerCheckWeSpot = null;
        }

        if ( handlerGetWeSpot != null ) {
            handlerGetWeSpot.cancel();
            handlerGetWeSpot = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; a cancelled camera or picker does nothing.
        if ( resultCode == Activity.RESULT_OK ) {
            switch ( requestCode ) {
                case REQUEST_CODE_CAMERA:
                    try {
                        // The camera wrote to pictureFile through EXTRA_OUTPUT, so sendPicture can
                        // read it straight away.
                        System.out.println( pictureFile.toString() + " captured" );

                        sendPicture();
                    } catch ( Exception e ) {
                        Globals.handleException(getActivity(), TAG, e);
                    }
                    break;
                case 1:
                    try {
                        // The user must confirm before a picked image is sent; the URI is resolved
                        // into a file path only when Send is pressed.
                        Globals.showDialogWithTwoButtons(getActivity(),
                                R.string.warning, R.string.sendImageConfirmAlertMessage,
                                R.string.send,  R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        String file = AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData());
                                        // A pick whose file cannot be resolved sends nothing.
                                        if (file != null) {
                                            pictureFile = new File(file);
                                            sendPicture();
                                        }
                                        dialog.dismiss();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                    } catch ( Exception e ) {
                        Globals.handleException(getActivity(), TAG, e);
                    }
                    break;
            }
        }
    }

    // callbacks from ChatsService
    private void doLoggedIn() {
        // Login runs under the same lock as sendPicture and sendRoute, so a command cannot be held
        // after connected becomes true and then never be sent. The held command is sent once and
        // then cleared.
        synchronized ( commandToSendOnLoginLck ) {
            connected = true;
            tvStatus.setText(R.string.connected);
            btnMas.setEnabled(true);
            // Send is enabled at once if text was typed while disconnected.
            btnSend.setEnabled(etMessage.length() > 0);

            if (commandToSendOnLogin != null) {
                sendCommand(commandToSendOnLogin);
                commandToSendOnLogin = null;
            }
        }
    }

    private void doLoggedOut() {
        connected = false;
    }

    /**
     * Confirms a sent command. For WeSpot, activation starts the location service and shows the On
     * button with the blue icon, and deactivation re-checks active WeSpots and shows the Off
     * button with the grey icon. The chat's flag changes only here, after confirmation. Each
     * command is then saved offline and the list refreshed.
     */
    private void doCommandSent( Command c ) {
        if ( c instanceof CommandWeSpot ) {
            progressBarWeSpot.setVisibility(View.GONE);
            CommandWeSpot cws = (CommandWeSpot) c;

            if ( cws.weSpotActive ) {
                ((MainActivity)getActivity()).startLocationService();
                btnWeSpotOn.setVisibility(View.VISIBLE);
                btnWeSpotOff.setVisibility(View.GONE);
            } else {
                ((MainActivity)getActivity()).checkActiveWeSpots();
                btnWeSpotOff.setVisibility(View.VISIBLE);
                btnWeSpotOn.setVisibility(View.GONE);
            }

            if ( cws.weSpotActive ) {
                btnMasWeSpot.setImageResource(R.drawable.wespot_blau);
            } else {
                btnMasWeSpot.setImageResource(R.drawable.wespot_gris);
            }
            chat.setWeSpotActive(cws.weSpotActive);
        }
        info.saveCommandsOffline();
        adapter.notifyDataSetChanged();
    }

    /**
     * Restores the WeSpot controls to the state before the failed request: a failed activation
     * shows the Off button and the grey icon, and a failed deactivation shows the On button and
     * the blue icon. The chat's flag is left unchanged.
     */
    private void doCommandSendError(Command c ) {
        if ( c instanceof CommandWeSpot ) {
            progressBarWeSpot.setVisibility(View.GONE);
            CommandWeSpot cws = (CommandWeSpot) c;

            if ( cws.weSpotActive ) {
                btnWeSpotOff.setVisibility(View.VISIBLE);
                btnWeSpotOn.setVisibility(View.GONE);
            } else {
                btnWeSpotOn.setVisibility(View.VISIBLE);
                btnWeSpotOff.setVisibility(View.GONE);
            }

            if ( !cws.weSpotActive ) {
                btnMasWeSpot.setImageResource(R.drawable.wespot_blau);
            } else {
                btnMasWeSpot.setImageResource(R.drawable.wespot_gris);
            }
        }
        info.saveCommandsOffline();
        adapter.notifyDataSetChanged();
    }

    private void doCommandReceived( Command c ) {
        // An image command with a negative image ID is not added; the list is only refreshed.
        if ( c instanceof CommandImage ) {
            long id = ((CommandImage)c).imageID;
            if ( id < 0 ) {
                adapter.notifyDataSetChanged();
                return;
            }
        }
        // Uses the same info lock as sendCommand, so incoming and outgoing commands do not
        // interleave in the adapter.
        synchronized (info) {
            adapter.add(c);
            adapter.notifyDataSetChanged();
            listView.setSelection(adapter.getCount() - 1);
            listView.smoothScrollToPosition(adapter.getCount() - 1);
        }
        Globals.setChatLastCommand(getActivity(), chat, c);
    }

    private void doConnectionLost() {
        connected = false;
        tvStatus.setText("");
        btnMas.setEnabled(false);
        btnSend.setEnabled(false);

        // Logs in again only while resumed; the new session replaces info.
        if ( isActive ) {
            info = chatService.loginChat(chatID, adapter, handlerService);
        }
    }

    // private methods
    private void sendCommand( Command c ) {

        // The command is marked as the user's own, with the user name, before it is added, so the
        // adapter shows it as sent by this user.
        c.isMine = true;
        c.userName = Globals.getUserName();
        // The command is added to both the adapter and the session's command list under the info
        // lock, then saved, recorded as the last command and passed to the service. The outcome
        // returns as message 3 or 4.
        synchronized ( info ) {
            adapter.add(c);
            adapter.notifyDataSetChanged();
            info.commands.add(c);
        }
        info.saveCommandsOffline();
        Globals.setChatLastCommand(getActivity(), chat, c);
        chatService.sendCommand(info, c);
    }

    private void doSend() {
        // Does nothing while disconnected, and the typed text is kept.
        if ( connected ) {
            CommandMessage c = new CommandMessage();
            c.message = etMessage.getText().toString();
            sendCommand(c);
            etMessage.setText("");
        }
    }

    private void doFoto() {
        try {
            // A null file means no image file could be created, so an error about external storage
            // is shown instead of starting the camera.
            pictureFile = AndroidUtils.createImageFile("WeRide");
            if ( pictureFile == null ) {
                Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
            } else {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
                cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 524288L);
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA);
            }
        } catch (IOException ex) {
            Globals.handleException(getActivity(), TAG, ex);
        }
    }

    private void doSelectRoute() {
        AddRoutesMenuForumMessageFragment fr = new AddRoutesMenuForumMessageFragment();
        fr.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-add-routes-menu-forum-message", true);
    }

    /**
     * Hides both WeSpot buttons and shows the spinner until doCommandSent or doCommandSendError
     * shows one of them again.
     */
    private void doWeSpot(boolean active) {
        btnWeSpotOn.setVisibility(View.INVISIBLE);
        btnWeSpotOff.setVisibility(View.INVISIBLE);
        progressBarWeSpot.setVisibility(View.VISIBLE);

        CommandWeSpot c = new CommandWeSpot();
        c.weSpotActive = active;
        sendCommand(c);
        ((MainActivity)getActivity()).checkActiveWeSpots();
    }

    /**
     * Builds a Group from the chat's fields for the map screen. Setting showingWeSpotMap makes
     * onFragmentResume fetch the WeSpot state again on return.
     */
    void doWeSpotMap() {
        Group group = new Group();
        group.setGroupID(String.valueOf(chat.getGroupID()));
        group.setGroupName(chat.getGroupName());
        group.setWeSpotActive(chat.getWeSpotActive());

        showingWeSpotMap = true;
        GroupWeSpotFragment fr = new GroupWeSpotFragment();
        fr.setGroup(group);
        WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-wespot", true);
    }

    private void doMute() {
        // The spinner dialog is dismissed in syncDone once the mute request finishes.
        progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
        if ( handlerMute == null ) {
            handlerMute = new SyncHandlerSetChatMute(getActivity(), this);
        }
        handlerMute.setChatID(chat.getChatID());
        // Requests the opposite of the button's current state; the button itself changes only when
        // syncDone reports success.
        handlerMute.setMute(!btnMasMute.isSelected());
        handlerMute.start();
    }

    private void sendPicture() {
        CommandImage newPictureFile = new CommandImage();
        newPictureFile.image = Globals.getScaledBitmap(pictureFile);
        // An empty scaled image sends nothing. Otherwise the connected check and the hold happen
        // under the login lock, pairing with doLoggedIn.
        if (newPictureFile.image.length() > 0) {
            newPictureFile.chatID = chatID;
            // Each outgoing image gets this chat's ID and a new image ID from Globals.
            newPictureFile.imageID = Globals.getNewChatImageID(getActivity());

            synchronized (commandToSendOnLoginLck) {
                if (connected) {
                    sendCommand(newPictureFile);
                } else {
                    commandToSendOnLogin = newPictureFile;
                }
            }
        }
    }

    // service methods
    @Override
    public void onChatServiceConnected(ChatsService chatService) {
        this.chatService = chatService;
        // Stores the service and logs in; the returned session replaces any earlier info and
        // receives service events through handlerService.
        info = chatService.loginChat(chatID, adapter, handlerService);
    }

    @Override
    public void onChatServiceDisconnected() {
        // Clears connection state and asks the activity to start the service again, which leads
        // back to onChatServiceConnected.
        connected = false;
        chatService = null;
        btnSend.setEnabled(false);
        tvStatus.setText("");
        ((MainActivity)getActivity()).startChatsService(this);
    }

    // implement OnSelectRouteListener
    @Override
    public void onSelectRoute(Route route) {
        sendRoute(route);
    }

    private void sendRoute( Route route ) {

        CommandRoute c = new CommandRoute();
        // Long.parseLong throws NumberFormatException for a non-numeric route ID.
        c.routeID = Long.parseLong(route.getID());
        c.routeTitle = route.getRouteName();

        // When connected, the command is sent without the lock. Otherwise connected is checked
        // again under the lock, because login may have finished between the two checks.
        if ( connected ) {
            sendCommand(c);
        } else {
            synchronized ( commandToSendOnLoginLck ) {
                if ( connected ) {
                    sendCommand(c);
                } else {
                    commandToSendOnLogin = c;
                }
            }
        }
    }


    // gesture detectors class
    private class GestureDetectorEdit extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Scrolls to the last message only when the keyboard state has changed since the last
            // tap. For example, a tap that opens the keyboard flips false to true, and the list
            // scrolls so the newest message stays visible.
            if ( isAcceptingText != inputManager.isAcceptingText() ) {
                isAcceptingText = inputManager.isAcceptingText();
                listView.setSelection(adapter.getCount() - 1);
                listView.smoothScrollToPosition(adapter.getCount() - 1);
            }
            return super.onSingleTapConfirmed(e);
        }
    }

    private class GestureDetectorList extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A tap on the list while the field has focus hides the keyboard and resets
            // isAcceptingText to false, so the next tap on the field counts as a change.
            if ( etMessage.isFocused() ) {
                etMessage.clearFocus();
                AndroidUtils.hideKeyboard(getActivity(), etMessage);
                isAcceptingText = false;
            }
            return super.onSingleTapConfirmed(e);
        }
    }


    /**
     * Restarts the same fetch handler that failed; syncDone posts it and onDestroy removes it.
     */
    private Runnable runnableCheckWeSpot = new Runnable() {
        @Override
        public void run() {
            handlerGetWeSpot.start();
        }
    };


    //-------------------------------------------------
    // implement SyncHandlerDelegate methods
    //-------------------------------------------------

    @Override
    public void syncDone(boolean success, SyncHandler handler) {

        // Results that arrive after the fragment is detached are dropped, because its views and
        // activity may be gone.
        if ( ! isAdded() ) { return; }

        // On success, the chat flag, spinner, On/Off buttons and icon follow the fetched value,
        // and nulling the handler lets onFragmentResume start a new fetch later. On a failure that
        // was not a cancel, the handler is kept so the retry restarts it. A cancelled fetch, as
        // from onDestroy, is not retried.
        if ( handler == handlerGetWeSpot ) {
            if ( success ) {
                chat.setWeSpotActive(handlerGetWeSpot.getActive());
                progressBarWeSpot.setVisibility(View.GONE);
                if (handlerGetWeSpot.getActive() ) {
                    btnWeSpotOn.setVisibility(View.VISIBLE);
                    btnWeSpotOff.setVisibility(View.GONE);
                } else {
                    btnWeSpotOff.setVisibility(View.VISIBLE);
                    btnWeSpotOn.setVisibility(View.GONE);
                }
                if (handlerGetWeSpot.getActive()) {
                    btnMasWeSpot.setImageResource(R.drawable.wespot_blau);
                } else {
                    btnMasWeSpot.setImageResource(R.drawable.wespot_gris);
                }
                handlerGetWeSpot = null;
                handlerCheckWeSpot = null;
            } else if ( ! handler.getCancelled() ) {
                if (handlerCheckWeSpot == null) {
                    handlerCheckWeSpot = new Handler();
                }
                // retry 5 seconds later
                handlerCheckWeSpot.postDelayed(runnableCheckWeSpot, 5000);
            }
        } else if ( handler == handlerMute ) {
            // On success the button takes the mute value that was sent. On a failure that was not
            // a cancel, the server's message is shown when it is non-empty, and a generic
            // connection error otherwise. In every case the handler is cleared and the spinner
            // closed.
            if ( success ) {
                btnMasMute.setSelected(handlerMute.getMute());
            } else if ( ! handler.getCancelled() ) {
                if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
                    Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
                } else {
                    Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
                }
            }
            handlerMute = null;
            if ( progessDialog != null ) {
                progessDialog.dismiss();
                progessDialog = null;
            }
        }
    }
}
