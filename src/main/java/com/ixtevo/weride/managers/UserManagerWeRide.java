/*
 * Process-wide singleton that holds the logged-in User plus pending request and chat counts, and
 * drives the account sync handlers for user info download, email login, Facebook login, account
 * merge and logout. Each public action stores a delegate, optionally shows a spinner, then starts
 * a handler; every handler reports back through syncDone, which tells handlers apart by reference.
 * On success syncDone stores the returned user, notifies the delegate, asks InAppBillingManager to
 * check auto-renew subscriptions when the user has no active subscription, broadcasts a local
 * message, persists basic user data and pushes the device token. Only one delegate is held, so
 * only the most recent caller hears the result.
 */
package com.ixtevo.weride.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixtevo.weride.Globals;
import com.ixtevo.weride.R;
import com.ixtevo.weride.base.BaseActivity;
import com.ixtevo.weride.interfaces.UserManagerLoginDelegate;
import com.ixtevo.weride.obj.Request;
import com.ixtevo.weride.obj.Subscription;
import com.ixtevo.weride.obj.User;
import com.ixtevo.weride.sync.SyncHandler;
import com.ixtevo.weride.sync.SyncHandlerDelegate;
import com.ixtevo.weride.sync.SyncHandlerFacebookLogin;
import com.ixtevo.weride.sync.SyncHandlerLogin;
import com.ixtevo.weride.sync.SyncHandlerLogout;
import com.ixtevo.weride.sync.SyncHandlerMergeWerideFacebookAccounts;
import com.ixtevo.weride.sync.SyncHandlerUpdateDeviceToken;
import com.ixtevo.weride.sync.SyncHandlerUserConnect;

import java.util.ArrayList;
import java.util.Date;

public class UserManagerWeRide extends BaseActivity implements SyncHandlerDelegate {
    private static UserManagerWeRide INSTANCE = null;
    private User user = null;

    private Context ctx = null;
    /**
     * Stored only; this class never fills these counts itself, callers set them.
     */
    private ArrayList<Request> pendingRequests = new ArrayList<>();
    private int pendingChats = 0;

    /**
     * Single slot overwritten by loginUser, facebookLogin, mergeWeRideAndFacebookAccounts and the
     * two-argument downloadUserInfo; the one-argument downloadUserInfo and logoutUser keep
     * whatever delegate was set before.
     */
    private UserManagerLoginDelegate delegate = null;

    /**
     * These references are what syncDone compares the reporting handler against, so replacing one
     * changes which results are recognised.
     */
    private SyncHandlerLogin handlerLogin = null;
    private SyncHandlerUserConnect handlerUserConnect = null;
    private SyncHandlerLogout handlerLogout = null;
    private SyncHandlerFacebookLogin handlerFacebookLogin = null;
    private SyncHandlerMergeWerideFacebookAccounts handlerMergeAccounts = null;

    /**
     * Set by downloadUserInfo and logoutUser, dismissed and cleared at the start of every syncDone
     * call.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Login, connect and logout handlers are built eagerly with the given context; the Facebook
     * and merge handlers are built lazily on first use with whatever ctx holds then.
     */
    private UserManagerWeRide(Context context) {
        super();
        ctx = context;
        handlerLogin = new SyncHandlerLogin(ctx, this);
        handlerUserConnect = new SyncHandlerUserConnect(ctx, this);
        handlerLogout = new SyncHandlerLogout(ctx, this);
    }

    /**
     * Only the context of the very first call is kept; later calls return the existing instance
     * and ignore their argument.
     */
    public static UserManagerWeRide getInstance(Context ctx){
        if(INSTANCE == null){
            synchronized (UserManagerWeRide.class){
                if(INSTANCE == null) //Double-check
                    INSTANCE = new UserManagerWeRide(ctx);
            }
        }
        return INSTANCE;
    }

    /**
     * If this is the first call overall, the instance and its eager handlers are built with a null
     * context.
     */
    public static UserManagerWeRide getInstance(){
        return getInstance((Context) null);
    }

    public User getUser_2() {
        return user;
    }

    public String getUserID(){
        return user != null?user.getUserID():null;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Resets the persisted user data through Globals as well as dropping the in-memory user.
     */
    public void clearUser(){
        Globals.setUserData(ctx, "", "", 0);
        user = null;
    }

    /**
     * Assumes a user is loaded, since user is dereferenced without a check.
     */
    public Boolean isUserMailValidated(){
        return user.isMailValidated();
    }

    public Boolean isUserLogged(){
        return user != null;
    }


    /**
     * True only when a user exists, has an expiration date, and that date is strictly after the
     * current time; a missing user or date gives false.
     */
    public Boolean isUserSuscribed(){
        if(user != null){
            Date date = this.user.getUserSubscriptionExpirationDate();
            if(date != null){
                return date.after(new Date());
            }else return false;
        }
        else return false;
    }

    /**
     * Assumes a user is loaded; the subscription is applied to that User object.
     */
    public void setNewSubscription(Subscription newSubscription){
        user.setNewSubscription(newSubscription);
    }

    public ArrayList<Request> getPendingRequests() {
        return pendingRequests;
    }

    public void setPendingRequests(ArrayList<Request> pendingRequests) {
        this.pendingRequests = pendingRequests;
    }

    public int getPendingChats() {
        return pendingChats;
    }

    public void setPendingChats(int pendingChats) {
        this.pendingChats = pendingChats;
    }

    /**
     * The hour count is converted to seconds before comparing, e.g. 24 hours becomes 86400, so an
     * elapsed 90000 returns true; hours beyond 596523 overflow the int product.
     */
    public Boolean timeSinceRegisterExceeded(int hours){
        return user.getTimeElapsedSinceRegister() > hours*60*60;
    }


    /**
     * Updates ctx so later handler creation and broadcasts use this context; the result arrives in
     * syncDone as handlerUserConnect, which then dismisses the spinner.
     */
    public void downloadUserInfo(Context context, UserManagerLoginDelegate aDelegate){
        ctx = context;
        this.delegate = aDelegate;
        progressDialog = Globals.showDialogWithSpinner( context, R.string.loading );
        handlerUserConnect.start();
    }

    /**
     * Same flow as the overload above but leaves the previously stored delegate in place, so it
     * receives the result.
     */
    public void downloadUserInfo(Context context){
        ctx = context;
        progressDialog = Globals.showDialogWithSpinner( context, R.string.loading );
        handlerUserConnect.start();
    }

    /**
     * No spinner here; the handler carries the credentials and syncDone treats its result as an
     * email login.
     */
    public void loginUser(String userMail, String userPassword, UserManagerLoginDelegate aDelegate){
        this.delegate = aDelegate;
        handlerLogin.setEmail(userMail);
        handlerLogin.setPassword(userPassword);
        handlerLogin.start();
    }

    /**
     * Copies profile fields from userData into the handler before starting it; syncDone reads the
     * result from the handler's public user field and reports via onFacebookLogin.
     */
    public void facebookLogin(User userData, String facebookID, UserManagerLoginDelegate aDelegate){
        this.delegate = aDelegate;
        if( handlerFacebookLogin == null )
            handlerFacebookLogin = new SyncHandlerFacebookLogin(ctx, this);
        handlerFacebookLogin.setFacebookID(facebookID);
        handlerFacebookLogin.setMail(userData.getMail());
        handlerFacebookLogin.setMail("");
        handlerFacebookLogin.setUserName(userData.getUserName());
        handlerFacebookLogin.setFullName(userData.getFullName());
        handlerFacebookLogin.setGender(userData.getGender());
        handlerFacebookLogin.setBirthDate(userData.getBirthday());
        handlerFacebookLogin.setCountryCode(userData.getCountry());
        handlerFacebookLogin.setCityName(userData.getCityName());
        handlerFacebookLogin.start();
    }

    /**
     * Like facebookLogin but also sends the account password; success is reported via
     * onMergeWeRideFacebookAccounts.
     */
    public void mergeWeRideAndFacebookAccounts(User userData, String facebookID, String password, UserManagerLoginDelegate aDelegate){
        this.delegate = aDelegate;
        if( handlerMergeAccounts == null )
            handlerMergeAccounts = new SyncHandlerMergeWerideFacebookAccounts(ctx, this);
        handlerMergeAccounts.setPassword(password);
        handlerMergeAccounts.setFacebookID(facebookID);
        handlerMergeAccounts.setMail(userData.getMail());
        handlerMergeAccounts.setUserName(userData.getUserName());
        handlerMergeAccounts.setFullName(userData.getFullName());
        handlerMergeAccounts.setGender(userData.getGender());
        handlerMergeAccounts.setBirthDate(userData.getBirthday());
        handlerMergeAccounts.setCountryCode(userData.getCountry());
        handlerMergeAccounts.setCityName(userData.getCityName());
        handlerMergeAccounts.start();
    }

    /**
     * A new handler replaces the field on each call, so syncDone only recognises results from the
     * latest logout handler.
     */
    public void logoutUser(Context context){
        progressDialog = Globals.showDialogWithSpinner( context, R.string.loading );
        handlerLogout = new SyncHandlerLogout( context, this );
        handlerLogout.start();
    }

    /**
     * Runs only with a non-empty device token and a loaded user whose ID is non-empty.
     */
    public void updateDeviceToken(){
        String devToken = Globals.getDeviceToken();
        if(devToken != null && devToken.length()>0 && user != null && user.getUserID().length()>0){
            // Built with a null delegate rather than this manager.
            SyncHandlerUpdateDeviceToken handler = new SyncHandlerUpdateDeviceToken( this.ctx, null );
            handler.start();
        }
    }

    /**
     * Local broadcast with action UserInfoDownloaded, delivered only to receivers registered with
     * LocalBroadcastManager in this app.
     */
    private void sendInfoDownloadedMessage(){
        Intent intent = new Intent();
        intent.setAction("UserInfoDownloaded");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Central completion point for every handler started here. The spinner is always closed first;
     * results are then routed by comparing the handler reference with the stored handler fields.
     */
    @Override
    public void syncDone(boolean success, SyncHandler handler) {
        // Nulling the field after dismissing keeps a later result from dismissing the same dialog
        // twice.
        if(this.progressDialog != null){
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        if(success){
                if( handler == handlerUserConnect ){
                this.user = handlerUserConnect.getUser();
                if(delegate != null)
                    delegate.onLogin();
                // A loaded user without an active subscription triggers a billing check for
                // auto-renewing subscriptions.
                if( ! isUserSuscribed() )
                    InAppBillingManager.getInstance(ctx).checkAutoRenewSubscriptions();

                sendInfoDownloadedMessage();
            }
            else if( handler == handlerLogout ){
                    if(delegate != null){
                        delegate.onLogout();
                    }
            }else if( handler == handlerLogin ){
                this.user = handlerLogin.getUser();
                if(delegate != null)
                    delegate.onLogin();
                if( ! isUserSuscribed() )
                    InAppBillingManager.getInstance(ctx).checkAutoRenewSubscriptions();
                sendInfoDownloadedMessage();
            } else if( handler == handlerFacebookLogin ){
                this.user = handlerFacebookLogin.user;
                if(delegate != null)
                    delegate.onFacebookLogin();

                if( ! isUserSuscribed() )
                    InAppBillingManager.getInstance(ctx).checkAutoRenewSubscriptions();
                sendInfoDownloadedMessage();
            } else if( handler == handlerMergeAccounts ){
                this.user = handlerMergeAccounts.user;
                if(delegate != null)
                    delegate.onMergeWeRideFacebookAccounts();

                if( ! isUserSuscribed() )
                    InAppBillingManager.getInstance(ctx).checkAutoRenewSubscriptions();
                sendInfoDownloadedMessage();
            }
            // Every success other than logout persists the user's ID, name and units and then
            // pushes the device token, so it assumes the branch above stored a non-null user.
            if( handler != handlerLogout ){
                Globals.setUserData(ctx, user.getUserID(), user.getUserName(), user.getUserUnits());
                updateDeviceToken();
            }
        }else{
            // Cancelled handlers produce no callback at all; only genuine failures reach the
            // delegate.
            if(!handler.getCancelled()){
                if( handler == handlerLogout ){
                    if(delegate != null){
                        delegate.onLogoutError(handler.getErrorCode(), handler.getErrorMessage());
                    }
                }else if( handler == handlerUserConnect ){
                    if(delegate != null)
                        delegate.onLoginError(handler.getErrorCode(), handler.getErrorMessage());
                }else if( handler == handlerFacebookLogin ){
                    if(delegate != null)
                        delegate.onFacebookLoginError(handler.getErrorCode(), handler.getErrorMessage());
                }else if( handler == handlerLogin ){
                    if(delegate != null)
                        delegate.onLoginError(handler.getErrorCode(), handler.getErrorMessage());
                }else if( handler == handlerMergeAccounts ){
                    if(delegate != null)
                        delegate.onMergeWeRideFacebookAccountsError(handler.getErrorCode(), handler.getErrorMessage());
                }
            }
        }
    }
	
}
