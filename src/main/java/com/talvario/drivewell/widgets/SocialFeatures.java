/*
 * Connects the app to Facebook login, app events and invite links. onCreate must run first,
 * because it creates the callback manager that onActivityResult and the login callback
 * registration both use. onStart reads an invite secret from the launching app link, or from
 * deferred link data, and then registers on the event bus; onStop unregisters. A secret is
 * accepted at once when the user is authenticated. Otherwise it is kept in shared preferences and
 * accepted by a later checkAppInvite after authentication. A successful Facebook login goes
 * through preregister, which opens registration or falls back to PIN authentication for an already
 * registered device.
 */
package com.talvario.drivewell.widgets;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.talvario.drivewell.util.ValueStrings;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApp;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.FriendFacebookText;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RegisterResponse;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.AppInviteDialog;

import app.helpers.Helpers;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook integration, optional
 *
 */
public class SocialFeatures {

    public static final String TAG = "SocialFeatures";
    public static final String ARG_PROFILE = "profile";

    /**
     * Used both as the shared preferences file name and as the key of the saved invite secret
     * inside it.
     */
    public final String SAVED_INVITE = "SAVED_INVITE";
    /**
     * Link and picture for invites, empty until an onFriendFacebookText event supplies non-null
     * values.
     */
    public String app_url = "";
    public String app_image_url = "";

    /**
     * Null until onCreate runs, so onActivityResult and setUpCustomLoginWithFacebook depend on
     * onCreate having been called.
     */
    public CallbackManager mCallbackManager;
    /**
     * The app object serves as the Context for preferences, resources and toasts, as the source of
     * the launching intent, and as the holder of the model and fragment navigation.
     */
    public DwApp context;

    public SocialFeatures(DwApp context) {
        this.context = context;
    }
    
    /**
     * Hands the secret to the friend manager with no completion callback, so the result is not
     * seen here.
     */
    public void acceptInvite(String secret) {
        context.getModel().getFriendManager().pushAcceptFriendInvite(secret, null);
    }

    public void activateApp() {
        AppEventsLogger.activateApp(context.getApplication(), null);
    }

    /**
     * Works out an invite secret from three sources in priority order: an invite saved earlier, a
     * target_url from the launching app link, and deferred app link data fetched from Facebook.
     * Along the way it broadcasts an "al_nav_in" measurement event that describes the incoming
     * navigation.
     */
    public void checkAppInvite() {
        DwApp act = context;
        Uri targetUrl = null;
        Intent intent = act.getIntent();
        // The "al_applink_data" extra is present only when the activity was opened through an app
        // link. Its target_url is the invite link that carries the secret.
        Bundle appLinkData = intent.getBundleExtra("al_applink_data");
        if (appLinkData!=null) {
            String appLinkUrl = appLinkData.getString("target_url");
            if (appLinkUrl != null) {
                // Collects the fields of the measurement event: the calling class, the input URL
                // and its scheme, and a flattened copy of the app link data.
                Bundle measurementEventArgs = new Bundle();

                Bundle applinkArgs = intent.getBundleExtra("al_applink_data");
                if (applinkArgs != null) {
                    measurementEventArgs = new Bundle();

                    ComponentName callingApplication = intent.resolveActivity( act.getPackageManager() );
                    if ( callingApplication != null ) {
                        String callingApplicationClassName = callingApplication.getShortClassName();
                        measurementEventArgs.putString( "class", callingApplicationClassName );
                    }
                    Uri inputData = intent.getData();
                    if ( inputData != null ) {
                        measurementEventArgs.putString( "inputURL", inputData.toString() );
                    }
                    String inputScheme = intent.getScheme();
                    if ( inputScheme != null ) {
                        measurementEventArgs.putString( "inputURLScheme", inputScheme );
                    }

                    // Copy each key/value of the applink data individually into the event args.
                    for (String key : applinkArgs.keySet()) {
                        Object value = applinkArgs.get( key );
                        // Nested bundles are flattened to "key/nestedKey", so key "extras" with
                        // nested key "foo" becomes "extras/foo". The url, app_name and package
                        // entries of referer_app_link are stored instead under refererURL,
                        // refererAppName and sourceApplication.
                        if ( value instanceof Bundle ) {
                            Bundle vb = (Bundle) value;
                            Set<String> keySet = vb.keySet();
                            for (Iterator<String> iterator = keySet.iterator(); iterator.hasNext();) {
                                String nestedKey = iterator.next();
                                String nestedValue = ValueStrings.stringOf( vb.get( nestedKey ) );
                                if ( key.equals( "referer_app_link" ) ) {
                                    if ( nestedKey.equalsIgnoreCase( "url" ) ) {
                                        measurementEventArgs.putString( "refererURL", nestedValue );
                                        continue;
                                    }
                                    if ( nestedKey.equalsIgnoreCase( "app_name" ) ) {
                                        measurementEventArgs.putString( "refererAppName", nestedValue );
                                        continue;
                                    }
                                    if ( nestedKey.equalsIgnoreCase( "package" ) ) {
                                        measurementEventArgs.putString( "sourceApplication", nestedValue );
                                        continue;
                                    }
                                }
                                String keyName = key + "/" + nestedKey;
                                measurementEventArgs.putString( keyName, nestedValue );
                            }
                        } else {
                            String stringValue = ValueStrings.stringOf( value );
                            // The target URL is recorded both whole and as its host.
                            if ( key.equals( "target_url" ) ) {
                                targetUrl = Uri.parse( stringValue );
                                measurementEventArgs.putString( "targetURL", targetUrl.toString() );
                                measurementEventArgs.putString( "targetURLHost", targetUrl.getHost() );
                            }else {
                                measurementEventArgs.putString( key, stringValue );
                            }
                        }
                    }
                } else {
                    Uri intentData = intent.getData();
                    if ( intentData != null ) {
                        measurementEventArgs.putString( "intentData", intentData.toString() );
                    }
                    Bundle extras = intent.getExtras();
                    if ( extras != null ) {
                        for (String key : extras.keySet()) {
                            measurementEventArgs.putString( key, ValueStrings.stringOf( extras.get( key ) ) );
                        }
                    }
                }
                Context appContext = act.getApplicationContext();

                try {
                    // LocalBroadcastManager is reached by reflection, so a missing class or method
                    // ends in the catch below and no event is sent. Any other failure while
                    // broadcasting also ends there, and checkAppInvite continues.
                    Class<?> managerClass = Class.forName("androidx.localbroadcastmanager.content.LocalBroadcastManager");
                    Method getInstanceMethod = managerClass.getMethod("getInstance", Context.class);
                    Method sendBroadcastMethod = managerClass.getMethod("sendBroadcast", Intent.class);
                    Object manager = getInstanceMethod.invoke(null, appContext);
                    Intent applinkShortSaved = new Intent("com.parse.bolts.measurement_event");
                    applinkShortSaved.putExtra("event_name", "al_nav_in");
                    applinkShortSaved.putExtra("event_args", measurementEventArgs);
                    sendBroadcastMethod.invoke(manager, applinkShortSaved);
                } catch (Exception e) {
                    // Broadcasting event failed.
                    ValueStrings.class.getName();
                }
                // Whatever the loop parsed, the URL used for the secret lookup below is always the
                // app link's target_url.
                targetUrl = Uri.parse(appLinkUrl);
            }
        }

        // A saved invite is accepted only once the user is authenticated. It is then cleared, so
        // the same invite is not accepted again on the next start.
        if (context.isAuthenticated() && loadSavedInvite() != null) {
            CLog.v(TAG, "found saved invite " + loadSavedInvite());
            acceptInvite(loadSavedInvite());
            setSavedInvite(null);
        } else if (targetUrl != null) {
            // The query parameter that holds the secret is named by a string resource. Example:
            // with the resource set to "secret", a link ending "?secret=abc" yields "abc".
            String secret = targetUrl.getQueryParameter(context.getString(R.string.invite_secret));
            if (secret != null) {
                CLog.v(TAG, "Found invite secret " + secret);
                if (context.isAuthenticated()) {
                    acceptInvite(secret);
                } else {
                    setSavedInvite(secret);
                }
            }
        } else {
            // Reached when there is no link URL, or when a saved invite exists but the user is not
            // yet authenticated. The fetch is asynchronous, so the handler runs after this method
            // has returned.
            AppLinkData.fetchDeferredAppLinkData(context, null,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            // Without referer data there is nothing to read, so a warning is
                            // logged and the handler returns.
                            if (appLinkData == null || appLinkData.getRefererData() == null) {
                                Helpers.logWarning("fetchDeferredAppLinkData: appLinkData=", appLinkData, TAG);
                                return;
                            }
                            String bundle = appLinkData.getRefererData().getString(context.getString(R.string.invite_secret));
                            if (bundle == null) {
                                Helpers.logWarning("fetchDeferredAppLinkData: bundle is null, appLinkData=", appLinkData, TAG);
                                return;
                            }
                            // The value is already a String and was null-checked above, so the
                            // check that follows always passes.
                            String secret = bundle.toString();

                            if (secret != null) {
                                CLog.v(TAG, "onDeferred Found invite secret " + secret);
                                if (context.isAuthenticated()) {
                                    acceptInvite(secret);
                                } else {
                                    setSavedInvite(secret);
                                }
                            }
                        }
                    });
        }
    }

    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public boolean isFacebookLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    /**
     * Reports true when nobody is logged in to Facebook, so callers treat "not logged in" the same
     * as "friends permission declined".
     */
    public boolean isFriendsPermissionDenied() {
        if (isFacebookLoggedIn()) {
            return AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("user_friends");
        }
        return true;
    }

    /**
     * Returns null when no invite has been saved, or after setSavedInvite(null) has removed it.
     */
    public String loadSavedInvite() {
        SharedPreferences prefs = context.getSharedPreferences(SAVED_INVITE, Context.MODE_PRIVATE);
        return prefs.getString(SAVED_INVITE, null);
    }

    /**
     * The user_friends permission is requested only when the isFacebookAutoFriendsEnabled resource
     * flag is true.
     */
    public void loginWithFacebook() {
        if (context.getResources().getBoolean(R.bool.isFacebookAutoFriendsEnabled)) {
            LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile", "user_friends", "email"));
        } else {
            LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * Forwards activity results so that the login callback registered in
     * setUpCustomLoginWithFacebook can fire. It throws if onCreate has not yet created the
     * manager.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs only while registered on the bus, between onStart and onStop. After authentication it
     * asks for the invite text, which comes back through onFriendFacebookText, and tries to fill
     * in a missing email. After deregistration it logs out of Facebook and registers the login
     * callback again.
     */
    @Subscribe
    public void onAuthentication(AuthStateChange auth) {
        if (auth == AuthStateChange.AUTHENTICATED) {
            if (context.isFacebookInviteFriendsEnabled()) {
                context.getModel().getFriendManager().pullFriendFacebookText(null);
            }
            updateEmail();
        } else if (auth == AuthStateChange.DEREGISTERED) {
            if (isFacebookLoggedIn()) {
                facebookLogout();
            }
            setUpCustomLoginWithFacebook();
        }
    }

    /**
     * The callback manager is created even when Facebook is disabled, so onActivityResult still
     * has a manager to forward to. SDK setup and the login callback happen only when Facebook is
     * enabled.
     */
    public void onCreate() {
        mCallbackManager = CallbackManager.Factory.create();
        if (context.isFacebookEnabled()) {
            FacebookSdk.sdkInitialize(context);
            setUpCustomLoginWithFacebook();
        }
    }

    /**
     * Only non-null fields overwrite the values held here, so a partial event keeps the earlier
     * link or picture.
     */
    @Subscribe
    public void onFriendFacebookText(FriendFacebookText friendFacebookText) {
        if (friendFacebookText.link != null) {
            app_url = friendFacebookText.link;
        }
        if (friendFacebookText.picture != null) {
            app_image_url = friendFacebookText.picture;
        }
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse response) {
        Helpers.logVerbose("onRegisterResponse ", response, TAG);

        // A Facebook completed-registration event is logged only for a successful registration.
        if (response.isSuccess) {
            // this tells facebook we've completed registration
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            logger.logEvent("FBSDKAppEventNameCompletedRegistration");
        }
    }

    /**
     * The invite check runs before bus registration, so it acts on the launching intent and on
     * what is already stored.
     */
    public void onStart() {
        checkAppInvite();
        BusProvider.bus.register(this);
    }

    public void onStop() {
        BusProvider.bus.unregister(this);
    }

    /**
     * Writes asynchronously with apply. Passing null removes the saved invite from the
     * preferences.
     */
    public void setSavedInvite(String invite) {
        SharedPreferences prefs = context.getSharedPreferences(SAVED_INVITE, Context.MODE_PRIVATE);
        prefs.edit().putString(SAVED_INVITE, invite).apply();
    }

    /**
     * Registers the login callback on the shared LoginManager with this object's callback manager.
     * On success, the email is fetched through a Graph "me" request unless the user declined the
     * email permission, and then preregister runs with or without it.
     */
    public void setUpCustomLoginWithFacebook() {
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        CLog.v(TAG, "Facebook login cancelled");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        CLog.e(TAG, "Facebook login failed: " + error.toString(), null);
                    }

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        CLog.v(TAG, "Logged in with token: " + loginResult.getAccessToken());
                        // Checks the declined permissions of the current access token, not of the
                        // token in loginResult.
                        if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
                            CLog.w(TAG, "user denied email permission");
                            preregister(loginResult, null);
                        } else {
                            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    CLog.i(TAG, response.toString());

                                    // A null Graph object is treated as a server error: a toast is
                                    // shown and the user is sent back to WelcomeFragment without
                                    // preregistering.
                                    if (object == null) {
                                        CLog.e(TAG, "onCompleted received null object", null);
                                        Toast.makeText(context, R.string.appserver_error_code_6, Toast.LENGTH_LONG).show();
                                        context.showFragment("WelcomeFragment");
                                        return;
                                    }

                                    // If the field is missing or cannot be read, email stays null
                                    // and preregistration still goes ahead without it.
                                    String email = null;
                                    if (object.has("email")) {
                                        try {
                                            email = object.getString("email");
                                        } catch (JSONException e) {
                                            CLog.e(TAG, "error extracting email", e);
                                        }
                                    }
                                    preregister(loginResult, email);
                                }
                            });
                            // Only the email field is requested from the Graph API, and the call
                            // runs asynchronously.
                            Bundle parameters = new Bundle();
                            parameters.putString("fields", "email");
                            request.setParameters(parameters);
                            request.executeAsync();
                        }
                    }
                });
    }

    /**
     * Shows the "facebook unavailable" toast and asks the friend manager again for the invite
     * text, whatever canShow returns.
     */
    public void showInviteDialog() {
        AppInviteDialog.canShow();
        Toast.makeText(context, context.getString(R.string.facebook_unavailable), Toast.LENGTH_LONG).show();
        context.getModel().getFriendManager().pullFriendFacebookText(null);
    }

    /**
     * Sends a profile that carries only the Facebook token to the server for preregistration. On
     * success it opens RegistrationFragment with the returned profile, or a new one, filled with
     * the current token and any known email under ARG_PROFILE. If the server answers
     * ALREADY_REGISTERED, it authenticates with a PIN request carrying the Facebook token instead.
     * Any other failure is only logged.
     */
    private void preregister(final LoginResult loginResult, final String email) {
        Profile p = new Profile();
        p.facebookToken = loginResult.getAccessToken().getToken();
        context.getModel().getAccountManager().preregister(p, new NetworkCallback<PreregisterResponse<Profile>>() {
            @Override
            public void post(PreregisterResponse<Profile> result) {
                if (result.isSuccess) {
                    // send off to registration
                    Profile profile = result.profile;
                    if (profile == null) {
                        profile = new Profile();
                    }
                    // The token is taken from the current access token, which may differ from the
                    // one sent in loginResult.
                    profile.facebookToken = AccessToken.getCurrentAccessToken().getToken();
                    if (email != null) {
                        profile.email = email;
                    }
                    Bundle args = new Bundle();
                    args.putParcelable(ARG_PROFILE, profile);
                    context.showFragment("RegistrationFragment", args);
                } else {
                    AppServerResponseException errorResult = result.errorResult;
                    if (errorResult != null
                            && errorResult.errorCode == AppServerErrorCode.ALREADY_REGISTERED) {
                        // this device was previously registered
                        AuthPinRequest req = new AuthPinRequest().withFacebookToken(
                                loginResult.getAccessToken().getToken());
                        context.getModel().getAccountManager().authenticatePin(req, new NetworkCallback<AuthPinResponse<Profile>>() {
                            @Override
                            public void post(AuthPinResponse result) {
                                if (!result.isSuccess) {
                                    CLog.e(NetworkCallback.TAG, "Failed to authenticatePin with Facebook token", null);
                                }
                            }
                        });
                    }
                    else {
                        CLog.e(NetworkCallback.TAG, "Bad response from server " + result, null);
                    }
                }
            }
        });
    }

    /**
     * Asks Facebook for the email only when no email is stored for the account, a current token
     * exists, and email is not among its declined permissions. A returned email is written into
     * the loaded profile, which is then pushed back to the server.
     */
    private void updateEmail() {
        if (context.getModel().getAccountManager().getUserEmail() == null &&
                AccessToken.getCurrentAccessToken() != null &&
                AccessToken.getCurrentAccessToken().getDeclinedPermissions() != null &&
                !AccessToken.getCurrentAccessToken().getDeclinedPermissions().contains("email")) {
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    CLog.d(TAG, "updateEmail");
                    // Without an object or an email field, nothing is updated.
                    if (object != null && object.has("email")) {
                        try {
                            final String email = object.getString("email");
                            context.getModel().getAccountManager().loadProfile(new Callback<Profile>() {
                                @Override
                                public void post(Profile param) {
                                    param.email = email;
                                    context.getModel().getAccountManager().pushProfile(param, null);
                                }
                            });
                        } catch (JSONException e) {
                            CLog.e(TAG, "error extracting email", e);
                        }
                    }
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

}
