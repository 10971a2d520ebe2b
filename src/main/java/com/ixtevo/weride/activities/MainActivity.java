/*
 * Hosts the app's single fragment container and coordinates the session's background work around
 * it. onCreate sets up analytics, preferences, billing and push registration, then shows the intro
 * fragment when no user ID is stored and the main fragment otherwise. onStart registers two local
 * broadcast receivers and downloads the user info; when it arrives, the mail-validation,
 * active-location and notification checks run. Each check starts a sync handler that reports back
 * through syncDone, which tells handlers apart by reference to update fragments or start and stop
 * the location service. Push intents are routed to fragments by their "t" type code, and a bound
 * chat service is only unbound once pending image uploads finish.
 */
package com.ixtevo.weride.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.LocationService;
import com.ixtevo.weride.R;
import com.ixtevo.weride.UpdateChecker;
import com.ixtevo.weride.Utils.WRAnalytics;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.Utils.WRUtils;
import com.ixtevo.weride.WakeLocker;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.base.BaseFragment;
import com.ixtevo.weride.chat.ChatInfo;
import com.ixtevo.weride.chat.ChatListener;
import com.ixtevo.weride.chat.ChatsService;
import com.ixtevo.weride.fragments.ChatsFragment;
import com.ixtevo.weride.fragments.GroupDetailsFragment;
import com.ixtevo.weride.fragments.IntroFragment;
import com.ixtevo.weride.fragments.MainFragment;
import com.ixtevo.weride.fragments.MainProfileFragment;
import com.ixtevo.weride.fragments.RequestsFragment;
import com.ixtevo.weride.fragments.RouteDetailsFragment;
import com.ixtevo.weride.fragments.RouteFragment;
import com.ixtevo.weride.fragments.RouteMapFragment;
import com.ixtevo.weride.fragments.RoutesMenuFragment;
import com.ixtevo.weride.fragments.WeShopFragment;
import com.ixtevo.weride.interfaces.InAppBillingManagerListener;
import com.ixtevo.weride.interfaces.UserManagerLoginDelegate;
import com.ixtevo.weride.managers.InAppBillingManager;
import com.ixtevo.weride.managers.UserManagerWeRide;
import com.ixtevo.weride.managers.WRAppNavigationManager;
import com.ixtevo.weride.managers.WRSocialNetworkManager;
import com.ixtevo.weride.obj.Group;
import com.ixtevo.weride.obj.Request;
import com.ixtevo.weride.obj.Route;
import com.ixtevo.weride.obj.SkuDetails;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerGetCurrentVersion;
import com.ixtevo.weride.sync.SyncHandlerGetNotReadedChatMessages;
import com.ixtevo.weride.sync.SyncHandlerGetRequests;
import com.ixtevo.weride.sync.SyncHandlerLogout;
import com.ixtevo.weride.sync.SyncHandlerNumWeSpotActives;
import com.ixtevo.weride.sync.SyncHandlerResendValidationMail;
import com.ixtevo.weride.sync.SyncHandlerUpdateDeviceToken;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Implementing SyncHandlerDelegate makes every sync handler started here call back into syncDone.
 * UserManagerLoginDelegate delivers the results of downloadUserInfo to onLogin, onLoginError and
 * onLogout.
 */
public class MainActivity extends BaseActivity implements SyncHandlerDelegate, UserManagerLoginDelegate {
	
	private static final String TAG = "MainActivity";
	private Tracker mGoogleAnalyticsTracker;
	private ProgressDialog progressDialog;
	/**
	 * The sync handlers are kept as fields because syncDone compares the finished handler against
	 * each field by reference. Most are created lazily and reused on later checks.
	 */
	private SyncHandlerGetRequests handlerGetRequests = null;
	private SyncHandlerGetNotReadedChatMessages handlerGetNotReadedChatMessages = null;
	private SyncHandlerResendValidationMail handlerValidationMail = null;
	private SyncHandlerGetCurrentVersion syncHandlerGetCurrentVersion = null;
	
	private MainFragment mainFragment = null;
	/**
	 * Counts failed user-info downloads. onStart resets it to 0, and once it reaches 3 the error
	 * dialog in onLoginError also offers logging out.
	 */
	private int userConnectTries = 0;						
	private SyncHandlerNumWeSpotActives handlerNumWeSpot = null;
	/**
	 * Assigned in onStart and read by the dialog click listeners and by onLogout, so it is null
	 * until the first onStart.
	 */
	private Context context;
	/**
	 * A single instance, so that removeCallbacks in onStop and removeInfo can cancel exactly the
	 * runnable that was posted.
	 */
	private final UnbindRunnable runnableCheckUnbind = new UnbindRunnable();
	/**
	 * Runs on the local "UserInfoDownloaded" broadcast, which is only received between onStart and
	 * onStop.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			UserManagerWeRide manager = UserManagerWeRide.getInstance(getParent());
			User user = manager.getUser_2();
			// With no user available, the code treats the download as failed and passes error 400
			// to onLoginError, so the retry dialog and the try counter apply.
			if (user != null) {
				// Validate if the user confirmed the account
				checkMailValidation(user);
				
				// Check Active WeSpots 
				checkActiveWeSpots();
				
				checkNotificationsMethod();
				
			} else {
				onLoginError(400, "");
			}
		}
	};
	/**
	 * Reads the "updatePush" broadcast. A missing updateType extra defaults to 1001 and refreshes
	 * chat messages, while any other value, for example 2, refreshes the pending requests.
	 */
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int updateType = intent.getIntExtra("updateType", 1001);
			switch(updateType) {
			case 1001:
				// New chat message
				checkChatMessages();
				break;
			default:
				checkRequests();
				break;
			}
		}
	};
	private ChatListener	mChatListener = null;
	private ChatsService	mChatService = null;
	/**
	 * Stores the service taken from the local binder and forwards connect and disconnect events to
	 * the current listener. Exceptions thrown by the listener are printed and swallowed, so they
	 * cannot escape the binding callback.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mChatService = ((ChatsService.LocalBinder)service).getService();

			try {
				if (mChatListener != null) {
					mChatListener.onChatServiceConnected(mChatService);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Cleared before the listener is notified, so getChatService() already returns null
			// inside onChatServiceDisconnected.
			mChatService = null;
			try {
				if (mChatListener != null) {
					mChatListener.onChatServiceDisconnected();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};
	private Handler handlerCheckUnbind = null;
	/**
	 * Passed to ChatsService.logoutChat in stopChatService. Message code 2 carries the ChatInfo of
	 * the chat being closed in obj.
	 */
	private Handler handlerLogout = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			switch(msg.what) {
			case 2:
				// The chat service asks to be stopped
				if (mChatService != null) {
					
					ChatInfo info = (ChatInfo)msg.obj;
					
					// Unbinds only when this is the last open chat. With more chats open, the
					// binding stays in place for the others.
					if (mChatService.getChatsCount() == 1) {
						if (ChatsService.getNumImagesSending() > 0 ) {
							// Do not unbind until all images have been uploaded
							// Delay the unbind for 5 seconds
							if (handlerCheckUnbind == null) {
								handlerCheckUnbind = new Handler();
								runnableCheckUnbind.addInfo(info);
								handlerCheckUnbind.postDelayed(runnableCheckUnbind, 5000);
							}
						} else {
							// No images pending to be uploaded, unbind service
							mChatService.removeChatInfo(info);
							unbindService(mConnection);
						}
					}
				}
			default:
				break;
			}
			// Returning true marks every message as handled, whatever its what value.
			return true;
		}
	});
	/**
	 * Collects ChatInfo entries whose removal must wait for image uploads, then polls every 5
	 * seconds until it can remove them and unbind.
	 */
	private class UnbindRunnable implements Runnable {

		private final ArrayList<ChatInfo> infos = new ArrayList<ChatInfo>();
		/**
		 * Duplicates are skipped through indexOf, which compares with equals. The lock guards the
		 * list against concurrent removeInfo calls.
		 */
		public void addInfo(ChatInfo info) {
			synchronized(infos) {
				if (infos.indexOf(info) < 0 ) {
					infos.add(info);
				}//if infos
			}//synchronized
		}
		@Override
		public void run() {
			// Re-posts itself every 5000 ms while any image is still sending. For example, uploads
			// that finish after 12 seconds lead to runs at 5, 10 and 15 seconds, and the entries
			// are removed on the third run.
			if (ChatsService.getNumImagesSending() > 0 ) {
				// Do not unbind until all images have been uploaded
				// Delay the unbind for 5 more seconds
				handlerCheckUnbind.postDelayed(this, 5000);
			} else {
				synchronized(infos) {
					// No images pending to be uploaded, unbind service
					for(ChatInfo info : infos) {
						mChatService.removeChatInfo(info);
					}//for
				}
				// The list is emptied after every entry has been removed from the service, so the
				// next check starts with an empty list.
				infos.clear();
				
				// Unbinds only when the service has no chats left. Otherwise handlerCheckUnbind
				// stays set, and later stop requests will not schedule a new check.
				if (mChatService.getChatsCount() == 0)
				{
					unbindService(mConnection);
					handlerCheckUnbind = null;
				}
			}
		}
		/**
		 * Reached through chatInfoUsed when a queued chat is used again. Once the list is empty,
		 * the pending check is cancelled and the handler cleared, so a later stop request can
		 * schedule a fresh one.
		 */
		public void removeInfo(ChatInfo info) {
			synchronized(infos) {
				infos.remove(info);
				if (infos.size() == 0 && handlerCheckUnbind != null) {
					handlerCheckUnbind.removeCallbacks(this);
					handlerCheckUnbind = null;
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The layout provides R.id.container, which must exist before the fragment transitions at
        // the end of onCreate.
        setContentView(R.layout.activity_main);
        
        WRAnalytics.init(this);
        
        // Must be assigned before Globals.init and before getIntervalSinceLastValidateAlert reads
        // the reminder timestamp from it.
        Globals.mSharedPreferences = this.getSharedPreferences("TwitterPrefs", Context.MODE_PRIVATE);
        
        Globals.init(this);
                
        InAppBillingManager manager = InAppBillingManager.getInstance(this);
        // The billing service is bound here and unbound in onDestroy. The callbacks ignore every
        // result, while onLogin and onActivityResult later use the same manager instance.
        manager.bindBillingService(new InAppBillingManagerListener() {
			
			@Override
			public void onInAppBillingSetup(String errorMsg) {
				// Do nothing
			}

			@Override
			public void onInAppBillingGetProducts(ArrayList<SkuDetails> products,
					String errorMsg) {
				// Do nothing
				
			}

			@Override
			public void onInAppBillingPurchase(String errorMsg) {
				// Do nothing
				
			}
		});
        
        FacebookSdk.sdkInitialize(getApplicationContext());
        
        // When Play Services are unavailable, all push registration below is skipped.
        // checkPlayServices may already have called finish, yet the rest of onCreate still runs.
        if (checkPlayServices()) {
        	
	        GCMRegistrar.checkDevice(this);
	        GCMRegistrar.checkManifest(this);

	        // Registered on the activity itself rather than through LocalBroadcastManager, and
	        // removed in onDestroy.
	        registerReceiver(mHandleMessageReceiver,
	                new IntentFilter("com.ixtevo.weride.DISPLAY_MESSAGE"));

            /*
             * Next check if there's a newer DevToken than the stored one
             * */
	        String devToken = GCMRegistrar.getRegistrationId(this);

            // A token is stored only when it is non-empty and differs from the saved one. The
            // server is updated only when a user ID is stored; on a first launch with no user, the
            // token is saved locally and no sync starts.
            if (devToken != null && devToken.length() > 0) {
    	        if (!devToken.equals(Globals.getDeviceToken())) {
        	        Globals.setDeviceToken(devToken);
        	        if (Globals.getUserID().length() > 0) {
        		        SyncHandlerUpdateDeviceToken handler = new SyncHandlerUpdateDeviceToken(this, null);
        		        handler.start();
        	        }//if Globals.getUserID()
        	        
    	        }//if devToken
            }//if devToken
	        
	        // An empty stored token means the device has no registration yet, so one is requested
	        // asynchronously.
	        if (Globals.getDeviceToken().equals("")) {
	        	GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
	        } else {
	
	            // Device is already registered on GCM, check server.
	            if (!GCMRegistrar.isRegisteredOnServer(this)) {
	            	// doInBackground does no work. onPostExecute only clears the field, so
	            	// onDestroy finds nothing to cancel once the task has finished.
	            	mRegisterTask = new AsyncTask<Void, Void, Void>() {
	
		                @Override
		                protected Void doInBackground(Void... params) {
		                    return null;
		                }
	
		                @Override
		                protected void onPostExecute(Void result) {
		            		mRegisterTask = null;
		                }
	
		            };
		            // execute AsyncTask
		            mRegisterTask.execute(null, null, null);
	            }
	        }//if Globals
        }
        // Load chat last commands
        Globals.loadChatLastCommands(this);
        
        // An empty user ID means no session is stored on the device.
        if(Globals.getUserID().equals(""))
        {
        	// Show Intro Fragment
        	WRUtils.FragmentTransition(this,R.id.container,new IntroFragment(), "fragment-intro", false);
        }
        else
        {
        	// Go to Main Menu Fragment
        	if (mainFragment == null)
        		mainFragment = new MainFragment();
        	WRUtils.FragmentTransition(this,R.id.container,mainFragment, "fragment-main", false);
        }
        
        // Each change of the back stack gives the fragment now on top an onFragmentResume call.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			public void onBackStackChanged() {
				FragmentManager manager = getSupportFragmentManager();
                if ( manager != null ) {
                	// First let's get the top most fragment in the back stack
                	FragmentManager.BackStackEntry topOfStack = getTopOfBackStack();
                    // The cast requires every fragment in the resolved container to extend
                    // BaseFragment.
                    BaseFragment currFrag = (BaseFragment) manager.findFragmentById(getBackStackContainerId(topOfStack));
                    if ( currFrag != null ) {
                    	currFrag.onFragmentResume();
                    }//if currFrag
                }//if
			}
			
			// Back-stack entry names are read as decimal container view IDs. When there is no
			// entry, or the name is not a number such as "fragment-main", the parse error is
			// printed and R.id.container is used.
			private int getBackStackContainerId(FragmentManager.BackStackEntry topOfStack) {
				if ( topOfStack != null ) {
					try {
						return Integer.parseInt(topOfStack.getName());
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
				return R.id.container;
			}
			
			private FragmentManager.BackStackEntry getTopOfBackStack() {
				FragmentManager fragmentManager = getSupportFragmentManager();
				int backStackSize = fragmentManager.getBackStackEntryCount();
				// The top entry sits at the last index. An empty stack yields null, which
				// getBackStackContainerId maps to R.id.container.
				return backStackSize > 0 ? fragmentManager.getBackStackEntryAt(backStackSize - 1) : null;
			}

        }
        );
	}
	
	/**
	 * Non-null only from the start of the registration task until its onPostExecute runs.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onStart() {
		super.onStart();
		
		context = this;
		// Both receivers are registered here and unregistered in onStop, so they only fire while
		// the activity is started.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				  new IntentFilter("UserInfoDownloaded"));
		
		
		LocalBroadcastManager.getInstance(this).registerReceiver(mPushReceiver,
				  new IntentFilter("updatePush"));
		
		if(Globals.getUserID().equals(""))
		{
			// Do nothing
		}
		else
		{
	        //Recuperar info usuario
			userConnectTries = 0;
			UserManagerWeRide.getInstance(this).downloadUserInfo(this, this);
		}//if !Globals.getUserID()
		
		// Runs on every start, whether or not a user is logged in.
		checkForUpdate();
		
	}//onStart

	@Override
	protected void onStop() {

		super.onStop();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushReceiver);
		
		// Cancels a pending unbind poll. Entries already queued stay in the runnable's list.
		if (handlerCheckUnbind != null) {
			handlerCheckUnbind.removeCallbacks(runnableCheckUnbind);
			handlerCheckUnbind = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Handles the activity's current intent again. Because onNewIntent sets the intent to null
		// afterwards, later resumes pass null and that call skips all routing.
		onNewIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
	
		super.onDestroy();
		
		InAppBillingManager.getInstance(this).unbindBillingService();
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		// When Play Services were missing the receiver was never registered, so unregisterReceiver
		// throws. The exception is only logged, and GCMRegistrar.onDestroy is then skipped.
		try{
			unregisterReceiver(mHandleMessageReceiver);
			GCMRegistrar.onDestroy(this);
		}catch (Exception e){
			WRLog.e(TAG, "UnRegister Receiver Error> " + e.getMessage());
		}
	}
	
	private void checkForUpdate() {
		syncHandlerGetCurrentVersion = new SyncHandlerGetCurrentVersion(this, this);
		syncHandlerGetCurrentVersion.start();
	}

	/**
	 * An unvalidated account older than 168 hours (7 days) is logged out. Otherwise a reminder is
	 * shown at most once every 6 hours; for example, an account registered 3 days ago whose last
	 * reminder was 7 hours ago gets a new one.
	 */
	private void checkMailValidation(User user) {
		
		UserManagerWeRide userManager = UserManagerWeRide.getInstance(this);
		
		if (!user.isMailValidated()) {
			if (userManager.timeSinceRegisterExceeded(168)) {
				logoutAndAlert();	
			} else {
				long interval = getIntervalSinceLastValidateAlert();
				if (interval > Globals.getHoursInMilliseconds(6)) {
					showRememberAlert(this);
				}
			}
		}
	}
	
	// Verify Google Play Services are available on the device
	private boolean checkPlayServices() {
		// Request code 9000 identifies the result of the Play Services error dialog.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
        	if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, this, 9000).show();
            } else {
                WRLog.i("GCM alert:", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
	}
	
	/**
	 * Returns the milliseconds since the last reminder. When no reminder was ever stored (default
	 * -1), it falls back to the time since registration; that value is multiplied by 1000, so it
	 * is taken in seconds. An account registered 2 hours ago gives 7,200,000 ms, which is below
	 * the 6-hour limit.
	 */
	private long getIntervalSinceLastValidateAlert() {
		
		long interval = -1;
		long lastAlertWarningTS = Globals.mSharedPreferences.getLong("last-remember-alert-timestamp", interval);
		if (lastAlertWarningTS >= 0) 
			interval = System.currentTimeMillis() - lastAlertWarningTS;
		else {
			// Check when the user registered 
			interval = UserManagerWeRide.getInstance().getUser_2().getTimeElapsedSinceRegister() * 1000L;
		}
		return interval;
	}

	private void showRememberAlert(Context ctx) {

		showDialogReenviar(ctx, R.string.attention, getString(R.string.validateMailAlertMessage));
		// The timestamp is written after the dialog is shown, which restarts the 6-hour window.
		// commit writes it synchronously.
		SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
		e.putLong("last-remember-alert-timestamp", System.currentTimeMillis());
		e.commit();
		
	}
	
	private void showLogoutAlert(Context ctx) {

		// Add user mail
		String message = ctx.getResources().getString(R.string.validationTimeExpiredAlertMessage);
		User user = UserManagerWeRide.getInstance(this).getUser_2();
		// The account's mail address and a question mark are added to the expiry text, so the user
		// sees which address the resend button targets.
		message += " " + user.getMail() + "?";
		showDialogReenviar(ctx, R.string.attention, message);
		SharedPreferences.Editor e = Globals.mSharedPreferences.edit();
		e.putLong("last-remember-alert-timestamp", System.currentTimeMillis());
		e.commit();
		
	}
	
	/**
	 * The first button only dismisses the dialog. The second resends the validation mail through a
	 * reused handler, whose success arrives in syncDone and shows a confirmation dialog.
	 */
	private void showDialogReenviar(Context ctx, int titleRes, String message) {
		
		Globals.showDialogWithTwoButtons(ctx, titleRes, message, R.string.ok, R.string.forward, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Do nothing just dismiss the dialog
				dialog.dismiss();
			}
		}, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (handlerValidationMail == null)
					handlerValidationMail = new SyncHandlerResendValidationMail(MainActivity.this, MainActivity.this);
				User user = UserManagerWeRide.getInstance().getUser_2();
				handlerValidationMail.setMail(user.getMail());
				handlerValidationMail.start();
			}
		});
	}
	
	private void logoutAndAlert() {
		handlerLogout = new SyncHandlerLogout(this, this);
		((SyncHandler) handlerLogout).start();
		
		// The alert is shown right after the logout sync starts and does not wait for it to
		// finish.
		showLogoutAlert(this);		
	}

	public void startLocationService() {
		// With GPS off, the user is only prompted to enable it. The service is started and WeSpot
		// is marked active whatever the user answers.
		if (!LocationService.isStarted()) {
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
				{
					// GPS is not enabled, show alert requesting user to activate the GPS sensor
					
					Globals.showDialogWithTwoButtons(this, R.string.location, R.string.weSpotLocationServiceDisabled, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							enableLocationSettings();
						}
					}, null);

				}//if !isProviderEnabled
			}//if locationManager
			
			this.startService(new Intent(this, LocationService.class));
			Globals.setWeSpotActive(true);
		}//if !started
	}
	private void enableLocationSettings() {
	    Globals.enableLocationSettings(this);
	}
	private void stopLocationService() {
		// Acts only when the service is running, clearing the WeSpot flag before stopping the
		// service.
		if (LocationService.isStarted()) {
			Globals.setWeSpotActive(false);
			this.stopService(new Intent(this, LocationService.class));
		}
	}
	/**
	 * One handler is reused. syncDone starts or stops location tracking from its count, and a
	 * failed check is retried after 10 seconds.
	 */
	public void checkActiveWeSpots() {
		if (handlerNumWeSpot == null) {
			handlerNumWeSpot = new SyncHandlerNumWeSpotActives(this, this);
		}
		handlerNumWeSpot.start();
	}
	/**
	 * Replaces any previous listener. When the service is already running and bound, the listener
	 * is notified at once; otherwise it is notified from onServiceConnected once binding
	 * completes.
	 */
	public void startChatsService(ChatListener listener) {
		mChatListener = listener;
		
		if (ChatsService.isStarted() && mChatService != null) {
			try {
				if (mChatListener != null) {
					mChatListener.onChatServiceConnected(mChatService);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			//If we do not find the service we go and bind it
			bindService(new Intent(this, ChatsService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
	}
	public ChatsService getChatService() {
		return mChatService;
	}
	public void stopChatService(ChatInfo info) {
		mChatListener = null;
		if (mChatService != null) {
			// handlerLogout is handed to the service so it can post message 2 back when the chat
			// asks to be stopped.
			mChatService.logoutChat(handlerLogout, info);
		}
	}
	public void chatInfoUsed(ChatInfo info) {
		// A queued chat that is used again is taken out of the pending unbind list, which may
		// cancel the delayed check.
		runnableCheckUnbind.removeInfo(info);
	}


	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		WRLog.d(TAG, "OnNewIntent: " + intent);
		
		if (intent != null) {
			// Deep links with the "werideapp" scheme go to the navigation manager. Every other
			// intent is checked for push extras.
			if (intent.getData() != null && intent.getData().getScheme().equals("werideapp")) {
				// Navigate to the content in input intent
				WRAppNavigationManager.getInstance().processNavigationIntent(intent);
				
			}//if getData
			else {
				ProcessIntent(intent);
			}//else from if getData
			
			// Note: The intent needs to be removed because when the app is resumed the last intent is processed once again
			this.setIntent(null);
			
		}//if intent
	}
	
	private void ProcessIntent(Intent intent)
	{
		WRLog.d(TAG, "ProcessIntent");
		// Navigate according to the push notification type
		Bundle extras = intent.getExtras();

		// Needs a "t" extra and a stored user ID. "t" must be a decimal integer string, since
		// Integer.valueOf throws on anything else.
		if(extras != null && extras.getString("t") != null && !Globals.getUserID().equals("") )
		{
			int pushType = Integer.valueOf(extras.getString("t"));
			// The MainFragment on the screen may be one that login or the profile tip made
			if (getSupportFragmentManager().findFragmentByTag("fragment-main") != null)
				mainFragment = (MainFragment) getSupportFragmentManager().findFragmentByTag("fragment-main");
			
			switch(pushType)
			{
			// Group and forum notifications
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 102:
			case 103:
			case 104:
				
				// The group cases build a Group from "gid" and "gt", where 1 means public and any
				// other number private. Forum ID and name are optional, and the details screen is
				// added to the back stack.
				Group group  = new Group();
				GroupDetailsFragment frDetails = new GroupDetailsFragment();
				
				String gid = extras.getString("gid");
				group.setGroupID(gid);
				boolean isPublic = Integer.valueOf(extras.getString("gt")) == 1? true : false;
				group.setIsPublic(isPublic);
				
				if (extras.containsKey("tid"))
					frDetails.setForumID(extras.getString("tid"));
				
				if (extras.containsKey("tn"))
					frDetails.setForumName(extras.getString("tn"));
				
				frDetails.setGroup(group);
				
				WRUtils.FragmentTransition(this,R.id.container,frDetails, "fragment-group-details", true);
	
				
				break;
				
			// Requests
			case 101:
			case 301:
			
				// Only the flag is set here. checkFlags applies it immediately when the fragment
				// has already been created.
				if(mainFragment == null)
					this.mainFragment = new MainFragment();
					
				mainFragment.setGotoProfileRequests(true);
				if (mainFragment.isCreated())
					mainFragment.checkFlags();
				
				break;
				
			// Shared route
			case 201:
				
				// Only the route ID is set before the details fragment is pushed onto the back
				// stack.
				Route route = new Route();
				String rid = extras.getString("rid");
				route.setID(rid);
				
				RouteDetailsFragment routeDetailsFragment = new RouteDetailsFragment();
				routeDetailsFragment.setRoute(route);
				
				WRUtils.FragmentTransition(this,R.id.container,routeDetailsFragment, "fragment-route-details", true);
				
				break;
				
			// Shared group
			case 202:
				
				// Shared groups reuse the variables declared for the group cases and may carry a
				// route ID instead of forum data.
				group  = new Group();
				frDetails = new GroupDetailsFragment();
				gid = extras.getString("gid");
				group.setGroupID(gid);
				isPublic = Integer.valueOf(extras.getString("gt")) == 1? true : false;
				group.setIsPublic(isPublic);
				
				if (extras.containsKey("rid"))
					frDetails.setRouteID(extras.getString("rid"));
				
				frDetails.setGroup(group);
				
				WRUtils.FragmentTransition(this,R.id.container,frDetails, "fragment-group-details", true);
				
				
				break;
				
			// Chat messages
			case 401:
			case 402:
			case 403:
			case 404:
			case 405:
				
				if(mainFragment == null)
					this.mainFragment = new MainFragment();
				
				// The chat ID in "cid" is optional. Without it, only the flag for opening the chat
				// view is set.
				mainFragment.setGotoWeChat(true);
				if (extras.containsKey("cid"))
					mainFragment.setWeChatID(extras.getString("cid"));
				if (mainFragment.isCreated())
					mainFragment.checkFlags();
				
				break;
				
			// WeShop
			case 502:
				
				if(mainFragment == null)
					this.mainFragment = new MainFragment();
					
				mainFragment.setGotoWeShop(true);
				if (mainFragment.isCreated())
					mainFragment.checkFlags();
				
				break;
				
			default:
				// Any type not listed, for example 7 or 500, opens the profile.
				if(mainFragment == null)
					this.mainFragment = new MainFragment();
					
				mainFragment.setGotoProfile(true);
				if (mainFragment.isCreated())
					mainFragment.checkFlags();
				
				break;
			}
		}
	}
	
	@Override
	public void syncDone(boolean success, SyncHandler handler) {
		
		// Branches on the identity of the reporting handler. On failure only the WeSpot count
		// check has a recovery path.
		if( success ){

			if(handler == handlerLogout)
			{
				// Clears the stored user data with empty IDs and 0, then shows the intro without
				// adding it to the back stack.
				Globals.setUserData(this, "", "",0);
				WRUtils.FragmentTransition(this,R.id.container,new IntroFragment(), "fragment-intro", false);
				// WRAnalytics
				WRAnalytics.trackScreenView("And_cerrar-sesion");
			}
			else if(handler == handlerNumWeSpot)
			{
				// Any count above zero starts location tracking, and zero stops it.
				if (handlerNumWeSpot.getNumActives() > 0)
					startLocationService();
				else
					stopLocationService();
			}
			else if (handler == syncHandlerGetCurrentVersion) {
				String storeVersion = syncHandlerGetCurrentVersion.getCurrentVersion();
				UpdateChecker checker= new UpdateChecker(this);
				checker.check(storeVersion);
				
			} else if (handler == handlerGetRequests) {
				// The requests are stored in the user manager, then counters are refreshed on
				// whichever fragments are present. The request list itself is refreshed only when
				// the profile fragment is present.
				ArrayList<Request> requests = handlerGetRequests.getRequests();
				UserManagerWeRide.getInstance().setPendingRequests(requests);
				
				MainFragment mainFragment = (MainFragment)getSupportFragmentManager().findFragmentByTag("fragment-main");
				MainProfileFragment fragmentProfile = (MainProfileFragment)getSupportFragmentManager().findFragmentByTag("fragment-main-profile");

				if (mainFragment != null)
					mainFragment.updateRequestsCounter();
				
				if (fragmentProfile != null) {
					fragmentProfile.updateRequestsCounter();
					
					RequestsFragment requestsFragment = (RequestsFragment)getSupportFragmentManager().findFragmentByTag("fragment-requests");
					if(requestsFragment != null)
					{
						requestsFragment.refreshRequestList();
					}
				}
			} else if (handler == handlerGetNotReadedChatMessages) {
				int nonReadChats = handlerGetNotReadedChatMessages.getNotReadedChatMessages();
				
				UserManagerWeRide.getInstance().setPendingChats(nonReadChats);
				
				// A visible chat list reloads its data; otherwise only the main fragment's unread
				// counter is updated.
				ChatsFragment chatsFragment = (ChatsFragment) getSupportFragmentManager().findFragmentByTag("fragment-chats");
				if (chatsFragment != null) {
					chatsFragment.loadData();
				}//if chatsFragment
				else {
					MainFragment fr = (MainFragment) getSupportFragmentManager().findFragmentByTag("fragment-main");
					if (fr != null)
						fr.updateNonReadChatMessagesCounter();
				}//else from if chatsFragment
				
			} else if (handler == handlerValidationMail) {
				WRLog.i("INFORMATION", "Validation mail sent correctly");
				User user = UserManagerWeRide.getInstance(this).getUser_2();
				String message = getResources().getString(R.string.verificationMailResentAlertMessage) + " " + user.getMail();
				Globals.showDialog(this, R.string.information, message);
			}
			
		} else {
			if (handler == handlerNumWeSpot) {
				// Try again
				Handler handlerCheck = new Handler();
				handlerCheck.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						checkActiveWeSpots();
					}
				}, 10000);
			}
		}//else for succes
	}
	
	@Override
	public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
		boolean b;
		// The menu key is forwarded to the fragment in the main container and consumed by
		// returning true. All other keys use the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
			if ( frag != null && frag instanceof BaseFragment ) {
				((BaseFragment) frag).onShowOptionsMenu();
			}
			b = true;
		} else {
			b = super.onKeyUp(keyCode, event);
		}
		
		return b;
	}

	@Override
	public void onLogin() {

		// Pending local billing transactions are processed after every successful login.
		InAppBillingManager.getInstance(this).checkLocalPendingTransactions();
		
		WRAppNavigationManager navigationManager = WRAppNavigationManager.getInstance();
		WRAppNavigationManager.JumpType jumpType = navigationManager.getJumpType();
		
		// Only the route-detail jump is handled. It requires a non-zero route ID and opens the
		// routes menu in R.id.realtabcontent.
		switch (jumpType) {
		case jumpTypeRouteDetail:
			// Navigate to Routes menu
			if (navigationManager.getRouteID() != 0) {
				
				RoutesMenuFragment frMenu = new RoutesMenuFragment();
				WRUtils.FragmentTransition(this,R.id.realtabcontent, frMenu, "fragment-routes-menu", false);
				
			}
			
			break;
			
		default:
			break;
		}
		
	}
	
	@Override
	public void onLoginError(int error, String errorMessage) {
		
		WRLog.d("UserConnectTries", "Tries: " + userConnectTries);
		
		// Hide progress dialog
		if (progressDialog != null)
			progressDialog.dismiss();

		// From the fourth failure on (count 3 or more), the dialog adds a login button that logs
		// the user out. Earlier failures only offer retry. The counter is incremented after the
		// dialog is shown.
		if (userConnectTries >= 3) {
			Globals.showDialogWithTwoButtons(this, R.string.error, R.string.retrievingUserDataErrorMessage, R.string.retry, R.string.login, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserManagerWeRide.getInstance().downloadUserInfo(context);
					dialog.dismiss();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserManagerWeRide.getInstance().logoutUser(context);
					dialog.dismiss();
				}
			});
		} else
			Globals.showDialogWithButton(this, R.string.error , R.string.retrievingUserDataErrorMessage, R.string.retry, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserManagerWeRide.getInstance().downloadUserInfo(context);
					dialog.dismiss();
				}
			});
		
		userConnectTries++;
	}
	
	@Override
	public void onLogout() {

		// Hide progress dialog
		if (progressDialog != null)
			progressDialog.dismiss();
		
		// Relies on the context field assigned in onStart, which must also be a BaseActivity for
		// the cast below.
		Globals.setUserData(context, "", "", 0);
		WRUtils.FragmentTransition((BaseActivity)context, R.id.container, new IntroFragment(), "fragment-intro", false);
		
		// WRAnalytics
		WRAnalytics.trackScreenView("And_Cerrar-Session_User-Connect-failed");
		
	}
	
	@Override
	public void onLogoutError(int error, String errorMessage) {
		
		// Each retry starts a new logout, which reports back through onLogout or onLogoutError
		// again.
		Globals.showDialogWithButton(this, R.string.error, R.string.connectionErrorMsg, R.string.retry, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserManagerWeRide.getInstance().logoutUser(context);
				dialog.dismiss();
			}
		});
	}
	
	@Override
	public void onFacebookLogin() {
		
	}
	@Override
	public void onFacebookLoginError(int error, String errorMessage) {
		
	}
	@Override
	public void onMergeWeRideFacebookAccountsError(int error, String errorMessage) {
		
	}
	@Override
	public void onMergeWeRideFacebookAccounts() {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode , Intent data) {
		
		// Request code 10001 belongs to in-app billing. All other results go to the base class and
		// then to the social network manager.
		if (requestCode == 10001) {
			// In-app billing result
			InAppBillingManager.getInstance(this).handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			WRSocialNetworkManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}
		
	}

	/**
	 * Logs the Base64 form of the SHA digest of each signing certificate of the package. Any
	 * failure is caught and logged.
	 */
	void printHashKey() {
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                "com.ixtevo.weride", 
	                PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            WRLog.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
	    } catch (Exception e) {
	        WRLog.d("KeyHash:", "Error printing KeyHash: " + e.getMessage());
	    }
	}
	
	
	@Override
	public void onBackPressed() {
		// If WeShop then go back through images
		BaseFragment fr = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.profile_realtabcontent);
		if (fr != null && fr.getTag().equals("fragment-weshop")) {
			WeShopFragment weshop = (WeShopFragment)fr;
			 // If the user is currently looking at the first step, allow the system to handle the
            // Back button.
			if (weshop.getPointer() - 1 >= 0) {
				weshop.onBackPressed();
			} else
				super.onBackPressed();
		} else {
			// The cast and getTag() require a BaseFragment with a tag in the main container.
			fr = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.container);
			if ( fr.getTag().equals("fragment-route")) {
				RouteFragment routeFragment = (RouteFragment) fr;
				// A route under creation that already has points asks for confirmation before
				// leaving. Answering yes goes through PressBack.
				if (routeFragment.getRoute().getPointsCount() > 0) {
					Globals.showDialogWithTwoButtons(this, R.string.warning, R.string.createRouteExitWarningMsg, R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PressBack();
						}
					}, null);
				} else {
					super.onBackPressed();
				}

			}
			else if(fr.getTag().equals("fragment-route-map"))
			{
				RouteMapFragment mapFragment = (RouteMapFragment) fr;
				
				// While navigating, the map fragment shows its own exit confirmation instead of
				// going back.
				if(mapFragment.isNavigating())
				{
					mapFragment.showOnExitConfirmDialog();
				}
				else
				{
					super.onBackPressed();
				}
			}
			else
			{
				super.onBackPressed();
			}
		}// if fr	
	}//onBackPressed
	/**
	 * Lets the dialog listener reach the base class's back handling. Inside the listener, super
	 * would refer to the listener, and calling onBackPressed would run the route check again.
	 */
	void PressBack()
	{
		super.onBackPressed();
	}
	
	/**
	 * Starts both syncs without waiting; each result arrives in syncDone independently.
	 */
	void checkNotificationsMethod() {
		//Check for invitations. 
		checkRequests();
		
		checkChatMessages();
		
	}

	void checkRequests()
	{
		// Created once and restarted on each check, so syncDone can still recognize it by
		// reference.
		if(handlerGetRequests == null){
			handlerGetRequests = new SyncHandlerGetRequests(this, this);
		}
		handlerGetRequests.start();
	}
	
	public void checkChatMessages()
	{
		// Same reuse pattern as checkRequests, keeping the handler identifiable in syncDone.
		if(handlerGetNotReadedChatMessages == null){
			handlerGetNotReadedChatMessages = new SyncHandlerGetNotReadedChatMessages(this, this);
		}
		handlerGetNotReadedChatMessages.start();
	}
	
    // Shows the messages broadcast with the display message action
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");

            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());

            // Showing received message
            Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();

            // Releasing wake lock
            WakeLocker.release();
        }
    };
}
