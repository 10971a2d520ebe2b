/*
 * Callbacks fired by UserManagerWeRide.syncDone for logout, email login, Facebook login and
 * merging accounts; each error variant receives the failing handler's error code and message.
 */
package com.ixtevo.weride.interfaces;

public interface UserManagerLoginDelegate {
    public void onLogout();
    public void onLogoutError(int errorCode, String errorMessage);
    public void onLogin();
    public void onLoginError(int errorCode, String errorMessage);
    public void onFacebookLogin();
    public void onFacebookLoginError(int errorCode, String errorMessage);
    public void onMergeWeRideFacebookAccounts();
    public void onMergeWeRideFacebookAccountsError(int errorCode, String errorMessage);
}
