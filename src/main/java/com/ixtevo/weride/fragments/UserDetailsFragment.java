/*
 * Shows one user's profile, with actions for that user. setUser must be called before the view is
 * created; onViewCreated then binds the views and, if a user is set, calls loadData, which shows a
 * spinner and starts a fetch for the full user info. Every background handler reports to syncDone.
 * It tells the operations apart by comparing the handler with the handler fields, then updates the
 * UI, clears that field and dismisses the one shared progress dialog. The context menu (favourite,
 * unfriend) and the chat and friend-request buttons start more handlers, and the friends, groups
 * and routes buttons push other fragments onto the same container.
 */
package com.ixtevo.weride.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblera.android.lib.AndroidUtils;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.adapters.UserMotosAdapter;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.interfaces.LoadDataInterface;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.obj.Chat;
import com.ixtevo.weride.obj.Contact;
import com.ixtevo.weride.obj.Moto;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerAddChat;
import com.ixtevo.weride.sync.SyncHandlerDelFriendUser;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetChatByUser;
import com.ixtevo.weride.sync.SyncHandlerGetUserInfo;
import com.ixtevo.weride.sync.SyncHandlerRequestRelation;
import com.ixtevo.weride.sync.SyncHandlerUpdateFavorite;
import com.squareup.picasso.Picasso;

public class UserDetailsFragment extends BaseFragment implements SyncHandlerDelegate {

    /**
     * View references are assigned in onViewCreated and are null before that, so nothing that
     * touches them may run earlier.
     */
    private TextView	 	tvTitle = null;
    private ImageButton	 	btnMenu = null;
	private ImageView		ivFoto = null;
	private TextView	 	tvPiloto = null;
	private TextView	 	tvNick = null;
    private TextView		tvName = null;
	private TextView	 	tvLocation = null;
    private TextView	 	tvDescripcion = null;
    private LinearLayout    lWeChat = null;
    private LinearLayout    lFriendRequest = null;
    private Button    		btnFriendRequest = null;
    private Button		 	btnAmigos = null;
    private TextView	 	tvAmigos = null;
    private Button		 	btnGrupos = null;
    private TextView	 	tvGrupos = null;
    private Button		 	btnRutas = null;
    private TextView	 	tvRutas = null;
    private ListView 		lvMotos = null;
    private ScrollView 		scrollview = null;
    private ImageView 		ivEstrelleta = null;

	/**
	 * Set through setUser before the view exists. Most methods and click listeners dereference it
	 * without a null check, so they assume a non-null user was supplied.
	 */
	private User 							user = null;
    private UserMotosAdapter 				motosAdapter = null;
	/**
	 * One spinner shared by all operations. Each new operation replaces the reference, and
	 * syncDone or onStop dismisses it and sets it back to null. onCreateContextMenu treats a
	 * non-null value as "operation in progress".
	 */
	private ProgressDialog 					progessDialog = null;

    /**
     * syncDone compares the handler it receives against these fields to tell which operation
     * finished. It then nulls the matching field, except handlerUpdateFav, which is simply
     * replaced on the next menu choice.
     */
    private SyncHandlerGetUserInfo			handlerGetUserInfo = null;
    private SyncHandlerRequestRelation      handlerRequestRel = null;
	private SyncHandlerGetChatByUser		handlerGetChat = null;
    private SyncHandlerAddChat       		handlerAddChat = null;
    private SyncHandlerDelFriendUser        handlerDelFriend = null;
    private SyncHandlerUpdateFavorite       handlerUpdateFav = null;
    /**
     * Cached after the first lookup or creation, so later taps on the chat button open it directly
     * without a server round trip.
     */
    private Chat 							chat = null;

    /**
     * Told to refresh after a successful favourite change, so the screen that opened this profile
     * can update its own data.
     */
    private LoadDataInterface				listenerLoadData = null;
    public User getUser() {
		return user;
	}

	public LoadDataInterface getListenerLoadData() {
		return listenerLoadData;
	}

	public void setListenerLoadData(LoadDataInterface listenerLoadData) {
		this.listenerLoadData = listenerLoadData;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The adapter is created once per fragment instance and survives view recreation.
        // setNotifyOnChange(true) makes each add refresh the list.
        if (motosAdapter == null) {
            motosAdapter = new UserMotosAdapter(getActivity(),false);
            motosAdapter.setNotifyOnChange(true);
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_details, container, false);
        return v;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Non-subscribers get an ad banner in the main content layout.
		if(!UserManagerWeRide.getInstance().isUserSuscribed()) {
			LinearLayout bottomBanner = (LinearLayout) view.findViewById(R.id.mainContent);
			super.loadGoogleAdsBanner(bottomBanner, "ca-app-pub-0000000000000000/0000000000");
		}
		
		ViewGroup top_bar = (ViewGroup) view.findViewById(R.id.top_bar);
						
		tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		btnMenu = (ImageButton) view.findViewById(R.id.btnMenu);
		
		ivFoto = (ImageView) view.findViewById(R.id.ivFoto); 
		tvPiloto = (TextView) view.findViewById(R.id.tvPiloto);
		tvNick = (TextView) view.findViewById(R.id.tvNick);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        tvDescripcion = (TextView) view.findViewById(R.id.tvDescripcion);
		lWeChat = (LinearLayout) view.findViewById(R.id.lWeChat);
        Button btnWeChat = (Button) view.findViewById(R.id.btnWeChat);
        lFriendRequest = (LinearLayout) view.findViewById(R.id.lFriendRequest);
        btnFriendRequest = (Button) view.findViewById(R.id.btnFriendRequest);
        btnAmigos = (Button) view.findViewById(R.id.btnAmigos);
        btnGrupos = (Button) view.findViewById(R.id.btnGrupos);
        btnRutas = (Button) view.findViewById(R.id.btnRutas);
        lvMotos = (ListView) view.findViewById(R.id.lvMotos);
        
        tvAmigos = (TextView) view.findViewById(R.id.tvAmigos);  
        tvGrupos = (TextView) view.findViewById(R.id.tvGrupos);     
        tvRutas = (TextView) view.findViewById(R.id.tvRutas);  
        
        scrollview = (ScrollView) view.findViewById(R.id.scrollview); 
        
        ivEstrelleta = (ImageView) view.findViewById(R.id.ivEstrelleta);

        // The adapter is attached before loadData runs, so loadMotos can fill it later through the
        // same reference.
        lvMotos.setAdapter(motosAdapter);
        // Registering btnMenu lets openContextMenu(btnMenu) reach onCreateContextMenu with v ==
        // btnMenu.
        registerForContextMenu(btnMenu);
		
		tvPiloto.setVisibility(View.GONE);
		        
        btnWeChat.setText(Globals.getSpannableButtonLeftImg(getActivity(), R.drawable.ico_map_ruta,R.string.weChat));

        // On the viewer's own profile there is nothing to chat with, favourite or unfriend, so the
        // menu, top bar and chat button are hidden.
        if ((user != null) && (user.getUserID().equals(Globals.getUserID()))) {
			btnMenu.setVisibility(View.GONE);
			top_bar.setVisibility(View.GONE);
			btnWeChat.setVisibility(View.GONE);
		}
				
		// The star shows the favourite flag the user object already holds, before any fresh data
		// arrives.
		if (user != null && user.isFavorited()){
    		ivEstrelleta.setVisibility(View.VISIBLE);		
    	}else{
    		ivEstrelleta.setVisibility(View.GONE);
    	}
				
		btnMenu.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	getActivity().openContextMenu(btnMenu);
		    }
		});
        		
		btnWeChat.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				doWeChat();
		    }
		});
		
        btnFriendRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	doFriendRequest();
            }
        });
        
        // Relation type 1 is a friend; privacy bits 1, 2 and 4 expose friends, groups and routes
        btnAmigos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The click repeats the check that updateRelation uses to enable the button. For
            	// example, relation 0 with privacy value 2 alone: a tap on friends does nothing,
            	// while the groups listener below opens GroupsFragment.
            	if(user.getRelationType() == 1 || user.checkUserPrivacy(1)){
            		doAmigos();
            	}
            }
        });
        
        btnGrupos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(user.getRelationType() == 1 || user.checkUserPrivacy(2)){
            		doGrupos();
            	}
            }
        });
        
        btnRutas.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(user.getRelationType() == 1 || user.checkUserPrivacy(4)){
            		doRutas();
            	}
            }
        });
		// Without a user nothing is fetched, and the views keep their layout defaults.
		if(user != null){
			loadData();
		}
    }
 
	@Override
    public void onResume() {    	
        super.onResume();
        WRAnalytics.trackScreenView("And_User-details");
    }
	
	/**
	 * Only the user-info fetch is cancelled, and only while a spinner is showing. A cancelled
	 * handler reaching syncDone shows no error dialog, because syncDone checks getCancelled first.
	 */
	@Override
	public void onStop() {		
		if(progessDialog != null) {
			if (handlerGetUserInfo != null) {
				handlerGetUserInfo.cancel();
			}
			progessDialog.dismiss();			
			progessDialog = null;
		}		
		super.onStop();
	}
	
	@Override
 	public void onShowOptionsMenu() {
		// The options-menu request is routed to the same context menu, but never on the viewer's
		// own profile.
		if (user != null && !user.getUserID().equals(Globals.getUserID())) {
			getActivity().openContextMenu(btnMenu);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// No items are added while an operation is pending. Either 19 (add) or 20 (remove) is
		// offered, depending on the current favourite flag, and 17 (abandon friend) is always
		// added.
		if (progessDialog == null && v == btnMenu) {
			if (!user.isFavorited()){
				 menu.add(0, 19, 0, R.string.userProfileAddToFavouritesOptionButtonTitle);
			}else{
				menu.add(0, 20, 0, R.string.userProfileRemoveFromFavouritesOptionButtonTitle);
			}
			menu.add(0, 17, 1, R.string.userProfileAbandonFriendOptionButtonTitle);
            
        }
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Captured in a final local so the dialog's listener can use it after this method returns.
		final User user_tmp = this.user;
		switch (item.getItemId()) {
		    // Abandon friend
		    case 17: {
		    	// The removal request starts only when the user confirms. The "no" button has no
		    	// listener.
		    	Globals.showDialogWithTwoButtons(getActivity(), 
	            		R.string.userProfileAbandonFriendOptionButtonTitle, 
						String.format(getString(R.string.userProfileAbandonFriendConfirmAlertMessage),
						user_tmp.getUserName()), R.string.yes, R.string.no, 
	            		new android.content.DialogInterface.OnClickListener() {
		            			public void onClick(DialogInterface dialog, int which){								
									progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
									handlerDelFriend = new SyncHandlerDelFriendUser(getActivity(),UserDetailsFragment.this);
									handlerDelFriend.setUserFriendID(user_tmp.getUserID());
									handlerDelFriend.start();
		            			}
	            }, null);  		    	
		    	return true;
		    }
            // Add to favourites
            case 19: {
                // The spinner makes onCreateContextMenu offer nothing until syncDone dismisses it.
                progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

                handlerUpdateFav = new SyncHandlerUpdateFavorite(getActivity(),UserDetailsFragment.this);
                handlerUpdateFav.setFavorite(true);
                handlerUpdateFav.setToUserID(user_tmp.getUserID());
                handlerUpdateFav.start();
                // The flag is flipped at once, before the server replies. For example, false
                // becomes true here; if the request fails, syncDone sets it to !true, which is
                // false again.
                user.setFavorited(true);

                return true;
            }
            // Remove from favourites
            case 20: {
                progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);

                handlerUpdateFav = new SyncHandlerUpdateFavorite(getActivity(),UserDetailsFragment.this);
                handlerUpdateFav.setFavorite(false);
                handlerUpdateFav.setToUserID(user_tmp.getUserID());
                handlerUpdateFav.start();
                // Same optimistic change as case 19, in the other direction. A failure makes
                // syncDone restore true.
                user.setFavorited(false);

                return true;
            }
	        default:
	            return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * The names are shown at once from the local user object. The other fields wait until the info
	 * fetch succeeds and syncDone calls refreshUIWithUserData.
	 */
	private void loadData(){
		tvTitle.setText(this.user.getUserName());
    	tvNick.setText(this.user.getUserName());
    	tvName.setText(this.user.getFullName());
		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
		handlerGetUserInfo = new SyncHandlerGetUserInfo(getActivity(), this);
		handlerGetUserInfo.setUser(this.user);
		handlerGetUserInfo.start();
	}
	
	/**
	 * Fills every profile view from the user object that the info handler has updated, then resets
	 * focus and scroll.
	 */
	private void refreshUIWithUserData() {	    	
    	tvTitle.setText(this.user.getUserName());
    	tvNick.setText(this.user.getUserName());	  
    	tvName.setText(this.user.getFullName());	    	 
    	// Picasso loads the picture only for a non-empty URL, and tapping it opens the full image.
    	// A null or empty URL gets the default avatar with no click action.
    	if((this.user.getPictureURL() != null) && (this.user.getPictureURL().length() > 0)) {    		
    		Picasso.with(getActivity()).load(this.user.getPictureURL()).placeholder(R.drawable.loading_image).into(ivFoto);
    		ivFoto.setOnClickListener(new View.OnClickListener() {
    		    public void onClick(View v) {
	    			Globals.showImage((BaseActivity)getActivity(), user.getPictureURL());
    		    }
    		});    		
		} else {
			ivFoto.setImageResource(R.drawable.ico_avatar_usuario);
		}
    	
    	tvLocation.setText(this.user.getLocation());
        tvDescripcion.setText(this.user.getBio());
        
        btnAmigos.setText(this.user.getNumFriends());
        btnGrupos.setText(this.user.getNumGroups());
        btnRutas.setText(this.user.getNumRoutes());
                
        // Privacy bit 128: pilot/copilot is visible
        if(this.user.checkUserPrivacy(128)){
        	tvPiloto.setVisibility(View.VISIBLE);
        	if(this.user.getPilot()){
        		tvPiloto.setText(R.string.pilot);
    			tvPiloto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_pilot, 0, 0, 0);
    		}else{
    			tvPiloto.setText(R.string.copilot);
    			tvPiloto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_co_pilot, 0, 0, 0);
    		}       	    
        }else{
        	// INVISIBLE keeps the label's space in the layout, unlike the GONE set in
        	// onViewCreated.
        	tvPiloto.setVisibility(View.INVISIBLE);
        }
        
        // Privacy bit 256: full name is visible
        if(this.user.checkUserPrivacy(256)){
        	tvName.setText(this.user.getFullName());
        	tvName.setVisibility(View.VISIBLE);
        }else{
        	tvName.setVisibility(View.INVISIBLE);
        }
        
        // Relation and privacy may have changed with the fetched data, so the buttons are
        // re-evaluated before the bike list is rebuilt.
        updateRelation();
        
        loadMotos();
	
        // Focus is cleared first so a focused child does not pull the scroll position away from
        // the top.
        if (getActivity().getCurrentFocus() != null) {
        	getActivity().getCurrentFocus().clearFocus();
        }
        
        scrollTop();
	}
	
	/**
	 * fullScroll is posted so it runs after the pending layout pass, once the list height set in
	 * loadMotos has taken effect.
	 */
	private void scrollTop(){
				
		scrollview.requestFocus();
        scrollview.post(new Runnable() { 
            public void run() { 
            	scrollview.fullScroll(ScrollView.FOCUS_UP);
            } 
        });
	}
	
	/**
	 * Sets the visibility of the chat, friend-request and menu sections from the relation type.
	 * Values other than 0, 1 and 2 leave those sections as they were, but still fall through to
	 * the button enabling below.
	 */
	private void updateRelation(){
		// 0: no relation, 1: friend, 2: friend request pending
		switch (user.getRelationType()) {
			case 0:
				lWeChat.setVisibility(View.GONE);
				lFriendRequest.setVisibility(View.VISIBLE);
                btnMenu.setVisibility(View.GONE);
			break;
			case 1:
				// The comparison ignores case, so the viewer's own profile never shows the chat
				// section even if the ID casing differs.
				if(!Globals.getUserID().equalsIgnoreCase(this.user.getUserID())) {
					lWeChat.setVisibility(View.VISIBLE);
				}
				lFriendRequest.setVisibility(View.GONE);
                btnMenu.setVisibility(View.VISIBLE);
			break;
			case 2:
				// The button is disabled and relabelled so a second request cannot be sent while
				// one is pending.
				btnFriendRequest.setEnabled(false);
				btnFriendRequest.setText(R.string.applicationPending);
				lWeChat.setVisibility(View.GONE);
				lFriendRequest.setVisibility(View.VISIBLE);
                btnMenu.setVisibility(View.GONE);
			break;
		}
		
		// Friends get all three lists. Anyone else gets each list only if its privacy bit is set:
		// 1 for friends, 2 for groups, 4 for routes. Disabled lists get silver labels.
		if (user.getRelationType() == 1 ){
			btnAmigos.setEnabled(true);
			tvAmigos.setTextColor(getResources().getColor(R.color.black));
			
			btnGrupos.setEnabled(true);
			tvGrupos.setTextColor(getResources().getColor(R.color.black));
			
			btnRutas.setEnabled(true);
			tvRutas.setTextColor(getResources().getColor(R.color.black));
			
		}else{
			if (!user.checkUserPrivacy(1)){
				btnAmigos.setEnabled(false);
				tvAmigos.setTextColor(getResources().getColor(R.color.silver));
			}else{
				btnAmigos.setEnabled(true);
				tvAmigos.setTextColor(getResources().getColor(R.color.black));
			}
			if (!user.checkUserPrivacy(2)){
				btnGrupos.setEnabled(false);
				tvGrupos.setTextColor(getResources().getColor(R.color.silver));
			}else{
				btnGrupos.setEnabled(true);
				tvGrupos.setTextColor(getResources().getColor(R.color.black));
			}
			if (!user.checkUserPrivacy(4)){
				btnRutas.setEnabled(false);
				tvRutas.setTextColor(getResources().getColor(R.color.silver));
			}else{
				btnRutas.setEnabled(true);
				tvRutas.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}
	
	/**
	 * Rebuilds the list from the user's bikes, then sets the ListView's height from its children
	 * at screen width, so every row shows inside the outer ScrollView instead of in a short
	 * scrolling list.
	 */
	private void loadMotos(){
        motosAdapter.clear();

        for(int i = 0; i < user.getUserMotosCount(); i++) {
			Moto moto = user.getUserMotos().get(i);
			motosAdapter.add(moto);
		}
        
        motosAdapter.notifyDataSetChanged();
        
        int height = AndroidUtils.setListViewHeightBasedOnChildren (lvMotos, Globals.getScreenWidth(getActivity()));
        ViewGroup.LayoutParams params = lvMotos.getLayoutParams();
        params.height = height;
        System.out.println("Motos Height: " + params.height);
        lvMotos.setLayoutParams(params);
        lvMotos.requestLayout();
	}
	
	/**
	 * Uses the cached chat if there is one. Otherwise it looks up an existing chat with this user,
	 * and syncDone opens it or offers to create one.
	 */
	private void doWeChat() {
		if (chat != null) {
			openWeChat();
		} else {		
			progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.loading);
			
			if (handlerGetChat == null) {
				handlerGetChat = new SyncHandlerGetChatByUser(getActivity(), this);
			}
			// The handler is reused while the field is non-null, so the target ID is set again
			// before each start.
			handlerGetChat.setToUserID(user.getUserID());			
			handlerGetChat.start();
		}
	}
	
	private void openWeChat() {
		ChatFragment fr = new ChatFragment();
		fr.setChat(chat);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-chat", true);
	}
	
	/**
	 * After confirmation, one Contact carrying the user's ID is added to the handler's list and
	 * sent. syncDone resets the field on completion, so a later request normally builds a new
	 * handler with an empty list.
	 */
	private void doFriendRequest() {
		Globals.showDialogWithTwoButtons(getActivity(), R.string.confirm, 
				R.string.userProfileSendFriendRequestConfirmAlertMessage, R.string.yes, R.string.no, 
            		new android.content.DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int which){								
		            		progessDialog = Globals.showDialogWithSpinner(getActivity(), R.string.sending);
							if (handlerRequestRel == null) {
								handlerRequestRel = new SyncHandlerRequestRelation(getActivity(),UserDetailsFragment.this);
							}
							
							Contact c = new Contact();
							c.setID(UserDetailsFragment.this.user.getID());
							
							handlerRequestRel.getContacts().add(c);
							handlerRequestRel.start();
		            	}
		            }, null);  	
	}
	
	/**
	 * The friends, groups and routes screens all receive this profile's user and replace this
	 * fragment in the same container.
	 */
	private void doAmigos() {
		FriendsFragment fr = new FriendsFragment();
		fr.setUser(user);
		fr.setShowTitle(true);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-friends", true);
	}
	
	private void doGrupos() {
		GroupsFragment fr = new GroupsFragment();
		fr.setUser(user);
		fr.setShowTitle(true);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-groups", true);
	}
	
	private void doRutas() {
		RoutesFragment fr = new RoutesFragment();
		fr.setType(4);
		fr.setUser(user);
		WRUtils.FragmentTransition((BaseActivity)getActivity(), R.id.container, fr, "fragment-routes", true);
	}
	
	/**
	 * Runs when any handler finishes, whether it succeeded or failed.
	 */
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		// A failed favourite update restores the local flag flipped in onContextItemSelected.
		if (!success && handler == handlerUpdateFav && user != null) {
			user.setFavorited(!user.isFavorited());
		}
		// If the fragment is no longer attached, nothing below runs: no UI update, no handler
		// field reset and no spinner dismissal.
		if (isAdded()) {
			if (success) {

                // This check stands apart from the else-if chain below, because handlerUpdateFav
                // never matches any branch there.
                if(handler == handlerUpdateFav){
                    if (listenerLoadData != null){
                        listenerLoadData.RefreshData();
                    }

                    if (user != null && user.isFavorited()){
                        ivEstrelleta.setVisibility(View.VISIBLE);
                    }else{
                        ivEstrelleta.setVisibility(View.GONE);
                    }
                }

				if (handler == handlerGetUserInfo) {
					refreshUIWithUserData();									
				} else if (handler == handlerRequestRel) {
					// A sent request puts the relation in the pending state (2), which disables
					// the request button.
					user.setRelationType(2);
					updateRelation();
				} else if (handler == handlerGetChat) {
					// No existing chat with this user: offer to create one
					if (handlerGetChat.getChatID().length() == 0 || handlerGetChat.getChatID().equals("0") ) {
						// Creation starts only if the user confirms. SyncHandlerAddChat then
						// returns here and opens the new chat.
						Globals.showDialogWithTwoButtons(getActivity(), 
								R.string.userProfileCreateNewChatAlertTitle, 
								R.string.userProfileCreateNewChatAlertMsg, 
								R.string.create, R.string.cancel, 										
									new DialogInterface.OnClickListener() {			
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (handlerAddChat == null) {
												handlerAddChat = new SyncHandlerAddChat(getActivity(),UserDetailsFragment.this);
											}	  
											handlerAddChat.setToUserID(user.getUserID());
											handlerAddChat.start();
										}
								}, null);
					} else {				
						// The returned ID becomes a type-1 chat with this user. It is cached in
						// the chat field so the next tap skips the lookup.
						chat = new Chat();
						chat.setChatID(handlerGetChat.getChatID());
						chat.setChatType(1);
						chat.setUserName(user.getUserName());
						openWeChat();
					}
				} else if (handler == handlerAddChat) {
					chat = new Chat();
					chat.setChatID(handlerAddChat.getChatID());
					chat.setChatType(1);
					chat.setUserName(user.getUserName());
					openWeChat();
				} else if (handler == handlerDelFriend) {
					// After unfriending, relation 0 shows the friend-request section again and
					// hides the menu.
					user.setRelationType(0);
					updateRelation();
				}

			} else {				
				// Cancelled handlers fail silently. Otherwise the server's message is shown if it
				// is non-empty, and a generic connection error if not.
				if (!handler.getCancelled()) {
					if (handler.getErrorMessage() != null && handler.getErrorMessage().length() > 0) {
						Globals.showDialog(getActivity(), R.string.error, handler.getErrorMessage());
					} else {
						Globals.showDialog(getActivity(), R.string.error, R.string.connectionErrorMsg);
					}
				}
			}

			// The finished handler's field is cleared so the next action of that kind builds a new
			// handler.
			if (handler == handlerGetUserInfo) {
				handlerGetUserInfo = null;
			} else if (handler == handlerRequestRel) {
				handlerRequestRel = null;
			} else if (handler == handlerGetChat) {
				handlerGetChat = null;
			} else if (handler == handlerAddChat) {
				handlerAddChat = null;
			} else if (handler == handlerDelFriend) {
				handlerDelFriend = null;
			}			

			// Whichever operation finished, the shared spinner is dismissed, which also lets the
			// context menu offer its items again.
			if (progessDialog != null) {
				progessDialog.dismiss();			
				progessDialog = null;
			}
		}
	}
}
