/*
 * Connects the app to Facebook and Twitter for login, reading the user's Facebook profile and
 * pages, and posting or sharing content. One lazily created instance holds the Facebook
 * CallbackManager, and the host activity's onActivityResult must be forwarded to it so that SDK
 * results reach the registered callbacks. Facebook operations first check the current token's
 * permissions. If any are missing, they start a permission request that stores a one-shot
 * callback, then call themselves again once it succeeds. Twitter login saves token, secret, user
 * name and id in Globals.mSharedPreferences, and the posting paths read them back from there.
 */
package com.ixtevo.weride.managers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ixtevo.weride.Globals;
import com.ixtevo.weride.Utils.WRLog;
import com.ixtevo.weride.interfaces.SocialNetworkListener;
import com.ixtevo.weride.obj.FacebookData;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Used as a process-wide singleton through getInstance; the Facebook login callback is registered
 * only once, when that instance is built.
 */
public class WRSocialNetworkManager {

    private static final String TAG = "WRSocialNetworkManager";
    /**
     * Checked by loginWithFacebook and requested through the read-permission login flow.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday", "user_friends");
    /**
     * Needed by postOnFacebook before any feed post; requested through the publish-permission
     * login flow.
     */
    private static final List<String> WRITE_PERMISSIONS = Arrays.asList("publish_actions");
    /**
     * Needed both to list the user's pages and to post to a page feed.
     */
    private static final List<String> PAGE_PERMISSIONS = Arrays.asList("publish_pages", "manage_pages");
    /**
     * Passed to TwitterAuthConfig in every Twitter path and to twitter4j for image tweets, so the
     * consumer key and secret must match the app the stored user tokens were issued for.
     */
    public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Set only inside the synchronized block of getInstance.
     */
    private static WRSocialNetworkManager INSTANCE = null;
    /**
     * Static so that getFacebookCallbackManager and shareOnFacebook reach the same manager that
     * getInstance registered with LoginManager.
     */
    private static CallbackManager callbackManager;
    /**
     * Becomes true after the first token refresh; from then on isPermissionError returns false, so
     * an instance triggers at most one refresh.
     */
    private boolean facebookPermissionsRefreshed = false;

    private String twitterAccessToken;
    private String twitterScreenName;
    /**
     * Holds only the callback of the most recent permission request. A new request replaces it, so
     * only the latest caller hears the login result.
     */
    private static WRSocialNetworkManager.FacebookPermissionsRequestCallback permissionsRequestCallback;
    /**
     * Stays null until loginWithTwitter runs, which is why onActivityResult checks it before
     * forwarding.
     */
    private TwitterAuthClient mTwitterAuthClient;

    /**
     * Must be called from the host activity's onActivityResult. Without it, neither the Facebook
     * login or share callbacks nor the Twitter authorize callback ever fire. The Facebook manager
     * comes from the static field, so getInstance must have run first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);

        if(getTwitterAuthClient() != null) {
            getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
        }

    }

    private TwitterAuthClient getTwitterAuthClient() {
        return mTwitterAuthClient;
    }

    private interface FacebookPermissionsRequestCallback {
        void onFacebookPermissionsRequestDone(RuntimeException exception);
    }

    public static CallbackManager getFacebookCallbackManager() {
        return callbackManager;
    }

    /**
     * Double-checked locking. The outer check avoids locking once the instance exists, and the
     * inner check stops two threads that both saw null from each creating an instance.
     */
    public static WRSocialNetworkManager getInstance() {
        if (INSTANCE == null) {
            synchronized (WRSocialNetworkManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WRSocialNetworkManager();

                    // The manager and the LoginManager callback are created together with the
                    // instance, so later calls reuse this single registration instead of stacking
                    // new ones.
                    callbackManager = CallbackManager.Factory.create();
                    LoginManager.getInstance().registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    // Forwards every login outcome to whichever request stored its
                                    // callback last. A cancel becomes a CancellationException, so
                                    // callers can tell it apart from success by a non-null
                                    // argument.
                                    permissionsRequestCallback.onFacebookPermissionsRequestDone(null);
                                }

                                @Override
                                public void onCancel() {
                                    permissionsRequestCallback.onFacebookPermissionsRequestDone(new CancellationException());
                                }

                                @Override
                                public void onError(FacebookException exception) {
                                    permissionsRequestCallback.onFacebookPermissionsRequestDone(exception);
                                }
                            });
                }
            }
        }

        return INSTANCE;
    }

    /**
     * Only the saved token decides this. An empty or missing "twitter_key_token" entry counts as
     * logged out.
     */
    public static boolean isTwitterLogged() {
        return Globals.mSharedPreferences.getString("twitter_key_token", "").length() > 0;
    }

    /**
     * Answers from the saved preferences when a token exists, without any network call. Otherwise
     * it runs the full interactive login, which reports through the same onTwitterLogged callback.
     */
    public void getTwitterInfo(Activity context, final SocialNetworkListener listener) {
        if (WRSocialNetworkManager.isTwitterLogged()) {
            twitterAccessToken = Globals.mSharedPreferences.getString("twitter_key_token", "");
            twitterScreenName = Globals.mSharedPreferences.getString("twitter_username", "");

            listener.onTwitterLogged(twitterAccessToken, twitterScreenName);
        }
        else {
            loginWithTwitter(context, listener);
        }
    }

    /**
     * Initializes Fabric with the Twitter kits and replaces mTwitterAuthClient on each call. The
     * authorize result arrives only once onActivityResult forwards the activity result to this
     * client.
     */
    public void loginWithTwitter(Activity ctx, final SocialNetworkListener listener) {

        final TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
        Fabric.with(ctx, new Twitter(authConfig), new TwitterCore(authConfig));

        // twitter login
        mTwitterAuthClient = new TwitterAuthClient();

        mTwitterAuthClient.authorize(ctx, new Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                TwitterSession session = twitterSessionResult.data;
                WRLog.d(TAG, "Logged with twitter: " + session);

                // These four keys are what isTwitterLogged, getTwitterInfo and the twitter4j
                // posting path read back later. The secret is stored only here and is needed for
                // image tweets.
                SharedPreferences.Editor e = Globals.mSharedPreferences.edit();

                e.putString("twitter_key_token", session.getAuthToken().token);
                e.putString("twitter_key_secret", session.getAuthToken().secret);
                e.putString("twitter_username", session.getUserName());
                e.putLong("twitter_user_id", session.getUserId());

                // commit writes synchronously, so isTwitterLogged already sees the token when the
                // listener runs on the next line.
                e.commit();

                listener.onTwitterLogged(session.getAuthToken().token, session.getUserName());
            }

            @Override
            public void failure(TwitterException e) {
                WRLog.e(TAG, "Failed login with twitter: " + e.getMessage());
                e.printStackTrace();
                listener.onTwitterLoggedError(e);
            }
        });
    }

    /**
     * Picks one of two routes by whether an image URL is given. With an image, it uses twitter4j
     * with the stored secret and the token passed in. Without one, it uses the Fabric
     * StatusesService with the Fabric session. nImageURL and nLinkURL must be non-null, since
     * prepareTweet and the check below call length() on them.
     */
    public void postOnTwitter(final Activity context, final String message, final String nImageURL, final String nLinkURL, final String twitterToken, final SocialNetworkListener listener)  {
        String tweet = prepareTweet(message, nImageURL, nLinkURL);

        // An empty image URL goes straight to the Fabric text-only update at the end of this
        // method.
        if(nImageURL.length() > 0) {

            // When no token is saved, it logs in first and then calls itself again with the same
            // arguments. On that second pass isTwitterLogged is true, so it goes on to the
            // twitter4j upload. Errors during this login are not passed to the caller's listener.
            if(!WRSocialNetworkManager.isTwitterLogged()) {

                final String imageURL = nImageURL;
                loginWithTwitter(context, new SocialNetworkListener() {

                    @Override
                    public void onTwitterLogged(String twitterAccessToken, String twitterScreenName) {
                        // Reuses the original twitterToken argument, not the token delivered by
                        // this login callback.
                        postOnTwitter(context, message, imageURL, nLinkURL, twitterToken, listener);
                    }

                    @Override
                    public void onTwitterLoggedError(RuntimeException exception) {

                    }

                    @Override
                    public void onFacebookLogged(FacebookData data) {

                    }

                    @Override
                    public void onFacebookLoggedError(RuntimeException exception) {

                    }

                    @Override
                    public void onGetFacebookUserPages(List<FacebookData> pagesList) {

                    }

                    @Override
                    public void onGetFacebookUserPagesError(RuntimeException exception) {

                    }

                    @Override
                    public void onFacebookShareFinished() {

                    }

                    @Override
                    public void onFacebookShareFinishedError(RuntimeException exception) {

                    }

                    @Override
                    public void onTwitterShare() {

                    }

                    @Override
                    public void onTwitterShareError(RuntimeException exception) {

                    }
                });

            }
            else {

                final String s = tweet;

                // The network upload and the image download run off the main thread. The result is
                // kept in shareError and delivered in onPostExecute, so the listener is called on
                // the main thread.
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    private RuntimeException shareError = null;
                    @Override
                    protected Void doInBackground(Void... params) {

                        File imageFile = null;

                        if(nImageURL.length() > 0) {
                            // Downloads the image to a local file for the media upload. If that
                            // returns null, setMedia receives null.
                            imageFile = Globals.urlToFile(nImageURL);
                        }

                        // Pairs the secret saved at login with the token passed in by the caller
                        // to build the twitter4j access token.
                        String twitterSecretToken = Globals.mSharedPreferences.getString("twitter_key_secret", "");

                        twitter4j.Twitter twitter = new TwitterFactory().getInstance();
                        twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);

                        AccessToken accessToken = new AccessToken(twitterToken, twitterSecretToken);
                        twitter.setOAuthAccessToken(accessToken);

                        StatusUpdate statusUpdate = new StatusUpdate(s);
                        statusUpdate.setMedia(imageFile);
                        try {
                            twitter.updateStatus(statusUpdate);

                            // The temporary image file is deleted only after a successful update.
                            // When updateStatus throws, control skips this line.
                            if(imageFile != null)
                                imageFile.delete();
                        }
                        catch (twitter4j.TwitterException err) {
                            WRLog.e(TAG, "Twitter auto share error: " + err.getMessage());
                            // Wraps the checked twitter4j exception so it fits the listener's
                            // RuntimeException parameter.
                            shareError = new RuntimeException(err.getMessage(), err);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        // Reports the outcome of updateStatus to the listener.
                        if (shareError != null) {
                            listener.onTwitterShareError(shareError);
                        }
                        else {
                            listener.onTwitterShare();
                        }
                    }
                };
                task.execute();
            }

        }
        else {
            // The text-only route initializes Fabric with just the Twitter kit and relies on the
            // session Fabric already holds. It does not check isTwitterLogged first.
            final TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
            Fabric.with(context, new Twitter(authConfig));

            StatusesService statusesService = Twitter.getApiClient().getStatusesService();

            // Sends the prepared text with zero or empty values for the reply id, coordinates and
            // place. Both the success and failure callbacks notify the listener.
            statusesService.update(tweet, new Long("0"), false, 0.0, 0.0, "", false, false, new Callback<Tweet>() {
                @Override
                public void success(Result<Tweet> result) {
                    WRLog.d(TAG, "Auto tweet success:" + result.toString());
                    listener.onTwitterShare();
                }

                @Override
                public void failure(TwitterException e) {
                    WRLog.d(TAG, "Auto tweet error:" + e.getMessage());
                    listener.onTwitterShareError(e);
                }
            });
        }
    }

    /**
     * Opens the interactive Tweet composer instead of posting directly, and reports nothing back
     * to the caller. Null image or link arguments become empty strings before prepareTweet runs.
     */
    public void shareOnTwitter(final Activity context, final String message, final String nImageURL, final String nLinkURL) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                String imageURL = "";
                String linkURL = "";

                if(nImageURL != null) {
                    imageURL = nImageURL;
                }
                if(nLinkURL != null) {
                    linkURL = nLinkURL;
                }

                final TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
                // Fabric is initialized here with the composer kit, because the Builder below
                // needs TweetComposer registered.
                Fabric.with(context, new TwitterCore(authConfig), new TweetComposer());

                String tweet = prepareTweet(message, imageURL, linkURL);

                TweetComposer.Builder builder = new TweetComposer.Builder(context)
                        .text(tweet);

                // The image is attached only when the download returns a file. Otherwise the
                // composer opens with text only.
                if(imageURL.length() > 0) {
                    File imageFile = Globals.urlToFile(imageURL);
                    if (imageFile != null)
                        builder = builder.image(Uri.fromFile(imageFile));
                }

                builder.show();

                return null;
            }
        };

        task.execute();
    }

    /**
     * Fits the message within a character budget. The limit is 117 when an image, an explicit link
     * or a non-null list of extracted message URLs is present, and 140 otherwise. Overlong text is
     * cut and given "..." with the link appended.
     */
    private String prepareTweet(String userMessage, String nImageURL, String nLinkURL) {
        String tweet;

        List<String> linksList = Globals.extractUrls(userMessage);

        int maxChars;

        // Any non-null result from Globals.extractUrls lowers the limit, including an empty list.
        if(nImageURL.length() > 0 || linksList != null || nLinkURL.length() > 0) {
            maxChars = 117;
        }
        else {
            maxChars = 140;
        }

        int linkLength = nLinkURL.length();

        // The length check counts the message plus the link, without the joining space. For
        // example, a 120-character message with a 20-character link gives 140, which is over 117,
        // so the message gets truncated.
        if(userMessage.length() + linkLength > maxChars) {
            // With a link and no image, it keeps maxChars-3 characters. In the example above that
            // is substring(0, 114), then "... " and the link: 114 + 4 + 20 = 138 characters.
            if((linkLength > 0 || linksList != null) && nImageURL.length() == 0) {
                if(linkLength > 0) {
                    tweet = userMessage.substring(0, Math.min(maxChars-3, userMessage.length())) + "... " + nLinkURL;

                }
                else {
                    tweet = userMessage.substring(0, maxChars-3) + "...";
                }
                WRLog.d(TAG, "Prepare tweet with links: " + tweet + ", real message: " + userMessage);
            }
            else if(nImageURL.length() > 0) {
                // tweetLength is only logged and plays no part in the cut below.
                int tweetLength = userMessage.length() + linkLength + 1;

                WRLog.d(TAG, "Tweet length: " + tweetLength + ", link length: " + linkLength);

                if(linkLength > 0) {
                    // With an image, room for the link is taken out of the budget. A 100-character
                    // message with a 30-character link keeps substring(0, 117 - 33 = 84), then
                    // "... " and the link, giving 84 + 4 + 30 = 118 characters.
                    tweet = userMessage.substring(0, maxChars-(linkLength + 3)) + "... " + nLinkURL;
                }
                else {
                    tweet = userMessage.substring(0, maxChars-3) + "...";
                }
            }
            else {
                // Reached when there is no link or image but the extracted-link list is null. Here
                // maxChars is 140, so 137 characters are kept plus "...".
                tweet = userMessage.substring(0, maxChars-3) + "...";
                WRLog.d(TAG, "Prepare tweet: " + tweet);
            }
        }
        else {
            // Within the budget, the message is sent in full, joined to the link by one space.
            if(linkLength > 0) {
                tweet = userMessage + " " + nLinkURL;
            }
            else {
                tweet = userMessage;
            }

            WRLog.d(TAG, "Prepare tweet: " + tweet);
        }

        return tweet;
    }

    /**
     * Error codes 200 and 283 count as permission errors only until the first refresh, so later
     * failures with those codes are reported as plain errors. getError must be non-null, as in the
     * feed callback that calls this.
     */
    private boolean isPermissionError(GraphResponse response) {
        return !facebookPermissionsRefreshed &&
                (response.getError().getErrorCode() == 200 ||
                        response.getError().getErrorCode() == 283);
    }

    /**
     * Does nothing without a current token, and in that case the refresh flag stays false. The
     * refresh runs asynchronously, so the new permissions apply to later requests, not to the
     * failed one.
     */
    private void refreshFacebookPermissions() {
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            com.facebook.AccessToken.refreshCurrentAccessTokenAsync();
            facebookPermissionsRefreshed = true;
        }
    }

    /**
     * A token that exists but has expired counts as logged out.
     */
    public boolean isFacebookLogged() {
        com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();

        return accessToken != null && !accessToken.isExpired();
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Once the token grants all READ_PERMISSIONS, it asks the Graph API for /me and turns the JSON
     * into a FacebookData. Otherwise it starts a read-permission login and retries after success.
     */
    public void loginWithFacebook(final FragmentActivity context, final SocialNetworkListener listener) {
        if (checkFacebookPermissions(READ_PERMISSIONS)) {

            final com.facebook.AccessToken token = com.facebook.AccessToken.getCurrentAccessToken();
            GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject user, GraphResponse response) {
                    if (user != null) {
                        FacebookData userData = getFacebookUserInfo(user);
                        if (userData != null) {

                            // The token comes from the current session when the request was built,
                            // not from the response, so FacebookData carries the same token that
                            // made the /me request.
                            userData.access_token = token.getToken();
                            listener.onFacebookLogged(userData);

                        } else {
                            // A null user object and a user without an id both produce
                            // onFacebookLoggedError with a null exception.
                            listener.onFacebookLoggedError(null);
                        }
                    } else {
                        listener.onFacebookLoggedError(null);
                    }
                }
            };

            //Request graph api
            GraphRequest request = GraphRequest.newMeRequest(token, callback);

            request.executeAsync();

        } else {
            // The retry calls loginWithFacebook again. If the granted token still lacks a read
            // permission, this branch runs again and starts another login request.
            requestReadPermissions(context, READ_PERMISSIONS, new WRSocialNetworkManager.FacebookPermissionsRequestCallback() {
                @Override
                public void onFacebookPermissionsRequestDone(RuntimeException exception) {
                    if (exception != null) {
                        listener.onFacebookLoggedError(exception);
                    } else {
                        loginWithFacebook(context, listener);
                    }
                }
            });
        }
    }

    /**
     * Lists the pages the user manages from /me/accounts, once the token holds both page
     * permissions. Those permissions are requested through the publish-permission flow.
     */
    public void getFacebookUserPages(final FragmentActivity context, final SocialNetworkListener listener) {
        if (checkFacebookPermissions(PAGE_PERMISSIONS)) {
            com.facebook.AccessToken token = com.facebook.AccessToken.getCurrentAccessToken();

            GraphRequest.Callback callback = new GraphRequest.Callback() {

                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    JSONObject jsonObject = graphResponse.getJSONObject();

                    if(jsonObject != null) {

                        List<FacebookData> userFBPages = new ArrayList<FacebookData>();

                        try {
                            // Each element of "data" must carry id, name and access_token. If any
                            // field is missing, JSONException stops the loop, the partial list is
                            // dropped, and the error callback gets null.
                            JSONArray pages = jsonObject.getJSONArray("data");
                            FacebookData obj;

                            for(int i = 0; i < pages.length(); i++) {

                                obj = new FacebookData();

                                obj.id = pages.getJSONObject(i).getString("id");
                                obj.name = pages.getJSONObject(i).getString("name");
                                // The page's own access token is kept so postOnFacebook can later
                                // post to that page's feed.
                                obj.access_token = pages.getJSONObject(i).getString("access_token");

                                userFBPages.add(obj);
                            }

                            listener.onGetFacebookUserPages(userFBPages);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onGetFacebookUserPagesError(null);
                        }
                    }
                    else {
                        listener.onGetFacebookUserPagesError(null);
                    }
                }
            };

            GraphRequest request = GraphRequest.newGraphPathRequest(token, "/me/accounts", callback);

            request.executeAsync();

        } else {
            // After a successful grant it calls itself again, now taking the Graph request branch.
            requestPublishPermissions(context, PAGE_PERMISSIONS, new WRSocialNetworkManager.FacebookPermissionsRequestCallback() {
                @Override
                public void onFacebookPermissionsRequestDone(RuntimeException exception) {
                    if (exception != null) {
                        listener.onGetFacebookUserPagesError(exception);
                    } else {
                        getFacebookUserPages(context, listener);
                    }
                }
            });
        }
    }

    /**
     * Shows the Facebook share dialog for a link post, with title, description, image and link.
     * Null URLs are passed to the builder as null Uris.
     */
    public void shareOnFacebook(Activity ctx, String title, String linkURL, String imageURL, String description, final SocialNetworkListener listener) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle(title)
                .setContentDescription(description)
                .setImageUrl(imageURL != null ? Uri.parse(imageURL) : null)
                .setContentUrl(linkURL != null ? Uri.parse(linkURL) : null)
                .build();

        ShareDialog shareDialog = new ShareDialog(ctx);

        // The dialog's callback shares the static callbackManager, so it also relies on
        // onActivityResult being forwarded.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // A success with a null result is reported like a cancel, through a
                        // CancellationException.
                        if(result != null) {
                            listener.onFacebookShareFinished();
                        }
                        else {
                            listener.onFacebookShareFinishedError(new CancellationException());
                        }
                    }

                    @Override
                    public void onCancel() {
                        listener.onFacebookShareFinishedError(new CancellationException());
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        listener.onFacebookShareFinishedError(exception);
                    }
                });

        // If the dialog cannot show link content, nothing is displayed and neither listener
        // callback fires.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            shareDialog.show(content);
        }
    }

    /**
     * Checks write permissions first and then page permissions. Each missing set starts a
     * publish-permission request, and after a successful grant the method calls itself again with
     * the same arguments. Only when both sets are present does it post to the given page's feed.
     * Name, description, link and image must be non-null, because their length() is read.
     */
    public void postOnFacebook(final Activity context, final String name, final String message, final String imageURL, final String postLink, final String description, final String FBPageId, final String pageAccessToken, final SocialNetworkListener listener) {

        if (!checkFacebookPermissions(WRITE_PERMISSIONS)) {

            // When this request fails or is cancelled, the listener is not told and the method is
            // not called again.
            requestPublishPermissions(context, WRITE_PERMISSIONS, new WRSocialNetworkManager.FacebookPermissionsRequestCallback() {
                @Override
                public void onFacebookPermissionsRequestDone(RuntimeException exception) {
                    if(exception == null) {
                        postOnFacebook(context, name, message, imageURL, postLink, description, FBPageId, pageAccessToken, listener);
                    }
                }
            });
        }
        else if(!checkFacebookPermissions(WRSocialNetworkManager.PAGE_PERMISSIONS)) {
            requestPublishPermissions(context, WRSocialNetworkManager.PAGE_PERMISSIONS, new WRSocialNetworkManager.FacebookPermissionsRequestCallback() {
                @Override
                public void onFacebookPermissionsRequestDone(RuntimeException exception) {
                    if(exception == null) {
                        postOnFacebook(context, name, message, imageURL, postLink, description, FBPageId, pageAccessToken, listener);
                    }
                }
            });

        }
        else {
            // Optional fields are added only when non-empty, so empty strings never reach the
            // Graph API. The message is always sent, even if it is null.
            Bundle params = new Bundle();

            params.putString("message", message);

            if(name.length() > 0) {
                params.putString("name", name);
            }

            if (description.length() > 0) {
                params.putString("description", description);
            }

            if (postLink.length() > 0) {
                params.putString("link", postLink);
            }

            if (imageURL.length() > 0) {
                params.putString("picture", imageURL);
            }

            // The post goes to the feed of FBPageId. pageAccessToken comes from
            // getFacebookUserPages and is sent as the access_token parameter together with the
            // request's user token.
            String feedUrl = "/" + FBPageId + "/feed";

            params.putString("access_token", pageAccessToken);

            GraphRequest request = new GraphRequest(
                    com.facebook.AccessToken.getCurrentAccessToken(),
                    feedUrl,
                    params,
                    HttpMethod.POST,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            // Both error branches report failure to the listener. The first also
                            // starts a single token refresh when isPermissionError applies.
                            if(response.getError() != null) {
                                WRLog.e(TAG, "Facebook share callback error: " + response.getError());

                                // On a permission error with a refresh still available, the token
                                // refresh is started and the post is reported to the listener as
                                // failed.
                                if (isPermissionError(response)) {
                                    refreshFacebookPermissions();
                                    listener.onFacebookShareFinishedError(new RuntimeException(response.getError().getErrorMessage()));
                                }
                                else {
                                    listener.onFacebookShareFinishedError(new RuntimeException(response.getError().getErrorMessage()));
                                }
                            }
                            else {
                                listener.onFacebookShareFinished();
                            }
                        }
                    });

            request.executeAsync();
        }
    }

    /**
     * False when there is no current token. Otherwise it requires every listed permission to be
     * granted. A partial grant also fails.
     */
    private boolean checkFacebookPermissions(List<String> permissions) {
        com.facebook.AccessToken token = com.facebook.AccessToken.getCurrentAccessToken();
        return token != null && token.getPermissions().containsAll(permissions);
    }

    /**
     * The callback must be stored before the login starts, because the LoginManager callback
     * registered in getInstance reads it when the result arrives through onActivityResult.
     */
    private void requestReadPermissions(Activity activity, List<String> permissions, WRSocialNetworkManager.FacebookPermissionsRequestCallback listener) {
        permissionsRequestCallback = listener;
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    private void requestPublishPermissions(Activity activity, List<String> permissions, WRSocialNetworkManager.FacebookPermissionsRequestCallback listener) {
        permissionsRequestCallback = listener;
        LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
    }

    /**
     * Builds FacebookData from a /me response. Only "id" is required, so a missing id returns
     * null. Missing optional fields fall back to null, 0 or the current date.
     */
    private FacebookData getFacebookUserInfo(JSONObject user) {
        FacebookData obj = new FacebookData();

        try {
            obj.id = user.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();

            return null;
        }

        try {
            obj.name = user.getString("first_name");
        } catch (JSONException e1) {
            e1.printStackTrace();
            obj.name = null;
        }

        try {
            obj.lastName = user.getString("last_name");
        } catch (JSONException e1) {
            e1.printStackTrace();
            obj.lastName = null;
        }

        // The nickname is the lower-cased first name, a dot, and the last name lower-cased with
        // all whitespace removed. For example, "Ann" and "Van Dyke" give "ann.vandyke". With no
        // first name, it becomes "FB" followed by the id.
        if (obj.name != null) {
            String nickname = obj.name.toLowerCase();
            if(obj.lastName != null) {
                nickname += "." + obj.lastName.toLowerCase().replaceAll("\\s", "");
            }
            obj.nickName = nickname;
        } else {
            obj.nickName = "FB" + obj.id;
        }

        try {
            obj.email = user.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
            obj.email = null;
        }

        try {
            // "male" maps to 1, any other gender string to 2, and a missing field to 0.
            obj.gender = user.getString("gender").equals("male") ? 1 : 2;
        } catch (JSONException e) {
            e.printStackTrace();
            obj.gender = 0;
        }

        // The birthday must be in MM/dd/yyyy form, such as "07/04/1990". If it is missing or
        // unparseable, the current date is stored instead.
        try {
            String birthday = user.getString("birthday");

            SimpleDateFormat formatDate = new SimpleDateFormat("MM/dd/yyyy");

            obj.birthday = formatDate.parse(birthday);
        } catch (JSONException e) {
            e.printStackTrace();
            obj.birthday = new Date();
        } catch (ParseException e) {
            e.printStackTrace();
            obj.birthday = new Date();
        }

        return obj;
    }
}
