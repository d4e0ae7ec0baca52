/*
 * Manages the signed-in user's identity, session and profile state for the SDK, keeping them in
 * shared preferences and optionally encrypting the user id and session id through the keystore
 * helper. Construction or `get` re-encrypts stored secrets, drops empty or undecryptable ids,
 * migrates the session id, then publishes the short user id on `userIdSubject`. The login,
 * register, profile and deauthorize methods post to server paths through the requester and wrap
 * the caller's observer so local state is saved before the caller's `onNext` runs. `setUserID` is
 * the single place that writes or clears the ids, emits the new short id and broadcasts the auth
 * change; `set` applies profile fields that gate drive detection.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talvario.sdk.crypto.KeystoreHelper;
import com.talvario.sdk.crypto.SecretsProvider;
import com.talvario.sdk.types.AppServerResponseObserver;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.CoreProfile;
import com.talvario.sdk.types.DeauthorizeDeviceRequest;
import com.talvario.sdk.types.DeauthorizeDeviceResponse;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.LoginRegisterResponse;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.RefreshSessionRequest;
import com.talvario.sdk.types.RefreshSessionResponse;
import com.talvario.sdk.types.RegisterResponse;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.types.RequestPinResponse;
import com.talvario.sdk.types.ServiceConfiguration;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TimeZoneUtils;

import app.helpers.Helpers;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.Observer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Shared per process through `get`. Most state-changing methods synchronize on this instance so
 * id, session and profile writes do not interleave.
 */
public class UserManager {

    public static final String PUBLIC_USER_ID_KEY = "short_user_id";
    private static final String TAG = "UserManager";
    private static final String INTERNAL_USER_ID_KEY = "user_id";
    private static final String INTERNAL_ENCRYPTED_USER_ID_KEY = "encrypted_user_id";
    private static final String INTERNAL_SESSION_ID_KEY = "session_id";
    private static final String INTERNAL_ENCRYPTED_SESSION_ID_KEY = "encrypted_session_id";
    private static final String START_RECORDING_DATE_KEY = "START_RECORDING_DATE_KEY";
    private static final String START_RECORDING_DATE_LOGGED_KEY = "START_RECORDING_DATE_LOGGED_KEY";
    private static final String PROFILE_EXPIRATION_TS = "com.talvario.drivewell.PROFILE_EXPIRATION_TS";
    private static final String EXPIRATION_DATE_LOGGED_KEY = "EXPIRATION_DATE_LOGGED";
    private static final String PROFILE_USER_EMAIL_KEY = "com.talvario.drivewell.PROFILE_USER_EMAIL_KEY";
    private static final String PREF_FLEET_USER_KEY = "enable_off_duty_schedule";
    private static final String ACTION_RECORDING_SCHEDULE_START_STOP =
            "com.talvario.fleet.action.ACTION_RECORDING_SCHEDULE_START_STOP";
    private static final String EXTRA_RECORDING_SCHEDULE_START_STOP =
            "com.talvario.fleet.extra.EXTRA_RECORDING_SCHEDULE_START_STOP";
    private static final String ACTION_USER_AUTH_CHANGE = "com.talvario.action.ACTION_USER_AUTH_CHANGE";
    private static final String EXTRA_SHORT_USER_ID = "com.talvario.extra.EXTRA_SHORT_USER_ID";
    private static final String SESSION_PATH = "/mobile/v3/refresh_session";
    private static final String LOGIN_STEP_1_PATH = "/mobile/v3/login_step1";
    private static final String LOGIN_STEP_2_PATH = "/mobile/v3/login_step2";
    private static final String REGISTER_PATH = "/mobile/v3/register";
    private static final String PREREGISTER_PATH = "/mobile/v3/preregister";
    private static final String GET_PROFILE_PATH = "/mobile/v3/get_profile";
    private static final String UPDATE_PROFILE_PATH = "/mobile/v3/update_profile";
    private static final String DEAUTHORIZE_DEVICE_PATH = "/mobile/v3/deauthorize_device";

    /**
     * Holds the application context when built by `get`, so broadcasts sent from here do not keep
     * an activity alive.
     */
    public final Context context;
    public final SharedPreferences prefs;
    public final InternalConfiguration internalConfiguration;
    public final SecretsProvider secretsProvider;
    public final KeystoreHelper keystore;
    public final PassThruRequester requester;
    /**
     * Emits the current short user id, with 0 meaning signed out. It has no value until the
     * constructor finishes, which `setUserID` relies on to tell "never set" apart from 0.
     */
    public final BehaviorSubject<Long> userIdSubject = BehaviorSubject.create();

    public final Configuration configuration;
    public static UserManager instance;

    /**
     * True from the start of a session refresh post until its observer's `onError` or `onComplete`
     * runs. Read and written only while holding this instance's lock.
     */
    public boolean sessionRefreshInProgress = false;

    public UserManager(final Context context, final SharedPreferences prefs, final Configuration configuration,
                        final InternalConfiguration internalConfiguration, final SecretsProvider secretsProvider,
                        final KeystoreHelper keystore, final PassThruRequester requester) {
        this.context = context;
        this.prefs = prefs;
        this.configuration = configuration;
        this.internalConfiguration = internalConfiguration;
        this.secretsProvider = secretsProvider;
        this.requester = requester;

        // With no keystore, the encrypted keys are left as they are; `initializeUserSecret` later
        // logs the user out if only an encrypted id exists.
        if (keystore != null) {
            this.keystore = keystore;
            String sessionId = prefs.getString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, null);
            String userId = prefs.getString(INTERNAL_ENCRYPTED_USER_ID_KEY, null);
            // do encrypt/decrypt cycle to absolutely ensure this will not be a problem when needed
            try {
                // One editor is used for both values, and `apply` comes last. If either decrypt or
                // encrypt throws, nothing is written and the old ciphertexts stay in place.
                SharedPreferences.Editor editor = this.prefs.edit();
                if (sessionId != null && !sessionId.isEmpty()) {
                    String encrypted = this.keystore.encryptString(this.keystore.decryptString(sessionId));
                    editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encrypted);
                }
                if (userId != null && !userId.isEmpty()) {
                    String encrypted = this.keystore.encryptString(this.keystore.decryptString(userId));
                    editor.putString(INTERNAL_ENCRYPTED_USER_ID_KEY, encrypted);
                }
                editor.apply();
            }
            catch (Exception e) {
                CLog.w(TAG, "Failed to reencrypt encrypted user information");
            }
        } else {
            this.keystore = null;
        }

        // remove INTERNAL_USER_ID_KEY if it's zero length
        String encodedUserId = prefs.getString(INTERNAL_USER_ID_KEY, null);
        // Only non-null values reach the emptiness check, so a missing key is left alone.
        if (encodedUserId != null  && (encodedUserId.isEmpty() || encodedUserId.equals(""))) {
            CLog.w(TAG, "Clearing empty user id");
            prefs.edit().remove(INTERNAL_USER_ID_KEY).apply();
        }
        // Log the user out if the stored user secret is missing or cannot be decrypted.
        initializeUserSecret();

        // Migrate session ID to INTERNAL_ENCRYPTED_SESSION_ID_KEY if user secret is still in place.
        // Set user secret as session ID if neither is found.
        initializeSessionId();

        // Publishes 0 when no short id is stored, so subscribers and `getUserID` always find a
        // value after construction.
        userIdSubject.onNext(this.prefs.getLong(PUBLIC_USER_ID_KEY, 0));
    }

    /**
     * Lazily builds the singleton under the class lock, so concurrent first calls create only one
     * instance.
     */
    public static synchronized UserManager get(final Context context) {
        if (instance == null) {
            SharedPreferences sharedPreferences = Sp.get(context);
            Configuration configuration = AppConfiguration.getConfiguration(context);
            InternalConfiguration internalConfiguration = InternalConfiguration.get(context);
            SdkSecretsProvider secretsProvider = new SdkSecretsProvider(context);
            KeystoreHelper keystore = null;
            // The keystore is used only when the "enable_keystore" preference is true, falling
            // back to the app default; otherwise `keystore` stays null.
            if (sharedPreferences.getBoolean("enable_keystore",
                    AppConfiguration.PREF_ENABLE_KEYSTORE_DEFAULT.booleanValue())) {
                keystore = KeystoreHelper.getInstance(context);
            }
            instance = new UserManager(context.getApplicationContext(), Sp.get(context), configuration,
                                       internalConfiguration, secretsProvider, keystore,
                                       PassThruRequester.get(context));
        }
        return instance;
    }

    /**
     * A null flag leaves the detector unchanged. The external detector types are never overridden;
     * any other type becomes TAG for tag users and PHONE_ONLY otherwise.
     */
    public void changeDriveDetectorIfNecessary(Boolean tagUser) {
        if (tagUser == null) {
            return;
        }
        if (configuration.getActiveDriveDetector() != DriveDetectorType.EXTERNAL_WITH_TAG &&
                configuration.getActiveDriveDetector() != DriveDetectorType.EXTERNAL_ONLY) {
            if (tagUser) {
                configuration.setActiveDriveDetector(DriveDetectorType.TAG);
            } else {
                configuration.setActiveDriveDetector(DriveDetectorType.PHONE_ONLY);
            }
        }
    }

    /**
     * Does nothing when the configuration already reports the requested value. Otherwise it stores
     * the preference and sends an explicit broadcast to `FleetScheduleReceiver` carrying the new
     * on/off value.
     */
    private void setFleetUser(boolean enable) {
        boolean currentValue = configuration.isFleetUser();
        if (currentValue == enable) {
            return;
        }
        CLog.i(TAG, "setFleetUser " + enable);
        prefs.edit().putBoolean(PREF_FLEET_USER_KEY, enable).apply();

        Intent intent = new Intent(context, FleetScheduleReceiver.class);
        intent.setAction(ACTION_RECORDING_SCHEDULE_START_STOP);
        intent.putExtra(EXTRA_RECORDING_SCHEDULE_START_STOP, enable);
        context.sendBroadcast(intent);
    }

    /**
     * A static setter used by the refresh observer to reset the flag. It returns the value it
     * stored.
     */
    public static boolean setSessionRefreshInProgress(UserManager userManager, boolean inProgress) {
        userManager.sessionRefreshInProgress = inProgress;
        return inProgress;
    }

    /**
     * Starts at most one refresh at a time. A blank auth code or a refresh already running makes
     * the call return after logging, with no request sent.
     */
    public synchronized void refreshSessionId(String authCode,
                                              io.reactivex.observers.DisposableObserver<RefreshSessionResponse> responseCallback) {
        if (authCode == null || authCode.trim().length() == 0) {
            if (responseCallback != null) {
                // a non-null callback is not supported
                throw null;
            }
            CLog.w(TAG, "authCode null or invalid format");
            return;
        }

        // The method lock is already held, so taking it again here is reentrant. The check of the
        // flag and the setting of it happen under one lock, so two callers cannot both pass.
        synchronized (this) {
            if (sessionRefreshInProgress) {
                if (responseCallback != null) {
                    // a non-null callback is not supported
                    throw null;
                }
                CLog.w(TAG, "Concurrent calls to refreshSessionId detected");
                return;
            }
            sessionRefreshInProgress = true;
        }

        Observer credentialRefresher = new Observer<RefreshSessionResponse> () {

            @Override
            public void onSubscribe(Disposable b) {
            }

            @Override
            public void onNext(RefreshSessionResponse refreshSessionResponse) {
                // Stores the new session id, which `setSessionId` encrypts when it can; a null id
                // is ignored there.
                setSessionId(refreshSessionResponse.sessionId);
            }

            @Override
            public void onError(Throwable e) {
                synchronized (UserManager.this) {
                    // Clearing the flag on both error and completion lets the next
                    // `refreshSessionId` call go ahead.
                    setSessionRefreshInProgress(UserManager.this, false);
                }
            }

            @Override
            public void onComplete() {
                synchronized (UserManager.this) {
                    setSessionRefreshInProgress(UserManager.this, false);
                }
            };
        };

        RefreshSessionRequest sessionRequest = new RefreshSessionRequest(authCode);
        // The raw `Observer` built above is passed as the response observer.
        requester.post(SESSION_PATH, null, sessionRequest, RefreshSessionRequest.class, null, null,
                RefreshSessionResponse.class, credentialRefresher, false);
    }

    public void subscribe(Observer<Long> shortUserIdObserver) {
        // Delivers `userIdSubject` through the shared helper. Because the subject is a
        // BehaviorSubject, a new subscriber gets the current short id first.
        Helpers.subscribeOnMain(userIdSubject, shortUserIdObserver);
    }

    public long getUserID() {
        return userIdSubject.getValue();
    }

    /**
     * A missing profile passes 0 as the short id. With a non-empty `userID` that makes `setUserID`
     * throw, so the ids are stored before the profile is applied.
     */
    private void applyLoginResponse(LoginRegisterResponse loginResponse) {
        setUserID(loginResponse.userID,
                loginResponse.profile != null ? loginResponse.profile.shortUserId : 0,
                loginResponse.sessionId);

        if (loginResponse.profile != null) {
            set(loginResponse.profile);
        } else {
            CLog.e(TAG, "Auth returned null profile", null);
        }
    }

    /**
     * Saves the email before posting, so it is kept even when the request fails.
     */
    public void requestPin(RequestPinRequest req, Observer<RequestPinResponse> observer) {
        if (req.email != null) {
            saveUserEmail(req.email);
        }
        requester.post(LOGIN_STEP_1_PATH, null, req, RequestPinRequest.class,
                null, null, RequestPinResponse.class, observer, null);
    }

    public void authenticatePin(AuthPinRequest req, Observer<AuthPinResponse<CoreProfile>> observer) {
        // The anonymous TypeToken subclass keeps the generic argument, so the response is read as
        // `AuthPinResponse<CoreProfile>` and not a raw type.
        authenticatePin(req, new com.google.gson.reflect.TypeToken<AuthPinResponse<CoreProfile>>(){}.getType(), observer);
    }

    public <T extends CoreProfile> void authenticatePin(AuthPinRequest req,
                                                        Type responseType,
                                                        Observer<AuthPinResponse<T>> observer) {
        requester
                .post(LOGIN_STEP_2_PATH, null, req, AuthPinRequest.class,
                        null, null, responseType,
                        new AppServerResponseObserver<AuthPinResponse<T>>(observer) {
                            @Override
                            public void onNext(AuthPinResponse<T> authPinResponse) {
                                // Saves ids, session and profile before the caller's observer sees
                                // the response, so the caller can rely on `isAuthenticated` and
                                // `getUserID` in its `onNext`.
                                handleLoginResponse(UserManager.this, authPinResponse);
                                super.onNext(authPinResponse);
                            }
                        }, null);
    }

    public void register(CoreProfile profile, Observer<RegisterResponse<CoreProfile>> observer) {
        // Saves the email from the submitted profile before the request is sent, whatever the
        // outcome.
        saveUserEmail(profile.email);
        register(CoreProfile.class, profile, new com.google.gson.reflect.TypeToken<RegisterResponse<CoreProfile>>(){}.getType(),
                observer);
    }

    public <T extends CoreProfile> void register(Type requestType,
                                                 T profile,
                                                 Type responseType,
                                                 Observer<RegisterResponse<T>> observer) {
        requester.post(REGISTER_PATH, null, profile,
                requestType, null, null,
                responseType,
                new AppServerResponseObserver<RegisterResponse<T>>(observer) {
                    @Override
                    public void onNext(RegisterResponse<T> registerResponse) {
                        // Registration follows the same path as PIN login: the ids and profile are
                        // stored first, then the caller is notified.
                        handleLoginResponse(UserManager.this, registerResponse);
                        super.onNext(registerResponse);
                    }
                }, null);
    }

    public void preregister(CoreProfile profile, Observer<PreregisterResponse<CoreProfile>> observer) {
        preregister(CoreProfile.class, profile,
                new com.google.gson.reflect.TypeToken<PreregisterResponse<CoreProfile>>(){}.getType(),
                observer);
    }

    /**
     * Unlike `register`, a preregister response only applies its profile and sets no user id or
     * session.
     */
    public <T extends CoreProfile> void preregister(Type requestType,
                                                    T profile,
                                                    Type responseType,
                                                    Observer<PreregisterResponse<T>> observer) {
        requester.post(PREREGISTER_PATH, null, profile,
                requestType, null, null,
                responseType,
                new AppServerResponseObserver<PreregisterResponse<T>>(observer) {
                    @Override
                    public void onNext(PreregisterResponse<T> preregisterResponse) {
                        if (preregisterResponse.profile != null) {
                            set(preregisterResponse.profile);
                        }
                        super.onNext(preregisterResponse);
                    }
                }, null);
    }

    public void getProfile(Observer<CoreProfile> observer) {
        getProfile(CoreProfile.class, observer);
    }

    public <T extends CoreProfile> void getProfile(Type responseType,
                                                   final Observer<T> observer) {
        requester.get(GET_PROFILE_PATH, null, null, null,
                responseType,
                new AppServerResponseObserver<T>(observer) {
                    @Override
                    public void onNext(T updatedProfile) {
                        set(updatedProfile);
                        // `set` has already stored any email in the response, so this returns
                        // either that email or, when the response carried none, the one stored
                        // earlier.
                        updatedProfile.email = getUserEmail();
                        super.onNext(updatedProfile);
                    }
                }, null);
    }

    public void setProfile(CoreProfile profile, Observer<CoreProfile> observer) {
        setProfile(CoreProfile.class, profile, CoreProfile.class, observer);
    }


    /**
     * The caller's `observer` is passed to the wrapping observer, so it receives the server
     * response after local state is updated.
     */
    public <T extends CoreProfile> void setProfile(Type requestType,
                                                   final T profile,
                                                   Type responseType,
                                                   final Observer<T> observer) {
        requester.post(UPDATE_PROFILE_PATH, null, profile,
                requestType, null, null,
                responseType,
                new AppServerResponseObserver<T>(observer) {
                    @Override
                    public void onNext(T updatedProfile) {
                        set(updatedProfile);
                        // Stores the email from the request profile, not from the response; a null
                        // email in the request deletes the stored one.
                        storeUserEmail(UserManager.this, profile.email);
                        super.onNext(updatedProfile);
                    }
                }, null);
    }

    /**
     * Wipes local state only when the server accepts the request or answers with a 4xx client
     * error. For example, a 401 clears the device, while a 503 or a connection failure keeps the
     * user signed in so the call can be retried.
     */
    public void deauthorize(final Observer<DeauthorizeDeviceResponse> observer) {
        // cleanup the shared preferences and config afterward
        DeauthorizeDeviceRequest request = new DeauthorizeDeviceRequest(
                configuration.getDeviceID());
        requester.post(DEAUTHORIZE_DEVICE_PATH, null, request,
                DeauthorizeDeviceRequest.class,
                null, null, DeauthorizeDeviceResponse.class,
                new AppServerResponseObserver<DeauthorizeDeviceResponse>(observer) {

                    @Override
                    public void onNext(DeauthorizeDeviceResponse deauthorizeDeviceResponse) {
                        CLog.i(TAG, "User deauthorized with server");
                        // deauthorize with the server worked
                        deauthorizeLocal();
                        super.onNext(deauthorizeDeviceResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof NetworkException) {
                            NetworkException ne = (NetworkException) e;
                            int httpCode = ne.httpCode;
                            CLog.w(TAG, "deauthorize returned httpCode " + httpCode);
                            if (httpCode >= 400 && httpCode < 500) {
                                // client errors still deauthorize locally
                                deauthorizeLocal();
                            }
                        } else {
                            String message = e.getMessage();
                            CLog.w(TAG, "deauthorize exception " + message);
                        }
                        // The caller is told of the error even when the local wipe has already
                        // run.
                        super.onError(e);
                    }
                }, null);
    }

    /**
     * Clears the HTTP cache, all preferences and the configuration, then signs the user out
     * through `setUserID`. A failure to clear the cache is logged and does not stop the rest.
     */
    public synchronized void deauthorizeLocal() {
        try {
            requester.clearHttpCache();
        } catch (Exception ex) {
            CLog.e(TAG, "deauthorize: failed to clear PassThru HTTP cache", ex);
        }

        // capture current values before the config is reinitialized
        ServiceConfiguration serviceConfiguration = new ServiceConfiguration() {
            // These field initializers run when the anonymous object is created, which is before
            // the preferences are cleared and the configuration reinitialized, so the API key,
            // endpoint, mode and components survive the wipe.
            public final String apiKey = getConfiguration(UserManager.this).getApiKey();
            public final String endpoint = getConfiguration(UserManager.this).getEndpoint();
            public final boolean releaseMode = getConfiguration(UserManager.this).isReleaseMode();
            public final ComponentName tripRecordingService = getInternalConfiguration(UserManager.this)
                    .getComponentName(AppConfiguration.COMPONENT_NAME_FOR_TRIP_RECORDING_SERVICE);
            public final ComponentName anomalyReceiver = getInternalConfiguration(UserManager.this)
                    .getComponentName(AppConfiguration.COMPONENT_NAME_FOR_ANOMALY_RECEIVER);

            @Override
            public String getCmtApiKey() {
                return apiKey;
            }

            @Override
            public String getEndpoint() {
                return endpoint;
            }

            @Override
            public boolean isReleaseMode() {
                return releaseMode;
            }

            @Override
            public ComponentName getTripRecordingService() {
                return tripRecordingService;
            }

            @Override
            public ComponentName getAnomalyReceiver() {
                return anomalyReceiver;
            }
        };

        // obliterate shared prefs
        SharedPreferences.Editor edit = prefs.edit();
        // `clear` removes every key in this preferences file, including the ids, the session,
        // profile dates, email and the fleet flag.
        edit.clear();
        edit.apply();
        CLog.i(TAG, "deauthorize: shared preferences cleared");

        // obliterate config
        configuration.reinitialize();
        // Restores the saved service settings on the freshly reinitialized configuration.
        configuration.customizeService(serviceConfiguration);
        CLog.i(TAG, "deauthorize: config reinitialized");

        // clear the userId
        setUserID(null, 0, null);

        CLog.i(TAG, "deauthorize: service cleared");
    }

    public synchronized boolean isAuthenticated() {
        // Counts the user as signed in if either a short id is published or the secrets provider
        // still returns a user secret.
        return  getUserID() != 0 || secretsProvider.getUserSecret() != null;
    }

    /**
     * Stores a profile from any server response and reports when its dates change. Date fields
     * that are null leave stored values alone, except the expiration date, whose absence removes
     * the stored timestamp.
     */
    public synchronized void set(CoreProfile profile) {
        boolean hasChange = false;
        SharedPreferences sp = Sp.get();
        SharedPreferences.Editor edit = sp.edit();

        // only store the short user id if a user secret exists
        if (!sp.contains(PUBLIC_USER_ID_KEY) && secretsProvider.getUserSecret() != null) {
            edit.putLong(PUBLIC_USER_ID_KEY, profile.shortUserId);
        }

        // check for change to startRecordingDate
        Date startRecordingDate = profile.startRecordingDate;
        if (startRecordingDate != null) {
            long sdMillis = startRecordingDate.getTime();
            // -1 stands for "never stored", so the first non-null date always counts as a change.
            long prevSdMillis = prefs.getLong(START_RECORDING_DATE_KEY, -1);
            if (sdMillis != prevSdMillis) {
                // startRecordingDate has changed
                hasChange = true;
                edit.putLong(START_RECORDING_DATE_KEY, sdMillis);
            }
        }

        // check for change to expirationDate
        Date expirationDate = profile.expirationDate;
        if (expirationDate != null) {
            long expMillis = expirationDate.getTime();
            long prevExpMillis = prefs.getLong(PROFILE_EXPIRATION_TS, -1);
            if (expMillis != prevExpMillis) {
                // expirationDate has changed
                hasChange = true;
                edit.putLong(PROFILE_EXPIRATION_TS, expMillis);
            }
        } else if (prefs.getLong(PROFILE_EXPIRATION_TS, -1) != -1) {
            // expirationDate has been removed
            hasChange = true;
            CLog.i(TAG, "Expiration date removed for user");
            edit.remove(PROFILE_EXPIRATION_TS);
        }

        if (hasChange) {
            CLog.i(TAG, "startRecordingDate=" + profile.startRecordingDate + " expirationDate=" + profile.expirationDate);
            // Dropping both "logged" flags makes the next date checks log their state again for
            // the new dates.
            edit.remove(START_RECORDING_DATE_LOGGED_KEY);
            edit.remove(EXPIRATION_DATE_LOGGED_KEY);
        }

        if (profile.email != null) {
            saveUserEmail(profile.email);
        }

        // The detector and fleet updates below run after the profile values are written.
        edit.apply();

        changeDriveDetectorIfNecessary(profile.tagUser);

        // A missing schedule flag counts as not a fleet user.
        if (profile.getDriveRecordingSchedule != null) {
            setFleetUser(profile.getDriveRecordingSchedule);
        } else {
            setFleetUser(false);
        }
    }

    /**
     * All three gates must pass: the user is inside the trial window and past the start date, and
     * both the server and the client allow detection.
     */
    public boolean isDriveDetectionActive() {
        if (!isUserActive()) { return false; }
        if (!configuration.isDriveDetectionAllowedByServer()) {return false; }
        if (!configuration.isDriveDetectionAllowedByClient()) {return false;}
        return true;
    }

    /**
     *
     * @return days until expiration (zero or negative once expired), Integer.MAX_VALUE if none is set
     */
   public int getDaysRemainingInTrial() {
        int numDays;
        // 0 means no expiration is stored. The division by a day in milliseconds is rounded up, so
        // 36 hours left gives 2, and 12 hours past expiry gives -0.5, which rounds to 0.
        long expirationDateTS = prefs.getLong(PROFILE_EXPIRATION_TS, 0);
        if (expirationDateTS != 0) {
            long millisRemaining = expirationDateTS - new Date().getTime();
            numDays = (int) Math.ceil(millisRemaining / (8.64e+7 /*one day*/));
        } else {
            numDays = Integer.MAX_VALUE;
        }
        // 0 does not count as reached here, though `isUserActive` still treats 0 as inactive
        // because it requires more than 0.
        boolean trialReached = numDays < 0;
        // The default passed to `getBoolean` is the opposite of the current state, so the first
        // check logs once. After that it logs only when the state flips or after `set` clears the
        // flag.
        if (prefs.contains(PROFILE_EXPIRATION_TS) &&
                prefs.getBoolean(EXPIRATION_DATE_LOGGED_KEY, !trialReached)
                        != trialReached) {
            Date expirationDate = new Date(expirationDateTS);
            CLog.i(TAG, "User expiration_date has " +
                    (trialReached ? "passed" : "not passed") +
                    ". expiration_date is set to " +
                    TimeZoneUtils.ISO_8610_DateFormat.format(expirationDate));
            prefs.edit().putBoolean(EXPIRATION_DATE_LOGGED_KEY, trialReached).apply();
        }

        return numDays;
    }

    public boolean isAfterStartRecordingDate() {
        long recordingDate = prefs.getLong(START_RECORDING_DATE_KEY, 0);  // may be 0 if not specified
        // A missing or non-positive start date counts as already passed. For example, a start date
        // one hour in the future gives false until that time.
        boolean afterStartRecordingDate = recordingDate <= 0 || recordingDate < System.currentTimeMillis();
        // Same log-once scheme as the expiration check: the default is the opposite of the current
        // state, and the stored flag records what was last logged.
        if (prefs.contains(START_RECORDING_DATE_KEY) &&
                prefs.getBoolean(START_RECORDING_DATE_LOGGED_KEY, !afterStartRecordingDate)
                        != afterStartRecordingDate) {
            Date startDate = new Date(recordingDate);
            CLog.i(TAG, "User start_recording_date has " +
                    (afterStartRecordingDate ? "passed" : "not passed") +
                    ". start_recording_date is set to " +
                    TimeZoneUtils.ISO_8610_DateFormat.format(startDate));
            prefs.edit().putBoolean(START_RECORDING_DATE_LOGGED_KEY, afterStartRecordingDate).apply();
        }

        return afterStartRecordingDate;
    }

    public boolean isUserActive() {
        // Both checks run each time, so each may write its "logged" flag on this call.
        return getDaysRemainingInTrial() > 0 && isAfterStartRecordingDate();
    }

    /**
     *
     * @return the stored user email, or null if none is stored
     */
    public String getUserEmail() {
        SharedPreferences sharedPreferences = Sp.get();
        return sharedPreferences.getString(PROFILE_USER_EMAIL_KEY, null);
    }

    public static Configuration getConfiguration(UserManager userManager) {
        return userManager.configuration;
    }

    public static InternalConfiguration getInternalConfiguration(UserManager userManager) {
        return userManager.internalConfiguration;
    }

    public SecretsProvider getSecretsProvider() {
        return secretsProvider;
    }

    @SuppressLint("NewApi")
    public synchronized void setUserID(String userId, long shortUserId, String unencryptedSessionId) {
        // Before the constructor publishes a value, the previous id is taken as -1, so a sign-out
        // requested during construction is never skipped as unchanged.
        long previousShortUserId = userIdSubject.getValue() == null ? -1 : getUserID();
        String previousUserId = secretsProvider.getUserSecret();

        // Returns early only when both the short id and the user id match the current ones. A
        // changed session id alone therefore stores nothing here.
        if (shortUserId == previousShortUserId &&
                ((userId == null && previousUserId == null) || (userId != null && userId.equals(previousUserId)))) {
            // nothing to change
            return;
        }

        boolean storedInKeystore = false;
        // An empty `userId` is handled like null and clears all user and session data.
        if (userId != null && !userId.isEmpty()) {
            if (shortUserId == 0) {
                throw new CmtRuntimeException("shortUserId cannot be 0 when setting non-null userId");
            }
            if (unencryptedSessionId == null) {
                throw new CmtRuntimeException("sessionId cannot be null when setting non-null userId");
            }

            SharedPreferences.Editor editor = prefs.edit();
            // When the keystore write works, the plain-text keys are removed. When there is no
            // keystore, or encryption throws, the values are stored in plain text and the
            // encrypted keys are removed, so only one form of each value is kept.
            if (keystore != null) {
                try {
                    String encryptedUserId = keystore.encryptString(userId);
                    prefs.edit().putString(INTERNAL_ENCRYPTED_USER_ID_KEY, encryptedUserId).apply();
                    String encryptedSessionId = keystore.encryptString(unencryptedSessionId);
                    editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encryptedSessionId);
                    editor.remove(INTERNAL_SESSION_ID_KEY);
                    editor.remove(INTERNAL_USER_ID_KEY);
                    storedInKeystore = true;
                } catch (Exception e) {
                    CLog.e(TAG, "setUserID: Failed to store userId and sessionId in keychain", e);
                }
            }
            if (!storedInKeystore) {
                editor.putString(INTERNAL_USER_ID_KEY, userId);
                editor.putString(INTERNAL_SESSION_ID_KEY, unencryptedSessionId);
                editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
                editor.remove(INTERNAL_ENCRYPTED_USER_ID_KEY);
            }
            // The short id is written in both storage modes.
            editor.putLong(PUBLIC_USER_ID_KEY, shortUserId);
            editor.apply();
        } else {
            // Note: removes all user & session data
            shortUserId = 0;
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(INTERNAL_USER_ID_KEY);
            editor.remove(PUBLIC_USER_ID_KEY);
            editor.remove(INTERNAL_ENCRYPTED_USER_ID_KEY);
            editor.remove(INTERNAL_SESSION_ID_KEY);
            editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
            editor.apply();
        }

        // The log shows only a shortened session id, and reports a user as authenticated when the
        // short id is positive.
        String debugTag = storedInKeystore ? "keystore" : "SP";
        CLog.i(TAG, "setUserId " + shortUserId + " " + debugTag + " " +
                "sessionId=" + StringUtils.getShortenedString(unencryptedSessionId, 4) +
                " isAuth=" + (shortUserId > 0));
        // persist the userId change.. if any
        userIdSubject.onNext(shortUserId);

        // notify interested parties about login state change
        Intent intent = new Intent(context, AuthReceiver.class);
        // The broadcast is explicit to `AuthReceiver` and carries the new short id, 0 on sign-out.
        intent.setAction(ACTION_USER_AUTH_CHANGE);
        intent.putExtra(EXTRA_SHORT_USER_ID, shortUserId);
        context.sendBroadcast(intent);
    }

    @SuppressLint("NewApi")
    private void initializeUserSecret() {
        // A plain-text user id is taken as valid. An encrypted id is kept only if it decrypts; an
        // encrypted id with no keystore, or a short id with no user id at all, logs the user out.
        String userId = prefs.getString(INTERNAL_USER_ID_KEY, null);
        String encryptedUserId = prefs.getString(INTERNAL_ENCRYPTED_USER_ID_KEY, null);
        if (userId != null) {
            // No action needed
        } else if (encryptedUserId != null) {
            if (keystore != null) {
                try {
                    // verify the stored user id can be decrypted
                    keystore.decryptString(encryptedUserId);
                } catch (Exception e) {
                    CLog.e(TAG, "initializeUserSecret: failed. Logging out user.", e);
                    setUserID(null, 0, null);
                }
            } else {
                CLog.e(TAG, "initializeUserSecret: keystore not enabled, but only possible " +
                        "user_id is encrypted. Logging out user.", null);
                setUserID(null, 0, null);
            }
        } else if (prefs.getLong(PUBLIC_USER_ID_KEY, 0) != 0) {
            CLog.e(TAG, "initializeUserSecret: short user id found, but neither user " +
                    "secret found. Logging out user.", null);
            setUserID(null, 0, null);
        }
    }

    private void initializeSessionId() {
        // When a user secret exists, a missing session id is seeded from that secret, and a
        // plain-text session id is moved to encrypted storage. With no user secret, any stored
        // session id is deleted.
        String userId = secretsProvider.getUserSecret();
        final String sessionId = prefs.getString(INTERNAL_SESSION_ID_KEY, null);
        final String encryptedSessionId = prefs.getString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, null);
        if (userId != null) {
            if (sessionId == null && encryptedSessionId == null) {
                CLog.w(TAG, "Initializing sessionId from userSecret");
                setSessionId(userId);
            } else if (sessionId != null && encryptedSessionId == null) {
                // Only valid sessionId is in plain text
                try {
                    // Any exception here, including failed encryption, leaves the plain-text
                    // session id in place and only logs a warning.
                    String encrypted = keystore.encryptString(sessionId);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encrypted);
                    editor.remove(INTERNAL_SESSION_ID_KEY);
                    editor.apply();
                    CLog.i(TAG, "Upgraded sessionId to use encryption " +
                            StringUtils.getShortenedString(sessionId, 4) +
                            "->" + StringUtils.getShortenedString(encrypted, 4));
                } catch (Exception e) {
                    Helpers.logWarning("Failed to upgrade sessionId to use encryption ", e, TAG);
                }
            }  // if encryptedSessionId not null, then we are good
        } else {
            // Not authenticated at all, remove sessionId strings
            if (sessionId != null) {
                prefs.edit().remove(INTERNAL_SESSION_ID_KEY).apply();
                CLog.w(TAG, "Removed INTERNAL_SESSION_ID_KEY");
            }
            if (encryptedSessionId != null) {
                prefs.edit().remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY).apply();
                CLog.w(TAG, "Removed INTERNAL_ENCRYPTED_SESSION_ID_KEY");
            }
        }
    }

    /**
     * Ignores null and a value equal to the current session id. Otherwise it stores the new value
     * encrypted when it can and falls back to plain text if encryption throws, removing the other
     * form either way.
     */
    public void setSessionId(String unencryptedSessionId) {
        if (unencryptedSessionId == null) {
            CLog.w(TAG, "setSessionId: ignoring null unencryptedSessionId");
            return;
        }
        String currentSessionId = secretsProvider.getSessionId();
        if (unencryptedSessionId.equals(currentSessionId)) {
            CLog.di(TAG, "setSessionId", "unchanged " + StringUtils.getShortenedString(unencryptedSessionId, 4));
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        try {
            String encrypted = keystore.encryptString(unencryptedSessionId);
            editor.putString(INTERNAL_ENCRYPTED_SESSION_ID_KEY, encrypted);
            editor.remove(INTERNAL_SESSION_ID_KEY);
        } catch (Exception e) {
            CLog.w(TAG, "Failed to encrypt sessionId with Keystore " + e);
            editor.putString(INTERNAL_SESSION_ID_KEY, unencryptedSessionId);
            editor.remove(INTERNAL_ENCRYPTED_SESSION_ID_KEY);
        }
        editor.apply();
        // Both ids are shortened to four characters for the log, so the full session id is never
        // logged.
        CLog.i(TAG, "setSessionId", "changed " + StringUtils.getShortenedString(currentSessionId, 4) + "->" +
                StringUtils.getShortenedString(unencryptedSessionId, 4));
    }

    /**
     * A null email deletes the stored email rather than storing null.
     */
    private void saveUserEmail(String email) {
        if (email == null) {
            Sp.deleteSharedPreference(PROFILE_USER_EMAIL_KEY, TAG);
        } else {
            Sp.putSharedPreference(PROFILE_USER_EMAIL_KEY, email, TAG);
        }
    }

    /**
     * Static entry point used by the response observers to store login or register results through
     * the private `applyLoginResponse`.
     */
    public static void handleLoginResponse(UserManager userManager,
                                            LoginRegisterResponse loginRegisterResponse) {
        userManager.applyLoginResponse(loginRegisterResponse);
    }

    /**
     * Static entry point to the private `saveUserEmail`, so null clears the stored email.
     */
    public static void storeUserEmail(UserManager userManager, String email) {
        userManager.saveUserEmail(email);
    }
}
