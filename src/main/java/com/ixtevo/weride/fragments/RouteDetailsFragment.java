/*
 * Shows one route's details and lets the user act on it: view photos, add or delete photos, read
 * and post comments, like or unlike, publish or share, edit, delete, export and open the map or
 * navigation. The route must be set through setRoute before the view is built. initView wires the
 * widgets and calls loadData, which starts a route-info fetch. Every background job reports back
 * through syncDone, which dispatches on handler identity. A successful info fetch runs
 * loadRouteData to fill the views. The shared progressDialog field acts as a busy flag: several
 * actions do nothing while it is non-null, and syncDone clears it.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblera.android.lib.AndroidUtils;
import com.oblera.android.lib.Utils;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.AppIndexApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WRRouteHelper;
import com.ixtevo.weride.adapters.RouteCommentsAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.fragments.RouteMapFragment.ViewState;
import com.ixtevo.weride.interfaces.OnValueSelectedListener;
import com.ixtevo.weride.interfaces.WROptionsDialogListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Comment;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.RoutePoint;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.obj.WRImage;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddComment;
import com.ixtevo.weride.sync.SyncHandlerAddFile;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteRoute;
import com.ixtevo.weride.sync.SyncHandlerGetRouteInfo;
import com.ixtevo.weride.sync.SyncHandlerGetRoutePoints;
import com.ixtevo.weride.sync.SyncHandlerPublishRoute;
import com.ixtevo.weride.sync.SyncHandlerShareRoute;
import com.ixtevo.weride.sync.SyncHandlerUserDislikeRoute;
import com.ixtevo.weride.sync.SyncHandlerUserLikeRoute;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the sync delegate for every handler it starts, and as the value listener for the edit,
 * friend-selection and group-selection screens it opens.
 */
public class RouteDetailsFragment extends BaseFragment implements SyncHandlerDelegate, OnValueSelectedListener
{
	private final String TAG = "RouteDetailsFragment";

	private TextView tvTitle = null;
	private ImageButton btnMenu = null;
	private ImageView ivFoto = null;
	private TextView tvType = null;
	private TextView tvName = null;
	private TextView tvDistance = null;
	private TextView tvTime = null;
	private Button btnDescripcion = null;
	private TextView tvDescripcion = null;
	private TextView tvCreador = null;
	private LinearLayout lPhotos = null;
    private Button btnComments = null;
	private RelativeLayout lComments = null;
    private ListView lvComments = null;
    private Button btnReadComments = null;
    private TextView tvLikes = null;
    private Button btnILike = null;
    private Button btnPublish = null;
	private Button btnAddImg = null;
	private ScrollView scrollView = null;
    private ProgressBar pbComments=null;
	/**
	 * When true, loadData skips its spinner, and loadRouteData opens the share screen once the
	 * route info has arrived.
	 */
	private boolean gotoShareRoute = false;
    /**
     * Non-null while a background job or a blocking operation is running. The context menu,
     * doComment, doILike and doPublish check it to refuse new work, so it must be cleared when
     * each job ends.
     */
    private ProgressDialog progressDialog;


	/**
	 * The route on display. Most methods dereference it without a null check, so it has to be
	 * assigned before any action runs.
	 */
	private Route route = null;
	private RouteCommentsAdapter commentsAdapter = null;
	private SyncHandlerGetRouteInfo handlerGetRouteInfo = null;
	private SyncHandlerPublishRoute handlerPublish = null;
	private SyncHandlerUserLikeRoute handlerLikeRoute = null;
	private SyncHandlerUserDislikeRoute handlerDislikeRoute = null;
	private SyncHandlerAddFile handlerAddFile = null;
	private SyncHandlerAddComment handlerAddComment = null;
	private SyncHandlerShareRoute handlerShare = null;
	private SyncHandlerDeleteRoute handlerDel = null;
    private SyncHandlerGetRoutePoints handlerPoints;
	/**
	 * Target file for a camera capture, or the resolved file of a gallery pick. sendPhoto reads it
	 * after onActivityResult.
	 */
	private File pictureFile = null;
	/**
	 * Remembers whether the user expanded the full comment list, so that a comment added later is
	 * redisplayed in the same mode.
	 */
	private boolean allCommentsLoaded = false;
	/**
	 * Set when the edit screen hands back this same route. The next time the fragment is shown
	 * again, the data is reloaded.
	 */
	private boolean reloadData = false;
	/**
	 * Outer photo frame of the image being deleted. It is hidden once the server confirms the
	 * delete.
	 */
	private RelativeLayout deletingImageLayout = null;
	/**
	 * Image awaiting delete confirmation from the server. While it is non-null, syncDone treats an
	 * unmatched successful handler as the end of the delete.
	 */
	private WRImage deletingImage = null;
	/**
	 * Client for app indexing. initAppIndexing rebuilds it for each loaded route, and onStop ends
	 * the indexed view and disconnects it.
	 */
	private GoogleApiClient mGoogleApiClient;
    private Uri appUri;

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	/**
	 * Creates the adapter only once, so it survives view recreation. Notify-on-change makes every
	 * clear or add refresh the comments list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (commentsAdapter == null) {
			commentsAdapter = new RouteCommentsAdapter(getActivity());
			commentsAdapter.setNotifyOnChange(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_route_details, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores a marker naming this screen in the saved state. The marker is presumably read
		// elsewhere to restore the right fragment.
		outState.putString("fragment", "route_details");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initView(view);
	}

	/**
	 * Cancels the info and publish jobs and drops the spinner only if a dialog is showing. Jobs
	 * started without a dialog keep running.
	 */
	@Override
	public void onStop() {
        if (progressDialog != null) {
	    	if (handlerGetRouteInfo != null) {
	     		handlerGetRouteInfo.cancel();
	     	}
	    	if (handlerPublish != null) {
	     		handlerPublish.cancel();
	     	}
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
		}

        // Ends the indexed view for the current app URI before disconnecting, pairing the view
        // call made in initAppIndexing.
        if(mGoogleApiClient!=null) {
            AppIndex.AppIndexApi.viewEnd(mGoogleApiClient, getActivity(), appUri);
            mGoogleApiClient.disconnect();
        }

		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		WRAnalytics.trackScreenView("And_Route-detail");
	}

	/**
	 * Fragments hidden by a transaction get no new view. Reloading when the fragment becomes
	 * visible again picks up edits saved from RouteSaveFragment.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			if (reloadData) {
				loadData();
			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * Opens the route menu only when its button is on screen, so the context-menu items always
	 * match a visible anchor.
	 */
	@Override
	public void onShowOptionsMenu() {
		if (btnMenu.isShown()) {
			getActivity().openContextMenu(btnMenu);
		}
	}

	/**
	 * Builds three different menus depending on the anchor view. Nothing is added while
	 * progressDialog is non-null, so no action can start while another job is running.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		if (progressDialog == null) {
			if (v == btnAddImg) {
				menu.add(0, 0, 0, R.string.capturePicture);
				menu.add(0, 1, 1, R.string.selectPicture);
			} else if (v == btnMenu) {
				// Edit and delete appear only for the owner's routes. Export is offered to
				// everyone and is gated later in onContextItemSelected.
				if (route.getIsMine()) {
					menu.add(0, 11, 0, R.string.routeDetailEditRouteOptionButtonTitle);
					menu.add(0, 14, 1, R.string.routeDetailDeleteRouteOptionButtonTitle);
				}
				menu.add(0, 32, 2, R.string.routeDetailExportRouteButtonTitle);
			} else if (v == btnPublish) {
				menu.add(0, 12, 0, R.string.shareRouteWithFriendButtonTitle);
				menu.add(0, 13, 1, R.string.shareRouteWithGroupButtonTitle);
			}
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Handles the menu items added in onCreateContextMenu. IDs 0 and 1 come from the photo button,
	 * 11, 14 and 32 from the route menu, and 12 and 13 from the share button.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		RouteSaveFragment fr = null;
		SelectFriendFragment frSelFriend = null;
		SelectGroupFragment frSelGroup = null;
		boolean res = false;

		switch (item.getItemId()) {
            case 0:
                try {
					// A null file means no image file could be created, and the external-storage
					// error is shown instead of starting the camera. The camera writes into the
					// given file URI, and onActivityResult later resumes with request code 0.
					if ((pictureFile = AndroidUtils.createImageFile("WeRide")) != null) {
						Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
						// Passes a size limit, in bytes, to the capture activity.
						cameraIntent.putExtra (MediaStore.EXTRA_SIZE_LIMIT, 524288L);
						startActivityForResult(cameraIntent, 0);
					} else {
						Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
					}
				} catch (IOException e) {
					Globals.handleException(getActivity(), TAG, e);
				}
				res = true;
				break;
			// Delegates picking an image to a shared helper. The result arrives in
			// onActivityResult, where request code 1 is expected to carry the picked content Uri
			// in data.
			case 1:
                Globals.pictureChoose(this, getActivity());
				res = true;
				break;
			// The edit screen reports back through onValueSelected with this same route object.
			// That sets reloadData, so the details are refreshed when this fragment is shown
			// again.
			case 11: // Editar ruta
				fr = new RouteSaveFragment();
				fr.setRoute(route);
				fr.setEditing(true);
				fr.setListener(this);
				WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-route-save", true);
				res = true;
				break;
			// The friend picker returns a User through onValueSelected, which starts the share and
			// pops the picker off the back stack.
			case 12: // compartir ruta con un amigo
				frSelFriend = new SelectFriendFragment();
				frSelFriend.setListener(this);
				WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frSelFriend, "fragment-select-friend", true);
				res = true;
				break;
			case 13: // compartir ruta con un grupo
				frSelGroup = new SelectGroupFragment();
				frSelGroup.setListener(this);
				WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frSelGroup, "fragment-select-group", true);
				res = true;
				break;
			// Deleting starts only after the user confirms. The spinner shows until syncDone,
			// which on success pops this fragment off the back stack.
			case 14: // borrar ruta
				Globals.showDialogWithTwoButtons(getActivity(),
						R.string.confirm,
						R.string.routeDetailDeleteRouteConfirmAlertMsg,
						R.string.yes,
						R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
								handlerDel = new SyncHandlerDeleteRoute(getActivity(), RouteDetailsFragment.this);
								handlerDel.setRouteID(route.getID());
								handlerDel.start();
							}
                        },
                        null);
				res = true;
				break;
            // Export needs a subscription unless the route belongs to the user; otherwise the
            // billing screen opens. When no points are loaded yet, they are downloaded first, and
            // syncDone shows the format choice afterwards.
            case 32:
                if (UserManagerWeRide.getInstance().isUserSuscribed() || route.getIsMine()) {
                    if (route.getPoints().size() > 0) {
                        showExportOptions();
                    } else {
                        downloadRoutePoints();
                    }
                } else {
                    InappBillingFragment fr2 = new InappBillingFragment();
                    WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr2, "fragment-inapp_billing", true);
                }
                res = true;
                break;
			default:
				res = super.onContextItemSelected(item);
				break;
		}
		return res;
	}

	/**
	 * Only successful results are handled, so a cancelled camera or picker leaves pictureFile
	 * unused and sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // For a capture, the camera has already written into pictureFile, which was set
                // before the intent started.
                case 0: {
                    sendPhoto();
                    break;
                }
                // A picked image comes back as a content Uri, which is resolved to a filesystem
                // path before upload.
                case 1: {
                    String path = AndroidUtils.getImageRealPathFromURI(getActivity(),data.getData());
                    // A pick whose file cannot be resolved sends nothing.
                    if (path == null)
                        break;
                    pictureFile = new File(path);
                    sendPhoto();
					break;
				}
			default:
				break;
			}
		}
	}

    /**
     * Receives results from the screens this fragment opens, told apart by identity and type: the
     * same route object from the editor, a User from the friend picker, or a Group from the group
     * picker.
     */
    @Override
	public void onValueSelected(Object value) {
    	// Reference equality is used here, so only the exact route instance that was handed to
    	// RouteSaveFragment triggers a reload.
    	if (value == route) {
    		reloadData = true;
		} else if (value instanceof User) {
			if (handlerShare == null) {
				handlerShare = new SyncHandlerShareRoute(getActivity(), this);
			}
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
			// One handler instance serves both share kinds, so the unused target is reset to an
			// empty string each time, and a previous group ID cannot leak into a user share.
			handlerShare.setGroupID("");
			handlerShare.setRouteID(route.getID());
			handlerShare.setToUserID(((User)value).getUserID());
			handlerShare.start();
			// Pops the picker screen right after the share starts. The result toast arrives later
			// through syncDone.
			getActivity().getSupportFragmentManager().popBackStack();
		} else if (value instanceof Group) {
			if (handlerShare == null) {
				handlerShare = new SyncHandlerShareRoute(getActivity(), this);
			}
			progressDialog= Globals.showDialogWithSpinner(getActivity(), R.string.sending);
			handlerShare.setToUserID("");
			handlerShare.setRouteID(route.getID());
			handlerShare.setGroupID(((Group)value).getGroupID());
			handlerShare.start();
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Finds and wires every widget. The photo button is created in code rather than inflated,
	 * because loadRouteData places it at the head of the photo strip on each reload.
	 */
	private void initView(View view) {
		scrollView = (ScrollView)view.findViewById(R.id.scrollview);
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		btnMenu = (ImageButton)view.findViewById(R.id.btnMenu);
		ivFoto = (ImageView)view.findViewById(R.id.ivFoto);
		tvType = (TextView)view.findViewById(R.id.tvType);
		tvName = (TextView)view.findViewById(R.id.tvName);
		tvDistance = (TextView)view.findViewById(R.id.tvDistance);
		tvTime = (TextView)view.findViewById(R.id.tvTime);
		btnDescripcion = (Button)view.findViewById(R.id.btnDescripcion);
		tvDescripcion = (TextView)view.findViewById(R.id.tvDescripcion);
		tvCreador = (TextView)view.findViewById(R.id.tvCreador);
		lPhotos = (LinearLayout)view.findViewById(R.id.lPhotos);
        btnComments = (Button)view.findViewById(R.id.btnComments);
		lComments = (RelativeLayout)view.findViewById(R.id.lComments);
		lvComments = (ListView)view.findViewById(R.id.lvComments);
		btnReadComments = (Button)view.findViewById(R.id.btnReadComments);
		tvLikes = (TextView)view.findViewById(R.id.tvLikes);
        Button btnComment = (Button)view.findViewById(R.id.btnComment);
        btnILike = (Button)view.findViewById(R.id.btnILike);
        Button btnOpenMap = (Button)view.findViewById(R.id.btnOpenMap);
        btnPublish = (Button)view.findViewById(R.id.btnPublish);
		// Registered for a context menu below, so a click on it opens the capture-or-select menu
		// handled by items 0 and 1.
		btnAddImg = new Button(getActivity());
        Button btnNavigate = (Button)view.findViewById(R.id.btnNavigate);
        pbComments = (ProgressBar) view.findViewById(R.id.pbComments);

		lvComments.setAdapter(commentsAdapter);
		// Registering lets openContextMenu build the route menu from onCreateContextMenu when the
		// button is tapped.
		registerForContextMenu(btnMenu);

		btnAddImg.setBackgroundResource(R.drawable.button_plus_foto);
		registerForContextMenu(btnAddImg);

		btnOpenMap.setText(Globals.getSpannableButtonLeftImg(getActivity(), R.drawable.ico_map_ruta,
				R.string.routeDetailSeeRouteMapButtonTitle));

		btnMenu.setVisibility(View.VISIBLE);
		btnMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().openContextMenu(btnMenu);
			}
		});

		btnDescripcion.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doDescription();
			}
		});

        btnComments.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	doComments();
            }
        });

        btnReadComments.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	doReadComments();
            }
        });

        btnComment.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
            	doComment();
            }
        });

		btnILike.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doILike();
			}
		});

		btnOpenMap.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doOpenMap(false);
			}
		});

		btnPublish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doPublish();
			}
		});

		btnAddImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().openContextMenu(btnAddImg);
			}
		});

		btnNavigate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Navigation uses the same gate as export: subscribers or the route's owner get
				// the map in navigating mode, and everyone else goes to billing.
				if (UserManagerWeRide.getInstance().isUserSuscribed() || route.getIsMine()) {
					doOpenMap(true);
				} else {
					InappBillingFragment fr2 = new InappBillingFragment();
					WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr2, "fragment-inapp_billing", true);
				}
			}
		});

		tvLikes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doViewLikes();
			}
		});
		
		// Without a route there is nothing to fetch, and the view stays empty until something
		// calls loadData.
		if (route != null) {
			loadData();
		}

		tvCreador.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds a minimal User carrying just the creator's hash ID and name, enough for
				// the details screen to look up the rest.
				User user = new User();
				user.setUserID(route.getUserIDHash());
				user.setUserName(route.getUserName());

				UserDetailsFragment frDetails = new UserDetailsFragment();
				frDetails.setUser(user);
				WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frDetails, "fragment-user-details", true);
			}
		});
	}

    /**
     * Registers the current route as an indexed app view. A still-connected or connecting client
     * from an earlier load is ended and disconnected first, so only one view is open at a time.
     */
    private void initAppIndexing() {
        if (mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())) {
            AppIndex.AppIndexApi.viewEnd(mGoogleApiClient, getActivity(), appUri);
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(AppIndex.APP_INDEX_API).build();
        mGoogleApiClient.connect();

        // Both URIs end with the route ID, so each route maps to its own app deep link and web
        // page.
        appUri = Uri.parse("android-app://com.ixtevo.weride/werideapp/routes/" + route.getID());
        String routeTitle = "WeRide " + getActivity().getString(R.string.route) + " " + route.getRouteName() + " (" + route.getRouteLocation() + ")";
        Uri webUri = Uri.parse("http://webapp.routes.example/routes/" + route.getID());
        List<AppIndexApi.AppIndexingLink> outLinks = new ArrayList<>();

        AppIndex.AppIndexApi.view(mGoogleApiClient, getActivity(), appUri, routeTitle, webUri, outLinks);
    }
	
	/**
	 * Package-private, read by loadData to decide whether to show the loading spinner.
	 */
	boolean isGotoShareRoute() {
		return gotoShareRoute;
	}

	public void setGotoShareRoute(boolean gotoShareRoute) {
		this.gotoShareRoute = gotoShareRoute;
	}

	/**
	 * Uploads pictureFile as a route photo. It returns true only when the shared helper produced a
	 * sendable path; on null, no spinner or upload starts.
	 */
	private Boolean sendPhoto() {
		boolean res = false;

        // The helper returns the path to upload, or null when the picture cannot be prepared. The
        // upload is then abandoned silently.
        String file = Globals.getPictureToSend(getActivity(), pictureFile);
		if (file != null) {
			System.out.println(pictureFile.toString() + " captured");

			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.saving);

			handlerAddFile = new SyncHandlerAddFile(getActivity(), this);
			handlerAddFile.setRefID(route.getID());
			handlerAddFile.setType("2"); // foto de ruta
            handlerAddFile.setFile(Globals.getPictureToSend(getActivity(), pictureFile));
			handlerAddFile.start();
			res = true;
		}
		return res;
	}

	/**
	 * Shows the name and distance already known, then fetches the full route info. loadRouteData
	 * finishes the display once syncDone sees this handler succeed. Clearing reloadData first
	 * keeps one pending reload from running twice.
	 */
	private void loadData() {
		reloadData = false;
		tvName.setText(route.getRouteName());
		tvDistance.setText(Globals.formatDistance(getActivity(), route.getTotalMeters()));
		// In share-first mode the spinner is skipped, because the share screen is opened on top as
		// soon as the data arrives.
		if (!isGotoShareRoute()) {
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		}
		handlerGetRouteInfo = new SyncHandlerGetRouteInfo(getActivity(), this);
		handlerGetRouteInfo.setRoute(route);
		handlerGetRouteInfo.start();
	}

    /**
     * The handler is created lazily and reused until a success. syncDone then nulls it, so the
     * next download builds a fresh one.
     */
    private void downloadRoutePoints() {
        progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
        if (handlerPoints == null) {
            handlerPoints = new SyncHandlerGetRoutePoints(getActivity(), this, route);
        }
        handlerPoints.setRoute(route);
        handlerPoints.start();
    }

	/**
	 * The option indexes map to the two formats in order: 0 is GPX and 1 is KML. Any other index
	 * is ignored.
	 */
	private void showExportOptions() {
		CharSequence[] options = {"GPX", "KML"};
		Globals.showDialogWithOptionsList(getActivity(), R.string.routeDetailExportOptionsDialogTitle, options, true, new WROptionsDialogListener() {
			@Override
			public void onOptionClicked(int index) {
				switch (index) {
					case 0:
						exportRoute(WRRouteHelper.ExportType.GPX);
						break;
					case 1:
						exportRoute(WRRouteHelper.ExportType.KML);
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * Writes the route's loaded points to a file off the main thread. A non-cancellable spinner
	 * covers the work, and a success or error dialog follows in onPostExecute.
	 */
	private void exportRoute(final WRRouteHelper.ExportType exportType) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.exportingRoute, false);
			}

			@Override
			protected Boolean doInBackground(Void... params) {
				// The export reads route.getPoints(), so the points must already be loaded. Case
				// 32 and the point-download path both ensure that before reaching here.
				WRRouteHelper routeHelper = new WRRouteHelper(getActivity(), null);
				return routeHelper.exportRoute(getActivity(), route.getRouteName(), route.getPoints(), exportType);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);

				// Dismisses only a dialog that is still showing, and clears the busy flag so that
				// other actions are accepted again.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}

				if (success) {
					Globals.showDialog(getActivity(), R.string.information, R.string.routeDetailExportRouteSuccess);
				} else {
					Globals.showDialog(getActivity(), R.string.error, R.string.routeDetailExportRouteError);
				}
			}
		};

		task.execute();
	}

	/**
	 * Fills every view from the route after a successful info fetch. It runs again after each
	 * photo upload, because that path calls loadData.
	 */
	private void loadRouteData() {
		tvName.setText(route.getRouteName());
		tvDistance.setText(Globals.formatDistance(getActivity(), route.getTotalMeters()));

		tvTitle.setText(getString(R.string.routeDetailNavigationTitle));
		tvDistance.setText(Globals.formatDistance(getActivity(), route.getTotalMeters()));
		// An empty or missing image URL falls back to a default avatar, and no tap-to-enlarge
		// listener is attached in that case.
		if (route.getImageURL() != null && route.getImageURL().length() > 0) {
			Picasso
					.with(getActivity())
					.load(route.getImageURL())
					.into(ivFoto);
			ivFoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Globals.showImage((BaseActivity)getActivity(), route.getImageURL());
				}
			});
		} else {
			ivFoto.setImageResource(R.drawable.ico_avatar_ruta);
		}
		tvType.setText(Globals.getCategoryDescription(getActivity(), route.getRouteType()));
		tvType.setBackgroundResource(Globals.getCategoryImageResId(route.getRouteType()));
		tvType.setBackgroundResource(Globals.getCategoryImageResId(route.getRouteType()));

		tvTime.setText(Globals.formatTime(route.getTotalTime()));
		
		tvDescripcion.setText(route.getDescription());
		tvCreador.setText(route.getUserName());
		Globals.TextViewLinkUrls(getActivity(), tvDescripcion, route.getDescription());

		updateNumLikes();
		updateILikeButton();

		// An unpublished route owned by the user offers publishing. Any other route offers
		// sharing, and registering the button gives it the friend-or-group context menu.
		if (route.getIsMine() && !route.getIsPublic()) {
			btnPublish.setText(R.string.shareRoutePublishRoute);
			btnPublish.setVisibility(View.VISIBLE);
		} else {
			btnPublish.setText(R.string.routeDetailShareRouteButtonTitle);
			btnPublish.setVisibility(View.VISIBLE);
			registerForContextMenu(btnPublish);
		}

		// Downloaded comments show the first page at once. Otherwise only the progress bar shows,
		// and the read-more button stays hidden.
		if (route.getCommentsDownloaded()) {
            pbComments.setVisibility(View.GONE);
            btnReadComments.setVisibility(View.GONE);
            lvComments.setVisibility(View.VISIBLE);
			loadComments(false);
		} else {
            lvComments.setVisibility(View.GONE);
            pbComments.setVisibility(View.VISIBLE);
			btnReadComments.setVisibility(View.GONE);
		}

		// Clears the strip and re-adds the photo button first, so repeated loads don't duplicate
		// photos and the add button stays leftmost.
		lPhotos.removeAllViews();
		lPhotos.addView(btnAddImg);
        // The photo list is reversed before the views are added in order.
        ArrayList<WRImage> reverseList = route.getPhotosGroup();
        Collections.reverse(reverseList);
        for (WRImage photo: reverseList) {
			addPhoto(photo);
		}

		// Dropping the current focus and focusing the scroll view stops a focused child from
		// pulling the scroll position away from the top.
		if (getActivity().getCurrentFocus() != null) {
			getActivity().getCurrentFocus().clearFocus();
		}
		scrollView.requestFocus();
		scrollView.scrollTo(0, 0);

		// Share-first mode: the share screen is pushed on top as soon as the details are ready.
		if (gotoShareRoute) {
			RouteShareFragment fr = new RouteShareFragment();
			fr.setRoute(route);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-route-share", true);
		}

        // Indexing runs last, after the route data it needs for the title and URIs is confirmed
        // loaded.
        initAppIndexing();
	}

	/**
	 * Builds one framed thumbnail, adds a delete button when the user is allowed to remove the
	 * photo, and appends the frame to the photo strip.
	 */
	private void addPhoto(WRImage image) {
		float d = AndroidUtils.getDisplayDensity(getActivity());
		// The thumbnail side is 85 dp converted to pixels. At density 2.0, w = 194 - 24 = 170 px.
		int w = (int) (97 * d - 12 * d);

		RelativeLayout imageViewBgLayout = new RelativeLayout(getActivity());
		imageViewBgLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		));
		imageViewBgLayout.setBackgroundResource(R.drawable.ico_foto);
		// The padding, in dp, sits inside the frame drawable so the image lands within its border.
		imageViewBgLayout.setPadding(
				(int) (6 * d),
				(int) (5 * d),
				(int) (6 * d),
				(int) (6 * d)
		);

		RelativeLayout imageLayout = new RelativeLayout(getActivity());

		ImageView iv = new ImageView(getActivity());
		iv.setScaleType(ScaleType.CENTER_CROP);
		iv.setLayoutParams(new LayoutParams(w, w));
		// The URL tag is what the click listener reads to open the full-size image. The null check
		// guards a missing URL.
		iv.setTag(image.getURL());
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(view.getTag()!=null) {
					Globals.showImage((BaseActivity) getActivity(), (String) view.getTag());
				}
			}
		});

		Picasso
				.with(getActivity())
				.load(image.getURL())
				.error(R.drawable.error_image)
				.into(iv);
		imageLayout.addView(iv);

		// The delete button carries the WRImage itself in its tag, so the click handler knows
		// which image to delete.
		if(userCanDeletePhoto(image)) {
			Button delButton = new Button(getActivity());
			delButton.setTag(image);
			addDeleteButton(delButton, imageLayout);
		}

		imageViewBgLayout.addView(imageLayout);
		lPhotos.addView(imageViewBgLayout);
	}

	/**
	 * Places the delete button in the image's top-right corner. The size is given in raw pixels,
	 * so it does not scale with density.
	 */
	private void addDeleteButton (final Button button, RelativeLayout layout) {
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhoto(v.getTag());
				// Button, image layout and frame: the grandparent is the whole frame, which is
				// hidden after the delete succeeds. It is recorded as soon as the confirmation
				// dialog appears, before the user answers.
				deletingImageLayout = (RelativeLayout) button.getParent().getParent();
			}
		});

		button.setBackgroundResource(R.drawable.delete_image_button_image);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40, 40);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(params);
		layout.addView(button, params);
	}

	/**
	 * Asks for confirmation, then hands the delete to the WRImage itself with this fragment as
	 * delegate. The result arrives in syncDone through the branch that checks deletingImage.
	 */
	private void deletePhoto(final Object tag) {
		Globals.showDialogWithTwoButtons(getActivity(), R.string.warning,
				R.string.routeDetailDeletePhotoAlertMsg,
				R.string.yes,
				R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WRImage image = (WRImage)tag;
						if (image != null) {
							progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.deleting);
							// Recorded before the request starts, because syncDone recognises the
							// delete result only through this field.
							deletingImage = image;
                            image.deleteImageFromRoute(getActivity(), RouteDetailsFragment.this , route.getID());
						}
					}
				},
				null
		);
	}

	/**
	 * The route's owner may delete any photo. Other users may delete only photos whose uploader ID
	 * matches their own user ID.
	 */
	private boolean userCanDeletePhoto(WRImage photo) {
        String userID = UserManagerWeRide.getInstance(getActivity()).getUser_2().getID();

        return route.getIsMine()?true:userID.equals(photo.getUploaderUserID());
    }

	/**
	 * Picks a text by count: 0 and 1 have their own strings, and any other count goes through the
	 * formatted string, for example "5" for 5 likes.
	 */
	private void updateNumLikes() {
		if (route.getNumLikes() == 0) {
			tvLikes.setText(R.string.noUser);
		} else if (route.getNumLikes() == 1) {
			tvLikes.setText(R.string.oneUser);
		} else {
			tvLikes.setText(String.format(getString(R.string.nUsers), route.getNumLikes()));
		}
	}

	/**
	 * The button offers the opposite of the current state: a route the user already likes shows
	 * the unlike text and icon.
	 */
	private void updateILikeButton() {
		if (route.getILike()) {
			btnILike.setText(R.string.iDontLike);
			btnILike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_cor_desactiv, 0, 0, 0);
		} else {
			btnILike.setText(R.string.iLike);
			btnILike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_cor_gran, 0, 0, 0);
		}
	}

	/**
	 * Rebuilds the adapter from the route's comments. It adds only the first two unless all is
	 * true, then sizes the container to fit the list plus a fixed 225 dp.
	 */
	private void loadComments(boolean all) {
		if (all) {
			allCommentsLoaded = true;
		}
		commentsAdapter.clear();
		// The loop stops at the comment count or at two, whichever comes first. With 5 comments
		// and all false, indexes 0 and 1 are added.
		for (int i = 0; i < route.getCommentsCount() && (all || i < 2); i++) {
			Comment comment = route.getComments().get(i);
			commentsAdapter.add(comment);
		}
		commentsAdapter.notifyDataSetChanged();
		// A ListView inside a ScrollView does not size itself to its items, so its height is
		// measured from its children and applied to the surrounding layout.
		int height = AndroidUtils.setListViewHeightBasedOnChildren(lvComments, Globals.getScreenWidth(getActivity()));
        ViewGroup.LayoutParams params = lComments.getLayoutParams();
        int new_height = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP,
                225, getResources().getDisplayMetrics());
        params.height = height+new_height;
        lComments.setLayoutParams(params);
        lComments.requestLayout();


		// With 5 comments collapsed, the button offers 5 - 2 = 3 more. With 2 or fewer, or when
		// expanded, it is hidden.
		if (!all && route.getCommentsCount() > 2) {
			btnReadComments.setText(String.format(getString(R.string.readMoreComments), route.getCommentsCount() - 2));
			btnReadComments.setVisibility(View.VISIBLE);
		} else {
			btnReadComments.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the description's visibility and flips the arrow to match: down when collapsed, up
	 * when expanded.
	 */
	private void doDescription() {
		if (tvDescripcion.getVisibility() == View.VISIBLE) {
			tvDescripcion.setVisibility(View.GONE);
			btnDescripcion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flecha_down, 0);
		} else {
			tvDescripcion.setVisibility(View.VISIBLE);
			btnDescripcion.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flecha_up, 0);
		}
	}

    /**
     * Same toggle pattern for the comments panel, with the arrow tracking its visibility.
     */
    private void doComments() {
        if (lComments.getVisibility() == View.VISIBLE) {
            lComments.setVisibility(View.GONE);
            btnComments.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flecha_down, 0);
        } else {
            lComments.setVisibility(View.VISIBLE);
            btnComments.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flecha_up, 0);
        }
     }

	private void doReadComments() {
		loadComments(true);
	}

	/**
	 * Opens a dialog for a new comment. Nothing opens while another job is running.
	 */
	private void doComment() {

        if (progressDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),AlertDialog.THEME_HOLO_LIGHT);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            builder.setTitle(getResources().getString(R.string.newCommentDialogTitle));
            final View layout = inflater.inflate(R.layout.comment_route_custom_dialog, null);
            builder.setView(layout)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            EditText edComment = (EditText) layout.findViewById(R.id.customDialogEdittext);
                            // An empty comment only shows a toast and sends nothing. A non-empty
                            // one starts the upload, and syncDone later adds it to the list
                            // locally.
                            if (edComment.length() > 0) {
                                progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.saving);
                                handlerAddComment = new SyncHandlerAddComment(getActivity(), RouteDetailsFragment.this);
                                handlerAddComment.setRouteID(route.getID());
                                handlerAddComment.setComment(edComment.getText().toString());
                                handlerAddComment.start();
                                AndroidUtils.hideKeyboard(getActivity(), edComment);
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.emptyCommentErrorMessage), Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            EditText edComment = (EditText) layout.findViewById(R.id.customDialogEdittext);
                            AndroidUtils.hideKeyboard(getActivity(), edComment);
                        }
                    });
            AlertDialog dialog = builder.create();
            // Asks for the soft keyboard to be visible as soon as the dialog opens, so the user
            // can type at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
        }
	}

	/**
	 * Sends like or unlike according to the current state. The local state and count change only
	 * after syncDone confirms success.
	 */
	private void doILike() {
		if (progressDialog == null) {
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.updating);

			if (route.getILike()) {
				handlerDislikeRoute = new SyncHandlerUserDislikeRoute(getActivity(), this);
				handlerDislikeRoute.setRouteID(route.getID());
				handlerDislikeRoute.start();
			} else {
				handlerLikeRoute = new SyncHandlerUserLikeRoute(getActivity(), this);
				handlerLikeRoute.setRouteID(route.getID());
				handlerLikeRoute.start();
			}
		}
	}

	/**
	 * Opens the map for this route, either in navigating or in viewing mode.
	 */
	private void doOpenMap(boolean navigate) {
		RouteMapFragment frMap = new RouteMapFragment();
		if (navigate) {
			frMap.setViewState(ViewState.ViewStateNavigating);
		} else {
			frMap.setViewState(ViewState.ViewStateViewing);
		}
		
		frMap.setRoute(route);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frMap, "fragment-route-map", true);
	}

	/**
	 * The owner's unpublished route is published after a confirmation. Otherwise the share screen
	 * opens directly. Both paths are ignored while busy.
	 */
	private void doPublish() {
		if (progressDialog == null) {
			if (route.getIsMine() && !route.getIsPublic()) {
				Globals.showDialogWithTwoButtons(getActivity(),
						R.string.confirm,
						R.string.routeDetailPublishRouteConfirmAlertMessage,
						R.string.yes,
						R.string.no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.publishing);
								handlerPublish = new SyncHandlerPublishRoute(getActivity(), RouteDetailsFragment.this);
								handlerPublish.setRouteID(route.getID());
								handlerPublish.start();
							}
                        },
                        null);
			} else {
				RouteShareFragment fr = new RouteShareFragment();
				fr.setRoute(route);
				WRUtils.FragmentTransition((BaseActivity) getActivity(), R.id.container, fr, "fragment-route-share", true);
			}
		}
	}

	/**
	 * Opens the friends screen for this route, presumably listing the users who liked it, since
	 * the likes counter opens it.
	 */
	private void doViewLikes() {
		FriendsFragment fr = new FriendsFragment();
		fr.setRoute(route);
		fr.setShowTitle(true);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-friends", true);
	}
	
	/**
	 * Single callback for every sync handler. The branch is chosen by comparing the handler with
	 * the fields that hold each started job.
	 */
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// The spinner is dismissed before the isAdded check, so it never outlives a detached
		// fragment.
		if (progressDialog != null) {
			progressDialog.cancel();
			progressDialog = null;
		}

		// Once detached, getActivity() may be null, so no view or dialog work runs.
		if (!isAdded()) return;

		if (success) {
			if (handler == handlerGetRouteInfo) {
				loadRouteData();
			} else if (handler == handlerPublish) {
				Toast.makeText(getActivity(), R.string.routeDetailRouteAdded, Toast.LENGTH_SHORT).show();
				route.setIsPublic(true);
				
				btnPublish.setText(R.string.routeDetailShareRouteButtonTitle);
				registerForContextMenu(btnPublish);
			} else if (handler == handlerLikeRoute || handler == handlerDislikeRoute) {
				// Flips the like state and adjusts the count by one. A like on a route with 3
				// likes becomes 4, and an unlike makes it 2.
				route.setILike(!route.getILike());
				if (route.getILike()) {
					route.setNumLikes(route.getNumLikes() + 1);
				} else {
					route.setNumLikes(route.getNumLikes() - 1);
				}
				updateILikeButton();
				if (handler == handlerLikeRoute) {
					WRAnalytics.trackScreenView("And_Route-liked");
				} else {
					WRAnalytics.trackScreenView("And_Route-disliked");
				}
				updateNumLikes();
			} else if (handler == handlerAddFile) {
				// A new photo is on the server, so the route info is fetched again and the photo
				// strip rebuilt.
				loadData();
			} else if (handler == handlerAddComment) {
				Comment c = new Comment();
				c.setComment(handlerAddComment.getComment());
				c.setDate(Utils.now());
				c.setRefID(route.getID());
				c.setUserName(Globals.getUserName());
				// The new comment is added at the front of the route's list, matching the order
				// loadComments reads from index 0.
				route.getComments().add(0, c);
				route.setNumComments(route.getNumComments()+1);
				commentsAdapter.insert(c, 0);
				WRAnalytics.trackScreenView("And_Route-commented");
				// Reloads the comments in the mode the user last chose, so an expanded list stays
				// expanded.
				loadComments(allCommentsLoaded);
			} else if (handler == handlerShare) {
				Toast.makeText(getActivity(), R.string.shareRouteRouteShared, Toast.LENGTH_SHORT).show();
			} else if (handler == handlerDel) {
				Toast.makeText(getActivity(), R.string.routeDetailRouteDeleted, Toast.LENGTH_SHORT).show();
				// The route no longer exists, so this details screen is removed from the back
				// stack.
				getActivity().getSupportFragmentManager().popBackStack();
			} else if(deletingImage!=null && handler != handlerPoints){
				deletingImageLayout.setVisibility(View.GONE);
				deletingImageLayout=null;
				route.getPhotosGroup().remove(deletingImage);
				deletingImage = null;
			} else if (handler == handlerPoints) {
				ArrayList<RoutePoint> routePoints = handlerPoints.getRoutePoints();
				// Nulling the handler makes downloadRoutePoints build a new one next time. The
				// downloaded points go on the route before the format choice opens.
				handlerPoints = null;
				route.setPoints(routePoints);
				showExportOptions();
			}
		} else {
			// Cancelled jobs fail silently. Otherwise the handler's own message is shown, or a
			// generic connection error when it has none.
			if (!handler.getCancelled()) {
		    	if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
		    		Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
		    	} else {
		    		Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
		    	}
			}
		}
	}
}
