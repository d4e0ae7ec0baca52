/*
 * Base activity that swaps screens into one container, naming each back-stack entry by its
 * fragment tag. Navigation by tag either pops to an existing entry, selects a tab inside
 * TabFragment, or pushes a new fragment from the subclass factory. On resume, an empty back stack
 * leads to a first screen chosen from authentication state and any warp target read from the
 * intent. A Play services client connects between onStart and onStop. A daemon worker renders
 * route thumbnails on a hidden lite-mode map, caches them by drive id and reports to RxJava
 * observers.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.collection.LruCache;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;
import com.google.android.gms.maps.CameraUpdateFactory;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.NotificationHelper;
import com.talvario.sdk.UserManager;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.DateTimePosition;
import com.talvario.sdk.types.LatLng;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.util.CMTUncaughtExceptionHandler;
import com.talvario.sdk.util.Sp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.squareup.otto.Subscribe;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.reactivex.Observer;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// main activity which manages the menu and the various tabs
public abstract class TabActivity
extends AppModelActivity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG               = "TabActivity";
    /**
     * Fragment tag to open on the next showFirstFragment, read from the WARP_TO_FRAGMENT_ACTION
     * extra; showFirstFragment clears it once it has navigated, so the jump happens only once.
     */
    public  String mWarpToFragment    = null;
    /**
     * Read from the NOTIFICATION_OPEN_FB_DIALOG extra; when true, showFirstFragment opens the warp
     * target directly with a FBCONNECT argument instead of going through TabFragment.
     */
    public boolean showFBLoginDialog    = false;
    public        NotificationHelper mNotificationHelper;
    /**
     * Keeps bus registration paired: onStart registers only while this is false and onStop
     * unregisters only while it is true.
     */
    public        boolean            mIsBusRegistered  = false;
    /**
     * True between onResume and onPause; showFirstFragment and showFragment(String, Fragment)
     * return early while it is false, so no transaction is committed in the background.
     */
    public boolean mIsForeground = false;
    /**
     * Last fragment committed by showFragment(String, Fragment); it is not updated when navigation
     * only pops the back stack or selects a tab.
     */
    public        Fragment           mCurrentFragment;
    public Model          mModel;
    public Handler          mHandler;
    public Toolbar        mToolbar;
    public UserManager    mUserManager;

    public    CharSequence mAppTitle;
    public    CharSequence mFragmentTitle;

    /**
     * Built in onCreate, connected in onStart, disconnected in onStop and set to null in
     * onDestroy.
     */
    public GoogleApiClient                            mGpClient;
    /**
     * True while a resolution activity or error dialog is pending; onConnectionFailed returns
     * early while it is set, and onDialogDismissed clears it.
     */
    public boolean                           mGpResolvingError           = false;
    public static final String               GP_DIALOG_ERROR             = "dialog_error";
    public static final int                  GP_REQUEST_RESOLVE_ERROR    = 1001;
    /**
     * Error dialog for the last failed connection; onConnected dismisses it if a later connection
     * succeeds.
     */
    public ErrorDialogFragment               mGpsDialogFragment;
    /**
     * Last state reported by the client callbacks; stays CONNECTING until the first callback
     * arrives.
     */
    public GooglePlayServicesState           mGooglePlayServicesState    = GooglePlayServicesState.CONNECTING;

    /**
     * Unbounded hand-off between requestStaticMap and the worker thread, so put never waits for
     * space; the worker takes one request at a time in arrival order.
     */
    public LinkedBlockingQueue<MapRequest> mStaticMapQueue = new LinkedBlockingQueue<>();
    /**
     * requestStaticMap treats null as "not ready" and retries instead of queuing; onDestroy
     * interrupts the worker and sets this back to null.
     */
    public Thread                          mStaticMapThread = null;
    /**
     * One shared instance, so popBackStack(true) can flag the same listener that the fragment
     * manager calls.
     */
    public CmtOnBackStackChangedListener   mBackstackListener = new CmtOnBackStackChangedListener();

    /**
     * LruCache counts entries here, because sizeOf is not overridden, so it keeps at most 20
     * thumbnails keyed by drive id and evicts the least recently used one.
     */
    public LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(STATIC_MAP_CACHE_SIZE_ITEMS);

    public static final int STATIC_MAP_CACHE_SIZE_ITEMS = 20;
    public static final int STATIC_MAP_LOAD_DELAY_MS = 500;
    /**
     * Delay between retries while the hidden map has not loaded yet or the worker is missing.
     */
    public static final int MAPVIEW_NOT_READY_RETRY_INTERVAL_MS = 2000;

    /**
     * Longest time the worker waits for one snapshot before taking the next request, whether or
     * not that snapshot has finished.
     */
    public static final int STATIC_MAP_PROCESS_TIMEOUT_MS = 6000;

    /**
     * Pixels kept between the route bounds and the thumbnail edges when the camera frames a drive.
     */
    public static final int STATIC_MAP_PADDING_PX = 30;

    /**
     * Loaded map on which every thumbnail is drawn; it stays null until the first load callback.
     * Because each request reuses it, updateMap clears it before drawing.
     */
    public com.google.android.gms.maps.GoogleMap               mHiddenMapForStatic    = null;
    /**
     * Created in onCreate and sized by hand for snapshot rendering; onDestroy forwards the
     * lifecycle to it.
     */
    public MapView                      mMapView               = null;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation, which is how the font
        // installed by setAppFont reaches inflated views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void clearImageCache() {
        // After this, every drive misses the cache, so its next request renders a new snapshot.
        mCache.evictAll();
    }

    public CharSequence getAppTitle() {
        return mAppTitle;
    }

    public Bitmap getCachedImage(String name) {
        // Returns null on a miss; a hit marks the entry as most recently used, which protects it
        // from the next eviction.
        return mCache.get(name);
    }

    public CharSequence getFragmentTitle() {
        return mFragmentTitle;
    }

    public Handler getHandler() {
        return mHandler;
    }

    //---------------------------------------------------------------------------------------------
    // subclass obligations
    public abstract Fragment getNewFragment(String tag);

    //---------------------------------------------------------------------------------------------

    public NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    /**
     * The subclass supplies the helper; onCreate stores the result in mNotificationHelper, which
     * the no-argument getter returns.
     */
    public abstract NotificationHelper getNotificationHelper(Context context);

    /**
     * Only records navigation extras; showFirstFragment acts on them later, and only when the back
     * stack is empty. Extras that are absent leave earlier values in place.
     */
    public void handleIntent(Intent intent) {
        if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_MAIN)) {
            CLog.v(TAG, "handleIntent MAIN action");
        }
        if (intent.hasExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION")) {
            mWarpToFragment = intent.getStringExtra("com.talvario.drivewell.WARP_TO_FRAGMENT_ACTION");
            CLog.v(TAG, "set warpToFragment=" + mWarpToFragment);
        }
        if (intent.hasExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG")) {
            showFBLoginDialog = intent.getBooleanExtra("com.talvario.drivewell.NOTIFICATION_OPEN_FB_DIALOG", false);
        }
    }

    /**
     * Splits the path at its last slash and lists that asset folder: "fonts/a.ttf" lists "fonts"
     * and looks for "a.ttf", while a name without a slash is looked up at the top level of assets.
     * A failed listing is logged and reported as false.
     */
    public boolean hasAsset(String fileName) {
        try {
            String folderName = "";
            if (fileName.contains("/")) {
                final int idx = fileName.lastIndexOf("/");
                folderName = fileName.substring(0, idx);
                fileName   = fileName.substring(idx + 1);
            }
            return Arrays.asList(getResources().getAssets().list(folderName)).contains(fileName);
        }
        catch (IOException e) {
            CLog.e(TAG, "Could not open assets folder", null);
        }
        return false;
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Only a focused view supplies a window token to hide the keyboard from; with no focus
        // nothing happens.
        if (getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * With exactly one entry, the app finishes only when that entry is TabFragment,
     * WelcomeFragment or TrialExpiredFragment; any other single entry stays and back does nothing.
     * Every other count, including zero, goes to the back dispatcher.
     */
    @Override public void onBackPressed() {
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        CLog.v(TAG, "onBackPressed count=" + count);
        if (count == 1) {
            // close the app when the last screen is popped
            final String lastClass = getSupportFragmentManager().getBackStackEntryAt(0).getName();
            if (lastClass.equals("TabFragment") || lastClass.equals("WelcomeFragment") || lastClass.equals("TrialExpiredFragment")) {
                finish();
            }
        }
        else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // A successful connection closes any error dialog still showing before recording
        // CONNECTED.
        CLog.d(TAG, "PHONE_ONLY onConnected");
        if (mGpsDialogFragment != null) {
            mGpsDialogFragment.dismiss();
        }
        mGooglePlayServicesState = GooglePlayServicesState.CONNECTED;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Records FAILED and then starts at most one recovery. A resolvable result launches its
        // resolution activity with request code 1001. Other results show the error dialog. Both
        // paths set mGpResolvingError, so further failures are ignored until the dialog is
        // dismissed.
        CLog.i(TAG, "PHONE_ONLY onConnectionFailed result=" + result.toString());
        mGooglePlayServicesState = GooglePlayServicesState.FAILED;
        if (mGpResolvingError) {
            // Already attempting to resolve an error.
            return;
        }
        if (result.hasResolution()) {
            try {
                mGpResolvingError = true;
                if (result.hasResolution()) {
                    startIntentSenderForResult(result.getResolution().getIntentSender(), GP_REQUEST_RESOLVE_ERROR, null, 0, 0, 0);
                }
            }
            catch (IntentSender.SendIntentException e) {
                // The resolution could not be sent, so the client retries the connection directly.
                mGpClient.connect();
            }
        }
        else {
            // Show dialog using GoogleApiAvailability.getErrorDialog()
            showErrorDialog(result.getErrorCode());
            // Set after the dialog is shown so repeated failures do not stack dialogs; the
            // dialog's dismissal clears it through onDialogDismissed.
            mGpResolvingError = true;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        CLog.d(TAG, "PHONE_ONLY onConnectionSuspended");
        // Only the state is recorded; nothing here reconnects.
        mGooglePlayServicesState = GooglePlayServicesState.SUSPENDED;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference singletons are initialised with a context first, because showHuaweiAlert
        // later calls AppPrefs.get() without one.
        CMTUncaughtExceptionHandler.install();
        Sp.get(this);
        AppPrefs.get(this);
        mUserManager = UserManager.get(this);
        setContentView(R.layout.activity_tab);
        GoogleMapOptions options = new GoogleMapOptions();
        options.compassEnabled(false);
        options.mapToolbarEnabled(false);
        // Lite mode draws a static image of the map, which is all the snapshots need; compass and
        // map toolbar are turned off so they do not appear in thumbnails.
        options.liteMode(true);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only the toolbar text is hidden; mAppTitle and mFragmentTitle still start from the
            // activity title.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        mHandler       = new Handler();
        mAppTitle      = getTitle();
        mFragmentTitle = mAppTitle;
        mModel         = getModel();
        // Check for intent data
        final Intent intent = getIntent();
        if (intent != null) {
            CLog.d(TAG, "onCreate: has intent, data=" + intent.getDataString());
            // Reading extras here lets showFirstFragment, reached through onResume, see the warp
            // target on the first launch.
            handleIntent(intent);
        }
        else {
            CLog.d(TAG, "onCreate: null intent");
        }
        mNotificationHelper = getNotificationHelper(this);
        final GoogleApiClient.Builder clientBuilder = new GoogleApiClient.Builder(this);
        // Activity recognition is the only API added; connection results come back to this
        // activity's callbacks.
        final com.google.android.gms.common.api.Api<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> api = com.google.android.gms.location.ActivityRecognition.API;
        clientBuilder.addApi(api);
        clientBuilder.addConnectionCallbacks(this);
        clientBuilder.addOnConnectionFailedListener(this);
        mGpClient = clientBuilder.build();
        // setup backstack listener
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final CmtOnBackStackChangedListener     mBackstackListener = this.mBackstackListener;
        // From here on, onBackStackChanged finishes the activity whenever the stack becomes empty
        // outside popBackStack(true).
        supportFragmentManager.addOnBackStackChangedListener(mBackstackListener);
        showHuaweiAlert();
        GroupManager.create(mModel, this);
        // The worker starts before the map exists; requests that arrive before the first map load
        // are reposted by requestStaticMap until mHiddenMapForStatic is set.
        startStaticMapThread();
        mMapView = new MapView(this, options);
        // MapView needs onCreate forwarded before getMapAsync can deliver a map.
        mMapView.onCreate(savedInstanceState);
        // Keep the loaded map around as the source of static map snapshots
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final com.google.android.gms.maps.GoogleMap googleMap) {
                // Manually measure and lay out the map at screen width and thumbnail height
                final Display display = getWindowManager().getDefaultDisplay();
                final Point size = new Point();
                display.getSize(size);
                final int width = size.x;
                final int height = getResources().getDimensionPixelSize(R.dimen.static_map_thumbnail_height);
                // Laying the view out gives the map a real size. updateMap frames routes with
                // newLatLngBounds(bounds, padding), which needs a laid-out map, and snapshots come
                // out at screen width by thumbnail height.
                mMapView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                mMapView.layout(0, 0, width, height);
                googleMap.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Published only after the first full load. updateMap later replaces this
                        // load callback with its own for each snapshot.
                        mHiddenMapForStatic = googleMap;
                    }
                });
            }
        });
    }

    @Override public void onDestroy() {
        super.onDestroy();
        CLog.v(TAG, "onDestroy");
        mGpClient        = null;
        mCurrentFragment = null;
        if (mStaticMapThread != null) {
            // Interrupting makes a blocked take or latch wait throw InterruptedException, which
            // ends the worker loop; the null field makes later requestStaticMap calls retry
            // instead of queuing.
            mStaticMapThread.interrupt();
            mStaticMapThread = null;
        }
        // Drops pending retries and posted updateMap runs so none of them run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    // ErrorDialogFragment calls this
    @Subscribe
    public void onDialogDismissed(ErrorDialogFragment df) {
        // Reached through the bus when ErrorDialogFragment is dismissed; this lets the next
        // failure start a new recovery.
        mGpResolvingError = false;
    }

    public void onModelReady() {
        final int count = getSupportFragmentManager().getBackStackEntryCount();
        CLog.v(TAG, "onModelReady backStackCount=" + count);
        // Only an empty back stack leads to the first screen, so resuming with screens already
        // shown keeps them in place.
        if (count == 0) {
            showFirstFragment();
        }
    }

    @Override public void onNewIntent(Intent intent) {
        CLog.d(TAG, "onNewIntent: intent = " + intent.getDataString());
        CLog.d(TAG, "Intent received from custom URL scheme");
        // A new warp target takes effect only if the back stack is empty at the next onResume,
        // because onModelReady checks that before calling showFirstFragment.
        handleIntent(intent);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button acts like back; other items are reported as unhandled by returning
            // false.
            case android.R.id.home: // action bar click with Up enabled
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override public void onPause() {
        super.onPause();
        CLog.v(TAG, "onPause");
        mIsForeground = false;
    }

    public void onPageSelected(int index, int prevIndex) {
        // override me!
    }

    @Override public void onResume() {
        super.onResume();
        // Set before onModelReady so the foreground check in showFirstFragment passes.
        mIsForeground = true;
        getWindow().setBackgroundDrawableResource(R.color.screen_background);
        onModelReady();
    }

    @Override public void onStart() {
        super.onStart();
        CLog.v(TAG, "onStart");
        // In a fake device environment the client is never connected, and onStop skips the
        // disconnect to match.
        if (! com.talvario.sdk.types.Device.isFakeEnvironment) {
            mGpClient.connect();
        }
        if (! mIsBusRegistered) {
            BusProvider.bus.register(this);
            mIsBusRegistered = true;
        }
    }

    @Override public void onStop() {
        super.onStop();
        CLog.v(TAG, "onStop");
        if (mIsBusRegistered) {
            BusProvider.bus.unregister(this);
            mIsBusRegistered = false;
        }
        if (! com.talvario.sdk.types.Device.isFakeEnvironment) {
            mGpClient.disconnect();
        }
    }

    /**
     * With clear set, every entry is popped and the listener is flagged so that reaching zero does
     * not finish the activity; the listener resets the flag at zero. Without it, only the top
     * entry is popped, and if that empties the stack the listener finishes the activity.
     */
    public void popBackStack(boolean clear) {
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (clear) {
            mBackstackListener.setClearing(true);
            // 1 pops inclusively, i.e. the whole back stack
            supportFragmentManager.popBackStack((String) null, 1);
        }
        else {
            supportFragmentManager.popBackStack();
        }
    }

    /**
     * Has three outcomes: a cached bitmap is delivered at once, a request that is not ready yet is
     * reposted, or the request is queued for the worker. A cache hit is served only when the
     * request has an observer; with a null observer the request goes on and is rendered again.
     */
    public synchronized void requestStaticMap(final MapRequest mapRequest) {
        final String driveId = mapRequest.getDriveId();
        Bitmap cachedImage = getCachedImage(driveId);
        if (cachedImage != null && mapRequest.getResultObserver() != null) {
            mapRequest.getResultObserver().onNext(cachedImage);
            mapRequest.getResultObserver().onComplete();
            return;
        }
        if (mHiddenMapForStatic == null || mStaticMapThread == null) {
            // Each retry repeats the whole check, including the cache. For example, a request made
            // 3 s before the map first loads is tried at 0, 2 and 4 s and is queued on the third
            // try.
            getHandler().postDelayed(() -> requestStaticMap(mapRequest), MAPVIEW_NOT_READY_RETRY_INTERVAL_MS);
            return;
        }
        try {
            // The queue is unbounded, so put does not wait; the same drive id queued twice is
            // rendered twice.
            mStaticMapQueue.put(mapRequest);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapts a trip summary to a MapRequest keyed by its drive id. Waypoints are read only when
     * the worker calls getWaypoints, so the MapDataReader lookups run on the worker thread.
     */
    public synchronized void requestStaticMap(final Observer<Bitmap> resultHandler, final String logTag, final ProcessedTripSummary ts) {
        requestStaticMap(
            new MapRequest() {
                @Override
                public String getDriveId() {
                    return ts.driveId;
                }

                @Override
                public Observer<Bitmap> getResultObserver() {
                    return resultHandler;
                }

                @Override
                public DateTimePosition getStart() {
                    return ts.start;
                }

                @Override
                public DateTimePosition getEnd() {
                    return ts.end;
                }

                @Override
                public String getTag() {
                    return logTag;
                }

                @Override
                public List<LatLng> getWaypoints() {
                    final MapDataReader mapDataReader = new MapDataReader(TabActivity.this);
                    // Scored points are preferred, with the pending drive used as the fallback;
                    // any exception thrown here is caught by the worker and sent to the observer's
                    // onError.
                    final MapScoredTrip scoredDrive = mapDataReader.getScoredDrive(ts.driveId);
                    if (scoredDrive != null) {
                        return scoredDrive.points;
                    }
                    return mapDataReader.getPendingDrive(ts.driveId).points;
                }
            }
        );
    }

    /**
     * Same adapter for a group Drive, whose waypoints come from the Drive itself.
     */
    public synchronized void requestStaticMap(final Observer<Bitmap> resultHandler, final String logTag, final Drive drive) {
        requestStaticMap(
            new MapRequest() {
                @Override
                public String getDriveId() {
                    return drive.id;
                }

                @Override
                public Observer<Bitmap> getResultObserver() {
                    return resultHandler;
                }

                @Override
                public DateTimePosition getStart() {
                    return drive.start;
                }

                @Override
                public DateTimePosition getEnd() {
                    return drive.end;
                }

                @Override
                public String getTag() {
                    return logTag;
                }

                @Override
                public List<LatLng> getWaypoints() {
                    return drive.getWaypoints();
                }
            }
        );
    }

    public void setAppFont(String fnt) {
        // The interceptor is installed only when the font file exists in assets, so a missing font
        // leaves the default typeface in use instead of failing at inflation.
        if (hasAsset(fnt)) {
            final io.github.inflationx.viewpump.ViewPump.Builder builder = io.github.inflationx.viewpump.ViewPump.builder();
            final CalligraphyInterceptor interceptor =  new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath(fnt).build());
            builder.addInterceptor(interceptor);
            final io.github.inflationx.viewpump.ViewPump pump = builder.build();
            io.github.inflationx.viewpump.ViewPump.init(pump);
        }
        else {
            CLog.w(TAG, "'" + fnt + "' not found in assets folder, using default font");
        }
    }

    public void setAppTitle(CharSequence title) {
        mAppTitle = title;
    }

    //---------------------------------------------------------------------------------------------
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        // Requires the action bar that onCreate sets from the toolbar, so it must not be called
        // before onCreate.
        getSupportActionBar() .setDisplayHomeAsUpEnabled(enabled);
    }

    public void share(String title, String text, String subject) {
        // Shares a screenshot of the whole activity window.
        share(title, text, subject, takeActivityScreenshot());
    }

    public void shareWithNoScreenshot(String title, String subject) {
        // Plain-text send: subject becomes the shared text and title the chooser heading.
        final Intent sharingIntent = new Intent();
        sharingIntent.setType("text/plain");
        sharingIntent.setAction("android.intent.action.SEND");
        sharingIntent.putExtra("android.intent.extra.TEXT", subject);
        startActivity(Intent.createChooser(sharingIntent, title));
    }

    public void showDialog(CharSequence title, int subject, boolean cancelable) {
        // The message resource is resolved with getText; the OK button does not trigger back.
        showDialog(title, getText(subject), cancelable, false);
    }

    /**
     * Decides the first screen in order: unauthenticated users get WelcomeFragment, then a pending
     * warp target is used, otherwise TabFragment. It returns early when the activity is in the
     * background or finishing.
     */
    public void showFirstFragment() {
        CLog.v(TAG, "showFirstFragment");
        if (! mIsForeground) {
            CLog.w(TAG, "showFirstFragment but not foreground");
            return;
        }
        if (isFinishing()) {
            CLog.w(TAG, "showFirstFragment but isFinishing");
            return;
        }
        if (!mModel.isAuthenticated()) {
            CLog.w(TAG, "onResume userID is null");
            // Returns before mWarpToFragment is cleared, so a warp target survives until a later
            // call finds the user authenticated.
            showFragment("WelcomeFragment");
            return;
        }
        if (mWarpToFragment != null) {
            CLog.v(TAG, "warping to fragment " + mWarpToFragment);
            if (showFBLoginDialog) {
                final Bundle bundle = new Bundle();
                bundle.putBoolean("FBCONNECT", true);
                showFragment(mWarpToFragment, bundle);
            }
            else {
                // If tab_fragment_tags lists the target at index 2, TabFragment opens with
                // TAB_INDEX_TO_SHOW=2. A target that is not in the array is pushed above
                // TabFragment, so back returns to the tabs.
                final int tabChildIndex = getTabChildIndex(mWarpToFragment);
                if (tabChildIndex >= 0) {
                    final Bundle arguments = new Bundle();
                    arguments.putInt("TAB_INDEX_TO_SHOW", tabChildIndex);
                    showFragment("TabFragment", arguments);
                }
                else {
                    showFragment("TabFragment");
                    showFragment(mWarpToFragment);
                }
            }
            // Cleared so later resumes with an empty stack do not warp again; showFBLoginDialog
            // keeps its value.
            mWarpToFragment = null;
        }
        else {
            showFragment("TabFragment");
        }
    }

    public void showFragment(String tag) {
        showFragment(tag, (Bundle) null);
    }

    public abstract boolean showTargetView(final String key);

    /**
     * A missing content view surfaces as a NullPointerException, which is logged and turned into a
     * null bitmap.
     */
    public Bitmap takeActivityScreenshot() {
        View rootView;
        try {
            rootView = findViewById(android.R.id.content).getRootView();
        }
        catch (NullPointerException ex) {
            CLog.e(TAG, "Failed to capture screenshot: " + ex.toString(), null);
            return null;
        }
        return takeViewScreenshot(rootView);
    }

    /**
     * The TAG parameter hides the class constant, so the log line carries the caller's tag.
     */
    public void toast(String TAG, String text, final int duration) {
        CLog.i(TAG, "toast: " + text);
        Toast.makeText(this, text, duration).show();
    }

    public void share(String title, String text, String subject, View rootView) {
        // A null rootView falls back to a screenshot of the whole activity.
        share(title, text, subject, rootView == null ? takeActivityScreenshot() : takeViewScreenshot(rootView));
    }

    public void showDialog(int title, int subject, boolean cancelable) {
        // A title id of zero or less means the dialog has no title, and getText is not called for
        // it.
        showDialog((title > 0) ? getText(title) : null, subject, cancelable, false);
    }

    /**
     * Commits f under tag after three guards: the activity is finishing, the activity is in the
     * background, or f is null. Any of these drops the request with a log line.
     */
    public void showFragment(String tag, Fragment f) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment f but isFinishing");
            return;
        }
        if (!mIsForeground) {
            CLog.v(TAG, "showFragment - app not visible");
            return;
        }
        if (f == null) {
            CLog.e(TAG, "showFragment cannot show null fragment", null);
            return;
        }
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final androidx.fragment.app.FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        // Only logged; the transaction is still built and committed.
        if (findViewById(R.id.container) == null) {
            CLog.e(TAG, "Container is null.", null);
        }
        // when a starting-point fragment is requested, clear the back stack
        // before adding the new fragment
        if (tag.equals("TabFragment") || tag.equals("WelcomeFragment")) {
            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                // The pop is queued before this transaction's commit, so the stack empties first
                // and the new root becomes the only entry; the clearing flag keeps that empty
                // moment from finishing the activity. For example, [TabFragment, Settings]
                // followed by showFragment("WelcomeFragment") leaves [WelcomeFragment].
                popBackStack(true);
            }
        }
        transaction.replace(R.id.container, f, tag);
        // The entry name equals the tag; showFragment(String, Bundle) and onBackPressed find
        // entries by this name.
        transaction.addToBackStack(tag);
        transaction.commit();
        mCurrentFragment = f;
        CLog.v(TAG, "showFragment " + tag);
    }

    public void showDialog(CharSequence title, int subject, boolean cancelable, boolean onBackPressedOnClick) {
        showDialog(title, getText(subject), cancelable, onBackPressedOnClick);
    }

    /**
     * All showDialog overloads end here. The dialog has a single OK button that closes it and, if
     * requested, also triggers back.
     */
    public void showDialog(CharSequence title, CharSequence subject, boolean cancelable, final boolean onBackPressedOnClick) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(subject).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                if (onBackPressedOnClick) {
                    // Lets the dialog close the current screen as well, through the same path as
                    // the back key.
                    TabActivity.this.onBackPressed();
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // cancelable controls only dismissal by an outside touch.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    public void showDialog(int title, int subject, boolean cancelable, boolean onBackPressedOnClick) {
        showDialog((title > 0) ? getText(title) : null, subject, cancelable, onBackPressedOnClick);
    }

    /**
     * Resolves a tag in this order: TARGET_VIEW_ tags, then an existing back-stack entry, then a
     * tab inside TabFragment, then a new fragment from getNewFragment.
     */
    public void showFragment(String tag, Bundle bundle) {
        if (isFinishing()) {
            CLog.w(TAG, "showFragment but isFinishing");
            return;
        }
        if (tag.startsWith("TARGET_VIEW_")) {
            // TARGET_VIEW_ tags are handed to the subclass and never touch the back stack.
            showTargetView(tag);
            CLog.v(TAG, "showed target view for tag " + tag);
            return;
        }
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final int count = supportFragmentManager.getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            final String entryName = supportFragmentManager.getBackStackEntryAt(i).getName();
            CLog.d(TAG, "entry=" + entryName);
            if (tag.equals(entryName)) {
                // Pops the entries above the match and leaves it on top: [TabFragment, A, B] with
                // showFragment("A") leaves [TabFragment, A]. The bundle is ignored, and the
                // existing fragment keeps its arguments.
                supportFragmentManager.popBackStack(tag, 0);
                CLog.v(TAG, "popping to " + tag);
                return;
            }
        }
        final int tabChildIndex = this.getTabChildIndex(tag);
        if (tabChildIndex >= 0) {
            // Tags listed in tab_fragment_tags become tabs inside the TabFragment. Without a
            // registered TabFragment the tag is shown as its own fragment.
            supportFragmentManager.executePendingTransactions();
            final TabFragment tabFragment = (TabFragment) this.getSupportFragmentManager().findFragmentByTag("TabFragment");
            if (tabFragment != null) {
                if (!tabFragment.isVisible()) {
                    // A TabFragment that is covered by other screens is popped back to before its
                    // tab is selected.
                    supportFragmentManager.popBackStack("TabFragment", 0);
                }
                tabFragment.selectTab(tabChildIndex);
                return;
            }
        }
        CLog.v(TAG, "showFragment backStackCount=" + count + " tag=" + tag);
        // When a bundle is given, the subclass must return a fragment, because setArguments is
        // called on the result directly.
        final Fragment newFragment = getNewFragment(tag);
        if (bundle != null) {
            CLog.v(TAG, "Adding bundle to " + tag);
            newFragment.setArguments(bundle);
        }
        showFragment(tag, newFragment);
    }




    /**
     * Returns the position of the name in the tab_fragment_tags array, or -1 if absent; for
     * duplicates the first match wins. The index is both the selectTab argument and the
     * TAB_INDEX_TO_SHOW value.
     */
    private int getTabChildIndex(String fragmentName) {
        final String[] stringArray = getResources().getStringArray(R.array.tab_fragment_tags);
        for (int i = 0; i < stringArray.length; i++) {
            if (stringArray[i].equals(fragmentName)) return i;
        }
        return -1;
    }
    class CmtOnBackStackChangedListener implements FragmentManager.OnBackStackChangedListener {
        /**
         * Set by popBackStack(true) so that the one empty-stack callback caused by clearing is
         * ignored.
         */
        public boolean isClearing = false;

        public CmtOnBackStackChangedListener() {}

        public void setClearing(final boolean isClearing) {
            this.isClearing = isClearing;
        }

        @Override
        public void onBackStackChanged() {
            final FragmentManager supportFragmentManager = TabActivity.this.getSupportFragmentManager();
            // Finishes the activity when the stack empties unless a clear is in progress; in that
            // case the flag is reset, so only that single empty callback is skipped.
            if (supportFragmentManager != null && supportFragmentManager.getBackStackEntryCount() == 0) {
                if (this.isClearing) {
                    this.isClearing = false;
                } else {
                    TabActivity.this.finish();
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Google Play services
    enum GooglePlayServicesState { CONNECTING, CONNECTED, SUSPENDED, FAILED }

    /**
     * Starts the single consumer of mStaticMapQueue, first interrupting any previous worker so two
     * threads never take from the queue at once.
     */
    private Thread startStaticMapThread() {
        if (mStaticMapThread != null) {
            mStaticMapThread.interrupt();
        }
        mStaticMapThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Blocks until a request arrives; an interrupt here exits the loop.
                        final MapRequest mapRequest = mStaticMapQueue.take();
                        final Observer<Bitmap> resultObserver = mapRequest.getResultObserver();
                        // We haven't actually started processing the request or subscribed
                        // it to anything. For now, just flag it as not disposed
                        // and let the thread mechanism mimic an Observable implementation.
                        final io.reactivex.disposables.Disposable onCancelNotifier = new io.reactivex.disposables.Disposable() {
                            private boolean _disposed = false;
                            @Override
                            public void dispose() { _disposed = true; }
                            @Override
                            public boolean isDisposed() { return _disposed; }
                        };
                        if (resultObserver != null) {
                            resultObserver.onSubscribe(onCancelNotifier);
                        } else {
                            onCancelNotifier.dispose();
                        }
                        final String tag = mapRequest.getTag();
                        // Start and end positions are copied before the try, so their markers are
                        // placed from the request's own start and end rather than from the
                        // waypoints.
                        final com.google.android.gms.maps.model.LatLng start = new com.google.android.gms.maps.model.LatLng(mapRequest.getStart().lat, mapRequest.getStart().lon);
                        final com.google.android.gms.maps.model.LatLng end = new com.google.android.gms.maps.model.LatLng(mapRequest.getEnd().lat, mapRequest.getEnd().lon);
                        final String driveId = mapRequest.getDriveId();
                        CLog.d(tag, "Seeking static map for drive id: " + driveId);
                        try {
                            // Runs on this worker thread, which keeps waypoint lookups off the
                            // main thread.
                            final List<LatLng> waypoints = mapRequest.getWaypoints();
                            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            final PolylineOptions options = new PolylineOptions();
                            options.color(getResources().getColor(R.color.app_black));
                            options.width(2f);
                            for (final LatLng latLng : waypoints) {
                                final com.google.android.gms.maps.model.LatLng mapPoint = new com.google.android.gms.maps.model.LatLng(latLng.lat, latLng.lng);
                                builder.include(mapPoint);
                                options.add(mapPoint);
                            }
                            // build throws IllegalStateException when no point was included, for
                            // example with an empty waypoint list; the catch below then reports it
                            // through onError on the main thread.
                            final LatLngBounds bounds = builder.build();
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            // the map can only be updated on the main thread
                            getHandler().post(() -> updateMap(tag, driveId, start, end, options, bounds, onCancelNotifier, resultObserver, countDownLatch));
                            // Returns when the snapshot callback counts down or after 6000 ms;
                            // either way, the next request is taken after that.
                            countDownLatch.await(STATIC_MAP_PROCESS_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            // Rethrown so the outer catch ends the loop, instead of the Throwable
                            // catch below reporting it as a map error.
                            throw new InterruptedException();
                        } catch (Throwable t) {
                            CLog.w(tag, "Error retrieving static map for drive id: " + driveId + ": \n" + t.toString());
                            if (!onCancelNotifier.isDisposed()) {
                                // Posted so that observers are called only on the main thread, as
                                // they are in updateMap.
                                getHandler().post(() -> resultObserver.onError(t));
                            }
                        }
                    } catch (InterruptedException e) {
                        CLog.i(TAG, "Exiting static map thread");
                        break;
                    }
                }
            }
            void updateMap(final String tag, final String driveId, final com.google.android.gms.maps.model.LatLng start, final com.google.android.gms.maps.model.LatLng end, final PolylineOptions options, final LatLngBounds bounds, final io.reactivex.disposables.Disposable onCancelNotifier, final Observer<Bitmap> resultHandler, final CountDownLatch latch) {
                try {
                    CLog.d(tag, "Updating map for drive id: " + driveId);
                    // The map is shared across requests, so the previous drive's markers and route
                    // are removed first.
                    mHiddenMapForStatic.clear();
                    final MarkerOptions startMarker = new MarkerOptions();
                    startMarker.position(start);
                    startMarker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start_static));
                    mHiddenMapForStatic.addMarker(startMarker);
                    final MarkerOptions endMarker = new MarkerOptions();
                    endMarker.position(end);
                    endMarker.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end_static));
                    mHiddenMapForStatic.addMarker(endMarker);
                    mHiddenMapForStatic.addPolyline(options);
                    // Frames all route points with 30 px padding; this form of newLatLngBounds
                    // depends on the manual layout done in onMapReady.
                    mHiddenMapForStatic.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, STATIC_MAP_PADDING_PX));
                    // Snapshotting waits until the tiles for the new camera have loaded; setting a
                    // new callback replaces the previous one, so only the latest updateMap takes a
                    // snapshot.
                    mHiddenMapForStatic.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            mHiddenMapForStatic.snapshot(new com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap bitmap) {
                                    try {
                                        if (bitmap == null) {
                                            if (!onCancelNotifier.isDisposed()) {
                                                resultHandler.onError(new NullPointerException("Error getting map thumbnail for drive id: " + driveId));
                                            }
                                        } else {
                                            CLog.d(tag, "New snapshot for drive id: " + driveId);
                                            // Cached even when the observer has been disposed, so
                                            // the next request for this drive hits the cache.
                                            mCache.put(driveId, bitmap);
                                            if (!onCancelNotifier.isDisposed()) {
                                                resultHandler.onNext(bitmap);
                                                resultHandler.onComplete();
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // Unexpected exceptions might occur when results are handled, which we should catch here.
                                        if (!onCancelNotifier.isDisposed()) {
                                            try {
                                                resultHandler.onError(t);
                                            } catch (Error e) {
                                                CLog.e(tag, "Error calling onError for drive id: " + driveId, t);
                                            }
                                        } else {
                                            CLog.e(tag, "Error applying snapshot for drive id: " + driveId, t);
                                        }
                                    } finally {
                                        // In finally so the worker is released on every outcome of
                                        // the snapshot.
                                        latch.countDown();
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable t) {
                    CLog.e(tag, "Error getting snapshot for drive id: " + driveId, t);
                    // Drawing failed before a snapshot callback existed, so the latch is released
                    // here rather than by onSnapshotReady.
                    latch.countDown();
                    if (!onCancelNotifier.isDisposed()) {
                        resultHandler.onError(t);
                    }
                }
            }
        };
        // As a daemon thread, a worker blocked on take does not keep the process alive.
        mStaticMapThread.setDaemon(true);
        mStaticMapThread.start();
        return mStaticMapThread;
    }

    /**
     * The argument key must stay "dialog_error", matching showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        public ErrorDialogFragment() {}
        /**
         * Builds the Play services error dialog for the stored error code; it uses request code
         * 1001, the same code as the resolution intent.
         */
        @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
            return com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), getArguments().getInt("dialog_error"), GP_REQUEST_RESOLVE_ERROR, (DialogInterface.OnCancelListener) null);
        }
        @Override public void onDismiss(DialogInterface dialogInterface) {
            super.onDismiss(dialogInterface);
            // Posting itself on the bus reaches onDialogDismissed, but only while the activity is
            // registered, between onStart and onStop.
            BusProvider.bus.post(this);
        }
    }

    private void showErrorDialog(int errorCode) {
        // Kept in a field so onConnected can dismiss the dialog; the error code travels under the
        // "dialog_error" key that onCreateDialog reads.
        mGpsDialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        mGpsDialogFragment.setArguments(args);
        mGpsDialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    //---------------------------------------------------------------------------------------------
    // properties
    interface MapRequest {

        /**
         * Cache key for the thumbnail and the identifier used in log lines.
         */
        String getDriveId();

        /**
         * May be null: a cache hit is then not served, and the worker disposes the request
         * immediately, so the map is rendered and cached without being delivered.
         */
        Observer<Bitmap> getResultObserver();

        /**
         * Its lat and lon place the start marker; the end position places the end marker the same
         * way.
         */
        DateTimePosition getStart();

        DateTimePosition getEnd();

        String getTag();

        /**
         * Called on the worker thread; an empty list makes building the bounds fail, and the
         * result is an onError.
         */
        List<LatLng> getWaypoints();

        @Override
        String toString();
    }

    // opens Huawei's protected apps settings for the current user
    private void huaweiProtectedApps() {
        // Opens the vendor's protected-apps settings screen through the activity manager shell
        // command for the current user serial.
        String cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
        Runtime runtime = Runtime.getRuntime();
        try {
            // The process is started and not waited on; an IOException leaves the screen unopened
            // without any message.
            runtime.exec(cmd);
        } catch (IOException e) {
        }
    }
    private boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the intent under MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }
    private void showHuaweiAlert() {
        SharedPreferences pr = AppPrefs.get();
        // Once the skip flag is true, the prompt is never shown again on later creates.
        if (pr.getBoolean("SKIP_PROTECTED_APP_MESSAGE", false)) return;
        final SharedPreferences.Editor pref = AppPrefs.get().edit();
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        // If the vendor's settings activity is not installed, the flag is set to true so the
        // lookup is not repeated.
        if (isCallable(intent)) {
            View checkBoxView = View.inflate(this, R.layout.checkbox, null);
            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            checkBox.setText(R.string.huawei_prompt_checkbox_text);
            // The flag follows the checkbox as it changes, so unchecking it before closing the
            // dialog clears it again.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // save it in private preferences
                pref.putBoolean("SKIP_PROTECTED_APP_MESSAGE", isChecked);
                pref.apply();
            });
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.huawei_protected_apps)
                    .setMessage(String.format(getString(R.string.huawei_protected_required),
                            getString(R.string.app_name)))
                    .setView(checkBoxView)
                    .setPositiveButton(getString(R.string.protected_apps),
                            (dialog, which) -> huaweiProtectedApps())
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            pref.putBoolean("SKIP_PROTECTED_APP_MESSAGE", true);
            pref.apply();
        }
    }

    /**
     * Looks up the serial number of the current user through reflection, calling myUserHandle and
     * then getSerialNumberForUser; if any step fails, the serial is empty.
     */
    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = getSystemService(USER_SERVICE);
        if (null == userManager) return "";

        String userSerial = null;
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle",
                    new Class<?>[0]);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class,
                    new Object[0]);
            Method getSerialNumberForUser = userManager.getClass()
                    .getMethod("getSerialNumberForUser", myUserHandle.getClass());
            // The boxed Long result is null-checked before being turned into text.
            Long userSerialObj = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerialObj != null)
                userSerial = String.valueOf(userSerialObj);

        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
        return userSerial != null ? userSerial : "";
    }
}
