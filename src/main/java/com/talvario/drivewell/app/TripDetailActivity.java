package com.talvario.drivewell.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.ScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.TripAdapter;
import com.talvario.drivewell.api.database.DbAccessLayer;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.MapScoredTripV1;
import com.talvario.drivewell.api.pojo.MapWayPointV1;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.MapDataReader;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.BoundingBox;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapFeedbackRequest;
import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.MapSecondaryLineType;
import com.talvario.sdk.types.MapTrip;
import com.talvario.sdk.types.MapUnscoredTrip;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripList;
import com.talvario.sdk.types.TripState;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Map of one of the user's own trips, passed as the extra "processedTripSummary": the route with
 * its speeding and phone-motion stretches, the event markers, the trip summary and its score
 * breakdown. Touching the map enters interactive mode, which steps through the issues of the trip;
 * the info window of an event offers feedback through TripDetailFeedbackDialog. The arrows beside
 * the summary step to the previous and next trip, within the visible summary day when the extra
 * "filterByDay" is set. Trip events and waypoints come from the drives database when the v1 drives
 * API is in use; otherwise the route is drawn from the trip files of the SDK.
 */
public class TripDetailActivity extends AppModelActivity {
    public static final String TAG = "TripDetailActivity";
    public static final String EXTRA_TRIP = "processedTripSummary";
    public static final String EXTRA_FILTER_BY_DAY = "filterByDay";

    public static final int CAMERA_SCROLL_QUICK = 250;
    public static final int LINE_SEGMENT_TYPES = 4;
    public static final int ROUTE_INDEX = 0;
    public static final int DISTRACTION_INDEX = 1;
    public static final int SPEEDING_INDEX = 2;
    public static final int ESTIMATED_INDEX = 3;

    public Model mModel;
    public ProcessedTripSummary trip;
    public boolean mFilterByDay;
    // the trips the arrows step through, newest first
    public List<ProcessedTripSummary> mTrips = new ArrayList<>();
    public TripAdapter mTripAdapter;
    public ScoreBreakdownAdapter mScoreAdapter;

    public SupportMapFragment mapFragment;
    public GoogleMap mMap = null;
    public Handler mHandler;

    public RelativeLayout mCenterMapButton;
    public ImageView mNavigationLeft;
    public ImageView mNavigationRight;
    public ViewGroup mTripSummary;
    public ViewGroup mFooterAnimated;
    public ViewGroup mDriveEventInfoContainer;
    public ViewGroup mDriveEventInfoLayout;
    public ViewGroup mTransparentLayer;
    public TextView mEventNumber;
    public TextView mEventName;
    public RatingBar mRatingBar;
    public RatingBar mRatingBarLow;
    public RatingBar mRatingBarMedium;
    public RatingBar mCategoryRating;
    public RatingBar mCategoryRatingLow;
    public RatingBar mCategoryRatingMedium;
    public ViewGroup mCategoryRatingContainer;
    public ImageView mNextMarkerLeft;
    public ImageView mNextMarkerRight;
    public int mWidth = 0;
    public int mHeight = 0;

    public DateFormat mTimeFormatter;
    public boolean showSpeedingPopupWithoutSpeedLimit;
    public boolean mIsForeground;
    public boolean mIsScored = false;
    public boolean mIsInteractiveMode = false;

    // the issues the arrows of interactive mode step through, in time order
    public List<DisplayIssue> issues = new ArrayList<>();
    // every speeding and distraction stretch, also those left out of issues
    public HashSet<DisplayIssue> allSpeedingDistractionMarkers = new HashSet<>();
    public int mDisplayIssueIndex = 0;
    public HashMap<MarkerOptions, Marker> mMarkerMap = new HashMap<>();
    // the marker whose info window was drawn last; the feedback dialog shows its title and snippet
    public Marker currentMarker;
    // the issue the feedback is given on
    public DisplayIssue mFeedbackIssue;
    public LatLngBounds mLatLngBounds;
    public LoadMapTask loadMapTask;

    /**
     * Issue shown on the map. equals matches on marker options and event type, which showIssue
     * relies on through contains.
     */
    class DisplayIssue implements Comparable<DisplayIssue> {
        public final MapEventType eventType;
        public final long ts;
        public MarkerOptions marker;
        public double magnitude = 1.0;

        public DisplayIssue(MapEventType type, long timestamp, MarkerOptions marker, double magnitude) {
            eventType = type;
            ts = timestamp;
            this.marker = marker;
            this.magnitude = magnitude;
        }

        @Override
        public boolean equals(Object other) {
            DisplayIssue otherIssue = (DisplayIssue) other;

            return marker.equals(otherIssue.marker) && eventType == otherIssue.eventType;
        }

        @Override
        public int hashCode() {
            return eventType.hashCode();
        }

        public void set(MarkerOptions newMarker, double newMagnitude) {
            marker = newMarker;
            magnitude = newMagnitude;
        }

        /**
         * Orders by descending magnitude, so sorting puts the strongest issue first.
         */
        @Override
        public int compareTo(DisplayIssue other) {
            if (magnitude > other.magnitude) {
                return -1;
            } else if (magnitude == other.magnitude) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Map touch handler. The first touch outside interactive mode switches the screen into interactive
     * mode and shows either the current issue or a caption for the trip state.
     */
    class MapTouchListener implements View.OnTouchListener {

        public final GoogleMap gMap;

        public MapTouchListener(GoogleMap gMap) {
            this.gMap = gMap;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Later touches skip this setup and only keep the center button visible.
            if (!mIsInteractiveMode) {
                enableGestures(gMap, 500L);
                // Trip states not listed here leave the caption unchanged.
                switch (trip.tripState) {
                    case RECORDING:
                        mEventName.setText(R.string.mapTripRecording);
                        break;
                    case WAITING_FOR_UPLOAD:
                        mEventName.setText(R.string.mapTripNotScored);
                        break;
                    case WAITING_FOR_RESULTS:
                        mEventName.setText(R.string.mapTripNotScored);
                        break;
                    case COMPLETE:
                        mEventName.setText(R.string.mapTripNoEvents);
                        break;
                }
                startInteractiveMode();
                // With no issues, the arrows, counter and category rating are all hidden.
                if (issues.isEmpty()) {
                    mNextMarkerRight.setVisibility(View.GONE);
                    mNextMarkerLeft.setVisibility(View.GONE);
                    mEventNumber.setVisibility(View.GONE);
                    setCategoryRatingVisibility(false);
                } else {
                    // A single issue has nothing to step to, so the arrows are hidden.
                    if (issues.size() == 1) {
                        mNextMarkerRight.setVisibility(View.GONE);
                        mNextMarkerLeft.setVisibility(View.GONE);
                    } else {
                        mNextMarkerRight.setVisibility(View.VISIBLE);
                        mNextMarkerLeft.setVisibility(View.VISIBLE);
                    }
                    if (mModel.getAccountManager().isTwScoring()) {
                        setCategoryRatingVisibility(false);
                    } else {
                        setCategoryRatingVisibility(true);
                    }
                    mEventNumber.setVisibility(View.VISIBLE);
                    // mDisplayIssueIndex must be within the bounds of issues here, or get throws.
                    showIssue(issues.get(mDisplayIssueIndex), gMap);
                    zoomToIssue(issues.get(mDisplayIssueIndex), gMap);
                }
            }
            // This runs on every touch, whether or not interactive mode was just started.
            mCenterMapButton.setVisibility(View.VISIBLE);
            // Returning false leaves the touch unconsumed, so the view still handles it.
            return false;
        }
    }

    /**
     * Because getInfoWindow returns a view, the map draws the whole info window from this layout and
     * never uses getInfoContents.
     */
    class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker currentMarker) {
            // The marker is kept so the feedback dialog can read its title and snippet later.
            TripDetailActivity.this.currentMarker = currentMarker;
            View v = ((LayoutInflater) getSystemService("layout_inflater")).inflate(R.layout.map_marker_info_window, null);
            ((TextView) v.findViewById(R.id.infowindow_title)).setText(currentMarker.getTitle());
            TextView contents = (TextView) v.findViewById(R.id.infowindow_description);
            if (currentMarker.getSnippet() == null || currentMarker.getSnippet().isEmpty()) {
                // An empty or missing snippet removes the description line.
                contents.setVisibility(View.GONE);
            } else {
                contents.setText(currentMarker.getSnippet());
            }
            TextView feedback = (TextView) v.findViewById(R.id.infowindow_feedback);
            // The feedback link is hidden when config disables it, or on the start and end markers,
            // which are matched by title. Otherwise it shows only while the activity is in the
            // foreground.
            if (!getResources().getBoolean(R.bool.enableMapFeedback) || getString(R.string.mapTripStart).equals(currentMarker.getTitle()) || getString(R.string.mapTripEnd).equals(currentMarker.getTitle())) {
                feedback.setVisibility(View.GONE);
            } else {
                feedback.setVisibility(mIsForeground ? 0 : 8);
            }
            return v;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * Re-enables map scrolling. It is posted through mHandler so a later disableGestures can cancel
     * it.
     */
    public Runnable mEnableGestures = new Runnable() {
        @Override
        public void run() {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    CLog.d(TAG, "enabling gestures");
                    googleMap.getUiSettings().setScrollGesturesEnabled(true);
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_map_trip2);
        mModel = getModel();
        trip = getIntent().getParcelableExtra(EXTRA_TRIP);
        mFilterByDay = getIntent().getBooleanExtra(EXTRA_FILTER_BY_DAY, false);
        if (trip == null) {
            CLog.w(TAG, "no trip to show");
            finish();
            return;
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mTripAdapter = new TripAdapter(this);
        showSpeedingPopupWithoutSpeedLimit = ConfigUtils.shouldShowSpeedingPopupWithoutSpeedLimit(this);
        configureUI();
        loadTrips();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsForeground = true;
        showTrip();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsForeground = false;
        stopInteractiveMode();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops the task's UI callbacks from reaching a finished activity.
        if (loadMapTask != null) {
            loadMapTask.cancel(true);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mEnableGestures);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first leaves interactive mode, and only then closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (mIsInteractiveMode) {
            stopInteractiveMode();
            return;
        }
        super.onBackPressed();
    }

    public void configureUI() {
        mHandler = new Handler();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);

        mFooterAnimated = (ViewGroup) findViewById(R.id.mapFooterAnimated);
        mCenterMapButton = (RelativeLayout) findViewById(R.id.centerMapButton);
        mNavigationLeft = (ImageView) findViewById(R.id.mapNavigationLeft);
        mNavigationRight = (ImageView) findViewById(R.id.mapNavigationRight);
        mNavigationLeft.setOnClickListener(v -> showTripAt(mTrips.indexOf(findListedTrip()) - 1, -1));
        mNavigationRight.setOnClickListener(v -> showTripAt(mTrips.indexOf(findListedTrip()) + 1, 1));
        mTripSummary = (ViewGroup) findViewById(R.id.mapTripSummaryContainer);

        mRatingBar = (RatingBar) findViewById(R.id.driveRatingBarHigh);
        mRatingBarLow = (RatingBar) findViewById(R.id.driveRatingLow);
        mRatingBarMedium = (RatingBar) findViewById(R.id.driveRatingMedium);

        mDriveEventInfoContainer = (ViewGroup) findViewById(R.id.driveEventInfoContainer);
        mDriveEventInfoLayout = (ViewGroup) findViewById(R.id.driveEventInfo);
        mEventNumber = (TextView) findViewById(R.id.event_number);
        mEventName = (TextView) findViewById(R.id.event_name);
        mCategoryRating = (RatingBar) findViewById(R.id.category_rating);
        mCategoryRatingLow = (RatingBar) findViewById(R.id.category_rating_low);
        mCategoryRatingMedium = (RatingBar) findViewById(R.id.category_rating_medium);
        mCategoryRatingContainer = (ViewGroup) findViewById(R.id.category_rating_container);
        mNextMarkerLeft = (ImageView) findViewById(R.id.prev_marker_arrow);
        mNextMarkerRight = (ImageView) findViewById(R.id.next_marker_arrow);

        mTransparentLayer = (ViewGroup) findViewById(R.id.transparent_overlay);
        // The size is read on every layout pass and stays 0 until the first pass.
        mTransparentLayer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mWidth = mTransparentLayer.getWidth();
                        mHeight = mTransparentLayer.getHeight();
                    }
                });
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }

    /**
     * Loads the trips the arrows step through: the trips of the visible summary day, or the whole
     * trip list.
     */
    public void loadTrips() {
        if (mFilterByDay) {
            mTrips = new ArrayList<>(((DwApplication) getApplication()).getSummaryManager().getTripsForVisibleDate());
            updateNavigation();
        } else {
            mModel.getTripManager().loadTripList(new Callback<TripList>() {
                @Override
                public void post(TripList tripList) {
                    if (tripList != null && tripList.trips != null) {
                        mTrips = new ArrayList<>(tripList.trips);
                        updateNavigation();
                    }
                }
            });
        }
    }

    // the entry of mTrips for the trip shown, matched by drive id
    public ProcessedTripSummary findListedTrip() {
        for (ProcessedTripSummary listed : mTrips) {
            if (listed.driveId != null && listed.driveId.equals(trip.driveId)) {
                return listed;
            }
        }
        return null;
    }

    public void updateNavigation() {
        int position = mTrips.indexOf(findListedTrip());
        mNavigationLeft.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
        mNavigationRight.setVisibility(position >= 0 && position < mTrips.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the trip at the position, skipping tag-only trips in the given direction. Nothing
     * happens when no trip is left that way.
     */
    public void showTripAt(int position, int direction) {
        while (position >= 0 && position < mTrips.size()) {
            ProcessedTripSummary candidate = mTrips.get(position);
            if (!candidate.tagOnly) {
                stopInteractiveMode();
                trip = candidate;
                showTrip();
                return;
            }
            position += direction;
        }
    }

    public void showTrip() {
        if (trip.start != null) {
            setTitle(mTripAdapter.formatDateTime(trip.start.ts, false, trip.tz, false));
        }
        if (trip.starRating <= DwApp.RATING_LOW) {
            mRatingBarLow.setVisibility(View.VISIBLE);
            mRatingBarLow.setRating(trip.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        } else if (trip.starRating <= DwApp.RATING_MEDIUM) {
            mRatingBarMedium.setVisibility(View.VISIBLE);
            mRatingBarMedium.setRating(trip.starRating);
            mRatingBar.setVisibility(View.GONE);
            mRatingBarLow.setVisibility(View.GONE);
        } else {
            mRatingBar.setVisibility(View.VISIBLE);
            mRatingBar.setRating(trip.starRating);
            mRatingBarLow.setVisibility(View.GONE);
            mRatingBarMedium.setVisibility(View.GONE);
        }
        mTripAdapter.fillView(trip, mTripSummary, null, true, true);

        // Only a scored trip has a score breakdown. Configured footer scores replace the default
        // rows.
        mIsScored = trip.tripState == TripState.COMPLETE;
        mScoreAdapter = new ScoreBreakdownAdapter(this, trip, ((DwApplication) getApplication()).getSummaryManager());
        if (mIsScored) {
            List<List<String>> scores = mScoreAdapter.fetchConfiguredScores();
            if (!scores.isEmpty()) {
                mScoreAdapter.fillCustomViews(findViewById(R.id.score_container), scores);
            } else {
                mScoreAdapter.fillViews(findViewById(R.id.mapScoreBreakdown));
            }
        }
        updateScoreBreakdown();
        updateNavigation();

        removeAllAnnotations();
        // A cancelled AsyncTask never reaches onPostExecute, so a task started for an earlier trip
        // cannot draw over this one.
        if (loadMapTask != null) {
            loadMapTask.cancel(true);
        }
        loadMapTask = new LoadMapTask(trip);
        loadMapTask.execute();
    }

    public void updateScoreBreakdown() {
        mFooterAnimated.setVisibility(mIsScored ? View.VISIBLE : View.GONE);
    }

    public void removeAllAnnotations() {
        mMarkerMap.clear();
        issues = new ArrayList<>();
        allSpeedingDistractionMarkers = new HashSet<>();
        mDisplayIssueIndex = 0;
        if (null == mMap) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.clear();
                }
            });
        } else {
            mMap.clear();
        }
    }

    /**
     * Builds markers, polylines and the issue list off the main thread, then draws them on the map
     * in onPostExecute.
     */
    public class LoadMapTask extends AsyncTask<Void, MapTrip, MapTrip> {
        public final ProcessedTripSummary task;
        public final List<MarkerOptions> markers = new ArrayList<>();
        public final List<DisplayIssue> taskIssues = new ArrayList<>();
        public final HashSet<DisplayIssue> allMarkers = new HashSet<>();
        public final MultiLineSegment[] lines = new MultiLineSegment[LINE_SEGMENT_TYPES];
        public DriveDetailsNew driveDetails;

        public LoadMapTask(ProcessedTripSummary trip) {
            this.task = trip;
            // Slots follow the ROUTE, DISTRACTION, SPEEDING and ESTIMATED index constants.
            for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                lines[i] = new MultiLineSegment();
            }
        }

        @Override
        public MapTrip doInBackground(Void... params) {
            CLog.i(TAG, "LoadMapTask " + task.driveId);
            MapTrip mapTrip = null;
            if (task.tripState == TripState.COMPLETE && ((DwApplication) getApplication()).isV1ApiUsed()) {
                driveDetails = new DbAccessLayer(getApplication()).getJoinedDriveForId(task.driveId);
                if (driveDetails != null && driveDetails.driveV1 != null && driveDetails.wayPointsV1List != null
                        && !driveDetails.wayPointsV1List.isEmpty()) {
                    MapScoredTripV1 scoredTrip = new MapScoredTripV1(getBoundingBox(driveDetails.getWayPoints()), driveDetails);
                    // Bounds are published before markers and lines are built, so the camera can
                    // frame the trip while updateMapScored is still running.
                    publishProgress(scoredTrip);
                    updateMapScored(task, scoredTrip, markers, lines, taskIssues, allMarkers);
                    return scoredTrip;
                }
            }
            // Without event data the route and the start and end markers are drawn.
            MapDataReader reader = new MapDataReader(TripDetailActivity.this);
            List<com.talvario.sdk.types.LatLng> points = null;
            if (task.tripState == TripState.COMPLETE) {
                MapScoredTrip scoredTrip = reader.getScoredDrive(task.driveId);
                if (scoredTrip != null) {
                    mapTrip = scoredTrip;
                    points = scoredTrip.points;
                }
            } else {
                MapUnscoredTrip pendingTrip = reader.getPendingDrive(task.driveId);
                if (pendingTrip != null) {
                    mapTrip = pendingTrip;
                    points = pendingTrip.points;
                }
            }
            publishProgress(mapTrip);
            if (points != null && !points.isEmpty()) {
                List<LatLng> line = new ArrayList<>();
                for (com.talvario.sdk.types.LatLng point : points) {
                    line.add(new LatLng(point.lat, point.lng));
                }
                lines[ROUTE_INDEX].addLine(line);
                addStartEndMarkers(task, markers);
            }
            return mapTrip;
        }

        @Override
        public void onProgressUpdate(MapTrip... values) {
            final MapTrip mapTrip = values[0];
            if (isCancelled()) {
                return;
            }
            // A trip with no waypoints gives an all-zero box, and a trip on a single latitude or
            // longitude gives a flat one. All three count as having no map data.
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            if (mapTrip == null || mapTrip.boundingBox.minLat == mapTrip.boundingBox.maxLat
                    || mapTrip.boundingBox.minLon == mapTrip.boundingBox.maxLon) {
                CLog.v(TAG, "LoadMapTask not displaying");
                boundsBuilder.include(new LatLng(-85, -180));
                boundsBuilder.include(new LatLng(85, -180));
                mLatLngBounds = boundsBuilder.build();
                mTransparentLayer.setOnTouchListener(null);
                Toast.makeText(TripDetailActivity.this, R.string.mapTripNoData, Toast.LENGTH_LONG).show();
            } else {
                boundsBuilder.include(new LatLng(mapTrip.boundingBox.maxLat, mapTrip.boundingBox.maxLon));
                boundsBuilder.include(new LatLng(mapTrip.boundingBox.minLat, mapTrip.boundingBox.minLon));
                mLatLngBounds = boundsBuilder.build();
            }
            setVisibleCoordinateBounds(mLatLngBounds);
        }

        @Override
        public void onPostExecute(MapTrip mapTrip) {
            if (mapTrip == null) {
                CLog.v(TAG, "onPostExecute: mapTrip is null");
                mTransparentLayer.setOnTouchListener(null);
                mCenterMapButton.setVisibility(View.GONE);
                return;
            }
            issues = taskIssues;
            allSpeedingDistractionMarkers = allMarkers;
            mDisplayIssueIndex = 0;
            // The drive details add the times and counts the trip summary does not have.
            if (driveDetails != null && mIsScored) {
                mScoreAdapter.updateWithDriveDetails(findViewById(R.id.mapScoreBreakdown), driveDetails);
            }

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap gMap) {
                    mMap = gMap;
                    mTransparentLayer.bringToFront();
                    mTransparentLayer.setOnTouchListener(new MapTouchListener(gMap));

                    for (MarkerOptions markerOptions : markers) {
                        mMarkerMap.put(markerOptions, gMap.addMarker(markerOptions));
                    }

                    boolean hasSegments = false;
                    for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
                        if (addLine(gMap, i, lines[i])) {
                            hasSegments = true;
                        }
                    }
                    if (hasSegments) {
                        mCenterMapButton.setVisibility(View.GONE);
                        mCenterMapButton.bringToFront();
                        mFooterAnimated.bringToFront();
                        disableGestures(gMap);
                    }
                    mNextMarkerLeft.setOnClickListener(v -> showPrevIssue(gMap));
                    mNextMarkerRight.setOnClickListener(v -> showNextIssue(gMap));
                    gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            DisplayIssue issue = findIssue(marker);
                            if (issue != null) {
                                showIssue(issue, gMap);
                            }
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), CAMERA_SCROLL_QUICK, null);
                            mCenterMapButton.setVisibility(View.VISIBLE);
                            // Returning false keeps the map's default marker handling, which opens
                            // the info window.
                            return false;
                        }
                    });
                    gMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
                    gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (mIsForeground && isFeedbackEnabled(marker)) {
                                showFeedbackDialog(marker);
                            }
                        }
                    });
                    mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            setVisibleCoordinateBounds(mLatLngBounds);
                            // The touch is consumed so it does not also reach the views beneath.
                            return true;
                        }
                    });
                }
            });
        }
    }

    public static BoundingBox getBoundingBox(List<com.talvario.sdk.types.LatLng> points) {
        float minLat = 0;
        float maxLat = 0;
        float minLon = 0;
        float maxLon = 0;
        boolean isFirst = true;
        for (com.talvario.sdk.types.LatLng point : points) {
            float lat = (float) point.lat;
            float lon = (float) point.lng;
            // The first point seeds min and max so the box is not anchored at 0,0.
            if (isFirst) {
                maxLat = minLat = lat;
                maxLon = minLon = lon;
                isFirst = false;
            }
            maxLat = Math.max(maxLat, lat);
            minLat = Math.min(minLat, lat);
            maxLon = Math.max(maxLon, lon);
            minLon = Math.min(minLon, lon);
        }
        return new BoundingBox(minLat, minLon, maxLat, maxLon);
    }

    // the issue, or else the speeding or distraction stretch, that the marker shows
    public DisplayIssue findIssue(Marker marker) {
        for (DisplayIssue potentialIssue : issues) {
            if (marker.equals(mMarkerMap.get(potentialIssue.marker))) {
                return potentialIssue;
            }
        }
        for (DisplayIssue potentialIssue : allSpeedingDistractionMarkers) {
            if (marker.equals(mMarkerMap.get(potentialIssue.marker))) {
                return potentialIssue;
            }
        }
        return null;
    }

    public boolean isFeedbackEnabled(Marker marker) {
        return getResources().getBoolean(R.bool.enableMapFeedback)
                && !getString(R.string.mapTripStart).equals(marker.getTitle())
                && !getString(R.string.mapTripEnd).equals(marker.getTitle());
    }

    public void showFeedbackDialog(Marker marker) {
        currentMarker = marker;
        mFeedbackIssue = findIssue(marker);
        MapEventType type = mFeedbackIssue != null ? mFeedbackIssue.eventType : MapEventType.UNKNOWN;
        TripDetailFeedbackDialog.newInstance(type, this).show(getSupportFragmentManager(), TripDetailFeedbackDialog.TAG);
    }

    /**
     * Sends the user's feedback on the event of the last info window through the support
     * channel. The answer reaches the feedback dialog on the bus.
     */
    public void collectAndSendFeedbackData(String comment, String expectedSpeedLimit) {
        MapEventType type = mFeedbackIssue != null ? mFeedbackIssue.eventType : MapEventType.UNKNOWN;
        Date eventTime = mFeedbackIssue != null ? new Date(mFeedbackIssue.ts) : null;
        MapFeedbackRequest request = new MapFeedbackRequest(trip.driveId, type, eventTime, comment, expectedSpeedLimit);
        mModel.getSupportManager().mapFeedbackRequest(request, null);
    }

    public void showIssue(DisplayIssue issue, final GoogleMap gMap) {
        final MarkerOptions marker = issue.marker;

        // The "n of m" number is shown only for issues in the navigation list.
        if (issues.contains(issue)) {
            mDisplayIssueIndex = issues.indexOf(issue);
            mEventNumber.setVisibility(View.VISIBLE);
            mEventNumber.setText(String.format(getString(R.string.mapTripEventNumber), mDisplayIssueIndex + 1, issues.size()));
        } else {
            mEventNumber.setVisibility(View.GONE);
        }
        showRating(issue.eventType);
        mEventName.setText(marker.getTitle());
    }

    /**
     * Wraps from the last issue back to the first. The arrows are hidden when the list is empty.
     */
    public void showNextIssue(GoogleMap gMap) {
        mDisplayIssueIndex++;
        if (mDisplayIssueIndex >= issues.size()) {
            mDisplayIssueIndex = 0;
        }
        showIssue(issues.get(mDisplayIssueIndex), gMap);
        zoomToIssue(issues.get(mDisplayIssueIndex), gMap);
    }

    /**
     * Wraps from the first issue to the last.
     */
    public void showPrevIssue(GoogleMap gMap) {
        mDisplayIssueIndex--;
        if (mDisplayIssueIndex < 0) {
            mDisplayIssueIndex = issues.size() - 1;
        }
        showIssue(issues.get(mDisplayIssueIndex), gMap);
        zoomToIssue(issues.get(mDisplayIssueIndex), gMap);
    }

    /**
     * Types without their own star rating, such as CALLING, TAPPING and UNKNOWN, fall to 0 and
     * show on the low bar.
     */
    public void showRating(MapEventType eventType) {
        float rating = 0;
        switch (eventType) {
            case HARD_BRAKE:
                rating = trip.starRatingBrake;
                break;
            case HARD_ACCEL:
                rating = trip.starRatingAccel;
                break;
            case HARD_TURN:
                rating = trip.starRatingTurn;
                break;
            case PHONE_MOVED:
                rating = trip.starRatingPhoneMotion;
                break;
            case SPEEDING:
                rating = trip.starRatingSpeeding;
                break;
            default:
                break;
        }

        // Both thresholds are inclusive. A rating equal to RATING_LOW uses the low bar.
        if (rating <= DwApp.RATING_LOW) {
            mCategoryRatingLow.setRating(rating);
            mCategoryRatingLow.setVisibility(View.VISIBLE);
            mCategoryRating.setVisibility(View.GONE);
            mCategoryRatingMedium.setVisibility(View.GONE);
        } else if (rating <= DwApp.RATING_MEDIUM) {
            mCategoryRatingMedium.setRating(rating);
            mCategoryRatingMedium.setVisibility(View.VISIBLE);
            mCategoryRating.setVisibility(View.GONE);
            mCategoryRatingLow.setVisibility(View.GONE);
        } else {
            mCategoryRating.setRating(rating);
            mCategoryRating.setVisibility(View.VISIBLE);
            mCategoryRatingLow.setVisibility(View.GONE);
            mCategoryRatingMedium.setVisibility(View.GONE);
        }
    }

    public void setCategoryRatingVisibility(boolean visible) {
        mCategoryRatingContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void zoomToIssue(final DisplayIssue issue, final GoogleMap gMap) {
        final MarkerOptions marker = issue.marker;
        LatLng latLng = marker.getPosition();
        // Positions are compared at 0.01 degree granularity, truncated toward zero. The info window
        // opens once the animated camera reaches that cell.
        final int targetLat = (int) (latLng.latitude * 100);
        final int targetLng = (int) (latLng.longitude * 100);

        gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                int currentLat = (int) (cameraPosition.target.latitude * 100);
                int currentLng = (int) (cameraPosition.target.longitude * 100);
                if (targetLat == currentLat && targetLng == currentLng) {
                    // The listener removes itself so later camera moves do not reopen the info
                    // window. If the camera never reaches the cell, stopInteractiveMode clears it.
                    gMap.setOnCameraChangeListener(null);

                    Marker m = mMarkerMap.get(issue.marker);
                    if (m != null) {
                        m.showInfoWindow();
                    }
                }
            }
        });
        gMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), CAMERA_SCROLL_QUICK, null);
    }

    /**
     * Moves the camera to show the given bounds between the trip summary and the footer.
     */
    public void setVisibleCoordinateBounds(final LatLngBounds latLngBounds) {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Before the footer and summary have been laid out, their heights are 0. The fit then
                // falls back to the overlay size measured in onGlobalLayout, minus side padding.
                if (mFooterAnimated.getHeight() == 0 || mTripSummary.getHeight() == 0) {
                    double minimumPadding = getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
                            Math.max(1, (int) (mWidth - 4 * minimumPadding)),
                            Math.max(1, (int) (mHeight - mFooterAnimated.getHeight() * 2
                                    - mTripSummary.getHeight() * 2 - 4 * minimumPadding)), 0));
                } else {
                    int paddingBottom = mFooterAnimated.getTop() - mTripSummary.getBottom();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, mFooterAnimated.getWidth(), paddingBottom, 0));
                    // Shift the bounds so the track sits between the trip summary and the footer.
                    int centerYOffset = ((mapFragment.getView().getHeight() / 2) - (paddingBottom / 2))
                            - mTripSummary.getBottom();
                    Point ne = googleMap.getProjection().toScreenLocation(latLngBounds.northeast);
                    Point sw = googleMap.getProjection().toScreenLocation(latLngBounds.southwest);
                    LatLng northEast = googleMap.getProjection().fromScreenLocation(new Point(ne.x, ne.y + centerYOffset));
                    LatLng southWest = googleMap.getProjection().fromScreenLocation(new Point(sw.x, sw.y + centerYOffset));
                    // The start-marker bitmap height is used as padding so markers anchored at their
                    // bottom edge stay inside the view at the bounds' edges.
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_start);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast),
                            mFooterAnimated.getWidth(), paddingBottom, b.getHeight()));
                }
            }
        });
    }

    /**
     * Only one enable is ever pending. A repeated call restarts the delay.
     */
    public void enableGestures(final GoogleMap googleMap, final long ms) {
        mHandler.removeCallbacks(mEnableGestures);
        mHandler.postDelayed(mEnableGestures, ms);
    }

    public void disableGestures(final GoogleMap googleMap) {
        mHandler.removeCallbacks(mEnableGestures);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
    }

    /**
     * Calling it again while already interactive does nothing. The up indicator becomes a close icon
     * and a tap on the event info leaves interactive mode.
     */
    public void startInteractiveMode() {
        if (mIsInteractiveMode) {
            return; // already in interactive mode
        }
        CLog.v(TAG, "startInteractiveMode");
        mIsInteractiveMode = true;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(Utils.getTintedDrawable(this,
                    ContextCompat.getDrawable(this, R.drawable.ic_clear_white_24dp),
                    ContextCompat.getColor(this, R.color.nav_icon_tint)));
        }

        mFooterAnimated.setVisibility(View.GONE);
        mTransparentLayer.setVisibility(View.GONE);
        mTripSummary.setVisibility(View.GONE);
        mDriveEventInfoContainer.setVisibility(View.VISIBLE);
        mDriveEventInfoContainer.bringToFront();
        mDriveEventInfoLayout.setOnClickListener(v -> stopInteractiveMode());

        mNextMarkerLeft.bringToFront();
        mNextMarkerRight.bringToFront();
    }

    public void stopInteractiveMode() {
        if (!mIsInteractiveMode) {
            return; // not in interactive mode
        }
        CLog.v(TAG, "stopInteractiveMode");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(Utils.getTintedDrawable(this,
                    ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_white_24dp),
                    ContextCompat.getColor(this, R.color.nav_icon_tint)));
        }

        mIsInteractiveMode = false;
        mTransparentLayer.setVisibility(View.VISIBLE);
        mTripSummary.setVisibility(View.VISIBLE);
        mDriveEventInfoLayout.setOnClickListener(null);
        mDriveEventInfoContainer.setVisibility(View.GONE);
        mCenterMapButton.setVisibility(View.GONE);
        // Clearing the camera listener stops a pending zoomToIssue from opening an info window after
        // exit.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setOnCameraChangeListener(null);
                disableGestures(googleMap);
            }
        });
        updateScoreBreakdown();
    }

    public MapEventType getEventType(EventV1 event) {
        return event.getMapEventType() != null ? event.getMapEventType() : Utils.getMapEventType(event.event_type);
    }

    public void addStartEndMarkers(ProcessedTripSummary trip, List<MarkerOptions> markers) {
        if (trip.start != null) {
            markers.add(getStartEndMarker(true, trip.start.ts != null ? trip.start.ts.getTime() : 0,
                    new LatLng(trip.start.lat, trip.start.lon)));
        }
        if (trip.end != null) {
            markers.add(getStartEndMarker(false, trip.end.ts != null ? trip.end.ts.getTime() : 0,
                    new LatLng(trip.end.lat, trip.end.lon)));
        }
    }

    /**
     * Builds the markers, the coloured lines and the issues of a scored trip from its events and
     * waypoints. Issues are sorted by time at the end.
     */
    public void updateMapScored(ProcessedTripSummary trip, MapScoredTripV1 scoredTrip, List<MarkerOptions> markers,
                                MultiLineSegment[] lines, List<DisplayIssue> issues, HashSet<DisplayIssue> markersWithNoEvents) {
        List<MapWayPointV1> waypointList = scoredTrip.getMapEventsList();
        if (waypointList == null || waypointList.isEmpty()) {
            return;
        }
        addStartEndMarkers(trip, markers);

        boolean isEventEstimated = false;
        List<EventV1> phoneMovedEvents = new ArrayList<>();
        for (EventV1 event : scoredTrip.getEventsList()) {
            if (event.event_type == null || Utils.shouldSuppressEvent(this, event.event_type, event.subType)) {
                continue;
            }
            MarkerOptions marker = getMarker(event);
            if (marker != null) {
                MapEventType eventType = getEventType(event);
                if (eventType == MapEventType.PHONE_MOVED || eventType == MapEventType.SPEEDING) {
                    phoneMovedEvents.add(event);
                    isEventEstimated = true;
                }
                markers.add(marker);
                issues.add(new DisplayIssue(eventType, event.ts != null ? event.ts.getTime() : 0, marker, 1.0));
            }
        }

        List<LatLng> line = new ArrayList<>();
        List<DisplayIssue> speedingIssues = new ArrayList<>();
        List<DisplayIssue> distractionIssues = new ArrayList<>();
        MapWayPointV1[] waypoints = waypointList.toArray(new MapWayPointV1[waypointList.size()]);
        // Each waypoint extends the route and decides which coloured lines it extends.
        for (int i = 0; i < waypoints.length; i++) {
            MapWayPointV1 waypoint = waypoints[i];
            LatLng latLng = new LatLng(waypoint.lat, waypoint.lon);
            line.add(latLng);
            MapPrimaryLineType primaryLineType = getPrimaryLineType(waypoint, isEventEstimated, phoneMovedEvents);
            MapSecondaryLineType secondaryLineType = getSecondaryLineType(waypoint, isEventEstimated, phoneMovedEvents);

            // Waypoint-derived transparent markers are built only when no speeding or phone-moved
            // event exists.
            if (!isEventEstimated && i > 0) {
                addTransparentMarker(waypoints[i - 1], waypoint, markers, speedingIssues, distractionIssues, markersWithNoEvents);
            }

            if (i > 0) {
                MapWayPointV1 prevWaypoint = waypoints[i - 1];
                LatLng prevLatLng = new LatLng(prevWaypoint.lat, prevWaypoint.lon);
                MapPrimaryLineType prevPrimaryLineType = getPrimaryLineType(prevWaypoint, isEventEstimated, phoneMovedEvents);
                MapSecondaryLineType prevSecondaryLineType = getSecondaryLineType(prevWaypoint, isEventEstimated, phoneMovedEvents);
                // When the type changes into speeding or estimated, the previous point starts the
                // coloured stretch, so it joins the route with no gap.
                if (primaryLineType != prevPrimaryLineType) {
                    switch (primaryLineType) {
                        case SPEEDING_HIGH:
                        case SPEEDING_MEDIUM:
                        case SPEEDING_LOW:
                            lines[SPEEDING_INDEX].add(i - 1, prevLatLng);
                            break;
                        case ESTIMATED:
                            lines[ESTIMATED_INDEX].add(i - 1, prevLatLng);
                            break;
                        default:
                    }
                }
                if (secondaryLineType != prevSecondaryLineType
                        && secondaryLineType == MapSecondaryLineType.DISTRACTED) {
                    lines[DISTRACTION_INDEX].add(i - 1, prevLatLng);
                }
            }

            switch (primaryLineType) {
                case SPEEDING_HIGH:
                case SPEEDING_MEDIUM:
                case SPEEDING_LOW:
                    lines[SPEEDING_INDEX].add(i, latLng);
                    break;
                case ESTIMATED:
                    lines[ESTIMATED_INDEX].add(i, latLng);
                    break;
                default:
            }
            if (secondaryLineType == MapSecondaryLineType.DISTRACTED) {
                lines[DISTRACTION_INDEX].add(i, latLng);
            }
        }
        lines[ROUTE_INDEX].addLine(line);

        if (!isEventEstimated && (speedingIssues.size() > 0 || distractionIssues.size() > 0)) {
            // At most four speeding and four distraction stretches, the strongest ones, get a visible
            // icon and a place in the prev/next navigation.
            Collections.sort(speedingIssues);
            Collections.sort(distractionIssues);
            for (int i = 0; i < speedingIssues.size() && i < 4; i++) {
                DisplayIssue issue = speedingIssues.get(i);
                issue.marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_speeding));
                issues.add(issue);
            }
            for (int i = 0; i < distractionIssues.size() && i < 4; i++) {
                DisplayIssue issue = distractionIssues.get(i);
                issue.marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_distraction));
                issues.add(issue);
            }
        }
        // Issues are ordered by time, so the arrows step through the trip in time order.
        Collections.sort(issues, (lhs, rhs) -> Long.compare(lhs.ts, rhs.ts));
    }

    /**
     * The waypoint's own primary line type, unless speeding or phone-moved events exist: then a
     * waypoint that is not estimated is speeding when it lies in the time window of a speeding
     * event. Suppressed speeding is drawn as plain route.
     */
    public MapPrimaryLineType getPrimaryLineType(MapWayPointV1 waypoint, boolean isEventEstimated, List<EventV1> events) {
        MapPrimaryLineType type = waypoint.primaryLineType;
        if (isEventEstimated && type != MapPrimaryLineType.ESTIMATED) {
            type = MapPrimaryLineType.DEFAULT;
            for (EventV1 event : events) {
                if (getEventType(event) == MapEventType.SPEEDING && isInEventWindow(waypoint, event)) {
                    type = MapPrimaryLineType.SPEEDING_LOW;
                }
            }
        }
        if (Utils.shouldSuppressEvent(this, Utils.getRawEventType(MapEventType.SPEEDING))
                && (type == MapPrimaryLineType.SPEEDING_LOW || type == MapPrimaryLineType.SPEEDING_MEDIUM
                || type == MapPrimaryLineType.SPEEDING_HIGH)) {
            type = MapPrimaryLineType.DEFAULT;
        }
        return type;
    }

    /**
     * Like getPrimaryLineType, for distraction: from the phone-moved event windows when such events
     * exist, otherwise the waypoint's own type.
     */
    public MapSecondaryLineType getSecondaryLineType(MapWayPointV1 waypoint, boolean isEventEstimated, List<EventV1> events) {
        MapSecondaryLineType type = waypoint.secondaryLineType;
        if (isEventEstimated && waypoint.primaryLineType != MapPrimaryLineType.ESTIMATED) {
            type = MapSecondaryLineType.DEFAULT;
            for (EventV1 event : events) {
                if (getEventType(event) != MapEventType.SPEEDING && isInEventWindow(waypoint, event)) {
                    type = MapSecondaryLineType.DISTRACTED;
                }
            }
        }
        if (Utils.shouldSuppressEvent(this, Utils.getRawEventType(MapEventType.PHONE_MOVED))
                && type == MapSecondaryLineType.DISTRACTED) {
            type = MapSecondaryLineType.DEFAULT;
        }
        return type;
    }

    /**
     * An event covers ts to ts + durationSec seconds, both ends inclusive; the duration is cut to
     * whole seconds.
     */
    public boolean isInEventWindow(MapWayPointV1 waypoint, EventV1 event) {
        if (waypoint.ts == null || event.ts == null) {
            return false;
        }
        long eventStartTime = event.ts.getTime();
        long eventEndTime = eventStartTime + ((int) event.durationSec) * 1000L;
        long waypointTime = waypoint.ts.getTime();
        return waypointTime >= eventStartTime && waypointTime <= eventEndTime;
    }

    /**
     * Merges nearby issues so the map does not stack markers. A new issue only becomes a separate
     * entry when it lies more than 500 m from the last entry in the list; a closer, stronger one
     * replaces the marker of that entry.
     */
    private void addIssue(DisplayIssue newIssue, List<DisplayIssue> issues, final LatLng latLng) {
        DisplayIssue previous = issues.size() > 0 ? issues.get(issues.size() - 1) : null;
        if (previous == null) {
            issues.add(newIssue);
        } else {
            double dist = FamilyMapTripFragment.distanceMeters(latLng, previous.marker.getPosition());
            if (dist > 500) { // meters
                issues.add(newIssue);
            } else if (previous.magnitude < newIssue.magnitude) {
                previous.set(newIssue.marker, newIssue.magnitude);
            }
        }
    }

    /**
     * Adds a transparent, tappable marker for a segment that is speeding or distracted. Speeding
     * counts only when both the limit and the maximum speed are positive.
     */
    public void addTransparentMarker(MapWayPointV1 waypoint, MapWayPointV1 next, List<MarkerOptions> markers,
                                     List<DisplayIssue> speedingMarkers, List<DisplayIssue> distractionMarkers, HashSet<DisplayIssue> all) {
        boolean isSpeed = false;
        MapPrimaryLineType primaryLineType = waypoint.primaryLineType;
        if ((primaryLineType == MapPrimaryLineType.SPEEDING_HIGH
                || primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM
                || primaryLineType == MapPrimaryLineType.SPEEDING_LOW)
                && waypoint.speedLimitKmh > 0.0 && waypoint.maxSpeedKmh > 0.0) {
            isSpeed = !Utils.shouldSuppressEvent(this, Utils.getRawEventType(MapEventType.SPEEDING));
        }

        boolean isMotion = false;
        if (waypoint.secondaryLineType == MapSecondaryLineType.DISTRACTED) {
            isMotion = !Utils.shouldSuppressEvent(this, Utils.getRawEventType(MapEventType.PHONE_MOVED));
        }

        if (!isMotion && !isSpeed) {
            return;
        }
        final String ts = mTimeFormatter.format(waypoint.ts);
        double speedLimit = waypoint.speedLimitKmh;
        String unit = getString(R.string.mapTripkph);
        double maxSpeed = waypoint.maxSpeedKmh;
        // The ratio of the raw km/h values, or 1.0 without a limit; higher values sort first and win
        // when issues merge.
        double magnitude = speedLimit > 0.0 ? maxSpeed / speedLimit : 1.0;

        if (isMilesPreferred()) {
            maxSpeed *= 0.621371;
            unit = getString(R.string.mapTripmph);
            speedLimit *= 0.621371;
        }
        int stringTitle = R.string.mapTripSpeedingTitle;
        MapEventType type = MapEventType.SPEEDING;
        if (isSpeed && isMotion) {
            stringTitle = R.string.mapTripSpeedingAndDistractionTitle;
        } else if (isMotion) {
            stringTitle = R.string.mapTripLegendPhoneMotion;
            type = MapEventType.PHONE_MOVED;
        }
        String snippet;
        if (isSpeed) {
            snippet = getFormattedSpeedingString(ts, speedLimit, maxSpeed, unit);
        } else if (maxSpeed >= 0.0) {
            snippet = String.format(getString(R.string.mapTripEventDefault), ts, maxSpeed, unit);
        } else {
            snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), ts);
        }
        // The marker sits at the midpoint of the segment from this waypoint to the next.
        LatLng middle = FamilyMapTripFragment.midPoint(waypoint.lat, waypoint.lon, next.lat, next.lon);
        MarkerOptions mo = new MarkerOptions();
        mo.position(middle).title(getString(stringTitle)).snippet(snippet);
        mo.anchor(0.5f, 1.0f);
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.transparent_square_small));
        markers.add(mo);

        DisplayIssue issue = new DisplayIssue(type, waypoint.ts.getTime(), mo, magnitude);
        all.add(issue);
        if (isMotion) {
            addIssue(issue, distractionMarkers, middle);
        } else {
            addIssue(issue, speedingMarkers, middle);
        }
    }

    /**
     * Speeds are rounded to whole numbers. When the flag is set, the limit is left out and the unit
     * added.
     */
    public String getFormattedSpeedingString(String ts, double speedLimit, double maxSpeed, String unit) {
        if (!showSpeedingPopupWithoutSpeedLimit) {
            return String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippet), ts,
                    (int) Math.round(speedLimit), (int) Math.round(maxSpeed));
        } else {
            return String.format(Locale.getDefault(), getString(R.string.mapTripSpeedingSnippetWithoutSpeedLimit), ts,
                    (int) Math.round(maxSpeed), unit);
        }
    }

    public MarkerOptions getStartEndMarker(boolean isStart, long timestamp, LatLng latLng) {
        MarkerOptions options = new MarkerOptions();
        options.position(latLng);
        options.title(getString(isStart ? R.string.mapTripStart : R.string.mapTripEnd));
        // A timestamp of 0 leaves the snippet null, so the marker has no time text.
        if (timestamp != 0) {
            options.snippet(mTimeFormatter.format(new Date(timestamp)));
        }
        options.anchor(0.5f, 1.0f);
        options.icon(BitmapDescriptorFactory.fromResource(isStart ? R.drawable.map_marker_start : R.drawable.map_marker_end));
        return options;
    }

    /**
     * The marker of an event, with a title for its type and a snippet with its time and strength.
     * Events of unknown type give null and are left off the map.
     */
    public MarkerOptions getMarker(EventV1 event) {
        if (event.ts == null || event.lat == null || event.lon == null) {
            return null;
        }
        int drawableId;
        int stringTitle;
        String snippet = "";

        float dh = event.speedDeltaKmh != null ? event.speedDeltaKmh : 0;
        float durationForSpeedDelta = event.durationForSpeedDeltaSec != null ? event.durationForSpeedDeltaSec : 0;
        double value = event.value != null ? event.value : 0;
        boolean isSevere = event.isSevere != null && event.isSevere;
        // An unknown speed is -1, which selects the snippet without speed.
        double speed = event.speedKmh != null ? event.speedKmh : -1;
        // When no limit is known, the speed itself stands in as the limit.
        double speedLimit = event.speedLimitKmh != null ? event.speedLimitKmh : speed;
        String unit = getString(R.string.mapTripkph);
        if (isMilesPreferred()) {
            dh *= 0.621371F;
            speedLimit *= 0.621371F;
            speed *= 0.621371;
            unit = getString(R.string.mapTripmph);
        }
        final String ts = mTimeFormatter.format(event.ts);
        MapEventType evType = getEventType(event);
        switch (evType) {
            case HARD_TURN:
                // Dividing by 9.80665 expresses the value in g.
                if (event.turnDps != null && event.turnDps != 0 && speed > 0) {
                    snippet = String.format(getString(R.string.mapTripEventCorner), ts, event.turnDps, speed, unit);
                } else if (value != 0 && event.durationSec > 0) {
                    snippet = String.format(getString(R.string.mapTripEventG), ts, value / 9.80665, event.durationSec);
                }
                drawableId = R.drawable.map_marker_cornering;
                stringTitle = isSevere ? R.string.mapTripSevereCornering : R.string.mapTripLegendCornering;
                break;
            case HARD_ACCEL:
                if (dh != 0 && durationForSpeedDelta > 0) {
                    snippet = String.format(getString(R.string.mapTripEventAcc), ts, dh, unit, durationForSpeedDelta);
                } else if (value != 0 && event.durationSec > 0) {
                    snippet = String.format(getString(R.string.mapTripEventG), ts, value / 9.80665, event.durationSec);
                }
                drawableId = R.drawable.map_marker_accel;
                stringTitle = isSevere ? R.string.mapTripSevereAcceleration : R.string.mapTripLegendAcceleration;
                break;
            case HARD_BRAKE:
                if (dh != 0 && durationForSpeedDelta > 0) {
                    snippet = String.format(getString(R.string.mapTripEventBrake), ts, dh, unit, durationForSpeedDelta);
                } else if (value != 0 && event.durationSec > 0) {
                    snippet = String.format(getString(R.string.mapTripEventG), ts, value / 9.80665, event.durationSec);
                }
                drawableId = R.drawable.map_marker_braking;
                stringTitle = isSevere ? R.string.mapTripSevereBraking : R.string.mapTripLegendBraking;
                break;
            // Phone-motion and speeding events get transparent icons, so only the coloured line
            // shows, though the marker can still be tapped.
            case PHONE_MOVED:
                stringTitle = R.string.mapTripLegendPhoneMotion;
                drawableId = R.drawable.transparent_square_small;
                break;
            case SPEEDING:
                snippet = getFormattedSpeedingString(ts, speedLimit, speed, unit);
                stringTitle = R.string.mapTripSpeedingTitle;
                drawableId = R.drawable.transparent_square_small;
                break;
            case CALLING:
                stringTitle = R.string.mapTripCalling;
                drawableId = DwApplication.mClientConfigManager.getBoolean(
                        getString(R.string.mobile_config_key_show_event_letter_icons)) ?
                        R.drawable.map_marker_calling : R.drawable.map_marker_distraction;
                break;
            case TAPPING:
                stringTitle = R.string.mapTripTapping;
                drawableId = DwApplication.mClientConfigManager.getBoolean(
                        getString(R.string.mobile_config_key_show_event_letter_icons)) ?
                        R.drawable.map_marker_tapping : R.drawable.map_marker_distraction;
                break;
            default:
                CLog.w(TAG, "unknown event type " + evType + " " + event);
                return null;
        }

        // Any type whose specific snippet could not be built falls back to time plus speed, or time
        // alone.
        if (snippet.isEmpty()) {
            if (speed >= 0) {
                snippet = String.format(getString(R.string.mapTripEventDefault), ts, speed, unit);
            } else {
                snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), ts);
            }
        }

        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(event.lat, event.lon));
        options.title(getString(stringTitle));
        options.snippet(snippet);
        options.anchor(0.5f, 1.0f);
        options.icon(BitmapDescriptorFactory.fromResource(drawableId));
        return options;
    }

    /**
     * Index 4 is not a stored segment type. It is a second pass over the distraction segments in the
     * interior colour at zIndex 11, drawn over the wider exterior stroke so the line looks outlined.
     */
    private boolean addLine(GoogleMap gMap, int lineIndex, MultiLineSegment lineSegments) {
        int color = R.color.map_waypoints;
        int width = getResources().getDimensionPixelSize(R.dimen.map_default_line_width);
        int zindex = 10;
        switch (lineIndex) {
            case SPEEDING_INDEX:
                color = R.color.map_speeding;
                break;
            case ESTIMATED_INDEX:
                color = R.color.map_inferred;
                break;
            case DISTRACTION_INDEX:
                width = getResources().getDimensionPixelSize(R.dimen.map_distraction_line_width);
                color = R.color.map_phone_motion_exterior;
                break;
            case 4:
                color = R.color.map_phone_motion_interior;
                zindex = 11;
                break;
            default:
                break;
        }
        lineSegments.setColor(ContextCompat.getColor(this, color));
        lineSegments.setWidth(width);
        lineSegments.setzIndex(zindex);
        lineSegments.addToMap(gMap);
        if (lineIndex == DISTRACTION_INDEX) {
            addLine(gMap, 4, lineSegments);
        }
        return lineSegments.lines.size() > 0;
    }

    /**
     * One colour class of line, possibly split into several polylines where its points are not
     * consecutive.
     */
    public static class MultiLineSegment {
        public List<LatLng> line = null;
        public List<List<LatLng>> lines = new ArrayList<>();
        public int color = 0;
        public int width = 0;
        public int zIndex = 10;
        public int index = -1;

        public void addLine(List<LatLng> points) {
            lines.add(points);
        }

        /**
         * A point extends the current polyline only if its index directly follows the last one
         * added. Any gap starts a new polyline.
         */
        public void add(int i, LatLng point) {
            if (line == null || i != index + 1) {
                line = new ArrayList<>();
                lines.add(line);
            }
            line.add(point);
            index = i;
        }

        public void addToMap(GoogleMap gMap) {
            for (List<LatLng> points : lines) {
                PolylineOptions options = new PolylineOptions();
                options.color(color);
                options.width(width);
                options.zIndex(zIndex);
                options.addAll(points);
                gMap.addPolyline(options);
            }
        }

        public void setColor(int newColor) {
            color = newColor;
        }

        public void setWidth(int newWidth) {
            width = newWidth;
        }

        public void setzIndex(int newZIndex) {
            zIndex = newZIndex;
        }
    }
}
