/*
 * Keeps the signed-in user's account state: customer status, customer type, competition mode, the
 * tag-user flag and a cached user summary. The constructor sets defaults and then restores saved
 * values from shared preferences and a JSON cache. Server calls go either through
 * AppServerAsyncTask subclasses, run on the model's task scheduler or executed directly, or
 * through userManager with a BusResponseObserver. Successful profile responses go into
 * saveProfile, which writes preferences and updates the in-memory fields, and the setters post a
 * bus event only when a value actually changes. Bus subscriptions react to authentication and
 * location-provider changes, and the user's initial location is pushed to the server once, guarded
 * by a preference flag.
 */
package com.talvario.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.ActivateRequest;
import com.talvario.sdk.types.ActivateResponse;
import com.talvario.sdk.types.AppEvent;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.AuthStateChange;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.CompetitionMode;
import com.talvario.sdk.types.CustomerStatus;
import com.talvario.sdk.types.CustomerType;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Device;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.FacebookProfileRequest;
import com.talvario.sdk.types.FacebookProfileResponse;
import com.talvario.sdk.types.LoginRegisterResponse;
import com.talvario.sdk.types.PreactivateRequest;
import com.talvario.sdk.types.PreactivateResponse;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.ProfileLocation;
import com.talvario.sdk.types.ProfilePhotoRequest;
import com.talvario.sdk.types.ProfilePhotoResponse;
import com.talvario.sdk.types.QueuedNetworkCallback;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.RequestQuoteRequest;
import com.talvario.sdk.types.RequestQuoteResponse;
import com.talvario.sdk.types.SetTagUserRequest;
import com.talvario.sdk.types.SetTagUserResponse;
import com.talvario.sdk.types.UserSummary;
import com.talvario.sdk.types.UserSummaryResponse;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.TagUtils;

import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

/**
 * model, context, checkBusRegistered, checkMainThreadAndBus, saveToJson, loadFromJson and
 * postCallback are called unqualified here, so they are inherited through AbstractManager.
 */
public class AccountManager extends AbstractManager {
    /**
     * Null until a summary is loaded from the JSON cache or received from the server. Besides the
     * getter, it is read and written through the public field and the static accessors at the end
     * of the class.
     */
    public UserSummary userSummary;

    /**
     * Saved as an int: 0 for Trial and 1 for PolicyHolder. loadState and setCustomerMode both rely
     * on this encoding.
     */
    public CustomerStatus customerStatus; // Trial or Policyholder
    /**
     * Saved as the code from CustomerType.getCode, and read back with
     * CustomerType.getCustomerType.
     */
    public CustomerType customerType;
    /**
     * Not saved under its own key. loadState derives it from the cached user summary's
     * competitionMode boolean.
     */
    public CompetitionMode competitionMode;
    /**
     * Null means no profile has reported the flag yet, so setTagUserFlag treats the first non-null
     * value as a change and posts a detector type. resetState does not clear it.
     */
    public Boolean tagUser = null;

    /**
     * Obtained once from the model's context and shared by all register, PIN, profile and
     * deauthorize calls.
     */
    public final UserManager userManager;

    /**
     * Only the presence of this key is checked, through contains, and it is written only after a
     * successful location push. Its stored value is never read.
     */
    public static final String PREF_PUSHED_INITIAL_LOCATION = "com.talvario.drivewell.PREF_PUSHED_INITIAL_LOCATION";

    /**
     * The order matters: resetState sets defaults first, then loadState overwrites only what is
     * stored. With no saved customer type, for example, customerType stays VITALITYDRIVE.
     */
    public AccountManager(Model model) {
        super(model);
        userManager = UserManager.get(getModel().getContext());
        resetState();
        loadState();
    }

    /**
     * Changes only in-memory fields; preferences are left as they are, so a later loadState would
     * read the saved status and type back. Also used when the auth state becomes DEREGISTERED.
     */
    private void resetState() {
        userSummary = null;
        customerStatus = CustomerStatus.Trial;
        customerType = CustomerType.VITALITYDRIVE;
        competitionMode = CompetitionMode.NOT_ACTIVE;
    }


    /**
     * Finds a starting coordinate in the background from the last known fix, trying GPS first and
     * then the network provider. On the UI thread it schedules the server push only when a usable
     * location came back.
     */
    private class FindLocationTask extends AsyncTask<Void, Void, ProfileLocation> {
        @Override
        public ProfileLocation doInBackground(Void... params) { // worker thread
            CLog.v("AccountManager", "doInBackground FindLocationTask");

            // Without the minimal GPS permission the task returns null at once and does not try
            // the network provider either.
            if (!PermissionUtils.hasMinimalGpsPermission(context)) {
                CLog.v("AccountManager", "FindLocationTask: GPS permission failure");
                return null;
            }

            LocationManager locationManager = (LocationManager) model.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Uses only a cached last-known fix and requests no new update, so the result is null
            // when no fix is cached.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location == null) {
                if (!PermissionUtils.hasMinimalNetLocPermission(context)) {
                    CLog.v("AccountManager", "FindLocationTask: netloc permission failure");
                    return null;
                }
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    CLog.w("AccountManager", "FindLocationTask: seeding location with netloc");
                }
            }
            if (location == null) {
                CLog.v("AccountManager", "FindLocationTask: no location found");
                return null;
            }
            // Latitude and longitude are narrowed from double to float, and ProfileLocation.isSane
            // decides whether the pair is kept. An insane pair becomes null, and onPostExecute
            // then does nothing.
            ProfileLocation profileLocation = new ProfileLocation((float)location.getLatitude(), (float)location.getLongitude());
            if (!profileLocation.isSane()) {
                CLog.w("AccountManager", "FindLocationTask: location found but invalid");
                profileLocation = null;
            }
            CLog.v("AccountManager", "FindLocationTask: "+profileLocation);
            return profileLocation;
        }
        @Override
        public void onPostExecute(ProfileLocation profileLocation) { // uithread
            CLog.v("AccountManager", "FindLocationTask: profileLocation="+profileLocation);
            if (profileLocation == null) {
                return;
            }
            // No callback is passed; the outcome is handled entirely in
            // PushInitialLocationTask.doInBackgroundEndCallback.
            AppServerAsyncTask<ProfileLocation, Profile> task = new PushInitialLocationTask(profileLocation, null, model);
            model.getTaskScheduler().runUniqueTask(task, null);
        }
    }

    /**
     * Sends a ProfileLocation to the update_profile endpoint and parses the reply as a Profile.
     */
    private class PushInitialLocationTask extends AppServerAsyncTask<ProfileLocation, Profile> {
        public PushInitialLocationTask(ProfileLocation profile, QueuedNetworkCallback<Profile> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/update_profile", profile,
                    new TypeToken<ProfileLocation>(){}.getType(),
                    new TypeToken<Profile>(){}.getType(), callback, "PushInitialLocationTask", model);
        }

        @Override
        public void doInBackgroundEndCallback(Profile profile) {
            CLog.v("PushInitialLocationTask", taskId + " doInBackgroundEndCallback success=" + profile.isSuccess);
            if (profile.isSuccess) {
                // The flag is written only when the push succeeds, so after a failure
                // pushInitialLocationIfNecessary tries again on the next trigger: authentication,
                // a provider change or onStart.
                Sp.putSharedPreference(PREF_PUSHED_INITIAL_LOCATION, true, "PushInitialLocationTask");
                BusProvider.bus.post(AppEvent.PUSHED_INITIAL_LOCATION);
            }
        }
    }

    /**
     * Fetches the user summary with a bodyless GET. The worker-thread callback caches the summary
     * and updates modes; the UI-thread callback updates the in-memory summary and notifies
     * subscribers.
     */
    class GetUserSummaryTask extends AppServerAsyncTask<Void, UserSummaryResponse> {
        public GetUserSummaryTask(Model model, QueuedNetworkCallback<UserSummaryResponse> callback) {
            super(HttpMethod.GET, "/mobile/v3/get_user_summary", null,
                    null,
                    new TypeToken<UserSummaryResponse>(){}.getType(), callback, "GetUserSummary", model);
        }

        @Override
        public void doInBackgroundEndCallback(UserSummaryResponse response) { // worker thread
            if (response.isSuccess) {
                // The response is cached as a UserSummary so loadState can restore it on the next
                // start. The customer mode and competition mode are then updated from the same
                // response, still on the worker thread.
                saveToJson("GetUserSummary", "com.talvario.drivewell.USER_SUMMARY_JSON", response,
                        new TypeToken<UserSummary>(){}.getType());
                setCustomerMode(response.customerMode);
                setCompetitionFromManager(AccountManager.this, response.competitionMode);
            }
            CLog.v("GetUserSummary", taskId + " doInBackgroundEndCallback end");
        }

        @Override
        public void onPostExecuteCallback(UserSummaryResponse response) {
            if (response.isSuccess) {
                // Replaces and posts the summary only when none is held or the held one is not
                // equal to the new one, so an unchanged pull produces no bus event.
                if (userSummary == null || !userSummary.equals(response)) {
                    userSummary = response;
                    BusProvider.bus.post(userSummary);
                } else {
                    CLog.v("GetUserSummary", "userSummary equal");
                }
            }
        }
    }

    public UserSummary getUserSummary() {
        return userSummary;
    }

    /**
     * The delay and the callback go to the scheduler, and the callback is also given to the task
     * itself.
     */
    public void pullUserSummary(Delay delay, QueuedNetworkCallback<UserSummaryResponse> callback) {
        checkBusRegistered();
        AppServerAsyncTask<Void, UserSummaryResponse> task = new GetUserSummaryTask(model, callback);
        model.getTaskScheduler().runTask(task, delay, callback);
    }

    /**
     * Any stored status other than 0 maps to PolicyHolder, and a missing key reads as 0, which
     * gives Trial. For customer type, the -1 default marks a missing key: a stored 2 is resolved
     * through getCustomerType, while a missing key keeps the current value.
     */
    public void loadState() {
        SharedPreferences pref = Sp.get();
        int status = pref.getInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS", 0);
        customerStatus = (status == 0 ?
                CustomerStatus.Trial : CustomerStatus.PolicyHolder);

        int type = pref.getInt("com.talvario.drivewell.PROFILE_CUSTOMER_TYPE", -1);
        if (type >= 0) {
            customerType = CustomerType.getCustomerType(type);
            CLog.v("AccountManager", "loaded customerType " + customerType);
        } else {
            CLog.v("AccountManager", "load: no customerType found");
        }

        userSummary = (UserSummary) loadFromJson("AccountManager", "com.talvario.drivewell.USER_SUMMARY_JSON",
                new TypeToken<UserSummary>(){}.getType());
        // With no cached summary, competitionMode keeps whatever value it already had.
        if (userSummary != null) {
            competitionMode = (userSummary.competitionMode ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE);
        }
    }

    /**
     * An absent key reads as false, which matches changeTwScoring removing the key instead of
     * storing false.
     */
    public boolean isTwScoring() {
        return Sp.get().getBoolean("com.talvario.drivewell.PROFILE_TW_SCORING", false);
    }

    /**
     * Only stages the change in the caller's editor; saveProfile applies it. cur is null when the
     * key is absent. True is stored as true, while false or null removes the key, so isTwScoring
     * then returns false.
     */
    private void changeTwScoring(Boolean twScoring, SharedPreferences.Editor edit) {
        Boolean cur = Sp.get().contains("com.talvario.drivewell.PROFILE_TW_SCORING") ?
                isTwScoring() : null;
        if (twScoring != cur) {
            CLog.i("AccountManager", "changeTwScoringIfNecessary " + twScoring);
            if (twScoring == null || !twScoring) {
                edit.remove("com.talvario.drivewell.PROFILE_TW_SCORING");
            } else {
                edit.putBoolean("com.talvario.drivewell.PROFILE_TW_SCORING", true);
            }
        }
    }

    /**
     * Only "TRIAL_USER" and "CLIENT_USER" are accepted. Null is ignored silently, and any other
     * string is logged as an error and ignored, leaving the status unchanged. On a change, the
     * status is saved with the 0/1 encoding used by loadState, the field is updated and the new
     * CustomerStatus is posted on the bus.
     */
    public void setCustomerMode(String customerMode) {
        if (customerMode == null) {
            return;
        }
        if (!"TRIAL_USER".equals(customerMode) && !"CLIENT_USER".equals(customerMode)) {
            CLog.e("AccountManager", "Unknown customer mode "+customerMode, null);
            return;
        }
        CustomerStatus newStatus = ("TRIAL_USER".equals(customerMode)) ?
                CustomerStatus.Trial : CustomerStatus.PolicyHolder;
        if (newStatus == customerStatus) {
            CLog.v("AccountManager", "customer status unchanged "+newStatus);
        } else {
            CLog.i("AccountManager", "Changing from " + customerStatus + " to " + newStatus);

            final SharedPreferences.Editor editor = Sp.get().edit();
            editor.putInt("com.talvario.drivewell.PROFILE_CUSTOMER_STATUS",
                    newStatus == CustomerStatus.Trial ? 0 : 1);
            // apply writes asynchronously, so the in-memory field updated next is what the rest of
            // this class reads straight away.
            editor.apply();
            customerStatus = newStatus;
            BusProvider.bus.post(newStatus);
        }

    }

    /**
     * Lets GetUserSummaryTask reach the private setter through an explicit manager reference.
     */
    public static void setCompetitionFromManager(AccountManager mgr, boolean isCompetition) {
        mgr.setCompetitionMode(isCompetition);
    }

    private void setCompetitionMode(boolean isOn) {
        // try not to bus.post unnecessarily
        if (isCompetition() != isOn) {
            // Example: while NOT_ACTIVE, a call with true sets ACTIVE and posts it once; a second
            // call with true posts nothing.
            competitionMode = (isOn ? CompetitionMode.ACTIVE : CompetitionMode.NOT_ACTIVE);
            BusProvider.bus.post(competitionMode);
        }
    }

    /**
     * Null is ignored. A changed type is saved by its code before the field is updated, so
     * loadState restores the same type later. This method posts no bus event.
     */
    private void setCustomerType(CustomerType type) {
        if (type == null)
            return;

        if (customerType != type) {
            final SharedPreferences.Editor editor = Sp.get().edit();
            editor.putInt("com.talvario.drivewell.PROFILE_CUSTOMER_TYPE", CustomerType.getCode(type));
            editor.apply();
            CLog.i("AccountManager", "customerType changed from " + customerType + " to " + type);
            customerType = type;
        } else {
            CLog.v("AccountManager", "customerType unchanged from " + type);
        }
    }

    // stores a profile received from the app server
    public void saveProfile(final Profile profile) {
        // The profile is dereferenced throughout, so it must be non-null. The JSON, the terms
        // handle and the tw-scoring change share one editor and are applied together. The social
        // flags go through separate Sp.putSharedPreference calls, and the mode, type and tag
        // setters run after the apply.
        CLog.v("AccountManager", "set profile start saving profile " + profile);
        final SharedPreferences.Editor editor = Sp.get().edit();

        // The policy effective date is forwarded to the trip manager only when the profile carries
        // one.
        if (profile.effectiveDate != null) {
            model.getTripManager().setPolicyEffectiveDate(profile.effectiveDate);
        }

        // The whole profile is serialized here so LoadProfileTask can rebuild it later from the
        // same key.
        editor.putString("com.talvario.drivewell.PROFILE_JSON",
                model.getGson().toJson(profile, new TypeToken<Profile>(){}.getType()));

        // A suffix "X" is stored as "TERMS_X". A null or empty suffix leaves any previously stored
        // handle in place.
        if (profile.handleSuffix != null && !profile.handleSuffix.isEmpty()) {
            editor.putString("com.talvario.drivewell.TERMS_HANDLE", "TERMS_"+profile.handleSuffix);
        }

        // user social attributes
        if (profile.sharingWithFbAutoFriends != null) {
            Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS",
                    profile.sharingWithFbAutoFriends, "AccountManager");
        }
        if (profile.hasFacebook != null) {
            Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK", profile.hasFacebook,
                    "AccountManager");
        }

        changeTwScoring(profile.twScoring, editor);
        editor.apply();

        // Each of these setters compares against the current state and ignores null input, so
        // saving a profile with the same values posts no bus events.
        setCustomerMode(profile.customerMode);
        setCustomerType(profile.customerType);
        setTagUserFlag(profile.tagUser);

        CLog.v("AccountManager", "set profile end");
    }

    public boolean isCompetition() {
        return competitionMode == CompetitionMode.ACTIVE;
    }

    /**
     * Derived from the configured active drive detector, not from the tagUser field: only TAG and
     * EXTERNAL_WITH_TAG count.
     */
    public boolean isTagUser() {
        final DriveDetectorType ddt = model.getConfiguration().getActiveDriveDetector();
        return (ddt == DriveDetectorType.TAG ||
                ddt == DriveDetectorType.EXTERNAL_WITH_TAG);
    }

    public String getTermsHandle() {
        return Sp.get().getString("com.talvario.drivewell.TERMS_HANDLE", null);
    }

    /**
     * Reads the fleet-user flag from a freshly obtained AppConfiguration for the model's context.
     */
    public boolean isRecordingScheduleActive() {
        return AppConfiguration.getConfiguration(model.getContext()).isFleetUser();
    }

    private void notifyAuthenticated(LoginRegisterResponse loginRegisterResponse) {
        // The user id in the log falls back to "0" when the response has no profile.
        CLog.i("AccountManager", "User authenticated userId="+(
                loginRegisterResponse.profile != null ? loginRegisterResponse.profile.shortUserId : "0"));
        // This class's own onAuthStateChange subscriber receives AUTHENTICATED and then attempts
        // the initial location push.
        BusProvider.bus.post(AuthStateChange.AUTHENTICATED);
    }

    /**
     * On success the returned profile goes to userManager.set, not saveProfile, and then the
     * authenticated notification is posted.
     */
    private class ActivateTask extends AppServerAsyncTask<ActivateRequest, ActivateResponse> {
        public ActivateTask(ActivateRequest params, QueuedNetworkCallback<ActivateResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/activate", params,
                    new TypeToken<ActivateRequest>(){}.getType(),
                    new TypeToken<ActivateResponse>(){}.getType(),
                    callback,
                    "ActivateTask",
                    model);
        }

        @Override
        public void doInBackgroundEndCallback(ActivateResponse response) {
            if (response.isSuccess) {
                CLog.v("ActivateTask", "setting profile=" + response);
                userManager.set(response.profile);
                notifyAuthenticated(response);
            } else {
                CLog.v("ActivateTask", "not setting profile");
            }
            CLog.v("ActivateTask", taskId + " doInBackgroundEndCallback end");
        }
    }

    public void pushActivate(ActivateRequest set, QueuedNetworkCallback<ActivateResponse> callback) {
        checkBusRegistered();
        // Executed directly rather than through the task scheduler used by pullUserSummary and the
        // photo, quote and tag requests.
        new ActivateTask(set, callback, model).execute();
    }

    /**
     * Has no result hooks of its own, so the response reaches only the callback given to the base
     * task.
     */
    private class PreactivateTask extends AppServerAsyncTask<PreactivateRequest, PreactivateResponse> {
        public PreactivateTask(PreactivateRequest params, QueuedNetworkCallback<PreactivateResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/preactivate", params,
                    new TypeToken<PreactivateRequest>(){}.getType(),
                    new TypeToken<PreactivateResponse>(){}.getType(),
                    callback,
                    "PreactivateTask",
                    model);
        }
    }

    public void pushPreactivate(PreactivateRequest set, QueuedNetworkCallback<PreactivateResponse> callback) {
        checkBusRegistered();
        new PreactivateTask(set, callback, model).execute();
    }

    /**
     * The observer saves the returned profile, when there is one, before super.onNext forwards the
     * response.
     */
    public void register(Profile set, QueuedNetworkCallback<RegisterResponse<Profile>> callback) {
        checkBusRegistered();
        userManager.register(new TypeToken<Profile>() {}.getType(),
                set,
                new TypeToken<RegisterResponse<Profile>>() {}.getType(),
                new BusResponseObserver<RegisterResponse<Profile>>("register", new RegisterResponse<Profile>(), callback) {
                    @Override
                    public void onNext(RegisterResponse<Profile> response) {
                        if (response.profile != null) {
                            saveProfile(response.profile);
                        }
                        super.onNext(response);
                    }
                });
    }

    /**
     * Same flow as register: a profile in the response is saved before the response is passed on.
     */
    public void preregister(Profile profile, QueuedNetworkCallback<PreregisterResponse<Profile>> callback) {
        checkBusRegistered();
        userManager.preregister(new TypeToken<Profile>(){}.getType(),
                profile,
                new TypeToken<PreregisterResponse<Profile>>(){}.getType(),
                new BusResponseObserver<PreregisterResponse<Profile>>("preregister", new PreregisterResponse<Profile>(), callback) {
                    @Override
                    public void onNext(PreregisterResponse<Profile> response) {
                        if (response.profile != null) {
                            saveProfile(response.profile);
                        }

                        super.onNext(response);
                    }
                });
    }

    /**
     * This method changes no local state itself; the deauthorize response is simply forwarded
     * through the observer.
     */
    public void deregisterDevice(QueuedNetworkCallback<DeauthorizeDeviceResponse> callback) {
        checkBusRegistered();
        userManager.deauthorize(new BusResponseObserver<DeauthorizeDeviceResponse>("DeauthorizeDeviceTask",
                new DeauthorizeDeviceResponse(), callback));
    }

    class SetFacebookProfileTask extends AppServerAsyncTask<FacebookProfileRequest, FacebookProfileResponse> {
        /**
         * Captured from the request at construction, so it can be stored only after the server
         * reports success.
         */
        public final String facebookToken;

        public SetFacebookProfileTask(FacebookProfileRequest params, QueuedNetworkCallback<FacebookProfileResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/update_profile", params,
                    new TypeToken<FacebookProfileRequest>(){}.getType(),
                    new TypeToken<FacebookProfileResponse>(){}.getType(),
                    callback,
                    "SetFacebookProfileTask",
                    model);
            CLog.v("SetFacebookProfileTask", "start " + params);
            this.facebookToken = params.facebookToken;
        }

        @Override
        public void doInBackgroundEndCallback(FacebookProfileResponse response) { // worker thread
            CLog.v("SetFacebookProfileTask", "doInBackgroundEndCallback " + response);

            // Each of the three values is written only when present, so a successful response
            // without hasFacebook leaves the earlier flag as it was.
            if (response.isSuccess) {
                if (response.sharingWithFbAutoFriends != null) {
                    Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS",
                            response.sharingWithFbAutoFriends,
                            "SetFacebookProfileTask");
                }
                if (this.facebookToken != null) {
                    Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_FACEBOOK",
                            this.facebookToken,
                            "SetFacebookProfileTask");
                }
                if (response.hasFacebook != null) {
                    Sp.putSharedPreference("com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK",
                            response.hasFacebook,
                            "SetFacebookProfileTask");
                }
            }
            CLog.v("SetFacebookProfileTask", taskId + " doInBackgroundEndCallback end");
        }
    }

    /**
     * Uploads a profile photo through update_profile. A successful response is passed to
     * notifyAuthenticated, which posts AUTHENTICATED.
     */
    private class SetProfilePhotoTask extends AppServerAsyncTask<ProfilePhotoRequest, ProfilePhotoResponse> {
        public SetProfilePhotoTask(ProfilePhotoRequest params, QueuedNetworkCallback<ProfilePhotoResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/update_profile", params,
                    new TypeToken<ProfilePhotoRequest>(){}.getType(),
                    new TypeToken<ProfilePhotoResponse>(){}.getType(),
                    callback,
                    "SetProfilePhotoTask",
                    model);
            CLog.v("SetProfilePhotoTask", "start " + params);
        }

        @Override
        public void doInBackgroundEndCallback(ProfilePhotoResponse response) { // worker thread
            CLog.v("SetProfilePhotoTask", "doInBackgroundEndCallback " + response);

            if (response.isSuccess) {
                // re-uses the logic that runs when the profile is set
                notifyAuthenticated(response);
            }
            CLog.v("SetProfilePhotoTask", taskId + " doInBackgroundEndCallback end");
        }
    }

    /**
     * The observer saves every response it receives through saveProfile before forwarding it. This
     * keeps the preferences in step with what the server returned.
     */
    public void pushProfile(final Profile set, QueuedNetworkCallback<Profile> callback) {
        checkBusRegistered();
        userManager.setProfile(new TypeToken<Profile>(){}.getType(),
                set,
                new TypeToken<Profile>(){}.getType(),
                new BusResponseObserver<Profile>("pushProfile", new Profile(), callback) {
                    @Override
                    public void onNext(Profile response) {
                        saveProfile(response);
                        super.onNext(response);
                    }
                });
    }

    public void pushProfilePhoto(ProfilePhotoRequest set, QueuedNetworkCallback<ProfilePhotoResponse> callback) {
        checkBusRegistered();
        AppServerAsyncTask<ProfilePhotoRequest, ProfilePhotoResponse> task;
        task = new SetProfilePhotoTask(set, callback, model);
        // Scheduled through runUniqueTask, with the callback handed to the scheduler as well as to
        // the task.
        model.getTaskScheduler().runUniqueTask(task, callback);
    }

    public void pushFacebookProfile(FacebookProfileRequest set, QueuedNetworkCallback<FacebookProfileResponse> callback) {
        AppServerAsyncTask<FacebookProfileRequest, FacebookProfileResponse> task;
        task = new SetFacebookProfileTask(set, callback, model);
        model.getTaskScheduler().runUniqueTask(task, callback);
    }


    /**
     * Null is ignored. Otherwise the first value, or any later change, posts DriveDetectorType.TAG
     * for true or PHONE_ONLY for false, then records the flag.
     */
    private void setTagUserFlag(Boolean tagUserFlag) {
        if (tagUserFlag == null) {
            return;
        }

        if (this.tagUser == null || this.tagUser != tagUserFlag) {
            DriveDetectorType dt = (tagUserFlag ? DriveDetectorType.TAG : DriveDetectorType.PHONE_ONLY);
            BusProvider.bus.post(dt);
            this.tagUser = tagUserFlag;
        }
    }

    /**
     * Static entry point that SetIsTagUserTask uses to reach the private setter.
     */
    public static void setTagUserFromManager(AccountManager mgr, Boolean tagUser) {
        mgr.setTagUserFlag(tagUser);
    }

    // pushes the tag user flag to the server; on success the drive detector is updated
    class SetIsTagUserTask extends AppServerAsyncTask<SetTagUserRequest, SetTagUserResponse> {
        public SetIsTagUserTask(SetTagUserRequest params, QueuedNetworkCallback<SetTagUserResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/update_profile", params,
                    new TypeToken<SetTagUserRequest>(){}.getType(),
                    new TypeToken<SetTagUserResponse>(){}.getType(), callback, "SetIsTagUserTask", model);
            CLog.v("SetIsTagUserTask", "start " + params);
        }

        @Override
        public void doInBackgroundEndCallback(SetTagUserResponse response) {
            CLog.v("SetIsTagUserTask", "doInBackgroundEndCallback " + response);
            if (response.isSuccess) {
                // The drive detector is changed through userManager first, and only then is the
                // local flag updated and a detector type posted.
                userManager.changeDriveDetectorIfNecessary(response.tagUser);
                setTagUserFromManager(AccountManager.this, response.tagUser);
            }
            CLog.v("SetIsTagUserTask", taskId + " doInBackgroundEndCallback end");
        }
    }

    public void setTagUser(SetTagUserRequest set, QueuedNetworkCallback<SetTagUserResponse> callback) {
        // This requires checkMainThreadAndBus() rather than the checkBusRegistered() used by the other requests.
        checkMainThreadAndBus();

        // The request is compared against the current detector to decide the outcome.
        final DriveDetectorType ddt = model.getConfiguration().getActiveDriveDetector();
        // Any other detector value, including null, sets neither flag, so the request then falls
        // through to the BTLE check or the server call.
        final boolean amTagDetector = (ddt == DriveDetectorType.TAG ||
                ddt == DriveDetectorType.EXTERNAL_WITH_TAG);
        final boolean amNonTagDetector = (ddt == DriveDetectorType.PHONE_ONLY ||
                ddt == DriveDetectorType.EXTERNAL_ONLY);

        // Example: with EXTERNAL_ONLY active and tagUser false, the callback's skipped() is called
        // and no request is sent.
        if ((amTagDetector && set.tagUser) || (amNonTagDetector && !set.tagUser)) {
            // already deployed with the given state, nothing to do
            CLog.w("AccountManager", "setIsTagUser: already "+set.tagUser);
            if (callback != null) {
                callback.skipped();
            }
        } else if (set.tagUser && !TagUtils.deviceSupportsBTLE(context)) {
            // tag mode needs BTLE support
            CLog.w("AccountManager", "setIsTagUser: device not supported");
            // The failure response is built locally and the server is never contacted; the
            // callback may be null.
            SetTagUserResponse resp = new SetTagUserResponse(false);
            resp.isSuccess = false;
            if (callback != null) {
                callback.post(resp);
            }
        } else {
            SetIsTagUserTask incrTask = new SetIsTagUserTask(set, callback, model);
            model.getTaskScheduler().runUniqueTask(incrTask, callback);
        }
    }

    public boolean isFacebookAutoFriendingEnabled() {
        // When the user has never set it, the default comes from the model configuration.
        return Sp.get().getBoolean("com.talvario.drivewell.PROFILE_USER_AUTO_FACEBOOK_FRIENDS",
                getModel().getModelConfig().getSharingWithFbAutoFriendsDefault());
    }

    public boolean isFacebookLinked() {
        return Sp.get().getBoolean("com.talvario.drivewell.PROFILE_USER_HAS_FACEBOOK", false);
    }

    public String getFacebookToken() {
        return Sp.get().getString("com.talvario.drivewell.PROFILE_USER_FACEBOOK", null);
    }

    public void pullProfile(Delay delay, QueuedNetworkCallback<Profile> callback) {
        checkBusRegistered();
        // The delay argument is not passed on; the request goes straight to
        // userManager.getProfile. The observer saves each profile it receives before forwarding
        // it.
        userManager.getProfile(new TypeToken<Profile>(){}.getType(),
                new BusResponseObserver<Profile>("pullProfile", new Profile(), callback) {
                    @Override
                    public void onNext(Profile response) {
                        saveProfile(response);
                        super.onNext(response);
                    }
                });
    }

    @Deprecated
    public CustomerStatus getCustomerStatus() {
        return customerStatus;
    }

    public CustomerType getCustomerType() {
        return customerType;
    }

    public void requestPin(RequestPinRequest request, QueuedNetworkCallback<RequestPinResponse> callback) {
        checkBusRegistered();
        userManager.requestPin(request, new BusResponseObserver<RequestPinResponse>("requestPin",
                new RequestPinResponse(), callback));
    }

    public void authenticatePin(AuthPinRequest request, final QueuedNetworkCallback<AuthPinResponse<Profile>> callback) {
        checkBusRegistered();
        // A profile in the response is saved before forwarding. The success notification comes
        // separately, from the onAuthPinResponse subscriber.
        userManager.authenticatePin(request, new TypeToken<AuthPinResponse<Profile>>() {}.getType(),
                new BusResponseObserver<AuthPinResponse<Profile>>("authenticatePin",
                        new AuthPinResponse<Profile>(), callback) {
                    @Override
                    public void onNext(AuthPinResponse<Profile> response) {
                        if (response.profile != null) {
                            saveProfile(response.profile);
                        }
                        super.onNext(response);
                    }
                });
    }

    public int getDaysRemainingInTrial() {
        return userManager.getDaysRemainingInTrial();
    }

    public String getUserEmail() {
        return userManager.getUserEmail();
    }

    /**
     * Sends a new, empty RequestQuoteRequest and schedules it with Delay.NONE.
     */
    public void requestQuote(QueuedNetworkCallback<RequestQuoteResponse> callback) {
        checkBusRegistered();
        AppServerAsyncTask<RequestQuoteRequest, RequestQuoteResponse> task;
        task = new RequestQuoteTask(new RequestQuoteRequest(), callback, model);
        model.getTaskScheduler().runTask(task, Delay.NONE, callback);
    }

    private class RequestQuoteTask extends AppServerAsyncTask<RequestQuoteRequest, RequestQuoteResponse> {
        public RequestQuoteTask(RequestQuoteRequest params, QueuedNetworkCallback<RequestQuoteResponse> callback, Model model) {
            super(HttpMethod.POST, "/mobile/v3/request_quote", params,
                    new TypeToken<RequestQuoteRequest>(){}.getType(),
                    new TypeToken<RequestQuoteResponse>(){}.getType(), callback, "RequestQuoteTask", model);
        }
    }

    /**
     * Loads the stored profile on a worker thread and publishes it on the bus.
     */
    public void loadProfile() {
        loadProfile(null);
    }

    // runs on a worker thread
    class LoadProfileTask implements Runnable {
        public final Callback<Profile> callback;
        public LoadProfileTask(Callback<Profile> callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Reads the JSON written by saveProfile. A missing or unreadable entry yields null;
            // this is logged, nothing is posted, and the callback still receives null.
            final Profile PROFILE = (Profile) loadFromJson("AccountManager", "com.talvario.drivewell.PROFILE_JSON",
                    new TypeToken<Profile>() {
                    }.getType());
            if (PROFILE != null) {
                // A stored profile without an email is completed from userManager before it is
                // posted.
                if (PROFILE.email == null) {
                    PROFILE.email = getUserEmail();
                }
                // The bus post happens on this background thread, not the main thread.
                BusProvider.bus.post(PROFILE);
                CLog.v("AccountManager", "load profile end");
            } else {
                CLog.e("AccountManager", "LoadProfileTask null profile", null);
            }
            postCallback(callback, PROFILE);
        }
    }

    /**
     * Each call starts a new plain Thread instead of going through the task scheduler.
     */
    public void loadProfile(Callback<Profile> callback) {
        checkBusRegistered();
        CLog.v("AccountManager", "load profile");
        Thread thread = new Thread(new LoadProfileTask(callback));
        thread.start();
    }

    @Subscribe
    public void onAuthPinResponse(final AuthPinResponse<Profile> response) {
        CLog.v("AccountManager", "onAuthPinResponse " + response);
        if (response.isSuccess) {
            notifyAuthenticated(response);
        }
    }

    @Subscribe
    public void onRegisterResponse(RegisterResponse<Profile> response) {
        CLog.v("AccountManager", "onRegisterResponse " + response);
        if (response.isSuccess) {
            notifyAuthenticated(response);
        }
    }

    @Subscribe
    public void onGPSProviderChange(Device.GPSProviderChange event) {
        CLog.v("AccountManager", "onLocationProviderChange " + event);
        pushInitialLocationIfNecessary();
    }

    @Subscribe
    public void onNetlocProviderChange(Device.NetlocProviderChange event) {
        CLog.v("AccountManager", "onLocationProviderChange " + event);
        pushInitialLocationIfNecessary();
    }

    @Subscribe
    public void onAuthStateChange(AuthStateChange event) {
        CLog.v("AccountManager", "onAuthStateChange " + event);
        switch (event) {
            case AUTHENTICATED:
                pushInitialLocationIfNecessary();
                break;
            case DEREGISTERED:
                resetState();
                final DriveDetectorType ddt = DriveDetectorType.PHONE_ONLY;
                BusProvider.bus.post(ddt);
                break;
            default:
        }
    }

    /**
     * Does nothing when the model config disables sending the initial location, or when a previous
     * push already succeeded. Otherwise it starts FindLocationTask. AsyncTask.execute is meant to
     * run on the main thread, so callers are expected to be there.
     */
    public void pushInitialLocationIfNecessary() {
        boolean enabled = model.getModelConfig().isSendUsersInitialLocation();
        CLog.v("AccountManager", "pushInitialLocationIfNecessary enabled=" + enabled);
        if (!enabled) {
            return;
        }
        if (Sp.get().contains(PREF_PUSHED_INITIAL_LOCATION)) {
            CLog.v("AccountManager", "pushInitialLocationIfNecessary: already sent");
            return;
        }
        FindLocationTask task = new FindLocationTask();
        task.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        CLog.v("AccountManager", "onStart");
        if (model.isAuthenticated()) {
            pullProfile(Delay.OK, null);
            pushInitialLocationIfNecessary();
        }
    }

    /**
     * Static accessors that set or read the user summary and userManager through an explicit
     * manager reference; the setter returns the value it stored.
     */
    public static UserSummary setUserSummaryOf(AccountManager manager, UserSummary value) {
        manager.userSummary = value;
        return value;
    }

    public static UserManager getUserManager(AccountManager manager) {
        return manager.userManager;
    }

    public static UserSummary getUserSummaryOf(AccountManager manager) {
        return manager.userSummary;
    }
}
