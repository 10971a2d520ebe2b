/*
 * Shows one group's profile screen and runs the actions offered on it. onCreateView picks a public
 * or private layout from the group. onViewCreated binds views and listeners, and each resume calls
 * loadData, which starts a group-info request and fills the basic fields at once. Network work
 * runs through sync handler objects that report to syncDone, which tells them apart by comparing
 * the handler with the fields holding each one, updates the UI and clears most of those fields.
 * All context menus share one build method and one selection method, keyed by the view and by
 * fixed integer item ids, and a non-null progressDialog blocks new menus and likes.
 */
package com.ixtevo.weride.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.oblera.android.lib.AndroidUtils;
import com.oblera.android.lib.DrawableManagerDelegate;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.ForumsAdapter;
import com.ixtevo.weride.adapters.GroupMostCommentedAdapter;
import com.ixtevo.weride.adapters.WallMessagesAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.OnSelectUsersSaveListener;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.FacebookData;
import com.ixtevo.weride.obj.Forum;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.GroupWallMessage;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.Timestamps;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.obj.WRImage;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddFile;
import com.ixtevo.weride.sync.SyncHandlerAddMembers;
import com.ixtevo.weride.sync.SyncHandlerAddToPublicGroup;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerDeleteForum;
import com.ixtevo.weride.sync.SyncHandlerDeleteGroup;
import com.ixtevo.weride.sync.SyncHandlerDeleteWallMessage;
import com.ixtevo.weride.sync.SyncHandlerDislikeTheWall;
import com.ixtevo.weride.sync.SyncHandlerFriendToGroup;
import com.ixtevo.weride.sync.SyncHandlerGetForums;
import com.ixtevo.weride.sync.SyncHandlerGetGroupInfo;
import com.ixtevo.weride.sync.SyncHandlerGetGroupWall;
import com.ixtevo.weride.sync.SyncHandlerLeavingGroup;
import com.ixtevo.weride.sync.SyncHandlerLikeTheWall;
import com.ixtevo.weride.sync.SyncHandlerMostCommented;
import com.ixtevo.weride.sync.SyncHandlerMuteGroup;
import com.ixtevo.weride.sync.SyncHandlerSetChatMute;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Implements four callback interfaces: syncDone receives every sync handler result,
 * onSelectUsersSave receives the invite picker's choice, the social network callbacks report
 * sharing, and imageDownloaded is left empty.
 */
public class GroupDetailsFragment extends BaseFragment implements SyncHandlerDelegate, OnSelectUsersSaveListener, DrawableManagerDelegate, SocialNetworkListener {
	private final String TAG = "GroupDetailsFragment";
	
	private TextView tvTitle = null;
	private ImageButton btnMenu = null;
	private ImageView ivFoto = null;
	private ImageView ivType = null;
	private TextView tvType = null;
	private TextView tvName = null;
	private TextView tvLocation = null;
	private TextView tvDescripcion = null;
	
	private View lPerfilAbierto = null;
	private Button btnMiembrosAbierto = null;
	private ListView lvMasComentados = null;
	
	private View lPerfilCerrado = null;
	private Button btnSendMessage = null;
	private Button btnFriendRequest = null;
	private TextView tvFriendRequestInfo = null;
	
	private View lPerfilCerradoOk = null;
	
	private Button btnWeSpot = null;
	private Button btnMiembros = null;
	private Button btnRutas = null;
	private LinearLayout lPhotos = null;
	private Button btnAddImg = null;
	
	private RelativeLayout btnRlWeForum = null;
	private RelativeLayout btnTheWall = null;
	private StickyScrollView stickyScroll = null;	
	private ListView lvTheWall = null;
	private ListView lvWeForum = null;
	private ImageView ivTheWall = null;
	private ImageView ivWeForum = null;
	private TextView tvTheWall = null;
	private TextView tvWeForum = null;
	private RelativeLayout rlWeForum = null;
	
	private WallMessagesAdapter wallAdapter = null;
	private TextView tvGroupName = null;
	private ForumsAdapter WeForumAdapter = null;
	
	private SyncHandlerGetForums handlerGetForums = null;
	private SyncHandlerSetChatMute handlerChatMute = null;
	private SyncHandlerDeleteForum handlerDel = null;
	private SyncHandlerLikeTheWall handlerLikeTheWall = null;
	private SyncHandlerDislikeTheWall handlerDislikeTheWall = null;
	private SyncHandlerMuteGroup handlerMute = null;
	private SyncHandlerDeleteWallMessage handlerDelWallMessage = null;
	
	/**
	 * Row chosen by a long press on the forum list, kept for the context menu and its delete
	 * confirmation; the cancel button of that confirmation sets it back to null.
	 */
	private Forum delForum = null;
	/**
	 * Wall post chosen by an owner's long press; while it is non-null the wall menu offers delete,
	 * and while it is null the menu offers sharing instead.
	 */
	private GroupWallMessage delWallMessage = null;
	
	/**
	 * Must be set through setGroup before onCreate, because the wall adapter receives it there and
	 * onCreateView, onViewCreated and onPause use it without a null check.
	 */
	private Group group = null;
	
	/**
	 * When not empty, onViewCreated pushes a route details screen for this ID on top of this
	 * fragment as soon as the view is built.
	 */
	private String routeID = "";

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	/**
	 * When not empty, configurePublicGroupView opens this forum's messages at once; it goes
	 * through Integer.parseInt, so it must hold a decimal integer.
	 */
	private String ForumID = "";
	String getForumID() {
		return ForumID;
	}
	public void setForumID(String forumID) {
		ForumID = forumID;
	}
	
	private String ForumName = "";
	String getForumName() {
		return ForumName;
	}

	public String getRouteID() {
		return routeID;
	}
	public void setRouteID(String routeID) {
		this.routeID = routeID;
	}
	
	public void setForumName(String forumName) {
		ForumName = forumName;
	}
	
	private GroupMostCommentedAdapter mostCommentedAdapter = null;
	/**
	 * Shared by every blocking request; besides showing a spinner, a non-null value makes
	 * onCreateContextMenu add no items and makes doLike do nothing.
	 */
	private ProgressDialog progressDialog = null;
	private File pictureFile = null;
	
	private boolean loading = false;
	
	private SyncHandlerGetGroupInfo handlerGetGroupInfo = null;
	private SyncHandlerFriendToGroup handlerRequestRel = null;
	private SyncHandlerAddToPublicGroup handlerRequestRelPub = null;
	private SyncHandlerMostCommented handlerMostCommented = null;
	private SyncHandlerAddFile handlerAddFile = null;
	private SyncHandlerLeavingGroup handlerLeaveGroup = null;
	private SyncHandlerDeleteGroup handlerDelGroup = null;
	private SyncHandlerAddMembers handlerInvite = null;
	private SyncHandlerGetGroupWall handlerGetGroupWall = null;
	
	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener = null;
	/**
	 * Spinner for wall and forum loads, shown only when progressDialog is null and dismissed once
	 * the list has been filled.
	 */
	private ProgressDialog wallDialog = null;

	/**
	 * When true, the next context menu shows the three mute durations instead of the view's usual
	 * items; item 23 sets it, and the menu button and each duration choice reset it.
	 */
	private boolean isMute = false;
	private View muteView = null;

	private TextView tvEmptyWall = null;
	
	//WeSpot animation
	private short weSpotImgIdx = 0;
	/**
	 * Frames cycled by runnableWeSpot while the group's WeSpot is active.
	 */
	private int weSpotImages[] = new int[] { R.drawable.ico_wespot_active_1, R.drawable.ico_wespot_active_2, R.drawable.ico_wespot_active_3, R.drawable.ico_wespot_active_4 };
	private final android.os.Handler handlerWeSpot = new android.os.Handler();
	/**
	 * Each run moves to the next frame, wrapping after the last one (0, 1, 2, 3, 0, ...), and
	 * reposts itself after 300 ms; it stops only when checkWeSpot or onPause removes the callback.
	 */
	private final Runnable runnableWeSpot = new Runnable(){
		@Override
		public void run() {
			weSpotImgIdx++;
			if (weSpotImgIdx >= weSpotImages.length) {
				weSpotImgIdx = 0;
			}
			btnWeSpot.setText(Globals.getSpannableButtonLeftImg(getActivity(), weSpotImages[weSpotImgIdx], R.string.weSpot));
			handlerWeSpot.postDelayed(this, 300);
		}
	};

	ArrayList<WRImage> reverseList = null;

	public GroupDetailsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Adapters are built here, before any view exists, so the list bindings in onViewCreated
		// and configurePublicGroupView can attach them.
		mostCommentedAdapter = new GroupMostCommentedAdapter(getActivity());
		mostCommentedAdapter.setNotifyOnChange(true);
		
		wallAdapter = new WallMessagesAdapter(getActivity(), group, this);
		wallAdapter.setNotifyOnChange(true);
		
		WeForumAdapter = new ForumsAdapter(getActivity(), this);
		
		// Above API level 8 the thread policy is replaced by one that permits all operations, so
		// StrictMode reports nothing on this thread.
		if (Build.VERSION.SDK_INT > 8) 
		{
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy); 
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Public groups inflate their own layout; views that only one of the two layouts contains
		// come back null from findViewById, which is why several bindings below are null-checked.
		if (group.getIsPublic()) {
			return inflater.inflate(R.layout.fragment_group_details_public, container, false);
		}
		return inflater.inflate(R.layout.fragment_group_details, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		btnMenu = (ImageButton)view.findViewById(R.id.btnMenu);
		ivFoto = (ImageView)view.findViewById(R.id.ivFoto);
		ivType = (ImageView)view.findViewById(R.id.ivType);
		tvType = (TextView)view.findViewById(R.id.tvType);

		tvName = (TextView)view.findViewById(R.id.tvName);
		tvLocation = (TextView)view.findViewById(R.id.tvLocation);
		tvDescripcion = (TextView)view.findViewById(R.id.tvDescripcion);
		
		lPerfilAbierto = view.findViewById(R.id.lPerfilAbierto);
		btnMiembrosAbierto = (Button)view.findViewById(R.id.btnMiembrosAbierto);
		lvMasComentados = (ListView)view.findViewById(R.id.lvMasComentados);
		
		lPerfilCerrado = view.findViewById(R.id.lPerfilCerrado);
		btnSendMessage = (Button)view.findViewById(R.id.btnSendMessage);
		btnFriendRequest = (Button)view.findViewById(R.id.btnFriendRequest);
		tvFriendRequestInfo = (TextView)view.findViewById(R.id.tvFriendRequestInfo);

		lPerfilCerradoOk = view.findViewById(R.id.lPerfilCerradoOk);
				
		btnMiembros = (Button)view.findViewById(R.id.btnMiembros);
		btnRutas = (Button)view.findViewById(R.id.btnRutas);
		lPhotos = (LinearLayout)view.findViewById(R.id.lPhotos);
		// The add-photo button is built in code rather than found in the layout;
		// loadPerfilCerradoOk places it first in the photo strip.
		btnAddImg = new Button(getActivity());

		lvMasComentados.setAdapter(mostCommentedAdapter);
		
		if (group.getIsPublic()) {
			configurePublicGroupView(view);
		} else {
			configurePrivateGroupView(view);				
		}
		
		btnAddImg.setBackgroundResource(R.drawable.button_plus_foto);
		// Both buttons open their options through the shared context menu methods, so they must be
		// registered before openContextMenu is called on them.
		registerForContextMenu(btnAddImg);
		registerForContextMenu(btnMenu);
		
		btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resetting isMute makes the menu show the group options rather than the mute
				// durations left over from a previous choice.
				isMute = false;
				getActivity().openContextMenu(btnMenu);
			}
		});

		btnMiembrosAbierto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doMiembros();
			}
		});
		
		if (btnSendMessage != null) {
			btnSendMessage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doSendMessage();
				}
			});
		}

		if (btnFriendRequest != null) {
			btnFriendRequest.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doFriendRequest();
				}
			});
		}

		if (btnMiembros != null) {
			btnMiembros.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doMiembros();
				}
			});
		}

		btnRutas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doRutas();
			}
		});

		if (btnAddImg != null) {
			btnAddImg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().openContextMenu(btnAddImg);
				}
			});
		}
		
		if (lvMasComentados != null) {
			lvMasComentados.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					doMostCommentedClick(position);
				}
			});
		}

		// Runs after all bindings, so the route screen goes on top of a fully built group screen.
		if (getRouteID().length() > 0) {
			Route route = new Route();
			route.setID(getRouteID());
			RouteDetailsFragment routeDetailsFragment = new RouteDetailsFragment();
			routeDetailsFragment.setRoute(route);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, routeDetailsFragment, "fragment-route-details", true);
		}
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		// Each of doInfo, doMiembros and doRutas sets its flag before pushing its screen, so a
		// second tap pushes nothing until the next resume clears the flags here.
		open_info=false;
		open_members=false;
		open_routes=false;
		
		WRAnalytics.trackScreenView("And_group_detail");
		// Loading on every resume refreshes the group after returning from the screens this one
		// opens, such as edit or change admin.
		if (group != null) {
			loadData();			
		}
	}
	
	private boolean open_info = false;
	private boolean open_members = false;
	private boolean open_routes = false;
	
	@Override
	public void onPause() {
		// Same test as checkWeSpot, the only place the animation is started, so the callback is
		// removed just when it may be pending.
		if (group.getRelationType() == 1 && !group.getIsPublic()) {
			handlerWeSpot.removeCallbacks(runnableWeSpot);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Only when a progress dialog is up is the group-info request cancelled and loading reset;
		// a request running without that dialog keeps loading set until its result arrives.
		if (progressDialog != null) {
			if (handlerGetGroupInfo != null) {
				handlerGetGroupInfo.cancel();
				loading = false;
			}
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		if (wallDialog != null) {
			wallDialog.dismiss();
			wallDialog = null;
		}
		super.onStop();
	}

	@Override
	public void onShowOptionsMenu() {
		isMute = false;
		getActivity().openContextMenu(btnMenu);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Any progress dialog suppresses all items, but super is still called in that case.
		if (progressDialog == null) {
			muteView = v;
			// Durations reuse muteView, the view that opened the first menu, because item 23
			// reopens the menu on that view.
			if (isMute) {
				menu.add(0, 25, 0, R.string.publicGroupMuteGroup8h);
				menu.add(0, 26, 1, R.string.publicGroupMuteGroup1w);
				menu.add(0, 27, 1, R.string.publicGroupMuteGroup1d);
			} else {
				if (v == btnAddImg) {
					menu.add(0, 0, 0, R.string.takePhoto);
					menu.add(0, 1, 1, R.string.choosePhotoFromLibrary);
				} else if (v == btnMenu) {
					// An owner who is the only member may delete the group; everyone else,
					// including an owner with other members, gets the leave item instead.
					if (group.getIsOwner() && group.getNumMembers() == 1) {
						menu.add(0, 9, 0, R.string.groupProfileDeleteGroupOptionButtonTitle);
					} else {
						menu.add(0, 8, 0, R.string.groupProfileAbandonGroupOptionButtonTitle);
					}
					if(group.getIsPublic())
						menu.add(0, 31, 1, getActivity().getResources().getString(R.string.inviteFriendsToGroupNavigationTitle));
					
					if (group.getIsOwner()) {
						menu.add(0, 10, 1, R.string.groupProfileEditGroupOptionButtonTitle);
					}
					
					if(group.getIsPublic()){
						if (group.getIsOwner()) {
							menu.add(0, 21, 1, R.string.groupProfileNewPostOptionButtonTitle);
						}
						menu.add(0, 22, 1, R.string.groupProfileNewTopicOptionButtonTitle);
						if(group.getSilenced()!=1)
							menu.add(0, 23, 1, R.string.publicGroupMuteOptionButtonTitle);
						else
							menu.add(0, 24, 1, R.string.publicGroupUnmuteGroupMenuButtonTitle);

					}
				} else if (v == lvWeForum && delForum != null) {
					// Returning early skips the super call and adds nothing, so no menu appears
					// for a forum that cannot be removed.
					if (delForum.getCanBeRemoved()) {
						menu.add(0, 16, 0, R.string.delete);
					} else {
						return;							
					}
				} else if (v == lvTheWall) {
					// doShare clears delWallMessage before opening this menu, so a null value
					// means the menu was opened to share a post.
					if (delWallMessage == null) {
						menu.add(0, 29, 0, R.string.facebook);
						menu.add(0, 30, 0, R.string.twitter);
					} else {
						menu.add(0, 28, 0, R.string.delete);
					}
				} else {
					// Registered views not matched above get no items and no super call.
					return;
				}
			}
		}
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Item ids here match those added in onCreateContextMenu; ids not handled fall through to
	 * super, and every handled id returns true.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case 0: // take photo
			try {
				// A null file leads to the external storage error dialog and no camera launch.
				pictureFile = AndroidUtils.createImageFile("WeRide");
				if (pictureFile == null) {
					Globals.showDialog(getActivity(), R.string.error, R.string.externalStorageNeededErrorMessage);
				} else {
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // The camera writes straight into pictureFile; onActivityResult with request
			        // code 0 then sends that same file.
			        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
			        // 500L * 1024 gives a limit of 512000 bytes.
			        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 500L * 1024); //500kb
			        startActivityForResult(cameraIntent, 0);
				}
			} catch (IOException e) {
				Globals.handleException(getActivity(), TAG, e);
			}
			break;
		case 1: // choose photo from library
			Globals.pictureChoose(this, getActivity());
			break;
		case 8: // leave group
			// An owner cannot simply leave; confirming opens the change admin screen instead of
			// sending a leave request.
			if (group.getIsOwner()) {
				Globals.showDialogWithTwoButtons(getActivity(), R.string.groupProfileDeleteGroupOptionButtonTitle, R.string.groupProfileGroupOwnerAbandonAlertMsg, R.string.continuar, R.string.no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ChangeGroupAdminFragment fr = new ChangeGroupAdminFragment();
						fr.setGroup(group);
						WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-change-admin", true);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			} else {
				Globals.showDialogWithTwoButtons(getActivity(), R.string.groupProfileAbandonGroupOptionButtonTitle, R.string.groupProfileLeaveGroupAlertMessage, R.string.yes, R.string.no,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
						
						// On success syncDone pops this screen off the back stack.
						handlerLeaveGroup = new SyncHandlerLeavingGroup(getActivity(), GroupDetailsFragment.this);
						handlerLeaveGroup.setGroupID(group.getGroupID());
						handlerLeaveGroup.start();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}				
				});
			}
			break;
		case 9: // delete group
			// No listener is passed for the negative button here, unlike the leave dialog.
			Globals.showDialogWithTwoButtons(getActivity(), R.string.groupProfileDeleteGroupOptionButtonTitle, R.string.groupProfileDeleteGroupAlertMessage, R.string.yes, R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

					handlerDelGroup = new SyncHandlerDeleteGroup(getActivity(), GroupDetailsFragment.this);
					handlerDelGroup.setGroupID(group.getGroupID());
					handlerDelGroup.start();
				}
			},
			null);
			break;
		case 10: // edit group
			GroupCreateFragment fr = new GroupCreateFragment();
			fr.setGroup(group);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-create", true);
			break;
		case 25: // mute 8h
			isMute = false;
			// The duration codes sent are 1 for eight hours, 2 for one week and 3 for one day; on
			// success syncDone reloads the group and clears the stored groups-list timestamp.
			handlerMute = new SyncHandlerMuteGroup(getActivity(), this);
			handlerMute.setGroupID(group.getGroupID());
			handlerMute.setMuteType("1");
			handlerMute.start();
			break;
		case 26: // mute 1 week
			isMute = false;
			handlerMute = new SyncHandlerMuteGroup(getActivity(), this);
			handlerMute.setGroupID(group.getGroupID());
			handlerMute.setMuteType("2");
			handlerMute.start();
			break;
		case 27: // mute 1 day
			isMute = false;
			handlerMute = new SyncHandlerMuteGroup(getActivity(), this);
			handlerMute.setGroupID(group.getGroupID());
			handlerMute.setMuteType("3");
			handlerMute.start();
			break;
		case 23: // mute group: show the mute duration menu
			isMute = true;
			// Posting reopens the menu on a later main-thread pass instead of from inside this
			// selection callback; with isMute now true it is built with the duration items.
			muteView.post(new Runnable() {
				@Override
				public void run() {
					muteView.showContextMenu();
				}
			});
			break;    
		case 24: // unmute group
			isMute = false;
			item.setTitle(R.string.publicGroupMuteOptionButtonTitle);
			handlerMute = new SyncHandlerMuteGroup(getActivity(), this);
			handlerMute.setGroupID(group.getGroupID());
			handlerMute.setMuteType("0");
			handlerMute.start();
			break;    		
		case 22: // new forum topic
			AddForumFragment frAcc = new AddForumFragment();
			// Integer.parseInt requires a numeric group ID; a non-numeric ID throws
			// NumberFormatException here.
			frAcc.setGroupID(Integer.parseInt(group.getGroupID()));
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frAcc, "fragment-add-forum", true);
			break;
		case 16: // delete forum
			// delForum was set by the long press; the confirmation deletes it on the server and
			// syncDone then removes it from the adapter.
			if (delForum != null) {
				Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.groupThreadsDeleteThreadConfirmAlertMessage, R.string.delete, R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.deleting);

						handlerDel = new SyncHandlerDeleteForum(getActivity(), GroupDetailsFragment.this);
						handlerDel.setForumID(delForum.getForumID());
						handlerDel.start();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delForum = null;
					}
				});
			}
			break;
		case 21: // new wall post
			AddWallMessageFragment acc = new AddWallMessageFragment();
			acc.setGroupID(group.getGroupID());
			acc.setGroup(group);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, acc, "fragment-add-wall-message", true);
			break;
		case 29: // share wall post on Facebook
			// share_pos stays -1 until doShare sets it, so sharing is skipped when no post was
			// chosen.
			if(share_pos>=0)
				ShareFacebook();
			break;
		case 30: // share wall post on Twitter
			if(share_pos>=0)
				ShareTwitter();
			break;
		// Only owners can set delWallMessage, since the wall long-press listener is installed only
		// for them.
		case 28: // delete wall post
			if (delWallMessage != null) {
				Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.editGroupDeleteWallPostConfirmationAlertMsg, R.string.delete, R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.deleting);

						handlerDelWallMessage = new SyncHandlerDeleteWallMessage(getActivity(), GroupDetailsFragment.this);
						handlerDelWallMessage.setGroupID(delWallMessage.getGroupID());
						handlerDelWallMessage.setWallID(String.valueOf(delWallMessage.getID()));
						handlerDelWallMessage.start();
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delWallMessage = null;
					}
				});
			}
			break;
		case 31: // invite friends to group
			doInvitar();
			break;
		default:
			res = super.onContextItemSelected(item);
		}
		return res;
	}
	
	@Override
	public void onFacebookLogged(FacebookData data) {
		// A successful login with data retries the share for the post still held in share_pos.
		if(data!=null)
			ShareFacebook();
	}	
	@Override
	public void onFacebookLoggedError(RuntimeException error) {}
	
	@Override
	public void onGetFacebookUserPages(List<FacebookData> pages) {
	}
	@Override
	public void onGetFacebookUserPagesError(RuntimeException error) {
	}
	
	@Override
	public void onFacebookShareFinished() {
		Globals.showDialog(getActivity(), R.string.share, R.string.sharedCorrectly);
	}
	@Override
	public void onFacebookShareFinishedError(RuntimeException error) {
		// A cancelled share shows no error dialog; any other failure does.
		if (!(error instanceof CancellationException)) {
			Globals.showDialog(getActivity(), R.string.error, R.string.postOnFacebookErrorMsg);
		}
	}
	
	@Override
	public void onTwitterLogged(String twitterAccessToken, String twitterScreenName) {
	}
	@Override
	public void onTwitterLoggedError(RuntimeException error) {
	}
	@Override
	public void onTwitterShare() {
		Globals.showDialog(getActivity(), R.string.share, R.string.sharedCorrectly);
	}
	@Override
	public void onTwitterShareError(RuntimeException error) {
		Globals.showDialog(getActivity(), R.string.share, R.string.postOnTwitterErrorMsg);
	}
	
	/**
	 * Index into wallAdapter of the post to share; -1 means none was chosen.
	 */
	private int share_pos = -1;	
	/**
	 * Builds the title and description from the group name and a link from the post ID. The
	 * picture depends on the post type: type 1 uses a route image addressed by the post's
	 * reference ID, type 2 uses the post's own picture, and any other type uses the group picture
	 * or, when it is null or empty, a default image.
	 */
	void ShareFacebook(){
		GroupWallMessage wall_message=wallAdapter.getItem(share_pos);
		String title=String.format(getResources().getString(R.string.sharePostFacebookTitle), group.getGroupName());
        String description=String.format(getResources().getString(R.string.sharePostFacebookDescription), group.getGroupName(), "http://www.rides.example");
        String link="http://webapp.rides.example/wallposts/"+String.valueOf(wall_message.getID());
        String picture="";
        if(wall_message.getType()==1)
        	picture=String.format("http://rides.example/api/route_image.php?id=%s", wall_message.getRefID());
        else if(wall_message.getType()==2)
        	picture=wall_message.getPicture();
        else
        	if (group.getPictureURL() != null && group.getPictureURL().length() > 0) {
            picture=group.getPictureURL();
        } else {
            picture="http://rides.example/assets/img/default_w.jpg";
        }
        WRSocialNetworkManager.getInstance().shareOnFacebook(getActivity(), title, link, picture, description, this);
	}
	
	/**
	 * Wires the member-only buttons of the private layout; each is null-checked because the layout
	 * may lack it.
	 */
	private void configurePrivateGroupView(View view) {	
		btnWeSpot = (Button)view.findViewById(R.id.btnWeSpot);
		Button btnWeChat = (Button)view.findViewById(R.id.btnWeChat);
		Button btnInvitar = (Button)view.findViewById(R.id.btnInvitar);
		
		if (btnWeChat != null) {
			btnWeChat.setText(Globals.getSpannableButtonLeftImg(getActivity(), R.drawable.ico_wechat, R.string.weChat));
			btnWeChat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doWeChat();
				}
			});
		}

		// The field is kept rather than a local because checkWeSpot and the animation later redraw
		// this button's label.
		if (btnWeSpot != null) {
			btnWeSpot.setText(Globals.getSpannableButtonLeftImg(getActivity(), R.drawable.ico_wespot, R.string.weSpot));
			btnWeSpot.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doWeSpot();
				}
			});
		}
		
		if (btnInvitar != null) {
			btnInvitar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doInvitar();
				}
			});
		}
	}
	
	/**
	 * Binds the wall and forum tabs, lists and long-press menus that exist only in the public
	 * layout, and opens a pending forum if ForumID is set.
	 */
	private void configurePublicGroupView(View view) {
		Button btnInfo = (Button)view.findViewById(R.id.btnInfo);
		RelativeLayout rlBackgroundGrupo = (RelativeLayout)view.findViewById(R.id.rlBackgroundGrupo);
		
		ivTheWall = (ImageView)view.findViewById(R.id.ivTheWall);
		ivWeForum = (ImageView)view.findViewById(R.id.ivWeForum);
				
		tvTheWall = (TextView)view.findViewById(R.id.tvTheWall);
		tvWeForum = (TextView)view.findViewById(R.id.tvWeForum);
		
		rlWeForum = (RelativeLayout)view.findViewById(R.id.rlWeForum);

		tvGroupName = (TextView)view.findViewById(R.id.tvGroupName);
		
		btnRlWeForum = (RelativeLayout)view.findViewById(R.id.btnRlWeForum);
		btnTheWall = (RelativeLayout)view.findViewById(R.id.btnTheWall);
		tvEmptyWall = (TextView)view.findViewById(R.id.tvEmptyWall);
		
		lvTheWall = (ListView)view.findViewById(R.id.lvTheWall);
		lvWeForum = (ListView)view.findViewById(R.id.lvWeForum);

		// rlBackgroundGrupo is used without a null check, so the public layout must contain it.
		rlBackgroundGrupo.setBackgroundResource(R.drawable.public_group_background);		
		
		if (btnInfo != null) {
			btnInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					doInfo();
				}
			});
		}

		if (btnTheWall != null) {
			btnTheWall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each tab tap reloads its list from the server before switching the visible
					// section.
					loadWall();
					doTheWall();
				}
			});
		}

		if (btnRlWeForum != null) {
			btnRlWeForum.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loadWeForum();
					doWeForum();
				}
			});
		}
		
		if (lvTheWall != null) {
			lvTheWall.setScrollContainer(false);
			lvTheWall.setAdapter(wallAdapter);
			registerForContextMenu(lvTheWall);
			// Only owners get the long-press delete menu on wall posts; for other users a long
			// press is not handled here.
			if(group.getIsOwner()){
				lvTheWall.setLongClickable(true);
				lvTheWall.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						// A long press on an ImageView row returns false and opens no menu.
						if(!(view instanceof ImageView)){
							delWallMessage = wallAdapter.getItem(position);
							if (delWallMessage != null) {
								getActivity().openContextMenu(lvTheWall);
								return true;
							} else {
								return false;
							}
						}
						return false;
					}			
				});
			}
		}

		if (lvWeForum != null) {
			lvWeForum.setAdapter(WeForumAdapter);
			registerForContextMenu(lvWeForum);
			lvWeForum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					doItemClick(position);
				}
			});
			lvWeForum.setLongClickable(true);
			
			lvWeForum.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					boolean res = true;
					// Returning false for a missing or non-removable forum opens no menu; only
					// removable forums reach the delete item.
					delForum = WeForumAdapter.getItem(position);
					if (delForum != null && delForum.getCanBeRemoved()) {
						getActivity().openContextMenu(lvWeForum);
					} else {
						res = false;
					}
					return res;
				}
			});
		}

		// Runs during view setup, so the forum messages screen is pushed on top before this screen
		// is first shown.
		if (getForumID().length() > 0) {
			ForumMessagesFragment frForumMessages = new ForumMessagesFragment();
			frForumMessages.setChatID(Integer.parseInt(getForumID()));
			frForumMessages.setChatName(getForumName());
			frForumMessages.setGroupName(group.getGroupName());
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frForumMessages, "fragment-forum-messages", true);
		}
		
		stickyScroll = (StickyScrollView)view.findViewById(R.id.scrollview);		
		// The wall is the default section; mPublicGroupSectionShown records it for later reloads.
		setPublicGroupSection(0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera (0) wrote into pictureFile; a library pick (1) names its file in data.
		if (resultCode == Activity.RESULT_OK && (requestCode == 0 || requestCode == 1)) {
			if (requestCode == 1) {
				String path = AndroidUtils.getImageRealPathFromURI(getActivity(), data.getData());
				// A pick whose file cannot be resolved sends nothing.
				if (path == null)
					return;
				pictureFile = new File(path);
			}
			sendPhoto();
		}
	}

	/**
	 * Returns true only when Globals.getPictureToSend yields a file; the upload uses type 1 with
	 * the group ID as reference, and syncDone reloads the group when it succeeds.
	 */
	private Boolean sendPhoto() {
		Boolean sent = false;
		String file= Globals.getPictureToSend(getActivity(), pictureFile);
		if (file != null) {
			System.out.println(pictureFile.toString() + " captured");
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.saving);
			handlerAddFile = new SyncHandlerAddFile(getActivity(), this);
			handlerAddFile.setRefID(group.getGroupID());
			handlerAddFile.setType("1");
			handlerAddFile.setFile(file);
			handlerAddFile.start();		
			sent = true;
		}
		return sent;
	}

	/**
	 * Applies only to private groups with relation type 1, the case where updateRelation shows the
	 * member layout containing btnWeSpot. Pending callbacks are removed before restarting, so one
	 * animation loop runs at a time, starting from frame 0.
	 */
	private void checkWeSpot() {
		if (group.getRelationType() == 1 && !group.getIsPublic()) {
			if (group.getWeSpotActive()) {
				handlerWeSpot.removeCallbacks(runnableWeSpot);
				weSpotImgIdx = 0;
				btnWeSpot.setText(Globals.getSpannableButtonLeftImg(getActivity(), weSpotImages[weSpotImgIdx], R.string.weSpot));
				handlerWeSpot.postDelayed(runnableWeSpot, 300);
			} else {
				btnWeSpot.setText(Globals.getSpannableButtonLeftImg(getActivity(), R.drawable.ico_wespot, R.string.weSpot));
				handlerWeSpot.removeCallbacks(runnableWeSpot);
			}
		}
	}
	
	/**
	 * loading blocks overlapping group-info requests. It is cleared when the group-info result
	 * arrives, or when onStop cancels the request.
	 */
	private void loadData() {
		if (!loading) {
			loading = true;
			if (progressDialog == null) {
				progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);				
			}
			handlerGetGroupInfo = new SyncHandlerGetGroupInfo(getActivity(), this);
			handlerGetGroupInfo.setGroup(group);
			handlerGetGroupInfo.start();
			loadDataBasic();
		}
	}

	/**
	 * Fills the text and category fields from what the group object already holds, so the screen
	 * is filled before the group-info request returns.
	 */
	private void loadDataBasic() {
		tvTitle.setText(group.getGroupName());

		tvName.setText(group.getGroupName());
		tvDescripcion.setText(group.getDescription());

		if (group.getIsPublic()) {
			tvLocation.setText(group.getCountryName());
			String CatDescription = Globals.getPublicCategoryDescription(getActivity(), group.getPublicCategoryID());
			// Labels of ten or more characters get size 12, shorter ones 15; for example a
			// 12-character label is shown at size 12.
			if(CatDescription.length()>=10){
				tvType.setTextSize(12);
			}else{
				tvType.setTextSize(15);
			}
			// WRAP_CONTENT lets the label grow when the text wraps to more lines.
			ViewGroup.LayoutParams params = tvType.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tvType.setLayoutParams(params); 
			tvType.requestLayout();
			tvType.setText(CatDescription);
			ivType.setImageResource(Globals.getGroupPublicCategoryImageResId(group.getPublicCategoryID()));

			tvGroupName.setText(group.getGroupName());
		} else {
			tvLocation.setText(group.getCity());
			tvType.setText(Globals.getCategoryDescription(getActivity(), group.getCategoryID()));
			ivType.setImageResource(Globals.getCategoryImageResId(group.getCategoryID()));
		}
	}
	
	/**
	 * Runs when the group-info request succeeds: it repeats the basic fill with the fresh data,
	 * then loads the picture, turns links in the description into clickable links, restarts or
	 * stops the WeSpot animation, applies the relation and clears loading.
	 */
	private void loadExtraData() {
		loadDataBasic();		
		if (group.getPictureURL() != null && group.getPictureURL().length() > 0) {
			String url = group.getPictureURL();
			Picasso.with(getActivity()).load(url).into(ivFoto);
			ivFoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The URL is read again at tap time, so the image shown is the group's current
					// picture.
					if (group.getPictureURL().length() > 0) {
						Globals.showImage((BaseActivity)getActivity(), group.getPictureURL());
					}
				}
			});
		} else {
			ivFoto.setImageResource(R.drawable.ico_avatar_grupo);
		}

		tvName.setText(group.getGroupName());
		tvDescripcion.setText(group.getDescription());

		if (group.getIsPublic()) {
			tvLocation.setText(group.getCountryName());
			ivType.setImageResource(Globals.getGroupPublicCategoryImageResId(group.getPublicCategoryID()));
			tvType.setText(Globals.getPublicCategoryDescription(getActivity(), group.getPublicCategoryID()));
		} else {
			tvLocation.setText(group.getCity());
			ivType.setImageResource(Globals.getCategoryImageResId(group.getCategoryID()));
			tvType.setText(Globals.getCategoryDescription(getActivity(), group.getCategoryID()));
		}
		
		Globals.TextViewLinkUrls(getActivity(), tvDescripcion, group.getDescription());
		checkWeSpot();
		updateRelation();
		loading = false;
	}

	/**
	 * Relation 1 shows the member layout and menu; relation 2 is set in syncDone after a private
	 * join request succeeds; relation 0 shows the join layout. Other values change nothing.
	 */
	private void updateRelation() {
		switch (group.getRelationType()) {
			case 1:
				btnMenu.setVisibility(View.VISIBLE);
				if (group.getIsPublic()) {
					lPerfilAbierto.setVisibility(View.VISIBLE);
					lPerfilCerrado.setVisibility(View.GONE);
					loadPerfilAbierto();
				} else {
					lPerfilAbierto.setVisibility(View.GONE);
					lPerfilCerrado.setVisibility(View.GONE);
					lPerfilCerradoOk.setVisibility(View.VISIBLE);
					loadPerfilCerradoOk();
				}
				break;
			case 2:
				if (group.getRelationType() != 1) {
					btnMenu.setVisibility(View.GONE);
					// Disabling the request button keeps a second join request from being sent
					// while one is pending.
					btnFriendRequest.setEnabled(false);
					if (group.getIsPublic()) {
						btnSendMessage.setVisibility(View.GONE);
						btnFriendRequest.setText(R.string.groupProfileEnterGroupButtonTitle);
						tvFriendRequestInfo.setVisibility(View.GONE);
					}
					lPerfilAbierto.setVisibility(View.GONE);
					lPerfilCerrado.setVisibility(View.VISIBLE);
					lPerfilCerradoOk.setVisibility(View.GONE);
				} else {
					btnMenu.setVisibility(View.VISIBLE);
				}
				break;
			case 0:
				// Public groups are joined directly, so the message button and request info are
				// hidden and the request button reads as enter group.
				if (group.getIsPublic()) {
					btnSendMessage.setVisibility(View.GONE);
					btnFriendRequest.setText(R.string.groupProfileEnterGroupButtonTitle);
					tvFriendRequestInfo.setVisibility(View.GONE);
				}
				lPerfilAbierto.setVisibility(View.GONE);
				lPerfilCerrado.setVisibility(View.VISIBLE);
				lPerfilCerradoOk.setVisibility(View.GONE);
				btnMenu.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Shows the counts, requests the most commented forums, and reloads whichever public tab was
	 * last shown.
	 */
	private void loadPerfilAbierto() {
		btnMiembrosAbierto.setText(String.format("%d", group.getNumMembers()));
		btnRutas.setText(String.format("%d", group.getNumRoutes()));
		handlerMostCommented = new SyncHandlerMostCommented(getActivity(), this);
		handlerMostCommented.setGroupID(group.getGroupID());
		handlerMostCommented.start();
		
		if (group.getIsPublic()) {
			if (mPublicGroupSectionShown == 0) {
				loadWall();
			} else {
				loadWeForum();
			}
		}
	}

	/**
	 * Rebuilds the photo strip with the add button first, then adds photos from the last index
	 * down to 0; with three photos the order is indices 2, 1, 0.
	 */
	private void loadPerfilCerradoOk() {
		btnMiembros.setText(String.format("%d", group.getNumMembers()));
		btnRutas.setText(String.format("%d", group.getNumRoutes()));

		lPhotos.removeAllViews();
		lPhotos.addView(btnAddImg);
		
		for (int i = group.getPhotosGroupCount() - 1; i >= 0; i--) {
			addPhoto(group.getPhotosGroup().get(i));
		}
	}

	/**
	 * Replaces the rows, then sets the list height to the value returned for all its rows and
	 * requests a new layout.
	 */
	private void loadMostCommented(ArrayList<Forum> arr) {
		mostCommentedAdapter.clear();
		for (Forum f : arr) {
			mostCommentedAdapter.add(f);
		}
		mostCommentedAdapter.notifyDataSetChanged();
		
		int height = AndroidUtils.setListViewHeightBasedOnChildren(lvMasComentados, Globals.getScreenWidth(getActivity()));
		android.view.ViewGroup.LayoutParams params = lvMasComentados.getLayoutParams();
		params.height = height;
		System.out.println("MasComentaros Height: " + params.height);
		lvMasComentados.setLayoutParams(params);
		lvMasComentados.requestLayout();
	}
	
	private void doWeForum() {
		setPublicGroupSection(1);
		btnRlWeForum.setBackgroundResource(R.color.blue);
		btnTheWall.setBackgroundResource(R.color.silverBackground);
		ivTheWall.setImageResource(R.drawable.group_wall_tab_off);
		ivWeForum.setImageResource(R.drawable.group_weforum_tab_on);
		tvTheWall.setTextAppearance(getActivity().getApplicationContext(),R.style.TextBlackShadowStyle);	     		   
		tvWeForum.setTextAppearance(getActivity().getApplicationContext(),R.style.TextWhiteShadowStyle);	     		   	
	}
	
	/**
	 * The picker shows only friends for this group; its chosen users come back through
	 * onSelectUsersSave.
	 */
	private void doInvitar() {
		SelectUsersFragment fr = new SelectUsersFragment();
		fr.setHideSearch(true);
		fr.setOnVauleSelectedListener(this);
		fr.setSaveTextResId(R.string.sendInvite);
		fr.setTitle(getString(R.string.inviteFriendsToGroupNavigationTitle));
		fr.setOnlyFriendsForGroupID(group.getGroupID());
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-select-users", true);
	}
	
	private void doWeChat() {
		ChatsFragment fr = new ChatsFragment();
		fr.setGroupID(Integer.parseInt(group.getGroupID()));
		fr.setGroupName(group.getGroupName());
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-converses", true);
	}

	private void doWeSpot() {
		GroupWeSpotFragment fr = new GroupWeSpotFragment();
		fr.setGroup(group);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-wespot", true);
	}	
	
	private void doSendMessage() {
		GroupMessageFragment fr = new GroupMessageFragment();
		fr.setGroup(group);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-message", true);
	}
	
	/**
	 * A confirmed public join sets the relation to 1 in syncDone and a private request sets it to
	 * 2; each handler is created once and reused until syncDone clears it.
	 */
	private void doFriendRequest() {
		if (group.getIsPublic()) {
			Globals.showDialogWithTwoButtons(getActivity(), R.string.confirm, R.string.groupProfileEnterGroupConfirmAlertMessage, R.string.yes, R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
					if (handlerRequestRelPub == null) {
						handlerRequestRelPub = new SyncHandlerAddToPublicGroup(getActivity(), GroupDetailsFragment.this);
					}
					handlerRequestRelPub.setGroupID(group.getGroupID());
					handlerRequestRelPub.start();
				}
			},
			null);
		} else {
			Globals.showDialogWithTwoButtons(getActivity(), R.string.confirm, R.string.groupProfileSendRequestConfirmAlertMessage, R.string.yes, R.string.no,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
					if (handlerRequestRel == null) {
						handlerRequestRel = new SyncHandlerFriendToGroup(getActivity(), GroupDetailsFragment.this);
					}
					handlerRequestRel.setGroupID(group.getGroupID());
					handlerRequestRel.start();
				}
			},
			null);
		}
	}
	
	private void doMiembros() {
		if(!open_members){
			open_members = true;
			FriendsFragment fr = new  FriendsFragment();
			fr.setGroup(group);
			fr.setShowTitle(true);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-members", true);
			WRAnalytics.trackScreenView("/grupo_miembros");
		}
	}

	private void doInfo() {
		if (!open_info) {
			open_info = true;
			GroupInfoFragment fr = new  GroupInfoFragment();
			fr.setGroup(group);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-group-info", true);
			WRAnalytics.trackScreenView("/grupo_info");
		}
	}

	private void doRutas() {
		if(!open_routes){
			open_routes = true;
			RoutesFragment fr = new  RoutesFragment();
			fr.setType(4);
			fr.setGroup(group);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-routes", true);
			WRAnalytics.trackScreenView("/grupo_rutas");
		}
	}
	
	/**
	 * Each photo is a thumbnail of 97 minus 12 density units, about 85 dp; at density 2.0 that is
	 * 194 - 24 = 170 pixels. Its view tag holds the URL for the full-size viewer, and photos with
	 * an empty URL are not added at all.
	 */
	private void addPhoto(WRImage image) {
		float density = AndroidUtils.getDisplayDensity(getActivity());
		int size = (int)(97 * density - 12 * density);
		
		//background layout paddings
		RelativeLayout imageViewBgLayout = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		imageViewBgLayout.setLayoutParams(params);
		imageViewBgLayout.setBackgroundResource(R.drawable.ico_foto);
        imageViewBgLayout.setPadding((int)(6 * density), (int)(5 * density), (int)(6 * density), (int)(6 * density));
		
		RelativeLayout imageLayout = new RelativeLayout(getActivity());
		
		ImageView iv = new ImageView(getActivity());
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		iv.setLayoutParams(new ViewGroup.LayoutParams(size, size));
		iv.setTag(image.getURL());
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getTag() != null) {
					Globals.showImage((BaseActivity)getActivity(), (String)v.getTag());
				}
			}
		});
		
		if (image.getURL().length() > 0) {
			Picasso.with(getActivity()).load(image.getURL()).error(R.drawable.error_image).into(iv);
			imageLayout.addView(iv);
			// Only the group owner or the photo's uploader gets a delete button; its tag carries
			// the WRImage itself.
			if (userCanDeletePhoto(image)) {
				Button delButton = new Button(getActivity());
				delButton.setTag(image);
				addDeleteButton(delButton, imageLayout);		
			}
			imageViewBgLayout.addView(imageLayout);
			lPhotos.addView(imageViewBgLayout);
		}
	}

	/**
	 * The button is 40 by 40 pixels, aligned to the right of the photo layout.
	 */
	private void addDeleteButton(final Button button, RelativeLayout layout) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePhoto(v.getTag());
				// The button's grandparent is the padded background layout added to lPhotos; the
				// confirmation callback copies this into deletingImageLayout, so it must be set
				// before the user confirms.
				pendingImageLayout = (RelativeLayout)button.getParent().getParent();
			}
		});
		button.setBackgroundResource(R.drawable.delete_image_button_image);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(40,40);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(params);
		layout.addView(button, params);
	}
	
	/**
	 * Layout hidden by syncDone when the delete succeeds; pendingImageLayout holds the last one
	 * whose delete button was tapped.
	 */
	private RelativeLayout deletingImageLayout = null;
	private RelativeLayout pendingImageLayout = null;
	private void deletePhoto(final Object tag) {
		Globals.showDialogWithTwoButtons(getActivity(), R.string.warning, R.string.groupProfileDeletePhotoAlertMsg, R.string.yes, R.string.no,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				WRImage image = (WRImage)tag;
				if (image != null) {
					progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.deleting);
					deletingImageLayout = pendingImageLayout;
					// The image reports to this fragment's syncDone; because its handler matches
					// none of the handler fields, its success reaches the final
					// deletingImageLayout branch.
					image.deleteImageFromGroup(getActivity(), GroupDetailsFragment.this, group.getGroupID());
				}
			}
		},
		null);		
	}
	
	private boolean userCanDeletePhoto(WRImage photo) {
		String userID = UserManagerWeRide.getInstance(getActivity()).getUser_2().getID();
		// Owners may delete any photo; other users only those whose uploader ID equals their own.
		return (group.getIsOwner()) ? true : userID.equals(photo.getUploaderUserID());
	}
	
	@Override
	public void onSelectUsersSave(ArrayList<User> users) {
		// A null or empty selection shows an error and sends nothing; on success syncDone shows a
		// toast and pops the back stack.
		if (users != null && users.size() > 0) {
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
			if (handlerInvite == null) {
				handlerInvite = new SyncHandlerAddMembers(getActivity(), this);
			}
			handlerInvite.setGroupID(group.getGroupID());
			handlerInvite.setMembers(users);
			handlerInvite.start();
		} else {
			Globals.showDialog(getActivity(), R.string.error, R.string.youMustSelectAtLeastOneUserAlertMessage);
		}
	}
	
	/**
	 * The bounds check ignores clicks on positions outside the adapter, such as header or footer
	 * rows.
	 */
	private void doMostCommentedClick(int pos) {
		if (pos >= 0 && pos < mostCommentedAdapter.getCount()) {
			Forum forum = mostCommentedAdapter.getItem(pos);
			ForumMessagesFragment frForumMessages = new ForumMessagesFragment();
			frForumMessages.setChatID(Integer.parseInt(forum.getForumID()));
			frForumMessages.setChatName(forum.getTitle());
			frForumMessages.setGroupName(group.getGroupName());
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frForumMessages, "fragment-forum-messages", true);
		}
	}
	
	private void doTheWall() {
		setPublicGroupSection(0);
		btnRlWeForum.setBackgroundResource(R.color.silverBackground);
		btnTheWall.setBackgroundResource(R.color.blue);
		ivTheWall.setImageResource(R.drawable.group_wall_tab_on);
		ivWeForum.setImageResource(R.drawable.group_weforum_tab_off);	     		   
		tvTheWall.setTextAppearance(getActivity().getApplicationContext(),R.style.TextWhiteShadowStyle);	     		   
		tvWeForum.setTextAppearance(getActivity().getApplicationContext(),R.style.TextBlackShadowStyle);	     		   		
		
		// The empty-wall label is updated from the adapter as it stands when the tab is shown.
		tvEmptyWall.setVisibility(wallAdapter.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
	}
	/**
	 * A spinner is shown only if no other dialog is up; the same handler is restarted for each
	 * load and cleared by syncDone once its result arrives.
	 */
	private void loadWall() {
		if(progressDialog==null&&wallDialog==null)
			wallDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		
		if (handlerGetGroupWall == null) {
			handlerGetGroupWall = new SyncHandlerGetGroupWall(getActivity(), this);
		}
		
		handlerGetGroupWall.setGroupID(group.getGroupID());
		handlerGetGroupWall.start();		
	}

	private void loadWeForum() {
		if(progressDialog==null&&wallDialog==null)
			wallDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
	
		if (handlerGetForums == null) {
			handlerGetForums = new SyncHandlerGetForums(getActivity(), this);
		}
		
		// The forum list is emptied before the request, so it stays empty if the request fails.
		WeForumAdapter.clear();
		handlerGetForums.setGroupID(group.getGroupID());
		handlerGetForums.start();		
	}
	
	/**
	 * 0 is the wall and 1 the forum; loadPerfilAbierto and WallReload read it to decide what to
	 * reload or show.
	 */
	private int mPublicGroupSectionShown = 0;
	private void setPublicGroupSection(int section) {
		// Does nothing for private groups, whose layout lacks these views.
		if (group.getIsPublic()) {
			mPublicGroupSectionShown = section;
			if (section == 0) {
				lvTheWall.setVisibility(View.VISIBLE);
				rlWeForum.setVisibility(View.GONE);
				tvEmptyWall.setVisibility(wallAdapter.isEmpty() ? View.VISIBLE : View.GONE);
			} else {
				lvTheWall.setVisibility(View.GONE);
				tvEmptyWall.setVisibility(View.GONE);
				rlWeForum.setVisibility(View.VISIBLE);
			} 					
		}
	}
	
	private void loadWallMessages(ArrayList<GroupWallMessage> messages) {
		wallAdapter.clear();
		
		for (GroupWallMessage f : messages) {
			wallAdapter.add(f);
		}
		// WallReload runs before the spinner is dismissed, so the list is refilled and resized
		// first.
		WallReload();
		if(wallDialog!=null){
			wallDialog.dismiss();
			wallDialog=null;
		}
	}
	
	private void WallReload(){
		// The adapter is notified once with set_calculate on and once with it off.
		wallAdapter.set_calculate(true);
		wallAdapter.notifyDataSetChanged();
		wallAdapter.set_calculate(false);
		wallAdapter.notifyDataSetChanged();
		
		// The empty label is only touched while the wall is the visible section, so it stays
		// hidden under the forum tab.
		if (mPublicGroupSectionShown == 0) {
			tvEmptyWall.setVisibility(wallAdapter.isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
		}

		AndroidUtils.setListViewHeightBasedOnChildren(lvTheWall, Globals.getScreenWidth(getActivity()));
		// The wall height set from all rows is applied here, and the sticky scroll returns to the
		// top after each reload.
		stickyScroll.smoothScrollTo(0, 0);
	}
	
	private void loadWeForumMessages(ArrayList<Forum> messages) {
		WeForumAdapter.setGroup(group);
		WeForumAdapter.clear();
		// Notifications are off while rows are added so the list is notified once after all of
		// them.
		WeForumAdapter.setNotifyOnChange(false);
		for (Forum forum : messages) {
			WeForumAdapter.add(forum);
		}
		WeForumAdapter.setNotifyOnChange(true);
		WeForumAdapter.notifyDataSetChanged();
		
		int height = AndroidUtils.setListViewHeightBasedOnChildren(lvWeForum, Globals.getScreenWidth(getActivity()));
		android.view.ViewGroup.LayoutParams params = lvWeForum.getLayoutParams();
		params.height = height;
		System.out.println("WeForum Height: " + params.height);
		lvWeForum.setLayoutParams(params);
		lvWeForum.requestLayout();
		stickyScroll.smoothScrollTo(0, 0);

		// The forum handler is cleared here because the clean-up chain in syncDone has no branch
		// for it.
		if (handlerGetForums != null) {
			handlerGetForums = null;
		}
		if(wallDialog!=null){
			wallDialog.dismiss();
			wallDialog=null;
		}
	}
	
	/**
	 * Sends the opposite of the forum's current mute state; on success syncDone clears the handler
	 * and reloads the forum list.
	 */
	public void changeMute(int pos) {
		if (pos >= 0 && pos < WeForumAdapter.getCount()) {
			Forum forum = WeForumAdapter.getItem(pos);
			if (handlerChatMute == null) {
				handlerChatMute = new SyncHandlerSetChatMute(getActivity(), this);			
			}
			handlerChatMute.setMute(!forum.isMute());
			handlerChatMute.setChatID(forum.getForumID());
			handlerChatMute.start();
		}
	}
	
	void doItemClick(int pos) {
		if (pos >= 0 && pos < WeForumAdapter.getCount()) {
			Forum forum = WeForumAdapter.getItem(pos);
			ForumMessagesFragment frForumMessages = new ForumMessagesFragment();
			frForumMessages.setChatID(Integer.parseInt(forum.getForumID()));
			frForumMessages.setChatName(forum.getTitle());
			frForumMessages.setGroup(group);
			WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, frForumMessages, "fragment-forum-messages", true);
		}
	}
	
	/**
	 * Does nothing while any progress dialog is up; a post already liked gets a dislike request,
	 * otherwise a like, and a successful result reloads the wall.
	 */
	public void doLike(int pos) {
		if (progressDialog == null) {
			GroupWallMessage wall_message = wallAdapter.getItem(pos);
			progressDialog = Globals.showDialogWithSpinner(getActivity(), R.string.updating);
			if (wall_message.getIsLike()) {
				handlerDislikeTheWall = new SyncHandlerDislikeTheWall(getActivity(), this);
				handlerDislikeTheWall.setTheWallID(String.valueOf(wall_message.getID()));
				handlerDislikeTheWall.start();
			} else {
				handlerLikeTheWall = new SyncHandlerLikeTheWall(getActivity(), this);
				handlerLikeTheWall.setTheWallID(String.valueOf(wall_message.getID()));
				handlerLikeTheWall.start();				
			}
		}
	}
	
	/**
	 * Clearing delWallMessage makes onCreateContextMenu offer the share items for this menu, and
	 * share_pos tells the share methods which post to use.
	 */
	public void doShare(View v, int pos) {
		delWallMessage = null;
		share_pos=pos;		
        getActivity().openContextMenu(v);
	}
		
	/**
	 * Grows or shrinks the wall list by the measured height of the comments layout, for example
	 * 1200 + 300 = 1500 pixels when shown; measure(0, 0) measures it without size limits.
	 */
	public void recalculateMaxScroll(RelativeLayout commentsLayout, boolean show) {
		ViewGroup.LayoutParams params = lvTheWall.getLayoutParams();
		commentsLayout.measure(0, 0);		
		
		System.out.println("Wall Height: " + params.height);
		System.out.println("layout Height: " + commentsLayout.getMeasuredHeight());
		if (show) {
			params.height += commentsLayout.getMeasuredHeight();
		} else {
			params.height -= commentsLayout.getMeasuredHeight();			
		}
		System.out.println("Wall Height: " + params.height);
		
		lvTheWall.setLayoutParams(params);
		lvTheWall.requestLayout();
	}		
	
	@Override
	public void imageDownloaded(Drawable imatge) {}
	
	/**
	 * Builds the tweet text from the group name and picks the picture like ShareFacebook, except
	 * that here the default image is used only when the group picture URL is null.
	 */
	void ShareTwitter() {
		GroupWallMessage wall_message=wallAdapter.getItem(share_pos);
		String msg=String.format(getResources().getString(R.string.sharePostTwitterMessage), group.getGroupName());
		String link="http://webapp.rides.example/wallposts/"+String.valueOf(wall_message.getID());
		String picture="";
        if(wall_message.getType()==1)
        	picture=String.format("http://rides.example/api/route_image.php?id=%s", wall_message.getRefID());
        else if(wall_message.getType()==2)
        	picture=wall_message.getPicture();
        else
	        if (group.getPictureURL() != null) {
	            picture=group.getPictureURL();
	        } else {
	            picture="http://rides.example/assets/img/default_w.jpg";
	        }
		WRSocialNetworkManager.getInstance().shareOnTwitter(getActivity(), msg, picture, link);
	}
	
	/**
	 * Every result dismisses progressDialog, and a group-info result always clears loading, even
	 * on failure. UI work and field clean-up run only while the fragment is added, so results that
	 * arrive after detaching leave their handler fields set.
	 */
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (handler == handlerGetGroupInfo) {
			loading = false;
		}

		if(isAdded()) { // to ensure that an activity is associated with the fragment
			if (success) {
				if (handler == handlerGetGroupInfo) {
					loadExtraData();
				} else if (handler == handlerRequestRel) {
					// A private join request now pending moves the relation to 2, which disables
					// the request button.
					group.setRelationType(2);
					updateRelation();
				} else if (handler == handlerRequestRelPub) {
					group.setRelationType(1);
					updateRelation();
				} else if (handler == handlerMostCommented) {
					loadMostCommented(handlerMostCommented.getForums());
				} else if (handler == handlerAddFile) {
					loadData();
				} else if (handler == handlerLeaveGroup) {
					// Leaving or deleting the group returns to the previous screen.
					getFragmentManager().popBackStack();
				} else if (handler == handlerDelGroup) {
					getFragmentManager().popBackStack();
				} else if (handler == handlerInvite) {
					Toast.makeText(getActivity(), R.string.inviteSentCorrectly, Toast.LENGTH_SHORT).show();
					getFragmentManager().popBackStack();
				} else if (handler == handlerGetGroupWall) {
					loadWallMessages(handlerGetGroupWall.getMessages());
				// The chain continues here, so only results matched nowhere above reach the
				// pending-photo branch at the end.
				} else if (handler == handlerGetForums) {
					loadWeForumMessages(handlerGetForums.getForums());
				} else if (handler == handlerChatMute) {
					handlerChatMute = null;
					loadWeForum();
				} else if (handler == handlerDel) {
					// delForum is the row chosen before the delete was confirmed.
					WeForumAdapter.remove(delForum);
					WeForumAdapter.notifyDataSetChanged();
				} else if (handler == handlerLikeTheWall) {
					handlerLikeTheWall=null;
					loadWall();
				} else if (handler == handlerDislikeTheWall) {
					handlerDislikeTheWall=null;
					loadWall();
				} else if (handler == handlerDelWallMessage) {
					handlerDelWallMessage=null;
					delWallMessage = null;
					loadWall();
				} else if (handler == handlerMute) {
					loadData();
				} else if (deletingImageLayout != null) {
					deletingImageLayout.setVisibility(View.GONE);
					deletingImageLayout = null;
				}
			} else {
				// Cancelled requests, such as the group-info request cancelled in onStop, show no
				// error; otherwise the handler's own message is preferred over the generic
				// connection error.
				if (!handler.getCancelled()) {
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					} else {
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}				
				}
			}
			
			// Handlers not listed here, such as the forum and like handlers, are cleared elsewhere
			// or reused across loads.
			if (handler == handlerGetGroupInfo) {
				handlerGetGroupInfo = null;
			} else if (handler == handlerRequestRel) {
				handlerRequestRel = null;
			} else if (handler == handlerRequestRelPub) {
				handlerRequestRelPub = null;
			} else if (handler == handlerMostCommented) {
				handlerMostCommented = null;
			} else if (handler == handlerAddFile) {
				handlerAddFile = null;
			} else if (handler == handlerLeaveGroup) {
				handlerLeaveGroup = null;
			} else if (handler == handlerDelGroup) {
				handlerDelGroup = null;
			} else if (handler == handlerInvite) {
				handlerInvite = null;
			} else if (handler == handlerGetGroupWall) {
				handlerGetGroupWall = null;
			} else if (handler == handlerDel) {
				handlerDel = null;
			} else if (handler == handlerDelWallMessage) {
				handlerDelWallMessage = null;
			} else if (handler == handlerMute) {
				handlerMute = null;
				// After a mute change the groups-list timestamp is cleared and saved; any
				// exception is printed and ignored.
				Timestamps timestamps = Globals.getTimestamps();
				try {
					timestamps.set_groupsList(null);
					timestamps.saveType(getActivity(), Timestamps.TYPE_GROUPS_LIST);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
