/*
 * Lets the user write a message for a group's wall, attach either a photo (taken with the camera
 * or picked) or a route, and choose whether to also post it to the group's linked Facebook and
 * Twitter accounts. Pressing send builds a SyncHandlerAddWallMessages, sets its message type and
 * fields from the attachment, and starts it behind a spinner. When syncDone reports success, the
 * fragment either closes or, if a network is selected, calls Share, which posts to each selected
 * network using the picture URL the server returned. The network callbacks record each result, and
 * once every selected network has reported, shareFinished shows one combined result and pops the
 * fragment. setGroup must be called before the view is created, because onViewCreated reads the
 * group's network IDs.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectRouteListener;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.FacebookData;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddWallMessages;
import com.ixtevo.weride.sync.SyncHandlerDelegate;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Acts as delegate for the wall-message sync, for route selection and for the social network
 * manager. All these callbacks update the fields below, so one instance follows one message from
 * writing to sharing.
 */
public class AddWallMessageFragment extends BaseFragment implements
        SyncHandlerDelegate, OnSelectRouteListener, SocialNetworkListener {
    private final String TAG = "AddWallMessageFragment";

    private EditText edMensaje = null;
    private View lAttachment = null;
    private ImageButton btnAttach = null, btnShare = null;
    private RelativeLayout attach_bar = null, share_bar = null;
    private ImageButton btnMasFb = null, btnMasTw = null, btnMasIg = null;

    /**
     * Target group for the post, passed unchanged to the sync handler; the caller sets it through
     * setGroupID.
     */
    private String groupID;
    /**
     * Photo to attach. It is set before the camera is launched and again from the picker result,
     * and cleared on delete or on a cancelled capture. While it is set, picking a route is
     * refused.
     */
    private File pictureFile = null;
    /**
     * ID of the attached route; zero means no route. A non-zero value refuses taking or choosing a
     * photo.
     */
    private int routeID = 0;

    /**
     * Spinner shared by the send step and the share step. onStop uses its presence to decide
     * whether a send must be cancelled.
     */
    private ProgressDialog progressDialog = null;
    private SyncHandlerAddWallMessages handlerAddWallMessage = null;

    // social networks
    private boolean shareFacebook = false;
    private boolean shareTwitter = false;
    private boolean shareInstagram = false;
    private Group group = null;
    /**
     * URL of the uploaded picture, read from the handler after a successful send. It is used as
     * the shared image when no route is attached.
     */
    private String image_link = null;
    /**
     * The success flags start true and the finished flags start false. The network callbacks set
     * them through the setters, so shareFinished can combine the results.
     */
    private boolean twitterShareSuccess = true;
    private boolean facebookShareSuccess = true;
    private boolean shareFacebookFinished = false;

    private boolean shareTwitterFinished = false;

    /**
     * Reports success when the post worked or when Twitter was not selected, so a network that was
     * never used never counts as a failure in shareFinished.
     */
    public boolean isTwitterShareSuccess() {
        return twitterShareSuccess || !shareTwitter;
    }

    /**
     * Besides storing the result, marks Twitter as finished, so a later Facebook callback knows it
     * need not wait.
     */
    public void setTwitterShareSuccess(boolean twitterShareSuccess) {
        this.twitterShareSuccess = twitterShareSuccess;
        shareTwitterFinished = true;
    }

    public boolean isFacebookShareSuccess() {
        return facebookShareSuccess || !shareFacebook;
    }

    public void setFacebookShareSuccess(boolean facebookShareSuccess) {
        this.facebookShareSuccess = facebookShareSuccess;
        shareFacebookFinished = true;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    private boolean isShareFacebook() {
        return shareFacebook;
    }

    /**
     * The Facebook and Twitter setters both recolour the share button: grey when neither network
     * is selected, blue when at least one is. The Instagram setter leaves the button alone.
     */
    private void setShareFacebook(boolean shareFacebook) {
        this.shareFacebook = shareFacebook;
        if (!isShareFacebook() && !isShareTwitter()) {
            btnShare.setImageResource(R.drawable.wall_share_grey);
        } else {
            btnShare.setImageResource(R.drawable.wall_share_blue);
        }
    }

    private boolean isShareTwitter() {
        return shareTwitter;
    }

    private void setShareTwitter(boolean shareTwitter) {
        this.shareTwitter = shareTwitter;
        if (!isShareFacebook() && !isShareTwitter()) {
            btnShare.setImageResource(R.drawable.wall_share_grey);
        } else {
            btnShare.setImageResource(R.drawable.wall_share_blue);
        }
    }

    private boolean isShareInstagram() {
        return shareInstagram;
    }

    private void setShareInstagram(boolean shareInstagram) {
        this.shareInstagram = shareInstagram;
    }

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_wall_message, container, false);
    }

    /**
     * Looks up the views and wires every click listener, then preselects the networks the group is
     * linked to. Because shareFb and shareTw toggle, a group with a Facebook ID starts with
     * Facebook on. Twitter starts on only if the user is already logged in; otherwise a login is
     * requested.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        edMensaje = (EditText) view.findViewById(R.id.edMensaje);
        Button btnAddMessage = (Button) view.findViewById(R.id.btnAddMessage);
        ImageButton btnMasSelFoto = (ImageButton) view
                .findViewById(R.id.btnMasSelFoto);
        ImageButton btnMasCaptura = (ImageButton) view
                .findViewById(R.id.btnMasCaptura);
        ImageButton btnMasRoute = (ImageButton) view
                .findViewById(R.id.btnMasRoute);
        lAttachment = view.findViewById(R.id.lAttachment);
        ImageButton btnDeleteAttach = (ImageButton) view
                .findViewById(R.id.btnDeleteAttach);

        btnAttach = (ImageButton) view.findViewById(R.id.btnAttach);

        attach_bar = (RelativeLayout) view.findViewById(R.id.attach_bar);
        share_bar = (RelativeLayout) view.findViewById(R.id.share_bar);

        ImageButton btnClose = (ImageButton) view.findViewById(R.id.btnMasClose);
        ImageButton btnClose2 = (ImageButton) view.findViewById(R.id.btnMasClose2);

        btnMasFb = (ImageButton) view.findViewById(R.id.btnMasFb);
        btnMasTw = (ImageButton) view.findViewById(R.id.btnMasTw);
        btnMasIg = (ImageButton) view.findViewById(R.id.btnMasIg);

        // The attach and share bars work as a pair: opening one hides the other, and tapping the
        // same button again closes its bar.
        btnAttach.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (attach_bar.getVisibility() == View.VISIBLE) {
                    attach_bar.setVisibility(View.GONE);
                } else {
                    attach_bar.setVisibility(View.VISIBLE);
                    share_bar.setVisibility(View.GONE);

                }

            }
        });

        btnShare = (ImageButton) view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (share_bar.getVisibility() == View.VISIBLE) {
                    share_bar.setVisibility(View.GONE);
                } else {
                    share_bar.setVisibility(View.VISIBLE);
                    attach_bar.setVisibility(View.GONE);

                }

            }
        });

        btnAddMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only a zero-length text is refused with a warning; the text that is sent is
                // trimmed.
                if (edMensaje.getText().toString().length() == 0) {
                    Globals.showDialog(getActivity(), R.string.warning,
                            R.string.newPostWarningMsg);
                } else {
                    if (edMensaje.isFocused()) {
                        AndroidUtils.hideKeyboard(getActivity(), edMensaje);
                    }
                    // The spinner is shown before the handler starts; syncDone dismisses it.
                    progressDialog = Globals.showDialogWithSpinner(getActivity(),
                            R.string.sending);
                    handlerAddWallMessage = new SyncHandlerAddWallMessages(
                            getActivity(), AddWallMessageFragment.this);

                    handlerAddWallMessage.setGroupID(groupID);
                    handlerAddWallMessage.setMessage(edMensaje.getText()
                            .toString().trim());

                    // The message type is chosen from the attachment: route and photo give "4",
                    // route only "1", photo only "2", and nothing gives "0" with ref ID "0". For
                    // example, routeID 12 with no photo sends type "1" with ref ID "12". The
                    // photo-only case sets no ref ID.
                    if (routeID > 0 && pictureFile != null) {
                        handlerAddWallMessage.setMessageType("4");
                        handlerAddWallMessage.setRefID(String.valueOf(routeID));
                        handlerAddWallMessage.setPicture(Globals
                                .getPictureToSend(getActivity(), pictureFile));
                    } else if (routeID > 0) {
                        handlerAddWallMessage.setMessageType("1");
                        handlerAddWallMessage.setRefID(String.valueOf(routeID));
                    } else {
                        if (pictureFile != null) {
                            handlerAddWallMessage.setMessageType("2");
                            handlerAddWallMessage.setPicture(Globals
                                    .getPictureToSend(getActivity(), pictureFile));
                        } else {
                            handlerAddWallMessage.setMessageType("0");
                            handlerAddWallMessage.setRefID("0");
                        }
                    }
                    handlerAddWallMessage.start();
                }
            }
        });
        btnMasCaptura.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Photos and routes exclude each other. Camera and gallery are refused while a
                // route is attached, and the route button is refused while a photo is held.
                if (routeID == 0) {
                    doFoto();
                } else {
                    Globals.showDialog(getActivity(), R.string.error,
                            R.string.newPostAttachedRouteWarningMsg);
                }
            }
        });
        btnMasSelFoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (routeID == 0) {
                    chooseFoto();
                } else {
                    Globals.showDialog(getActivity(), R.string.warning,
                            R.string.newPostAttachedRouteWarningMsg);
                }
            }
        });
        // Clears both kinds of attachment at once, hides the attachment row and greys the attach
        // icon.
        btnDeleteAttach.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pictureFile = null;
                routeID = 0;
                lAttachment.setVisibility(View.GONE);

                btnAttach.setImageResource(R.drawable.wall_attach_grey);
            }
        });
        btnMasRoute.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pictureFile == null) {
                    doSelectRoute();
                } else {
                    Globals.showDialog(getActivity(), R.string.warning,
                            R.string.newPostAttachedPhotoWarningMsg);
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attach_bar.setVisibility(View.GONE);

            }
        });

        btnClose2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                share_bar.setVisibility(View.GONE);
                // Closing the share bar also greys the attach icon when nothing is attached.
                if (pictureFile == null && routeID == 0)
                    btnAttach.setImageResource(R.drawable.wall_attach_grey);

            }
        });

        btnMasFb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareFb();

            }
        });

        btnMasTw.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareTw();

            }
        });

        btnMasIg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareIg();

            }
        });

        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Preselects each network the group is linked to. An empty ID leaves that toggle off,
        // without the alert that shareFb or shareTw would otherwise show.
        if (group.getFacebookID().length() > 0)
            shareFb();
        if (group.getTwitterID().length() > 0)
            shareTw();

    }

    /**
     * Cancels an in-flight send only when the spinner is still present; the handler reference
     * alone is not checked. Both are cleared, so later callbacks no longer match the cancelled
     * handler.
     */
    @Override
    public void onStop() {
        if (progressDialog != null) {
            if (handlerAddWallMessage != null) {
                handlerAddWallMessage.cancel();
                handlerAddWallMessage = null;
            }
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    /**
     * Creates the target file first, then launches the camera with request code 0, writing to that
     * file. A null file means no external storage, and only an error is shown. The file is kept
     * before the result arrives, so onActivityResult must clear it if the capture fails.
     */
    private void doFoto() {
        try {
            pictureFile = AndroidUtils.createImageFile("WeRide");
            if (pictureFile == null) {
                Globals.showDialog(getActivity(), R.string.error,
                        R.string.needExternalStorageErrorMsg);
            } else {
                Intent cameraIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(pictureFile));
                // The size limit is given in bytes; 524288 bytes is 512 KiB.
                cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT,
                        524288L);
                startActivityForResult(cameraIntent, 0);
            }
        } catch (IOException e) {
            Globals.handleException(getActivity(), TAG, e);
        }
    }

    private void chooseFoto() {
        Globals.pictureChoose(this, getActivity());
    }

    /**
     * Request code 0 is the camera launched by doFoto, whose file already exists, so success only
     * shows the attachment. Code 1 resolves the returned content URI to a file path. Any non-OK
     * camera result clears the file, while a non-OK result for code 1 leaves the previous state as
     * it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        System.out.println(pictureFile.toString() + " captured");
                        lAttachment.setVisibility(View.VISIBLE);
                        btnAttach.setImageResource(R.drawable.wall_attach_blue);
                    } catch (Exception e) {
                        Globals.handleException(getActivity(), TAG, e);
                    }
                    break;
                case 1:
                    try {
                        pictureFile = new File(AndroidUtils
                                .getImageRealPathFromURI(getActivity(),
                                        data.getData()));
                        lAttachment.setVisibility(View.VISIBLE);
                        btnAttach.setImageResource(R.drawable.wall_attach_blue);
                    } catch (Exception e) {
                        Globals.handleException(getActivity(), TAG, e);
                    }
                    break;
            }
        } else if (requestCode == 0) {
            pictureFile = null;
            lAttachment.setVisibility(View.GONE);
            btnAttach.setImageResource(R.drawable.wall_attach_grey);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parses the route ID as an integer, so a non-numeric ID throws NumberFormatException here.
     * The stored ID later becomes the ref ID of the message.
     */
    @Override
    public void onSelectRoute(Route route) {
        routeID = Integer.parseInt(route.getID());
        lAttachment.setVisibility(View.VISIBLE);
        btnAttach.setImageResource(R.drawable.wall_attach_blue);
    }

    /**
     * Opens the route list in the main container, adds it to the back stack, and registers this
     * fragment as listener so onSelectRoute receives the choice.
     */
    private void doSelectRoute() {
        AddRoutesMenuForumMessageFragment fr = new AddRoutesMenuForumMessageFragment();
        fr.setOnSelectedListener(this);
        WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container,
                fr, "fragment-add-routes-menu-forum-message", true);
    }

    /**
     * Toggles Facebook sharing and its icon, but only for a group with a Facebook ID. Otherwise it
     * shows an alert and leaves the flag unchanged.
     */
    private void shareFb() {
        if (group.getFacebookID().length() > 0) {
            if (isShareFacebook()) {
                btnMasFb.setImageResource(R.drawable.f_notconnected);
                setShareFacebook(false);
            } else {
                btnMasFb.setImageResource(R.drawable.f_connected);
                setShareFacebook(true);

            }
        } else {
            Globals.showDialog(getActivity(), R.string.attention,
                    R.string.publicGroupLinkToFacebookPostAlertMsg);
        }

    }

    /**
     * Toggles Twitter in the same way, except that turning it on needs a Twitter login. Without
     * one, a login is requested, and onTwitterLogged calls back here to finish the toggle.
     */
    private void shareTw() {
        if (group.getTwitterID().length() > 0) {
            if (isShareTwitter()) {
                btnMasTw.setImageResource(R.drawable.twitter_notconnected);
                setShareTwitter(false);
            } else if (WRSocialNetworkManager.getInstance().isTwitterLogged()) {
                btnMasTw.setImageResource(R.drawable.twitter_connected);
                setShareTwitter(true);

            } else {
                WRSocialNetworkManager.getInstance().getTwitterInfo(
                        getActivity(), this);
            }
        } else {
            Globals.showDialog(getActivity(), R.string.attention,
                    R.string.publicGroupLinkToTwitterPostAlertMsg);
        }

    }

    /**
     * Instagram is toggled without any group check, and Share never reads this flag.
     */
    private void shareIg() {
        if (isShareInstagram()) {
            btnMasIg.setImageResource(R.drawable.instagram_notconnected);
            setShareInstagram(false);
        } else {
            btnMasIg.setImageResource(R.drawable.instagram_connected);
            setShareInstagram(true);
        }
    }

    /**
     * Replaces any send spinner with a sharing spinner, then posts to each selected network. The
     * callbacks of both networks lead to shareFinished, which closes this spinner.
     */
    private void Share() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = Globals.showDialogWithSpinner(getActivity(),
                R.string.share);

        if (isShareTwitter()) {
            String message = edMensaje.getText().toString();
            String imageUrl = "";
            String postLink = "";
            // With a route attached, the shared image and link are built from the route ID.
            // Otherwise the uploaded picture URL, if non-empty, is used as the image and the link
            // stays empty.
            if (routeID > 0) {
                imageUrl = String.format("http://media.example/app/route_image.php?id=%s", routeID);
                postLink = "http://web.example/routes/" + routeID;
            } else {
                if (image_link.length()>0)
                    imageUrl = image_link;
            }
            WRSocialNetworkManager.getInstance().postOnTwitter(getActivity(),
                    message, imageUrl, postLink, group.getTwitterID(), this);
        }
        if (isShareFacebook()) {
            String message = edMensaje.getText().toString();
            String title = "";
            String description = "";
            String imageUrl = "";
            String postLink = "";
            if (routeID > 0) {
                title = getString(R.string.shareRouteEmailSubject);
                description = getString(R.string.shareRouteDescription);
                imageUrl = String.format("http://media.example/app/route_image.php?id=%s", routeID);
                postLink = "http://web.example/routes/" + routeID;
            } else {
                if (image_link.length()>0)
                    imageUrl = image_link;
            }
            // The post uses the group's Facebook ID and token, not the values stored for the user.
            WRSocialNetworkManager.getInstance().postOnFacebook(getActivity(),
                    title, message, imageUrl, postLink, description,
                    group.getFacebookID(), group.getFacebookToken(), this);
        }
    }

    // facebook delegates

    @Override
    public void onFacebookLogged(FacebookData data) {
        // Stores the user's name, ID and token in shared preferences, then calls shareFb, which
        // turns Facebook sharing on if it was off. A null result is ignored.
        if (data != null) {
            SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
            e.putString("facebook_user", data.name);
            e.putString("facebook_id", data.id);
            e.putString("facebook_access_token", data.access_token);
            e.commit();
            btnMasFb.setImageResource(R.drawable.f_connected);
            shareFb();
        }
    }

    @Override
    public void onFacebookLoggedError(RuntimeException error) {
    }

    @Override
    public void onGetFacebookUserPages(List<FacebookData> pages) {
    }

    @Override
    public void onGetFacebookUserPagesError(RuntimeException error) {
    }

    /**
     * Each share callback records its result, then calls shareFinished only when the other network
     * was not selected or has already reported. For example, with both selected, the first
     * callback only records its result and the second triggers the summary.
     */
    @Override
    public void onFacebookShareFinished() {
        setFacebookShareSuccess(true);
        if (!shareTwitter || shareTwitterFinished)
            shareFinished();
    }

    @Override
    public void onFacebookShareFinishedError(RuntimeException error) {
        setFacebookShareSuccess(false);
        if (!shareTwitter || shareTwitterFinished)
            shareFinished();
    }

    // twitter delegates

    @Override
    public void onTwitterLogged(String twitterAccessToken,
                                String twitterScreenName) {
        // After login succeeds, shareTw runs again and, now that the user is logged in, turns
        // Twitter sharing on.
        shareTw();
    }

    @Override
    public void onTwitterLoggedError(RuntimeException error) {
    }

    @Override
    public void onTwitterShare() {
        setTwitterShareSuccess(true);
        if (!shareFacebook || shareFacebookFinished)
            shareFinished();
    }

    @Override
    public void onTwitterShareError(RuntimeException error) {
        setTwitterShareSuccess(false);
        if (!shareFacebook || shareFacebookFinished)
            shareFinished();
    }

    /**
     * Dismisses the spinner and, if still attached to an activity, shows one of four messages
     * based on the two success flags: both fine, only Twitter failed, only Facebook failed, or
     * both failed. It then pops this fragment. A network that was not selected counts as
     * successful.
     */
    private void shareFinished() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Activity ctx = getActivity();
        if (ctx != null) {
            if (isFacebookShareSuccess() && isTwitterShareSuccess()) {
                Globals.showDialog(getActivity(), R.string.information,
                        R.string.sharedCorrectly);
            } else if (isFacebookShareSuccess() && !isTwitterShareSuccess()) {
                Globals.showDialog(getActivity(), R.string.alert,
                        R.string.postOnTwitterErrorMsg);
            } else if (!isFacebookShareSuccess() && isTwitterShareSuccess()) {
                Globals.showDialog(getActivity(), R.string.alert,
                        R.string.postOnFacebookErrorMsg);
            } else {
                Globals.showDialog(getActivity(), R.string.alert,
                        R.string.error);
            }
            getFragmentManager().popBackStack();
        }
    }

    private void onTwitterLoginResult() {
        shareTw();
    }

    // /social networks delegate
    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        if (isAdded()) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (success) {
                if (handler == handlerAddWallMessage) {
                    // the fragment is closed after the social network
                    // validation
                    image_link = handlerAddWallMessage.getPictureURL();

                    if (!isShareTwitter() && !isShareFacebook()) {
                        getFragmentManager().popBackStack();
                    } else {
                        Share();
                    }
                }
            } else if (!handler.getCancelled()) {
                if (handler.getErrorMessage() != null
                        && handler.getErrorMessage().length() > 0) {
                    Globals.showDialog(getActivity(), R.string.error,
                            handler.getErrorMessage());
                } else {
                    Globals.showDialog(getActivity(), R.string.error,
                            R.string.connectionErrorMsg);
                }
            }
            // Dropping the reference means onStop will not try to cancel a send that has already
            // finished.
            if (handler == handlerAddWallMessage) {
                handlerAddWallMessage = null;
            }
        }
    }
}
