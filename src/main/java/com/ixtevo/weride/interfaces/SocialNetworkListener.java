/*
 * Callbacks for Twitter and Facebook operations: login with tokens or profile data, fetching a
 * user's Facebook pages, and sharing. Each success callback has a paired error callback that
 * receives the RuntimeException describing the failure.
 */
package com.ixtevo.weride.interfaces;

import com.ixtevo.weride.obj.FacebookData;

import java.util.List;

public interface SocialNetworkListener {
    public void onTwitterLogged(String token, String tokenSecret);
    public void onTwitterShare();
    public void onTwitterShareError(RuntimeException e);
    public void onTwitterLoggedError(RuntimeException e);
    public void onFacebookLogged(FacebookData facebookData);
    public void onGetFacebookUserPages(List<FacebookData> pages);
    public void onFacebookShareFinished();
    public void onGetFacebookUserPagesError(RuntimeException e);
    public void onFacebookLoggedError(RuntimeException e);
    public void onFacebookShareFinishedError(RuntimeException e);
}
