/*
 * Shows the user's family group as a member list (name, admin label, score, last location) and a
 * Google map with a pin for each member, placed at the end of their latest visible drive. When the
 * map is ready, synchFamily asks GroupManager for the family. The sorted result passes through
 * onSynchComplete into updateMemberAdapter, which refills mMemberList, rebuilds the color-index
 * map, refreshes the rows and calls updateMap. Binding a row starts reverse-geocoding lookups;
 * their disposables and the synch's are disposed in onPause. Administrators can add members and
 * swipe rows open to delete them, and the leave-group menu item works only after a synch has
 * succeeded. Family status events from the Otto bus, received only while the page is resumed,
 * start a new synch.
 */
package com.talvario.drivewell.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.talvario.drivewell.R;
import com.talvario.drivewell.groups.GroupManager;
import com.talvario.drivewell.types.BrandingFeatures;
import com.talvario.drivewell.types.LastLocation;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.MemberProfile;
import com.talvario.drivewell.types.groups.Relationship;
import com.talvario.drivewell.types.groups.Score;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.widgets.ClickableLinearLayout;
import com.talvario.drivewell.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.DateTimePosition;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Extends DwFragment, which supplies mActivity, mFragmentView, analyticsLogger and the title and
 * layout id fields set in the constructor. Implements OnMapReadyCallback so that getMapAsync in
 * setMapView can return the map through onMapReady.
 */
public class FamilyManagementFragment extends DwFragment implements OnMapReadyCallback {

    /**
     * Bundle key written by getArgumentBundle and read in configureUI. When present, its list
     * fills the rows before the first synch finishes.
     */
    public static final String MEMBER_LIST_BUNDLE_ARGUMENT_KEY = "MEMBER_RELATIONSHIP_LIST";
    /**
     * Zoom used in updateMap when every pinned member shares one position, because a bounds camera
     * has nothing to span in that case.
     */
    public static final int DEFAULT_SINGLE_POINT_ZOOM_LEVEL = 18;
    public static final String TAG = "FamilyManagementFragment";
    // these will be set with i18n'ed strings when the activity is created
    public static String NO_SCORE_DISPLAY = "N/A";
    public static String NO_LOCATION_DISPLAY = "unavailable";
    public static String UNDESCRIBABLE_LOCATION = "unknown";
    /**
     * Passed to DateUtils.getRelativeDateTimeString as the minimum resolution, so anything under a
     * minute old is reported at minute granularity. It is also passed to the global data cache as
     * the second argument of getData.
     */
    public final static long MINIMUM_TEMPORAL_RESOLUTION_TIME_AGO = 60_000; // 1 minute in ms
    /**
     * 7 × 24 × 60 × 60,000 = 604,800,000 ms, which still fits in an int before widening. Drives
     * that ended at least this long ago show an absolute date and time; more recent ones show
     * relative text.
     */
    public final static long RELATIVE_TO_MAXIMUM_TIME_THRESHOLD = 7 * 24 * 60  * 60_000; // 1 week in ms
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.FAMILY;
    /**
     * Backing list shared by the row adapter, updateMap and gotoItem. configureUI may replace the
     * reference. After that, updateMemberAdapter only clears and refills it in place, so the
     * adapter keeps reading the same list object.
     */
    public ArrayList<MemberProfile> mMemberList = new ArrayList<>();
    public VerticalGridView mMemberListView;
    public MemberViewAdapter mMemberViewAdapter;
    public TextView mMemberCount;
    /**
     * Maps a member's list position to its index among photo-less members only. For members
     * [photo, none, none] it holds {1:0, 2:1}, so generated icons get consecutive colors. A
     * position with no entry must have a photo URL, and onBindViewHolder throws if it does not.
     */
    public HashMap<Integer, Integer> mColorIteratorIndexMap = new HashMap<>();
    // Map view and location info
    public FrameLayout mMapContainer;
    public GoogleMap mMap = null;
    /**
     * Camera padding in pixels for the multi-marker bounds. It is recomputed on every layout of
     * the map container as mVisualPaddingFraction of the container's width, and stays 0 until the
     * first layout pass.
     */
    public int mVisualPadding = 0;
    public float mVisualPaddingFraction = 0.2f;
    public ProgressBar mLoadingWidget;
    /**
     * Becomes true after the first successful synch and is not reset in this class.
     * onPrepareOptionsMenu and onOptionsItemSelected use it to gate the leave-group item.
     */
    public boolean mSynchCompleteP = false;
    public Geocoder mCoder;
    // Allows multiple profiles to match a single marker.
    public HashMap<LatLng, ArrayList<MemberProfile>> mMarkerIdToProfiles = new HashMap<>();
    /**
     * Holds each pending Picasso Target by profile id, because Picasso keeps only a weak reference
     * to a Target. Without this map, a target could be collected before its image arrives, and the
     * pin would keep the default icon.
     */
    public HashMap<Integer, Target> mMapPinTargetMap = new HashMap<>();
    public boolean mCreateLocalMapP = true;
    public boolean mCanFindLocationsP = false;
    public ImageButton mAddMemberButton;

    public Subscriber mBaseSubscriber = new Subscriber();
    /**
     * Handle of the running family synch. It is set in onSubscribe and cleared when a result or an
     * error arrives. onResume treats a non-null value as a synch in progress and skips its own map
     * refresh.
     */
    public Disposable mDriveDisposable = null;
    /**
     * Collects the subscription of every geocode and cached-location lookup, so onPause can
     * dispose all of them at once.
     */
    public HashSet<Disposable> mDisposables = new HashSet<>();
    public AppBarLayout appBarLayout;
    public AppBarLayout.OnOffsetChangedListener offsetChangedListener;

    /**
     * Only stores the title and layout resource ids in fields inherited from DwFragment. Views are
     * looked up later, in configureUI.
     */
    public FamilyManagementFragment() {
        mTitleResId = R.string.family_members_fragment_title;
        mLayoutResId = R.layout.fragment_family_management;
    }

    /**
     * Bottom margin = vertical offset + measured app-bar height + the add-button margin dimension.
     * The app bar reports offset 0 when fully expanded and a negative offset while collapsing.
     * With a 200 px bar, a 16 px margin and offset −50, the margin becomes 166 px, so the button
     * moves down as the bar collapses.
     */
    private void adjustFooterPosition(int offset) {
        int appBarHeight = appBarLayout.getMeasuredHeight();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAddMemberButton.getLayoutParams();
        if (params != null) {
            int bottomMargin = offset + appBarHeight + getResources().getDimensionPixelSize(R.dimen.family_group_page_add_button_right_margin);
            params.bottomMargin = bottomMargin;
            mAddMemberButton.setLayoutParams(params);
        }
    }

    private void exitScreen() {
        mActivity.onBackPressed();
    }

    /**
     * Both branches cast the same view to FloatingActionButton and return it as the ImageButton
     * type of mAddMemberButton.
     */
    private ImageButton getAddButton() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? (FloatingActionButton) mFragmentView.findViewById(R.id.img_add_member)
                : (FloatingActionButton) mFragmentView.findViewById(R.id.img_add_member);
    }

    public static Bundle getArgumentBundle(ArrayList<Relationship> relationships) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(MEMBER_LIST_BUNDLE_ARGUMENT_KEY, relationships);
        return args;
    }

    /**
     * Wraps the index with a modulo so any number of photo-less members gets a color: with 6
     * colors, index 8 picks entry 2. The TypedArray is recycled in finally even if getColor
     * throws, and 0 is returned for an entry that holds no color.
     */
    private int getIteratorColor(int iteratorIndex) {
        int color;
        TypedArray typedArray = mActivity.getResources().obtainTypedArray(R.array.user_icon_color_iterator);
        try {
            int i = iteratorIndex % typedArray.length();
            color = typedArray.getColor(i, 0);
        } finally {
            typedArray.recycle();
        }
        return color;
    }

    /**
     * Builds the last-drive text from the drive's end timestamp. The absolute form is used when
     * the preferRelativeFamilyLocationTime resource is false or the drive ended a week or more
     * ago; otherwise DateUtils produces relative text. A timestamp in the future gives a negative
     * difference and so takes the relative branch.
     */
    private String getLastDriveTimeDisplay(Drive lastDrive) {
        String locationText;
        Date lastEndDrive = lastDrive.end.ts;
        long dateDiff = (System.currentTimeMillis() - lastEndDrive.getTime());

        if (!getResources().getBoolean(R.bool.preferRelativeFamilyLocationTime) || dateDiff >= RELATIVE_TO_MAXIMUM_TIME_THRESHOLD) {
            String dateString = FrontendUtilities.getShortDateFormatter(lastDrive.utc_offset).format(lastEndDrive);
            String timeString = FrontendUtilities.getTimeDateFormatter(lastDrive.utc_offset).format(lastEndDrive);
            locationText = mActivity.getString(R.string.family_management_location_time_absolute_format, dateString, timeString);
        } else {
            // The extra arguments are the minimum resolution (one minute) and the transition
            // resolution (one week). A flags value of 0 keeps the DateUtils defaults.
            String relativeDate = (String) DateUtils.getRelativeDateTimeString(mActivity, lastEndDrive.getTime(),
                    MINIMUM_TEMPORAL_RESOLUTION_TIME_AGO,
                    RELATIVE_TO_MAXIMUM_TIME_THRESHOLD,
                    0);
            // When there is a comma, keeps only the text before the last one, which drops the clock
            // time: "5 minutes ago, 3:15 PM" becomes "5 minutes ago". It is then lowercased into
            // the format string.
            int commaIndex = relativeDate.lastIndexOf(',');
            if (commaIndex >= 0) {
                relativeDate = relativeDate.substring(0, commaIndex);
            }
            locationText = getResources().getString(R.string.family_management_location_time_relative_format, relativeDate.toLowerCase());
        }
        return locationText;
    }

    /**
     * Creates a new MarkerClickListener on each call. The listener reads mMarkerIdToProfiles at
     * click time, so it still finds entries that photo pins add after it is installed.
     */
    private GoogleMap.OnMarkerClickListener getMarkerClickListener() {
        return new MarkerClickListener(this);
    }

    public static FamilyManagementFragment newInstance() {
        return new FamilyManagementFragment();
    }

    /**
     * A null list is treated as unusable: it is logged and the screen closes. Any exception from
     * fetching or applying the list is logged and rethrown unchecked, so it propagates out of the
     * synch's onNext. The method is synchronized on the fragment, as updateMap is, and calls it
     * re-entrantly through updateMemberAdapter.
     */
    private synchronized void onSynchComplete(GroupManager gm) {
        try {
            ArrayList<MemberProfile> sortedFamilyMemberList = gm.getScoreSortedFamilyMemberList();
            if (sortedFamilyMemberList != null) {
                updateMemberAdapter(sortedFamilyMemberList);
            } else {
                CLog.e(TAG, "sortedFamilyMemberList was null when syncing in onSynchComplete(....)", null);
                exitScreen();
            }
        } catch (Exception e) {
            CLog.e(TAG, "Failed to synch family members: \n" + e.toString(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the no-network text when the cause is UnknownHostException and the generic text
     * otherwise. It then embeds that text in the page's failed-synch message and shows it as a
     * long toast.
     */
    private void onSynchError(Throwable e) {
        String errText;
        if (e instanceof UnknownHostException) {
            errText = mActivity.getResources().getString(R.string.family_error_no_network);
        } else {
            errText = mActivity.getResources().getString(R.string.family_error_generic_system);
        }
        String errMsg = mActivity.getResources().getString(R.string.family_error_failed_synch_on_management_page, errText);
        mActivity.toast(TAG, errMsg, Toast.LENGTH_LONG);
    }

    /**
     * The map comes back asynchronously through onMapReady, which starts the first synch. Until
     * then mMap stays null and updateMap returns without drawing.
     */
    private void setMapView(Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(this);

    }

    /**
     * Shows a dialog with the member's name and last-drive time. A member with no drives gets no
     * dialog at all. The first drive is taken as the latest, as everywhere else in this class.
     */
    private void showLocationDialog(MemberProfile profile) {

        ArrayList<Drive> profileDrives = profile.getDrives();

        // Display the single profile message
        if (profileDrives != null && profileDrives.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(profile.getUsername());
            String message = getLastDriveTimeDisplay(profileDrives.get(0));

            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows the spinner and asks GroupManager to synch the family's last drives, current scores
     * and profile fields. The observer keeps the subscription in mDriveDisposable, so onPause can
     * cancel it and onResume can tell that a synch is still running. The spinner is hidden on
     * error or on completion.
     */
    private void synchFamily() {
        mLoadingWidget.setVisibility(View.VISIBLE);
        MemberProfile.SynchType[] synchTypes = {MemberProfile.SynchType.LAST_DRIVE, MemberProfile.SynchType.CURRENT_SCORE, MemberProfile.SynchType.PROFILE_FIELDS};
        GroupManager.get()
                .synch(GroupManager.SynchType.FAMILY, synchTypes, new Observer<GroupManager>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                        mDriveDisposable = d;
                    }

                    @Override
                    public void onNext(GroupManager gm) {
                        // Cleared before the list is applied, so a later onResume knows no synch
                        // is pending and refreshes the map itself.
                        mDriveDisposable = null;
                        mSynchCompleteP = true;
                        mActivity.invalidateOptionsMenu(); // onPrepareOptionsMenu enables the leave item now
                        onSynchComplete(gm);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The spinner must be hidden here too, because RxJava never calls
                        // onComplete after onError.
                        mDriveDisposable = null;
                        onSynchError(e);
                        mLoadingWidget.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        mLoadingWidget.setVisibility(View.GONE);
                    }
                });

    }

    /**
     * With a geocoder available and a visible drive end point, reverse-geocodes that point on the
     * io scheduler and delivers the result on the main thread, where the observer writes it into
     * the row. Passing the profile makes the observer, on completion, also fetch the member's
     * cached last location, and that result may overwrite this text.
     */
    private void updateLocationDisplay(final Drive lastDrive, final TextView locationTextView, final MemberProfile profile) {
        if (mCanFindLocationsP && hasValidEndPoint(lastDrive)) {
            Observable.create(new ObservableOnSubscribe<List<Address>>() {
                @Override
                public void subscribe(ObservableEmitter<List<Address>> emitter) throws Exception {

                    try {
                        // Asks for at most one address. A null or empty result is handled in the
                        // observer's onNext; exceptions, such as a geocoder I/O failure, are
                        // routed to onError.
                        emitter.onNext(mCoder.getFromLocation(lastDrive.end.lat, lastDrive.end.lon, 1));
                        emitter.onComplete();
                    } catch (Exception ex) {
                        emitter.onError(ex);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(getLocationObserver(locationTextView, profile));
        } else {
            // Reached when the device has no geocoder, or when the last drive is missing, has no
            // end point or is hidden.
            locationTextView.setText(NO_LOCATION_DISPLAY);
        }
    }

    // Geocodes the last location recorded in the backend and shows it in the given view.
    private void updateLocationDisplay(final LastLocation lastLocation, final TextView locationTextView) {
        // Uses the observer overload without a profile, so its onComplete does not query the cache
        // again and the lookup chain ends after this geocode. The coordinates are narrowed to
        // float before they reach the geocoder.
        Observable.create(new ObservableOnSubscribe<List<Address>>() {
            @Override
            public void subscribe(ObservableEmitter<List<Address>> emitter) throws Exception {
                try {
                    emitter.onNext(mCoder.getFromLocation(lastLocation.lat.floatValue(), lastLocation.lon.floatValue(), 1));
                    emitter.onComplete();
                } catch (Exception ex) {
                    emitter.onError(ex);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(getLocationObserver(locationTextView));
    }

    /**
     * Rebuilds every marker from mMemberList. Does nothing until the map is ready or while the
     * fragment is not attached. When the list is empty, existing markers are left in place.
     */
    private synchronized void updateMap() {
        if (mMap == null || !isAdded()) {
            return;
        }

        if (mMemberList != null && mMemberList.size() > 0) {

            // Markers and the position map are cleared together, so no click entry points at a
            // removed marker.
            mMap.clear();
            mMarkerIdToProfiles.clear();

            // Set the markers and a bounding area for the camera to focus on.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Holds distinct positions only, and their count decides the camera move below.
            // Members who share a position still get one marker each, stacked on the same spot.
            HashSet<LatLng> markers = new HashSet<>();
            for (int i = 0; i < mMemberList.size(); i++) {
                final MemberProfile profile = mMemberList.get(i);
                // A member is pinned only when they have at least one drive and the first drive
                // has a visible end point.
                if (hasValidLastPosition(profile)) {
                    DateTimePosition lastPosition = getLastPosition(profile);
                    final LatLng position = new LatLng(lastPosition.lat, lastPosition.lon);
                    if (!markers.contains(position)) {
                        markers.add(position);
                        builder.include(position);
                    }
                    MarkerOptions options = new MarkerOptions();
                    options.position(position);
                    options.title(GroupManager.getMemberAbv(profile));

                    final Marker marker = mMap.addMarker(options);
                    marker.setPosition(position);

                    // A photo member gets a custom pin once Picasso delivers the image; until then
                    // the marker shows the map's default icon.
                    if (profile.getPhotoUrl() != null) {
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                try {
                                    // The image can arrive after the fragment is detached, so
                                    // isAdded is checked first. An IllegalStateException raised
                                    // while updating the marker is caught and logged instead of
                                    // propagating.
                                    if (isAdded() && marker.getPosition() != null) {
                                        Bitmap pinBitmap = drawPin(bitmap);
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                                        // Anchor (0.5, 1.0) places the bottom centre of the
                                        // bitmap, which is the pin's tip, on the member's
                                        // position.
                                        marker.setAnchor(0.5f, 1.0f);
                                        // If we find the target, remove it as we no longer need to keep
                                        // a reference.
                                        mMapPinTargetMap.remove(profile.id);

                                        // We need to update the id to profiles map for clicked marker callbacks.
                                        ArrayList<MemberProfile> profiles = mMarkerIdToProfiles.get(position);
                                        if (profiles == null) {
                                            profiles = new ArrayList<>();
                                            mMarkerIdToProfiles.put(position, profiles);
                                        }
                                        profiles.add(profile);
                                    }
                                } catch (IllegalStateException e) {
                                    CLog.e(TAG, e.toString(), e);
                                }
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                                CLog.e(TAG, new StringBuilder("Failed to load pin").append(position).toString(), null);
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {

                            }
                        };

                        // Keeps the target reachable until its image loads. onBitmapLoaded removes
                        // it again, and onDestroyView clears any that remain.
                        mMapPinTargetMap.put(profile.id, target);

                        // The photo is resized to the pin content size, so its width becomes the
                        // diameter of the photo circle that drawPin cuts out.
                        int size = getResources().getDimensionPixelSize(R.dimen.family_group_pin_content_dimen);
                        RequestCreator requestCreator = Picasso.with(mActivity).load(profile.getPhotoUrl());
                        requestCreator.placeholder(R.drawable.photo_default);
                        requestCreator.resize(size, size);
                        requestCreator.into(target);

                    } else {
                        // The color index is keyed by list position, matching how
                        // updateMemberAdapter built the map. Without an entry, the member keeps
                        // the default marker and gets no click entry.
                        Integer colorIteratorIndex = mColorIteratorIndexMap.get(i);
                        if (colorIteratorIndex != null) {
                            int iteratorColor = getIteratorColor(colorIteratorIndex);
                            Bitmap text = drawPin(GroupManager.getMemberAbv(profile), iteratorColor);
                            marker.setAnchor(0.5f, 1.0f);
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(text));

                            ArrayList<MemberProfile> profiles = mMarkerIdToProfiles.get(position);

                            if (profiles == null) {
                                profiles = new ArrayList<>();
                                mMarkerIdToProfiles.put(position, profiles);
                            }

                            profiles.add(profile);
                        }
                    }
                }
            }

            // Move the camera to encapsulate all of the markers
            if (markers.size() == 1) {
                // With one distinct position a bounds camera would have zero span, so the camera
                // centres on that point at the default zoom.
                LatLng ll = markers.iterator().next();
                // Set default zoom point
                mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(ll, DEFAULT_SINGLE_POINT_ZOOM_LEVEL));
            } else if (markers.size() > 1) {
                LatLngBounds bounds = builder.build();

                try {
                    // newLatLngBounds can throw, for instance while the map view has no size yet.
                    // The bounds and padding are then logged and the move is retried with no
                    // padding.
                    mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, mVisualPadding));
                } catch (Exception e) {
                    CLog.e(TAG, "NE lat " + bounds.northeast.latitude
                            + " NE long " + bounds.northeast.longitude
                            + "SW lat " + bounds.southwest.latitude
                            + " SW long " + bounds.southwest.longitude
                            + " and padding " + mVisualPadding, e);
                    mMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 0));
                }
            }

            // Add interaction on markers after adding all markers
            if (mMap != null) {
                // Set even before photo pins have loaded, since they add their entries later.
                // onResume sets it again when the fragment returns.
                mMap.setOnMarkerClickListener(getMarkerClickListener());
            }
        }
    }

    /**
     * Applies a member list to the rows, the count label and the map. A non-null empty list means
     * the group has no members, so the user leaves the group and the screen closes. Otherwise the
     * list is copied into mMemberList, and photo-less members get consecutive color indexes.
     */
    private void updateMemberAdapter(ArrayList<MemberProfile> updatedMembers) {
        if (updatedMembers != null && updatedMembers.size() == 0) {
            // If database has no members, then exit Family Group
            CLog.i(TAG, "updatedMembers size is 0 in updateMemberAdapter(...). Requesting to leave current group.");
            GroupManager.get().safeLeaveCurrentGroup();
            exitScreen();
        } else {
            // The caller may pass mMemberList itself, so copy it before clearing.
            if (updatedMembers == mMemberList) {
                // configureUI is such a caller: it passes the list it read from the arguments.
                updatedMembers = new ArrayList<>(updatedMembers);
            }
            // The index map and the list are rebuilt together, so every color entry refers to a
            // position in the new list.
            mColorIteratorIndexMap.clear();
            mMemberList.clear();
            // Just clear the mMemberList and update.
            for (int i = 0; i < updatedMembers.size(); i++) {
                MemberProfile profile = updatedMembers.get(i);

                // Only add non-photo users to the iterator.
                if (profile.getPhotoUrl() == null) {
                    // The map's size before this put equals the number of photo-less members seen
                    // so far, which gives indexes 0, 1, 2 and so on in list order.
                    mColorIteratorIndexMap.put(i, mColorIteratorIndexMap.size());
                }
                mMemberList.add(profile);
            }
            // Rebinding the rows also restarts each row's location lookup.
            mMemberViewAdapter.notifyDataSetChanged();

            String memberCountString = mActivity.getString(R.string.family_management_member_count_label, mMemberList.size());
            mMemberCount.setText(memberCountString);
            // add pins to mMap
            updateMap();
        }
    }

    public void configureUI(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey(MEMBER_LIST_BUNDLE_ARGUMENT_KEY)) {
            mMemberList = args.getParcelableArrayList(MEMBER_LIST_BUNDLE_ARGUMENT_KEY);
        } else {
            mMemberList = new ArrayList<>();
        }
        // Set up status string constants
        NO_SCORE_DISPLAY = getResources().getString(R.string.family_management_no_score_text);
        NO_LOCATION_DISPLAY = getResources().getString(R.string.family_management_no_location_geocode_text);
        UNDESCRIBABLE_LOCATION = getResources().getString(R.string.undescribable_location);

        // Without a geocoding backend, mCoder stays null and every row shows NO_LOCATION_DISPLAY
        // instead of an address.
        mCanFindLocationsP = Geocoder.isPresent();
        if (mCanFindLocationsP) {
            mCoder = new Geocoder(mActivity, Locale.getDefault());
        }

        mMapContainer = (FrameLayout) mFragmentView.findViewById(R.id.frm_family_map_container);
        mMapContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int width = view.getWidth();
                // Example: a container 1080 px wide gives 0.2 × 1080 = 216 px of camera padding.
                mVisualPadding = (int) (mVisualPaddingFraction * width);
            }
        });

        setMapView(savedInstanceState);

        mMemberListView = (VerticalGridView) mFragmentView.findViewById(R.id.vgv_family_members);
        mMemberCount = (TextView) mFragmentView.findViewById(R.id.txt_member_count);

        mAddMemberButton = getAddButton();
        mAddMemberButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.showFragment("FamilyInviteNewMembersFragment");
                    }
                }
        );

        // Only an administrator sees the add-member button. Visibility is decided here, when the
        // UI is configured.
        if (GroupManager.get().isAdministratorP()) {
            mAddMemberButton.setVisibility(View.VISIBLE);
        } else {
            mAddMemberButton.setVisibility(View.GONE);
        }

        mMemberViewAdapter = new MemberViewAdapter();
        mMemberListView.setAdapter(mMemberViewAdapter);

        // Seeds the rows from the arguments so they appear before the first synch finishes. This
        // requires a non-empty list, because an empty one would make updateMemberAdapter leave the
        // group. updateMap returns early here if the map is not ready yet.
        if (mMemberList.size() > 0) {
            updateMemberAdapter(mMemberList);
        }

        mLoadingWidget = (ProgressBar) mFragmentView.findViewById(R.id.prg_loading);

        // Looked up in the activity's view hierarchy rather than in mFragmentView.
        appBarLayout = (AppBarLayout) mActivity.findViewById(R.id.profile_card_container);

        // With branding enabled, the add button is positioned once now. After that it follows the
        // app bar's offset through the listener that onStart adds and onStop removes. Without
        // branding, offsetChangedListener stays null and no listener is added.
        if (ConfigUtils.isBrandingFeatureEnabled(mActivity, BrandingFeatures.BRANDING)) {
            adjustFooterPosition(0);
            offsetChangedListener = (appBarLayout, verticalOffset) -> adjustFooterPosition(verticalOffset);
        }

        setHasOptionsMenu(true);

    }

    /**
     * @return the pixel iff in pin based on the passedIn image. This enables custom shaped pins with custom images.
     */

    public Bitmap drawPin(Bitmap image) {
        // Cuts a map pin from the pin width and height dimensions: a disc of radius br =
        // pinWidth/2 centred at (br, br), plus a triangle below it whose sides are tangent to the
        // disc and meet at the bottom centre. Inside a circle of diameter iw around the same
        // centre, the image's pixels are copied, centred. The rest of the disc and the triangle
        // take pinColor, and everything else is transparent.
        double iw = image.getWidth();
        double pinWidth = getResources().getDimensionPixelSize(R.dimen.family_group_map_pin_width);
        double pinHeight = getResources().getDimensionPixelSize(R.dimen.family_group_map_pin_height);
        // Border Radius
        double br = 0.5 * pinWidth;
        // Border Line Width
        double blw = (pinHeight - br);
        // Border Line Length
        double limitOfLine = pinHeight;
        // h is how far below the disc's centre the tangent points sit (h = br²/blw). Rows from y =
        // br + h downward belong to the triangle.
        double h = br * br / blw;
        // m is the negative slope factor of the triangle's sides; the triangle's half-width at row
        // y works out to |m| × (pinHeight − y). Example: width 40 and height 60 give br 20, blw
        // 40, h 10, root √(400 − 100) ≈ 17.32 and m ≈ −0.577. The triangle then starts at y = 30
        // with a half-width of about 17.3 and narrows to about 0.6 px on the last row.
        double m = (-1) * h / Math.sqrt((br * br - pinWidth * pinWidth * pinWidth * pinWidth / 16.0 / (Math.pow(blw, 2))));
        int pinColor = getResources().getColor(R.color.family_group_map_pin_color);
        // ARGB_4444 stores each channel in 4 bits, so the copied photo and the pin color are kept
        // at reduced color depth.
        Bitmap bm = Bitmap.createBitmap((int) pinWidth, (int) pinHeight, Bitmap.Config.ARGB_4444);

        for (double x = 0; x < pinWidth; x++) {
            for (double y = 0; y < pinHeight; y++) {
                // The photo disc is tested first. Pixels within iw/2 of the centre are sampled
                // from the image, shifted so the image's centre lands on (br, br). The image
                // coordinates stay in range only while that circle fits inside both the pin and
                // the image.
                if (Math.pow((x - br), 2) + Math.pow((br - y), 2) < Math.pow((iw / 2), 2)) {
                    bm.setPixel((int) x, (int) y, image.getPixel((int) ((x - br) + (iw / 2)), (int) (y - (br - (iw / 2)))));
                } else if (y >= (int) (h + br)) {
                    // In triangle
                    // Below border line
                    if (Math.abs(x - br) < ((br - limitOfLine) * m) + ((m) * (y - br))) {
                        // Inside the triangle, |x − br| must be below m × (y − pinHeight), a bound
                        // that shrinks to zero at the bottom edge.
                        bm.setPixel((int) x, (int) y, pinColor);
                    } else {
                        // 0x0000 is a fully transparent pixel.
                        bm.setPixel((int) x, (int) y, 0x0000);
                    }
                } else {
                    // this is top circle
                    if (Math.pow((x - br), 2) + Math.pow((br - y), 2) <= Math.pow(br, 2)) {
                        // Between the photo circle and the outer radius br, the disc is filled
                        // with the pin color, which forms the pin's ring.
                        bm.setPixel((int) x, (int) y, pinColor);
                    } else {
                        bm.setPixel((int) x, (int) y, 0x0000);
                    }
                }
            }
        }
        return bm;
    }

    public String formatScore(Float score) {
        return FrontendUtilities.roundToString(score);
    }

    /**
     * Precondition: the member has at least one drive, since get(0) throws on an empty list;
     * hasValidLastPosition checks this first. Returns the first drive's end point, or null when
     * that end point is missing or hidden.
     */
    public DateTimePosition getLastPosition(MemberProfile profile) {
        Drive lastDrive = profile.getDrives().get(0);
        return (hasValidEndPoint(lastDrive) ? lastDrive.end : null);
    }

    public String getLocationDisplay(Address address) {
        boolean shortAddressP = mActivity.getResources().getBoolean(R.bool.tryShowShortAddressOnFamilyPage);
        StringBuilder displayStringBuilder = new StringBuilder();

        if (shortAddressP) {
            String subThoroughfare = address.getSubThoroughfare();
            if (subThoroughfare != null) {
                displayStringBuilder.append(subThoroughfare);
            }

            String thoroughfare = address.getThoroughfare();
            if (thoroughfare != null) {
                if (displayStringBuilder.length() > 0) {
                    displayStringBuilder.append(" ");
                }
                displayStringBuilder.append(thoroughfare);
            }

            String locality = address.getLocality();
            if (locality != null) {
                if (displayStringBuilder.length() > 0) {
                    displayStringBuilder.append(", ");
                }
                displayStringBuilder.append(locality);
            }

            String adminArea = address.getAdminArea();
            if (adminArea != null) {
                if (displayStringBuilder.length() > 0) {
                    displayStringBuilder.append(", ");
                }
                displayStringBuilder.append(adminArea);
            }
        } else {
            /**
             * This code returns the device specific formatted address
             * only address lines are returned which will give the complete address
             * {link Address#getAddressLine(int index)}
             */
            /** Checking for Null string before writing to builder  as we do not String "Null" to print on screen */
            if (address.getAddressLine(0) != null && address.getAddressLine(0).trim().length() > 0) {
                displayStringBuilder.append(address.getAddressLine(0));
            }
            if (address.getAddressLine(1) != null && address.getAddressLine(1).trim().length() > 0) {
                displayStringBuilder.append(address.getAddressLine(1));
            }
        }

        if (displayStringBuilder.length() == 0) {
            return UNDESCRIBABLE_LOCATION;
        }

        return displayStringBuilder.toString();
    }

    // Find the latest last address for the current user in order to display the user's
    // address.
    public Observer<List<Address>> getLocationObserver(final TextView locationTextView) {
        // Without a profile, the observer's onComplete skips the cached last-location lookup.
        return getLocationObserver(locationTextView, null);
    }

    /**
     * Builds the observer that writes geocode results into a row's location view, recording each
     * subscription in mDisposables so onPause can cancel it. With a profile, completion starts a
     * second lookup of the member's last location from the global cache. That result is geocoded
     * again through the profile-less overload, so the chain stops there.
     */
    public Observer<List<Address>> getLocationObserver(final TextView locationTextView, final MemberProfile profile) {

        return new Observer<List<Address>>() {
            @Override
            public void onSubscribe(Disposable d) {
                mDisposables.add(d);
            }

            @Override
            public void onNext(List<Address> addresses) {
                // Only the first address is used; a null or empty list shows NO_LOCATION_DISPLAY.
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);
                    String locationDisplay = getLocationDisplay(address);
                    locationTextView.setText(locationDisplay);
                } else {
                    locationTextView.setText(NO_LOCATION_DISPLAY);
                }
            }

            // A failed geocode leaves the row's previous text in place and only shows a toast.
            @Override
            public void onError(Throwable e) {
                Resources res = mActivity.getResources();
                String message = res.getString(R.string.family_management_geocode_error);
                mActivity.toast(TAG, message, Toast.LENGTH_LONG);
            }

            @Override
            public void onComplete() {
                // Also look up the family member's last location as recorded in the backend.
                if (profile != null) {
                    // The cache key is derived from the member's id, and
                    // MINIMUM_TEMPORAL_RESOLUTION_TIME_AGO is passed as getData's second argument.
                    String locationDataCacheKey = GroupManager.getLocationDataCacheKey(profile.getId());
                    DwApplication.mGlobalDataCache.getData(locationDataCacheKey, MINIMUM_TEMPORAL_RESOLUTION_TIME_AGO, new Observer<LastLocation>() {

                        @Override
                        public void onSubscribe(Disposable d) {
                            mDisposables.add(d);
                        }

                        @Override
                        public void onNext(LastLocation lastLocation) {
                            // A location missing either coordinate is ignored, so the drive-based
                            // text stays shown.
                            if (lastLocation.lat != null && lastLocation.lon != null) {
                                updateLocationDisplay(lastLocation, locationTextView);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            CLog.e(TAG, new StringBuilder("Errors retrieving last location: ").append(e.getMessage()).toString(), e);
                            Resources res = mActivity.getResources();
                            String message = res.getString(R.string.family_management_geocode_error);
                            mActivity.toast(TAG, message, Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
                }

            }
        };

    }


    /**
     * Falls back to NO_SCORE_DISPLAY when the member has no current score, or when the score has
     * no overall value.
     */
    public String getMemberScore(MemberProfile profile) {
        String score = NO_SCORE_DISPLAY;
        Score recentScore = profile.getCurrentScore();
        if (recentScore != null && recentScore.overall != null) {
            score = formatScore(recentScore.overall);
        }
        return score;
    }


    /**
     * Opens the profile page of the member at a list position, ignoring RecyclerView.NO_POSITION
     * (-1).
     */
    public void gotoItem(int pos) {
        if (pos == RecyclerView.NO_POSITION) {
            return;
        }
        MemberProfile profile = mMemberList.get(pos);
        Bundle args = FamilyFragment.getProfileBundle(profile);
        mActivity.showFragment("FamilyMemberProfileFragment", args);
    }

    /**
     * A null hide flag counts as visible; only an explicit true hides the drive's end point.
     */
    public boolean hasValidEndPoint(Drive d) {
        // Don't display the drive if we should hide it
        return (d != null && d.end != null && (d.hide == null || !d.hide));
    }

    /**
     * The order of checks matters: the null and size checks must pass before getLastPosition reads
     * the first drive.
     */
    public boolean hasValidLastPosition(MemberProfile profile) {
        return (profile.getDrives() != null && profile.getDrives().size() > 0
                && getLastPosition(profile) != null);
    }

    /**
     * The UI is built here because configureUI needs mActivity, its resources and a view that
     * belongs to the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI(savedInstanceState);
    }

    /**
     * Consumes the back press only when the back stack holds more than two entries, and in that
     * case shows the dashboard. Otherwise it returns false and leaves the press unconsumed. A
     * missing activity or fragment manager also returns false, after logging a warning.
     */
    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = mActivity;
        if (activity == null) {
            Log.w(TAG, "Found null mActivity in FamilyManagementFragment.onBackPressed");
            return false;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager == null) {
            Log.w(TAG, "Found null fragmentManager in FamilyManagementFragment.onBackPressed");
            return false;
        }

        int stackCount = fragmentManager.getBackStackEntryCount();
        if (stackCount > 2) {
            mActivity.showFragment("DashboardFragment");
            return true;
        }
        return false;
    }

    /**
     * Clears any items already in the menu, so only this page's items remain.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_family_management, menu);
    }


    /**
     * Clearing the targets drops their strong references, so pending pin loads can be collected
     * instead of updating a destroyed view. Removing the click listener releases the map's
     * reference to this fragment.
     */
    @Override
    public void onDestroyView() {
        mMapPinTargetMap.clear();
        if (mMap != null) {
            mMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) null);
        }
        super.onDestroyView();
    }

    /**
     * Ignored until the map is ready; onMapReady starts the first synch itself.
     */
    public void onFamilyStatusChanged(GroupManager.FamilyStatusChanged status) {
        if (mMap != null) {
            synchFamily();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts the first synch. Its result flows through onSynchComplete and updateMemberAdapter
     * into updateMap, which now has a map to draw on.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        synchFamily();
    }

    /**
     * Always returns false, so the event is not marked as consumed. The leave dialog opens only
     * after a successful synch; before that, a short loading toast is shown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_leave_group) {
            // Only let the user leave or delete the group if the synch is complete.
            if (mSynchCompleteP) {
                removeSelf();
            } else {
                mActivity.toast(TAG, getString(R.string.family_loading_notification), Toast.LENGTH_SHORT);
            }
        }
        item.getItemId();
        return false;
    }

    /**
     * Stops bus events first, then disposes the running synch and every location lookup, so no
     * callback updates views while paused. When a synch is cancelled here, mDriveDisposable keeps
     * the disposed handle, so onResume skips its own map refresh until a new synch replaces it.
     */
    @Override
    public void onPause() {
        analyticsLogger.logAnalytics(SCREEN, false);
        BusProvider.bus.unregister(mBaseSubscriber);
        if (mDriveDisposable != null) {
            mDriveDisposable.dispose();
        }
        Disposable[] ds = mDisposables.toArray(new Disposable[0]);
        for (Disposable d : ds) {
            d.dispose();
        }
        mLoadingWidget.setVisibility(View.GONE);
        super.onPause();
    }


    /**
     * invalidateOptionsMenu in the synch's onNext makes this run again, which enables the item
     * once data has loaded.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_leave_group);
        menuItem.setEnabled(mSynchCompleteP);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Registers for bus events only while resumed, matching the unregister in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        analyticsLogger.logAnalytics(SCREEN, true);
        BusProvider.bus.register(mBaseSubscriber);
        // If no synch is running, update the map now. Otherwise the map is updated after the synch.
        if (mDriveDisposable == null) {
            updateMap();
        }
        // Rebinding the rows restarts the location lookups disposed in onPause.
        mMemberViewAdapter.notifyDataSetChanged();

        // The listener is reinstalled only when at least one marker has a click entry.
        if (mMarkerIdToProfiles.size() > 0 && mMap != null) {
            mMap.setOnMarkerClickListener(getMarkerClickListener());
        }
    }

    /**
     * Re-synchs whenever the fragment starts with the map already available. While mMap is still
     * null, onMapReady starts the synch instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mMap != null) {
            synchFamily();
        }
        if (appBarLayout != null && offsetChangedListener != null) {
            appBarLayout.addOnOffsetChangedListener(offsetChangedListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (appBarLayout != null && offsetChangedListener != null) {
            appBarLayout.removeOnOffsetChangedListener(offsetChangedListener);
        }
    }

    /**
     * Removing oneself goes through the leave-group dialog. Any other member is removed through
     * GroupManager. Success shows a toast with the member's name and calls
     * notifyGroupStatusChanged; failure shows a no-network or generic message that includes the
     * name.
     */
    public void removeMember(final MemberProfile removedMember) {
        if (removedMember.getId() == GroupManager.get().me().getId()) {
            removeSelf();
        } else {
            GroupManager.get().removeMember(removedMember, new Observer<Boolean>() {
                @Override
                public void onSubscribe(Disposable d) {
                    // do nothing
                }

                @Override
                public void onNext(Boolean removed) {
                    String message = mActivity.getString(R.string.family_management_remove_member_success, removedMember.getUsername());
                    mActivity.toast(TAG, message, Toast.LENGTH_LONG);
                    GroupManager.get().notifyGroupStatusChanged();
                }

                @Override
                public void onError(Throwable e) {
                    String errText;
                    if (e instanceof UnknownHostException) {
                        errText = mActivity.getResources().getString(R.string.family_error_no_network);
                    } else {
                        errText = mActivity.getResources().getString(R.string.family_error_generic_system);
                    }
                    String errMsg = mActivity.getResources().getString(R.string.family_error_remove_other, errText, removedMember.username);
                    mActivity.toast(TAG, errMsg, Toast.LENGTH_LONG);
                }

                @Override
                public void onComplete() {
                    // do nothing
                }
            });
        }
    }

    /**
     * Calls removeMember only from the positive button; cancel just dismisses the dialog.
     */
    public void removeMemberConfirmation(final MemberProfile removedMember) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.family_management_remove_member_dialog_title);

        String message = mActivity.getString(R.string.family_management_remove_member_dialog_message, removedMember.username);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.family_management_remove_member_dialog_confirmation_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeMember(removedMember);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Confirms leaving the group. The administrator sees the admin message and, on success, the
     * delete-family text; other members see messages that name the administrator. Both paths call
     * leaveCurrentGroup, and when it reports true they show a toast and call
     * notifyGroupStatusChanged. A false result only logs a warning.
     */
    public void removeSelf() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.family_management_leave_group_dialog_title);

        // Both values are captured before the dialog opens, so all later messages reflect the
        // group state at that moment.
        final MemberProfile admin = GroupManager.get().getAdministratorProfile();
        final boolean isAdminP = GroupManager.get().isAdministratorP();

        if (isAdminP) {
            builder.setMessage(R.string.family_management_leave_group_dialog_message_admin);
        } else {
            builder.setMessage(mActivity.getString(R.string.family_management_leave_group_dialog_message_member, admin.username));
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.family_management_leave_group_dialog_confirmation_button, new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, int whichButton) {

                GroupManager.get().leaveCurrentGroup(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean didLeave) {
                        if (didLeave) {
                            String text;
                            if (isAdminP) {
                                text = mActivity.getResources().getString(R.string.family_management_delete_family_success);
                                CLog.i(TAG, "isAdmin removeSelf() Leaving current group: " + text);
                            } else {
                                text = mActivity.getResources().getString(R.string.family_management_leave_family_success, admin.username);
                                CLog.i(TAG, "removeSelf() Leaving current group: " + text);
                            }
                            mActivity.toast(TAG, text, Toast.LENGTH_LONG);
                            GroupManager.get().notifyGroupStatusChanged();
                        } else {
                            CLog.w(TAG, "Trying to leave group with no data");
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (e instanceof Exception) {
                            CLog.e(TAG, "Errors leaving group", (Exception) e);
                        } else {
                            CLog.e(TAG, new StringBuilder("Error leaving group: ").append(e.toString()).toString(), null);
                        }

                        String errText;
                        if (e instanceof UnknownHostException) {
                            errText = mActivity.getResources().getString(R.string.family_error_no_network);
                        } else {
                            errText = mActivity.getResources().getString(R.string.family_error_generic_system);
                        }
                        String errMsg;
                        if (isAdminP) {
                            errMsg = mActivity.getResources().getString(R.string.family_error_delete_group, errText);
                        } else {
                            errMsg = mActivity.getResources().getString(R.string.family_error_leave_group, errText, admin.username);

                        }
                        mActivity.toast(TAG, errMsg, Toast.LENGTH_LONG);
                        dialog.dismiss();
                    }

                    @Override
                    public void onComplete() {
                        dialog.dismiss();
                    }
                });
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public void stopProgress() {
        mLoadingWidget.setVisibility(View.GONE);
    }

    /**
     * Holds a row's views and its swipe state. _state is the row's current mode. _targetState is
     * the mode applied when the reveal animation ends; onFling sets it just before starting or
     * reversing the animator.
     */
    class MemberHolder extends RecyclerView.ViewHolder {
        public TextView _memberName;
        public GestureDetector _gestureDetector;
        public TextView _adminLabel;
        public TextView _location;
        public TextView _score;
        public ViewGroup _slidingContainer;
        public ClickableLinearLayout _deleteButton;
        public TextView _iconView;
        public RoundedImageView _photoView;
        public ValueAnimator _animator;
        public MEMBER_ITEM_VIEW_STATE _state;
        public MEMBER_ITEM_VIEW_STATE _targetState = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;

        public MemberHolder(View itemView) {
            super(itemView);
            _state = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;
        }
    }

    /**
     * Adapter over mMemberList. Each bind sets up the row's text, icon or photo, location lookup
     * and touch handling.
     */
    class MemberViewAdapter extends RecyclerView.Adapter<MemberHolder> {

        /**
         * Rows are recycled, so a view last seen slid open or mid-animation must return to its
         * closed layout before new data is bound.
         */
        private void resetDeleteButtonParameters(MemberHolder holder) {
            // Reset the delete button margin
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder._slidingContainer.getLayoutParams();
            params.setMarginEnd(0);
            params.setMarginStart(0);
            holder._slidingContainer.setLayoutParams(params);

            // In case the view had an animation clear it.
            if (holder._slidingContainer.getAnimation() != null) {
                holder._slidingContainer.clearAnimation();
            }

        }

        @Override
        public int getItemCount() {
            // Reads the live list size, so calling notifyDataSetChanged after updateMemberAdapter
            // refills the list is enough to resize the grid.
            return mMemberList.size();
        }

        @Override
        public void onBindViewHolder(final MemberHolder holder, int position) {
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            final MemberProfile member = mMemberList.get(position);
            holder._memberName.setText(member.username);

            // The location text is filled asynchronously; a row with no drives shows
            // NO_LOCATION_DISPLAY at once.
            if (member.getDrives() != null && member.getDrives().size() > 0) {
                updateLocationDisplay(member.getDrives().get(0), holder._location, member);
            } else {
                holder._location.setText(NO_LOCATION_DISPLAY);
            }

            if (GroupManager.get().isAdministratorP(member)) {
                holder._adminLabel.setVisibility(View.VISIBLE);
            } else {
                holder._adminLabel.setVisibility(View.GONE);
            }

            // Closing the row goes together with resetting _state, so the next fling starts from
            // the hidden state.
            resetDeleteButtonParameters(holder);

            holder._state = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;
            holder._score.setText(getMemberScore(member));

            // Set the photo view or iterator view
            if (mColorIteratorIndexMap.containsKey(position)) {
                holder._iconView.setText(GroupManager.getMemberAbv(member));
                holder._iconView.setVisibility(View.VISIBLE);
                holder._photoView.setVisibility(View.GONE);

                int iteratorIndex = mColorIteratorIndexMap.get(position);
                int color = getIteratorColor(iteratorIndex);

                GradientDrawable drawable = new GradientDrawable();
                float cornerRadius = mActivity.getResources().getDimensionPixelSize(R.dimen.dash_family_icon_corner_radius);
                drawable.setCornerRadius(cornerRadius);
                drawable.setColor(color);
                holder._iconView.setBackground(drawable);
            } else {
                if (member.getPhotoUrl() != null) {
                    holder._photoView.setVisibility(View.VISIBLE);
                    RequestCreator requestCreator = Picasso.with(mActivity).load(member.getPhotoUrl());
                    requestCreator.placeholder(R.drawable.photo_default);
                    requestCreator.into(holder._photoView, null);
                    holder._iconView.setVisibility(View.GONE);
                } else {
                    throw new IllegalStateException("Either profile url is null or index (" + position + ") for profile: " + member + " should be in mColorIteratorIndexMap");
                }
            }


            // If admin initialize a deletable view
            if (GroupManager.get().isAdministratorP()) {
                // Set up the animator that will either reveal the delete button or hide the delete button
                holder._animator = ValueAnimator.ofInt(0, mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_member_reveal_delete_margin));
                holder._animator.setDuration(500);

                holder._animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder._slidingContainer.getLayoutParams();
                        Integer endMargin = (Integer) animation.getAnimatedValue();
                        params.setMarginEnd(endMargin);
                        params.setMarginStart(-endMargin);
                        holder._slidingContainer.setLayoutParams(params);
                    }
                });

                // onAnimationStart marks the row SLIDING and onAnimationEnd adopts _targetState.
                // The fling switch has no case for SLIDING, so flings during the animation are
                // ignored.
                holder._animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        holder._state = holder._targetState;
                    }

                    @Override
                    public void onAnimationPause(Animator animation) {
                        super.onAnimationPause(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        super.onAnimationRepeat(animation);
                    }

                    @Override
                    public void onAnimationResume(Animator animation) {
                        super.onAnimationResume(animation);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        holder._state = MEMBER_ITEM_VIEW_STATE.SLIDING;
                    }
                });

                // A new detector and animator are created on every bind, replacing those left from
                // the row's previous member.
                holder._gestureDetector = new GestureDetector(
                        mActivity, //context
                        new GestureDetector.OnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent e) {
                                return true;
                            }

                            @Override
                            public void onShowPress(MotionEvent e) {

                            }

                            @Override
                            public boolean onSingleTapUp(MotionEvent e) {
                                // position is the value this bind received; gotoItem returns
                                // without action for NO_POSITION.
                                gotoItem(position);
                                return true;
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                return false;
                            }

                            @Override
                            public void onLongPress(MotionEvent e) {

                            }

                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                // From the hidden state, only a fling with negative velocityX
                                // (toward the left) starts the reveal; from the shown state, only
                                // a positive one reverses it. _targetState is set even when the
                                // direction does not match, but then no animation runs to apply
                                // it.
                                switch (holder._state) {
                                    case SHOWING_DELETE:
                                        // This applies to flinging to the right for hiding the delete button.
                                        holder._targetState = MEMBER_ITEM_VIEW_STATE.HIDING_DELETE;
                                        if (velocityX > 0) {
                                            holder._animator.reverse();
                                        }
                                        break;
                                    case HIDING_DELETE:
                                        // This applies to flinging to the left for showing the delete button.
                                        holder._targetState = MEMBER_ITEM_VIEW_STATE.SHOWING_DELETE;
                                        if (velocityX < 0) {
                                            holder._animator.start();
                                        }
                                        break;
                                }
                                // Returning false reports the fling as unhandled; onTouch consumes
                                // the event either way.
                                return false;
                            }
                        });


                // The delete control opens the confirmation dialog for the member bound to this
                // row.
                holder._deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeMemberConfirmation(member);
                    }
                });

            } else {
                // Non-administrators get taps only: flings do nothing and rows cannot be slid
                // open.
                holder._gestureDetector = new GestureDetector(
                        mActivity, //context
                        new GestureDetector.OnGestureListener() {
                            @Override
                            public boolean onDown(MotionEvent e) {
                                return true;
                            }

                            @Override
                            public void onShowPress(MotionEvent e) {

                            }

                            @Override
                            public boolean onSingleTapUp(MotionEvent e) {
                                gotoItem(position);

                                return true;
                            }

                            @Override
                            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                                return false;
                            }

                            @Override
                            public void onLongPress(MotionEvent e) {

                            }

                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                                return false;
                            }
                        });

            }

            // Every touch on the sliding container goes to the holder's current detector and is
            // consumed. Taps and flings therefore reach the row only through the gesture
            // callbacks.
            holder._slidingContainer.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            holder._gestureDetector.onTouchEvent(event);
                            return true;
                        }
                    });
        }

        @Override
        public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout params without being attached. The child
            // views are cached in the holder so binding does no view lookups.
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup itemView = (ViewGroup) inflater.inflate(R.layout.family_member_item, parent, false);
            MemberHolder holder = new MemberHolder(itemView);
            holder._memberName = (TextView) itemView.findViewById(R.id.txt_member_username);
            holder._adminLabel = (TextView) itemView.findViewById(R.id.txt_admin_label);
            holder._location = (TextView) itemView.findViewById(R.id.txt_last_location);
            holder._score = (TextView) itemView.findViewById(R.id.txt_member_score);
            holder._deleteButton = (ClickableLinearLayout) itemView.findViewById(R.id.lin_delete_container);
            holder._iconView = (TextView) itemView.findViewById(R.id.img_member_name_abv);
            holder._photoView = (RoundedImageView) itemView.findViewById(R.id.rimg_profile_photo);
            holder._slidingContainer = (ViewGroup) itemView.findViewById(R.id.cnst_member_item_sliding_container);
            return holder;
        }
    }

    /**
     * Swipe states of a member row; a row is SLIDING only while its reveal animator runs.
     */
    enum MEMBER_ITEM_VIEW_STATE {
        SLIDING, SHOWING_DELETE, HIDING_DELETE;
    }

    /**
     * Static, so it reaches the fragment only through its explicit field; onDestroyView detaches
     * it from the map.
     */
    static class MarkerClickListener implements GoogleMap.OnMarkerClickListener {

        private final FamilyManagementFragment fragment;

        MarkerClickListener(FamilyManagementFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Finds the marker's profiles by position. Returning true for a known position handles
            // the click, which in Google Maps suppresses the default camera move and info window.
            // Returning false for an unknown position keeps that default behavior.
            LatLng position = marker.getPosition();
            if (fragment.mMarkerIdToProfiles.containsKey(position)) {
                ArrayList<MemberProfile> profiles = fragment.mMarkerIdToProfiles.get(position);
                fragment.showLocationDialog(profiles);
                return true;
            }
            return false;
        }
    }

    private void showLocationDialog(ArrayList<MemberProfile> profiles) {

        // A single member at the pin gets the simple dialog. Several members get a fixed-height
        // dialog listing names with last-drive times. The ArrayAdapter is given resource id 0
        // because getView inflates family_member_location_item itself.
        if (profiles.size() == 1) {
            showLocationDialog(profiles.get(0));
        } else {
            // Display a dialog that shows the drive times of the last drives for all family members
            ArrayAdapter<MemberProfile> arrayAdapter = new ArrayAdapter<MemberProfile>(mActivity, 0, profiles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ViewGroup itemView;
                    // Reusing convertView keeps one inflated row per visible item.
                    if (convertView == null) {
                        itemView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.family_member_location_item, null, false);
                    } else {
                        itemView = (ViewGroup) convertView;
                    }

                    TextView username = (TextView) itemView.findViewById(R.id.txt_username);
                    TextView location = (TextView) itemView.findViewById(R.id.txt_last_location);

                    MemberProfile profile = profiles.get(position);

                    username.setText(profile.getUsername());
                    ArrayList<Drive> profileDrives = profile.getDrives();
                    if (profileDrives != null && profileDrives.size() > 0) {
                        Drive mostRecentDrive = profileDrives.get(0);
                        String display = getLastDriveTimeDisplay(mostRecentDrive);
                        location.setText(display);
                    } else {
                        // Uses the no-location resource directly; it is the same string that
                        // configureUI stores in NO_LOCATION_DISPLAY.
                        location.setText(mActivity.getResources().getString(R.string.family_management_no_location_geocode_text));
                    }

                    return itemView;

                }

            };

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.family_management_multi_member_pin_dialog_title);
            ListView listView = new ListView(mActivity);
            int padding = mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_multi_member_pin_dialog_padding);
            listView.setPadding(padding, padding, padding, padding);
            listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listView.setAdapter(arrayAdapter);
            int dividerHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_multi_member_pin_item_divider_height);
            listView.setDividerHeight(dividerHeight);
            builder.setView(listView);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            int dialogHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.family_group_multi_member_pin_dialog_height);
            AlertDialog dialog = builder.create();
            int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            // The window's layout is set on the created dialog before show, giving it full width
            // and the configured height.
            dialog.getWindow().setLayout(dialogWidth, dialogHeight);
            dialog.show();

        }
    }

    /**
     * @return the pixel iff in pin based on the background color and the passedIn string that fits within the pin.
     */

    public Bitmap drawPin(String text, int backgroundColor) {
        // Renders the abbreviation as a square tile of pin content size, with centred text on the
        // member's color. It then passes the tile to drawPin(Bitmap), so text pins and photo pins
        // get the same shape.
        TextView txt = new TextView(mActivity);
        txt.setText(text);

        int textColor = getResources().getColor(R.color.family_group_text_map_pin_text_color);
        int pinHeight = getResources().getDimensionPixelSize(R.dimen.family_group_pin_content_dimen);
        int textSize = getResources().getDimensionPixelSize(R.dimen.family_group_pin_text_size);

        txt.setHeight(pinHeight);
        txt.setWidth(pinHeight);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        txt.setGravity(Gravity.CENTER);
        txt.setBackgroundColor(backgroundColor);
        txt.setTextColor(textColor);

        // The TextView is never attached to a window, so it is laid out by hand; without a size,
        // the drawing cache would have nothing to capture.
        txt.layout(0, 0, pinHeight, pinHeight);
        txt.setDrawingCacheEnabled(true);

        // The cached bitmap is pinHeight pixels square, and its width becomes iw in
        // drawPin(Bitmap).
        Bitmap tileBitmap = txt.getDrawingCache();
        Canvas canvas = new Canvas(tileBitmap);
        txt.draw(canvas);

        return drawPin(tileBitmap);
    }

    /**
     * A separate object posted to the Otto bus. It is registered in onResume and unregistered in
     * onPause, so family status events arrive only while the page is resumed.
     */
    public class Subscriber {

        Subscriber() {
        }

        @Subscribe
        public void onFamilyStatusChanged(GroupManager.FamilyStatusChanged status) {
            // Forwards to the fragment, which re-synchs once the map is ready.
            FamilyManagementFragment.this.onFamilyStatusChanged(status);
        }
    }


}
