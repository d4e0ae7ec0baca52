/*
 * Shows one drive on a Google Map inside a fragment: start and end markers, event markers, the
 * route polyline and coloured overlays for speeding, distraction and estimated stretches, next to
 * star ratings and a score breakdown. showTrip gets the drive, fetching it through a DriveLink
 * observer if needed, fills the summary views and starts a LoadMapTask. In the background, that
 * task builds a FamilyScoredTrip with getScoredDrive and turns it into markers, MultiLineSegment
 * lines and DisplayIssue entries with updateMapScored. Its progress step positions the camera
 * through setVisibleCoordinateBounds, and its post step adds everything to the map and wires the
 * touch, marker and arrow handlers. Touching the map enters interactive mode, where issues are
 * stepped through one by one, and the navigation arrows move to neighbouring trips of the
 * FamilyTripAdapter.
 */
package com.talvario.drivewell.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.FamilyScoreBreakdownAdapter;
import com.talvario.drivewell.adapters.FamilyTripAdapter;
import com.talvario.drivewell.types.groups.Drive;
import com.talvario.drivewell.types.groups.Drive.Event;
import com.talvario.drivewell.types.groups.Drive.Waypoint;
import com.talvario.drivewell.types.groups.DriveLink;
import com.talvario.drivewell.types.groups.FamilyScoredTrip;
import com.talvario.drivewell.util.ConfigUtils;
import com.talvario.drivewell.util.FrontendUtilities;
import com.talvario.drivewell.util.Utils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.talvario.sdk.types.BoundingBox;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapPrimaryLineType;
import com.talvario.sdk.types.MapSecondaryLineType;
import com.talvario.sdk.types.MapTrip;
import com.talvario.sdk.types.MapWaypoint;
import com.talvario.sdk.types.SimpleLocation;
import com.talvario.sdk.types.UserTransportationMode;
import com.talvario.sdk.util.StringUtils;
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

import com.squareup.otto.Subscribe;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Fields are public and shared between the fragment, the LoadMapTask inner class and the many
 * listeners it installs. Either mCurrentDrive or mLink must be set by a newInstance factory before
 * showTrip runs, because showTrip reads mLink when mCurrentDrive is null.
 */
public class FamilyMapTripFragment extends DwFragment {
  public static final String TAG = "FamilyMapTripFragment";

  public SupportMapFragment mapFragment;
  /**
   * Logged as shown in onResume and as hidden in onPause.
   */
  public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDefault.TRIP_DETAILS;

  /**
   * Index of the shown trip inside mTripAdapter; showTrip pops the back stack when it falls
   * outside 0 to getCount() - 1, and the navigation arrows move it by one.
   */
  public int mAdapterPosition = 0;
  public FamilyTripAdapter mTripAdapter;
  /**
   * Null means the drive has not been loaded yet and showTrip must pull it through mLink; once
   * set, the map, ratings and summary are built from it.
   */
  public Drive mCurrentDrive = null;
  public DriveLink mLink;

  public RelativeLayout mMainLayout;
  public RelativeLayout mCenterMapButton;

  public ImageView mNavigationLeft;
  public ImageView mNavigationRight;
  public ViewGroup mTripSummary;
  public ViewGroup mMapTripSummaryContainer;
  public View mTripClassificationButton;

  public ViewGroup mDriveEventInfoContainer;
  public ViewGroup mDriveEventInfoLayout;
  public DateFormat mTimeFormatter;
  public TextView mClassificationDesc;
  public TextView mEventDescription;
  public TextView mEventNumber;
  public TextView mEventName;
  public View mPoweredBy;
  public RatingBar mRatingBar;
  public RatingBar mRatingBarLow;
  public RatingBar mRatingBarMedium;
  /**
   * Read once in onActivityCreated after configureUI; getFormattedSpeedingString uses it to pick
   * between the snippet with the speed limit and the one without it.
   */
  public boolean showSpeedingPopupWithoutSpeedLimit;

  public RatingBar mCategoryRating;
  public RatingBar mCategoryRatingLow;
  public RatingBar mCategoryRatingMedium;
  public ViewGroup mCategoryRatingContainer;

  public ImageView mNextMarkerLeft;
  public ImageView mNextMarkerRight;

  public ViewGroup mFooterAnimated;
  /**
   * mIsScored is true only when the effective label is DRIVER; it decides whether the score footer
   * shows, whether scrolling is locked after lines are drawn and which panels go into a shared
   * screenshot.
   */
  public boolean mIsForeground;
  public boolean mIsScored = false;
  /**
   * Toggled only by startInteractiveMode and stopInteractiveMode, whose early returns rely on it
   * to make repeated calls harmless.
   */
  public boolean mIsInteractiveMode = false;

  public ProgressDialog mProgress = null;
  public GoogleMap mMap = null;

  /**
   * State is put straight into fields rather than into an arguments bundle, so the drive, position
   * and adapter exist only on this instance object.
   */
  public static FamilyMapTripFragment newInstance(int adapterPosition, Drive trip, FamilyTripAdapter adapter) {
    FamilyMapTripFragment fragment = new FamilyMapTripFragment();
    fragment.mAdapterPosition = adapterPosition;
    fragment.mCurrentDrive = trip;
    fragment.mTripAdapter = adapter;
    return fragment;
  }

  /**
   * When the link already holds its drive this delegates to the Drive overload so mCurrentDrive is
   * set at once; otherwise only the link is kept and showTrip fetches the drive later with a
   * progress dialog.
   */
  public static FamilyMapTripFragment newInstance(int adapterPosition, DriveLink trip, FamilyTripAdapter adapter) {
    if(trip.driveAvailable()){
      return newInstance(adapterPosition, trip.getDrive(), adapter);
    }
    FamilyMapTripFragment fragment = new FamilyMapTripFragment();
    fragment.mAdapterPosition = adapterPosition;
    fragment.mLink = trip;
    fragment.mTripAdapter = adapter;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // mLayoutResId and mTitleResId are DwFragment fields; they are set in onCreate, which runs
    // before the view-creation callbacks of the fragment lifecycle.
    super.onCreate(savedInstanceState);
    mLayoutResId = R.layout.fragment_map_trip2;
    mTitleResId = R.string.menu_map_trip;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    CLog.v(TAG, "onActivityCreated");
    // configureUI must run first: every view field, the map fragment and mTimeFormatter used later
    // by markers and snippets are assigned there.
    configureUI(savedInstanceState);
    showSpeedingPopupWithoutSpeedLimit = ConfigUtils.shouldShowSpeedingPopupWithoutSpeedLimit(mActivity);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cancelling the AsyncTask stops it from delivering onPostExecute to a fragment that no longer
    // has an activity.
    if (loadMapTask != null) {
      loadMapTask.cancel(true);
    }
  }

  /**
   * Durations in milliseconds; CAMERA_SCROLL_QUICK is what animateCamera gets when moving to an
   * issue or a tapped marker.
   */
  public static final int CAMERA_SCROLL_SLOW = 750;
  public static final int CAMERA_SCROLL_QUICK = 250;

  public static final int CAMERA_ZOOM_PADDING = 100;
  /**
   * Set by showIssue to the last issue put into the event panel.
   */
  public DisplayIssue mLastIssueShown;

  /**
   * One entry the user can step through or tap: event type, timestamp used for the chronological
   * sort, the marker options drawn for it and a magnitude used for ranking. Two issues are equal
   * when they have the same marker options and event type; the timestamp and magnitude play no
   * part. compareTo orders by descending magnitude, so Collections.sort puts the strongest issue
   * first.
   */
  class DisplayIssue implements Comparable<DisplayIssue> {
    public final MapEventType eventType;
    public final long ts;
    public MarkerOptions marker;
    /**
     * For speeding segments this is max speed over the limit, e.g. 120 / 100 = 1.2; scored events
     * and segments without a limit use 1.0.
     */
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

    /**
     * Used by addIssue to let a nearby stronger issue take over this entry's marker and magnitude
     * while its type and timestamp stay the same.
     */
    public void set(MarkerOptions newMarker, double newMagnitude) {
      marker = newMarker;
      magnitude = newMagnitude;
    }

    /**
     * Reversed order: magnitude 1.5 against 1.2 returns -1, so 1.5 sorts ahead; equal magnitudes
     * return 0 and keep their relative order in Collections.sort, which is stable.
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
   * Set to true by each setVisibleCoordinateBounds call.
   */
  public boolean mPositionedCamera;

  public Handler mHandler;
  /**
   * Posted through mHandler by enableGestures after a delay; re-enables map scrolling once the map
   * is ready. disableGestures removes any pending post first, so a queued enable cannot undo a
   * later disable.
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


  /**
   * Builds markers, lines and issues for one drive off the main thread and applies them on it. The
   * lists are filled in doInBackground and read only in onPostExecute and the listeners it
   * installs. lines has one MultiLineSegment per type, indexed by ROUTE_INDEX, DISTRACTION_INDEX,
   * SPEEDING_INDEX and ESTIMATED_INDEX. The scored trip is published as progress first, so the
   * camera is fitted to the trip before the markers are ready.
   */
  private class LoadMapTask extends AsyncTask<Void, MapTrip, MapTrip> {
    public LatLngBounds latLngBounds;
    public final Drive trip;
    public List<MarkerOptions> markers;
    public List<DisplayIssue> issues;
    public MultiLineSegment[] lines;
    /**
     * Every speeding or distraction segment marker, kept even when it is merged away or cut from
     * issues, so a tap on any of them can still fill the event panel.
     */
    public HashSet<DisplayIssue> allSpeedingDistractionMarkers;
    /**
     * Position of the shown issue inside issues; the arrow handlers wrap it around at both ends.
     */
    public int mDisplayIssueIndex;

    public LoadMapTask(Drive trip) {
      this.trip = trip;
      markers = new ArrayList<>();
      issues = new ArrayList<>();
      lines = new MultiLineSegment[LINE_SEGMENT_TYPES];
      for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
        lines[i] = new MultiLineSegment();
      }
      allSpeedingDistractionMarkers = new HashSet<>();
      mDisplayIssueIndex = 0;
    }

    /**
     * Looks up the live Marker that onPostExecute added for these options in mMarkerMap; it
     * returns null for options that have not been added to the map yet.
     */
    public Marker getMarker(MarkerOptions mo){
      return mMarkerMap.get(mo);
    }

    /**
     * When the issue is in the navigable list, the index is synced and the counter shows its
     * position, e.g. index 2 of 5 issues shows 3 and 5. Issues reached only through
     * allSpeedingDistractionMarkers hide the counter. The category rating and the marker title are
     * shown either way.
     */
    public void showIssue(DisplayIssue issue, final GoogleMap gMap) {
      final MarkerOptions marker = issue.marker;

      if (issues.contains(issue)) {
        mDisplayIssueIndex = issues.indexOf(issue);
        mEventNumber.setVisibility(View.VISIBLE);
        mEventNumber.setText(String.format(getString(R.string.mapTripEventNumber), mDisplayIssueIndex + 1, issues.size()));
      } else {
        mEventNumber.setVisibility(View.GONE);
      }
      showRating(issue.eventType);
      mEventName.setText(marker.getTitle());
      mLastIssueShown = issue;
    }

    /**
     * Wraps forward: with 3 issues, index 2 becomes 3 and is reset to 0. The arrows calling it are
     * made visible only when there are at least two issues.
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
     * Wraps backward: index 0 becomes -1 and is reset to issues.size() - 1, e.g. 2 for three
     * issues.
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
     * Takes the trip's star rating for the event's category; CALLING, TAPPING and UNKNOWN keep 0.
     * The rating then goes into exactly one of three bars, chosen by the DwApp.RATING_LOW and
     * RATING_MEDIUM thresholds, and the other two bars are hidden, matching how showTrip handles
     * the overall rating.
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
        case UNKNOWN:
          rating = 0;
          break;
        default:
          break;
      }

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

    /**
     * The camera target is compared with the marker after multiplying by 100 and truncating to
     * int, so a match means equal to two decimal places (about one kilometre of latitude); e.g.
     * 47.6062 becomes 4760. The listener is installed before animateCamera starts, so the
     * intermediate camera positions of the animation are checked too. On a match it removes itself
     * and opens the marker's info window.
     */
    public void zoomToIssue(final DisplayIssue issue, final GoogleMap gMap) {
      final MarkerOptions marker = issue.marker;
      LatLng latLng = marker.getPosition();
      final int targetLat = (int) (latLng.latitude * 100);
      final int targetLng = (int) (latLng.longitude * 100);

      gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
          int currentLat = (int) (cameraPosition.target.latitude * 100);
          int currentLng = (int) (cameraPosition.target.longitude * 100);
          if (targetLat == currentLat && targetLng == currentLng) {
            gMap.setOnCameraChangeListener(null);

            Marker m = getMarker(issue.marker);
            if (m != null)
              m.showInfoWindow();
          }
        }
      });
      gMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), CAMERA_SCROLL_QUICK, null);
    }

    @Override
    public MapTrip doInBackground(Void... params) {
      // getScoredDrive reads mCurrentDrive, not the task's trip field, while updateMapScored gets
      // the trip field; showTrip creates each task with the drive that is current at that moment.
      CLog.i(TAG, "LoadMapTask " + StringUtils.getShortenedString(trip.id) + " ");
      FamilyScoredTrip scoredTrip = getScoredDrive();

      // Published before the slower marker and line building so that onProgressUpdate can position
      // the camera on the UI thread meanwhile.
      this.publishProgress(scoredTrip);

      updateMapScored(trip, scoredTrip, markers, lines, issues, allSpeedingDistractionMarkers);
      return scoredTrip;
    }

    @Override
    public void onProgressUpdate(MapTrip... values) {
      // Skipped while the fragment is not visible, since it touches views and the map.
      final MapTrip mapTrip = values[0];
      CLog.v(TAG, "onProgressUpdate setting bounds, visible=" + isVisible());
      if (!isVisible())
        return;

      // No data, or a box with zero width or height (for example no waypoints, where all four
      // bounds stay 0, or a single waypoint) gets a fallback bounds running from latitude -85 to
      // 85 at longitude -180. The map overlay stops reacting to touches and a no-data toast is
      // shown. The null check must come first because of short-circuit evaluation.
      if (mapTrip == null || mapTrip.boundingBox.minLat == mapTrip.boundingBox.maxLat
          || mapTrip.boundingBox.minLon == mapTrip.boundingBox.maxLon) {
        CLog.v(TAG, "LoadMapTask not displaying");
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(new LatLng(-85, -180));
        boundsBuilder.include(new LatLng(85, -180));
        latLngBounds = boundsBuilder.build();
        mTransparentLayer.setOnTouchListener(null);
        toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
        setVisibleCoordinateBounds(latLngBounds, false);
      } else {
        // latLngBounds is kept in the task because the center-map button installed in
        // onPostExecute fits the camera to it again.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(new LatLng(mapTrip.boundingBox.maxLat, mapTrip.boundingBox.maxLon));
        boundsBuilder.include(new LatLng(mapTrip.boundingBox.minLat, mapTrip.boundingBox.minLon));
        latLngBounds = boundsBuilder.build();

        CLog.v(TAG, "setVisibleCoordinateBounds file");

        setVisibleCoordinateBounds(latLngBounds, false);
      }
    }


    @Override
    public void onPostExecute(MapTrip mapTrip) {
      CLog.v(TAG, "onPostExecute displaying, visible=" + isVisible());
      if (!isVisible())
        return;
      if (mapTrip == null) {
        CLog.v(TAG, "onPostExecute: mapTrip is null");
        mTransparentLayer.setOnTouchListener(null);
        mCenterMapButton.setVisibility(View.GONE);
        toast(TAG, R.string.mapTripNoData, Toast.LENGTH_LONG);
        return;
      }

      mapFragment.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap gMap) {
          // The transparent overlay is raised so it gets the first touch on the map; its listener
          // returns false so that touch still reaches the map.
          mTransparentLayer.bringToFront();
          mTransparentLayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

              if (!isAdded()) {
                return false;
              }

              // The first touch enables scrolling after ENABLE_GESTURES_DELAY_MS and enters
              // interactive mode. With no issues the arrows, category rating and counter are
              // hidden and the placeholder name stays. With one issue the arrows are hidden, with
              // two or more they show. The category rating is hidden when isTwScoring is true. Any
              // issue at the current index is then shown and zoomed to.
              if (!mIsInteractiveMode) {
                enableGestures(gMap, ENABLE_GESTURES_DELAY_MS);
                startInteractiveMode();
                mEventName.setText(R.string.mapTripNoEvents);
                if (issues.isEmpty()) {
                  mNextMarkerRight.setVisibility(View.GONE);
                  mNextMarkerLeft.setVisibility(View.GONE);
                  mCategoryRatingContainer.setVisibility(View.GONE);
                  mEventNumber.setVisibility(View.GONE);
                } else {
                  if (issues.size() == 1) {
                    mNextMarkerRight.setVisibility(View.GONE);
                    mNextMarkerLeft.setVisibility(View.GONE);
                  } else {
                    mNextMarkerRight.setVisibility(View.VISIBLE);
                    mNextMarkerLeft.setVisibility(View.VISIBLE);
                  }
                  if (!mModel.getAccountManager().isTwScoring()) {
                    mCategoryRatingContainer.setVisibility(View.VISIBLE);
                  } else {
                    mCategoryRatingContainer.setVisibility(View.GONE);
                  }
                  mEventNumber.setVisibility(View.VISIBLE);
                  showIssue(issues.get(mDisplayIssueIndex), gMap);
                  zoomToIssue(issues.get(mDisplayIssueIndex), gMap);
                }
              }

              mCenterMapButton.setVisibility(View.VISIBLE);

              return false; // don't override map editing

            }
          });

      /*
       * Show markers in the map
       */
          if (markers.size() > 0) {
            // Each added Marker is recorded against its options so that getMarker can later find
            // it for info windows and tap matching.
            for (MarkerOptions markerOptions : markers) {
              mMarkerMap.put(markerOptions, gMap.addMarker(markerOptions));
            }
          }

          // hasSegments becomes true when any line type holds at least one polyline; the route
          // type has its line only when updateMapScored got past its null and empty-waypoint
          // checks.
          boolean hasSegments = false;
          for (int i = 0; i < LINE_SEGMENT_TYPES; i++) {
            if (addLine(i, lines[i])) {
              hasSegments = true;
            }
          }
          // With lines drawn, the center button is hidden until the user moves the map, the footer
          // is raised over the map, and scored trips get scrolling locked until interactive mode
          // re-enables it.
          if(hasSegments) {
            mCenterMapButton.setVisibility(View.GONE);
            mCenterMapButton.bringToFront();
            mFooterAnimated.bringToFront();
            if (mIsScored) {
              disableGestures(gMap);
            }
          }
          mNextMarkerLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showPrevIssue(gMap);
            }
          });
          mNextMarkerRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showNextIssue(gMap);
            }
          });
          // A tapped marker is matched first against the navigable issues, then against every
          // speeding or distraction marker; start and end markers match neither and leave the
          // panel as it is. Returning false keeps the map's default tap handling of the marker.
          gMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
              CLog.v(TAG, "onShowMarker");
              boolean found = false;
              for (DisplayIssue potentialIssue : issues) {
                if (getMarker(potentialIssue.marker).equals(marker)) {
                  showIssue(potentialIssue, gMap);
                  found = true;
                  break;
                }
              }
              if (!found) {
                for (DisplayIssue potentialIssue : allSpeedingDistractionMarkers) {
                  if (getMarker(potentialIssue.marker).equals(marker)) {
                    showIssue(potentialIssue, gMap);
                    break;
                  }
                }
              }
              gMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), CAMERA_SCROLL_QUICK, null);
              mCenterMapButton.setVisibility(View.VISIBLE);
              return false;
            }
          });

          // getInfoWindow returns a complete custom view, so getInfoContents returning null is not
          // used for these markers. The description is hidden when the snippet is null or empty,
          // which start and end markers without a timestamp have, and the feedback line is always
          // hidden.
          gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
              LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);
              View view = inflater.inflate(R.layout.map_marker_info_window, null);
              TextView tv = (TextView) view.findViewById(R.id.infowindow_title);
              tv.setText(marker.getTitle());
              TextView desc = (TextView) view.findViewById(R.id.infowindow_description);
              if (marker.getSnippet() == null || marker.getSnippet().isEmpty()) {
                desc.setVisibility(View.GONE);
              } else {
                desc.setText(marker.getSnippet());
              }
              TextView feedback = (TextView) view.findViewById(R.id.infowindow_feedback);
              feedback.setVisibility(View.GONE);
              return view;
            }

            @Override
            public View getInfoContents(Marker marker) {
              return null;
            }
          });

          // Fits the camera back to the whole trip on any touch event of the button; returning
          // true consumes the event.
          mCenterMapButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
              setVisibleCoordinateBounds(latLngBounds, true);
              return true;
            }
          });
        }
      });
    }
  }

  /**
   * Keeps at most one issue per cluster: a new issue within 500 m of the last kept one is dropped,
   * except that a stronger one replaces the kept entry's marker and magnitude. E.g. last kept 1.2,
   * new 1.4 at 300 m gives the kept entry 1.4 and the new marker; a new issue 800 m away is
   * appended. Distance is measured from the kept entry's current marker, which may already have
   * moved through an earlier replacement.
   */
  private void addIssue(DisplayIssue newIssue, List<DisplayIssue> issues, final LatLng latLng) {
    DisplayIssue previous = issues.size() > 0 ? issues.get(issues.size() - 1) : null;
    if (previous == null) {
      issues.add(newIssue);
    } else {
      double dist = distanceMeters(latLng, previous.marker.getPosition());
      if (dist > 500) { // meters
        issues.add(newIssue);
      } else {
        if (previous.magnitude < newIssue.magnitude) {
          previous.set(newIssue.marker, newIssue.magnitude);
        }
      }
    }
  }

  /**
   * For the segment from waypoint to next, creates an invisible marker at the great-circle
   * midpoint when the segment is speeding with a positive limit and a positive max speed, or
   * distracted, and the event type is not suppressed by configuration. The marker goes into
   * markers and into all; the issue goes to the distraction list whenever distraction applies,
   * otherwise to the speeding list, through addIssue's 500 m merge.
   */
  public void addTransparentMarker(MapWaypoint waypoint, MapWaypoint next, List<MarkerOptions> markers,
      List<DisplayIssue> speedingMarkers, List<DisplayIssue> distractionMarkers, HashSet<DisplayIssue> all) {
    boolean isSpeed = false;
    MapPrimaryLineType primaryLineType = waypoint.primaryLineType;
    if ((primaryLineType == MapPrimaryLineType.SPEEDING_HIGH
        || primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM
        || primaryLineType == MapPrimaryLineType.SPEEDING_LOW)
        && waypoint.speedLimitKmh > 0.0 && waypoint.maxSpeedKmh > 0.0) {
      isSpeed = !Utils.shouldSuppressEvent(mActivity, Utils.getRawEventType(MapEventType.SPEEDING));
    }

    boolean isMotion = false;
    MapSecondaryLineType secondaryLineType = waypoint.secondaryLineType;
    if (secondaryLineType == MapSecondaryLineType.DISTRACTED) {
      isMotion = !Utils.shouldSuppressEvent(mActivity, Utils.getRawEventType(MapEventType.PHONE_MOVED));
    }

    if (!isMotion && !isSpeed) {
      CLog.v(TAG, "No speeding or distraction info in waypoint=" + waypoint);
    } else {
      final String ts = mTimeFormatter.format(waypoint.ts);
      double speedLimit = waypoint.speedLimitKmh;
      String unit = getString(R.string.mapTripkph);
      double maxSpeed = waypoint.maxSpeedKmh;
      // The ratio is taken in km/h before any conversion, e.g. 110 / 100 = 1.1; without a positive
      // limit it is 1.0.
      double magnitude = speedLimit > 0.0 ? maxSpeed / speedLimit : 1.0;

      // km/h to mph by 0.621371, e.g. 100 km/h becomes 62.1 mph; both speeds are converted so the
      // snippet uses one unit.
      if (mActivity.isMilesPreferred()) {
        maxSpeed *= 0.621371;
        unit = getString(R.string.mapTripmph);
        speedLimit *= 0.621371;
      }
      int stringTitle = R.string.mapTripSpeedingTitle;
      MapEventType type = MapEventType.SPEEDING;
      // Both conditions give the combined title while the type stays SPEEDING; distraction alone
      // gives the phone-motion title and PHONE_MOVED.
      if (isSpeed && isMotion) {
        stringTitle = R.string.mapTripSpeedingAndDistractionTitle;
      } else if (isMotion) {
        stringTitle = R.string.mapTripLegendPhoneMotion;
        type = MapEventType.PHONE_MOVED;
      }
      String snippet;
      // Speeding uses the speeding snippet; otherwise a max speed of zero or more gives the
      // default snippet with speed and unit, and a negative one gives the time alone.
      if (isSpeed) {
        snippet = getFormattedSpeedingString(ts, speedLimit, maxSpeed, unit);
      } else if (maxSpeed >= 0.0) {
        snippet = String.format(getString(R.string.mapTripEventDefault), ts, maxSpeed, unit);
      } else {
        snippet = String.format(getString(R.string.mapTripEventDefaultNoSpeed), ts);
      }
      LatLng middle = midPoint(waypoint.lat, waypoint.lon, next.lat, next.lon);
      MarkerOptions mo = new MarkerOptions();
      mo.position(middle).title(getString(stringTitle)).snippet(snippet);
      // Anchored at bottom centre, the same anchor as every other marker built here.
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
  }

  /**
   * Speeds are rounded to the nearest whole number, e.g. 62.1 becomes 62. The format with the
   * limit gets the time, the limit and the max speed; the one without it gets the time, the max
   * speed and the unit.
   */
  public String getFormattedSpeedingString(String ts, double speedLimit,
      double maxSpeed, String unit) {
    if (!showSpeedingPopupWithoutSpeedLimit) {
      return String.format(Locale.getDefault(),
          getString(R.string.mapTripSpeedingSnippet), ts, (int) Math.round(speedLimit), (int) Math.round(
              maxSpeed));
    } else {
      return String.format(Locale.getDefault(),
          getString(R.string.mapTripSpeedingSnippetWithoutSpeedLimit), ts,
          (int) Math.round(maxSpeed),unit);
    }

  }

  /**
   * Collects the polylines of one line type, all sharing colour, width and z index. add(i, point)
   * extends the current polyline only when i follows the last index added; otherwise it starts a
   * new one. E.g. add(3, a), add(4, b), add(7, c) gives [[a, b], [c]], so gaps between waypoint
   * indices break the drawn line.
   */
  private class MultiLineSegment {
    public List<LatLng> line = null;
    public List<List<LatLng>> lines = new ArrayList<>();
    public int color = 0;
    public int width = 0;
    public int zIndex = 10;
    public int index = -1;

    public MultiLineSegment() {
    }

    /**
     * Appends a whole ready-made polyline without touching line or index; used for the full route.
     */
    public void addLine(List<LatLng> points) {
      lines.add(points);
    }

    public void add(int i, LatLng point) {
      if (line == null || i != index + 1) {
        // add a new segment
        line = new ArrayList<>();
        lines.add(line);
      }
      line.add(point);
      index = i;
    }

    /**
     * Adds one Polyline per collected list; lists are drawn even when they hold a single point.
     */
    public void addToMap(GoogleMap gMap) {
      for (int i = 0; i < lines.size(); i++) {
        List<LatLng> line = lines.get(i);
        PolylineOptions options = new PolylineOptions();
        options.color(color);
        options.width(width);
        options.zIndex(zIndex);
        options.addAll(line);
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

  public LoadMapTask loadMapTask;

  /*
   * Builds the scored trip (events, waypoints and bounding box) of the current drive
   */

  public FamilyScoredTrip getScoredDrive() {
    // The bounding box starts from the first waypoint, so it covers only real points; without
    // waypoints all four bounds stay 0, which onProgressUpdate treats as no data. Any exception
    // while converting, such as a null mCurrentDrive, is logged and null is returned, which
    // LoadMapTask handles as the no-data case.
    List<Event> events = new ArrayList<>();
    List<MapWaypoint> waypoints = new ArrayList<>();
    List<com.talvario.sdk.types.LatLng> latLngList = new ArrayList<>();

    try {
      float minLat = 0;
      float maxLat = 0;
      float minLng = 0;
      float maxLng = 0;

      if (mCurrentDrive.events != null) {
        events.addAll(mCurrentDrive.events);
      }
      if (mCurrentDrive.waypoints != null) {
        boolean isFirst = true;
        for (Waypoint wp : mCurrentDrive.waypoints) {
          waypoints.add(wp.toLegacy());
          com.talvario.sdk.types.LatLng latLng = new com.talvario.sdk.types.LatLng(wp.lat, wp.lon);
          latLngList.add(latLng);
          if (isFirst) {
            maxLat = minLat = wp.lat;
            maxLng = minLng = wp.lon;
            isFirst = false;
          }

          if (wp.lat > maxLat) {
            maxLat = wp.lat;
          }
          if (wp.lat < minLat) {
            minLat = wp.lat;
          }
          if (wp.lon < minLng) {
            minLng = wp.lon;
          }
          if (wp.lon > maxLng) {
            maxLng = wp.lon;
          }
        }
      }

      CLog.v(TAG, "driveID=" + mCurrentDrive.id
          + " wpCount=" + waypoints.size()
          + " ddWpCount=" + (null != mCurrentDrive.waypoints ? mCurrentDrive.waypoints.size() : -1));
      FamilyScoredTrip selectedScoredTrip = new FamilyScoredTrip(new BoundingBox(minLat, minLng, maxLat, maxLng), events, waypoints,
          latLngList);

      return selectedScoredTrip;
    } catch (Exception e) {
      CLog.e(TAG, "cannot parse drive " + mCurrentDrive.id + " results", e);
    }

    return null;
  }

  public final float LINE_ALPHA = 0.75F;

  /**
   * Interactive mode is left and any progress dialog dismissed so neither outlives the paused
   * screen.
   */
  @Override
  public void onPause() {
    super.onPause();
    analyticsLogger.logAnalytics(SCREEN, false);
    mIsForeground = false;
    stopInteractiveMode();
    hideProgress();
  }

  @Override
  public void onResume() {
    super.onResume();
    analyticsLogger.logAnalytics(SCREEN, true);
    mIsForeground = true;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.mapTripSummaryContainer);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // The summary is raised over the map, and showTrip reruns on each resume, so the ratings,
    // summary and map are rebuilt with a fresh LoadMapTask.
    mMapTripSummaryContainer.bringToFront();
    showTrip(true);
  }

  /**
   * Delay before scrolling is enabled after the first touch on the map.
   */
  public static final int ENABLE_GESTURES_DELAY_MS = 500;
  /**
   * Size of LoadMapTask.lines; the four indices below address it. addLine also handles an index 4,
   * which is drawn only as a second pass over the distraction lines and has no slot here.
   */
  public static final int LINE_SEGMENT_TYPES = 4;
  public static final int ROUTE_INDEX = 0;
  public static final int SPEEDING_INDEX = 2;
  public static final int ESTIMATED_INDEX = 3;
  public static final int DISTRACTION_INDEX = 1;


  /**
   * Runs on the LoadMapTask background thread and fills the caller's lists. It returns early for a
   * null trip or no waypoints. It has two modes: when any kept event is PHONE_MOVED or SPEEDING
   * (isEventEstimated), the speeding and distraction overlays come from the time windows of those
   * events; otherwise they come from each waypoint's own line types, with an invisible marker
   * added per segment through addTransparentMarker.
   */
  public void updateMapScored(Drive trip, FamilyScoredTrip scoredTrip, List<MarkerOptions> markers,
      MultiLineSegment[] lines, List<DisplayIssue> issues, HashSet<DisplayIssue> markersWithNoEvents) {
    CLog.v(TAG, "updateMapScored start");
    if (scoredTrip == null) {
      CLog.v(TAG, "updateMapScored end");
      return;
    }

    if (scoredTrip.waypoints == null
        || scoredTrip.waypoints.size() == 0) {
      CLog.v(TAG, "updateMapScored end");
      return;
    }
    // Start and end markers are added first and are not issues, so arrow navigation never stops on
    // them.
    if (trip.start != null) {
      markers.add(getStartEndMarker(true, trip.start.ts.getTime(),
          new LatLng(trip.start.lat, trip.start.lon)));
    }
    if (trip.end != null) {
      markers.add(getStartEndMarker(false, trip.end.ts.getTime(),
          new LatLng(trip.end.lat, trip.end.lon)));
    }

    boolean isEventEstimated = false;
    ArrayList<Event> phoneMovedEvents = new ArrayList<>();
    // Events suppressed by configuration are skipped, and so are events getMarker returns null for
    // (UNKNOWN types). Each kept event becomes an issue with magnitude 1.0.
    if (scoredTrip.events != null) {
      for (Event event : scoredTrip.events) {
        if (Utils.shouldSuppressEvent(mActivity, event.event_type)) {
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
          DisplayIssue issue = new DisplayIssue(eventType, event.ts.getTime(), marker, 1.0);
          issues.add(issue);
        }
      }
    }

    List<LatLng> line = new ArrayList<>();
    List<DisplayIssue> speedingIssues = new ArrayList<>();
    List<DisplayIssue> distractionIssues = new ArrayList<>();

    // Works on an array so the previous waypoint can be read by index in the loop below.
    MapWaypoint[] waypoints =
        scoredTrip.waypoints
            .toArray(new MapWaypoint[scoredTrip.waypoints.size()]);
    for (int i = 0; i < waypoints.length; i++) {
      MapWaypoint waypoint = waypoints[i];
      double lat = waypoint.lat;
      double lng = waypoint.lon;
      LatLng latLng = new LatLng(lat, lng);
      line.add(latLng);
      MapPrimaryLineType primaryLineType = waypoint.primaryLineType;
      MapSecondaryLineType secondaryLineType = waypoint.secondaryLineType;
      // Suppressed speeding or distraction only demotes the local copies of the types; the
      // waypoint objects keep theirs, which matters because the previous-waypoint types below are
      // read from the waypoint fields.
      if ((Utils.shouldSuppressEvent(mActivity, Utils.getRawEventType(MapEventType.SPEEDING))
          && (primaryLineType == MapPrimaryLineType.SPEEDING_LOW
          || primaryLineType == MapPrimaryLineType.SPEEDING_MEDIUM
          || primaryLineType == MapPrimaryLineType.SPEEDING_HIGH))) {
        primaryLineType = MapPrimaryLineType.DEFAULT;
      }
      if (Utils.shouldSuppressEvent(mActivity, Utils.getRawEventType(MapEventType.PHONE_MOVED))
          && secondaryLineType == MapSecondaryLineType.DISTRACTED) {
        secondaryLineType = MapSecondaryLineType.DEFAULT;
      }

      // Estimated waypoints keep their type in both modes; waypoints in waypoint mode also keep
      // theirs, and from the second waypoint on each segment to the previous waypoint is offered
      // to addTransparentMarker.
      if (!isEventEstimated || primaryLineType == MapPrimaryLineType.ESTIMATED) {
        // normal case spew out waypoints when no events involved
        if (!isEventEstimated && i > 0) {
          addTransparentMarker(waypoints[i - 1], waypoint, markers, speedingIssues, distractionIssues, markersWithNoEvents);
        }
      } else {
        // colour the waypoint from the speeding and distraction events covering it
        primaryLineType = MapPrimaryLineType.DEFAULT;
        secondaryLineType = MapSecondaryLineType.DEFAULT;
        // A waypoint is covered when its timestamp lies in the event's window, bounds included,
        // e.g. an event at 10:00:00 with durationSec 30 covers waypoints from 10:00:00 through
        // 10:00:30. A covering speeding event makes it SPEEDING_LOW and any other kept event makes
        // it DISTRACTED; several events can set both.
        for (Event event : phoneMovedEvents) {
          long eventStartTime = event.ts.getTime();
          long eventEndTime = eventStartTime + event.durationSec.intValue() * 1000L;
          Date startDate = new Date(eventStartTime);
          Date endDate = new Date(eventEndTime);
          if ((waypoint.ts.compareTo(startDate) >= 0)
              && (waypoint.ts.compareTo(endDate) <= 0)) {
            // In range of the event!
            if (getEventType(event) == MapEventType.SPEEDING) {
              primaryLineType = MapPrimaryLineType.SPEEDING_LOW;
            } else {
              secondaryLineType = MapSecondaryLineType.DISTRACTED;
            }
          }
        }
      }

      // When the type changes at waypoint i, the previous point is added at index i - 1 so the
      // coloured stretch begins at the previous waypoint and joins the current one. E.g. waypoint
      // 4 plain and 5 speeding: the speeding line gets p4 at index 4, then p5 at index 5, in one
      // polyline. In event mode the previous types are recomputed from the event windows in the
      // same way.
      if (i > 0) {
        MapWaypoint prevWaypoint = waypoints[i - 1];
        double prevLat = prevWaypoint.lat;
        double prevLng = prevWaypoint.lon;
        LatLng prevLatLng = new LatLng(prevLat, prevLng);

        MapPrimaryLineType prevPrimaryLineType = prevWaypoint.primaryLineType;
        MapSecondaryLineType prevSecondaryLineType = prevWaypoint.secondaryLineType;
        if (isEventEstimated && prevPrimaryLineType != MapPrimaryLineType.ESTIMATED) {
          prevPrimaryLineType = MapPrimaryLineType.DEFAULT;
          prevSecondaryLineType = MapSecondaryLineType.DEFAULT;
          for (Event event : phoneMovedEvents) {
            long eventStartTime = event.ts.getTime();
            long eventEndTime = eventStartTime + event.durationSec.intValue() * 1000L;
            Date startDate = new Date(eventStartTime);
            Date endDate = new Date(eventEndTime);
            if (prevWaypoint.ts.compareTo(startDate) >= 0
                && prevWaypoint.ts.compareTo(endDate) <= 0) {
              if (getEventType(event) == MapEventType.SPEEDING) {
                prevPrimaryLineType = MapPrimaryLineType.SPEEDING_LOW;
              } else {
                prevSecondaryLineType = MapSecondaryLineType.DISTRACTED;
              }
            }
          }
        }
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

        // A distraction stretch likewise starts one waypoint early, but only when the change is
        // into DISTRACTED.
        if (secondaryLineType != prevSecondaryLineType
            && secondaryLineType == MapSecondaryLineType.DISTRACTED) {
          lines[DISTRACTION_INDEX].add(i - 1, prevLatLng);
        }
      }

      // now for this current lat lng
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
      switch (secondaryLineType) {
        case DISTRACTED:
          lines[DISTRACTION_INDEX].add(i, latLng);
          break;
        default:
      }
    }
    // add the route here
    lines[ROUTE_INDEX].addLine(line);

    // Only in waypoint mode: each segment list is sorted by descending magnitude and at most its
    // first four entries (indices 0 to 3) become issues, with their transparent icon swapped for a
    // visible speeding or distraction icon. The remaining markers stay transparent on the map and
    // can still be tapped through allSpeedingDistractionMarkers.
    if (!isEventEstimated
        && (speedingIssues.size() > 0 || distractionIssues.size() > 0)) {
      Collections.sort(speedingIssues);
      Collections.sort(distractionIssues);
      for (int i = 0; i < speedingIssues.size(); i++) {
        if (i > 3) {
          break;
        }
        DisplayIssue issue = speedingIssues.get(i);
        issue.marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_speeding));
        issues.add(speedingIssues.get(i));
      }
      for (int i = 0; i < distractionIssues.size(); i++) {
        if (i > 3) {
          break;
        }
        DisplayIssue issue = distractionIssues.get(i);
        issue.marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_distraction));
        issues.add(issue);
      }
    }
    // Finally all issues, events and segment issues together, are put in timestamp order, which is
    // the order the arrows step through.
    if (issues != null && issues.size() > 0) {
      Collections.sort(issues, new Comparator<DisplayIssue>() {
        @Override
        public int compare(DisplayIssue lhs, DisplayIssue rhs) {
          return (int) (lhs.ts - rhs.ts);
        }
      });
    }

    CLog.v(TAG, "updateMapScored end");
  }

  /**
   * Maps the numeric event_type to a MapEventType: 1 and 6 both give PHONE_MOVED, and any value
   * not listed is logged and gives UNKNOWN, for which getMarker returns null.
   */
  public MapEventType getEventType(Event event) {
    switch (event.event_type) {
      case 4:
        return MapEventType.HARD_ACCEL;
      case 2:
        return MapEventType.HARD_BRAKE;
      case 3:
        return MapEventType.HARD_TURN;
      case 1:
        return MapEventType.PHONE_MOVED;
      case 6:
        return MapEventType.PHONE_MOVED;
      case 5:
        return MapEventType.SPEEDING;
      case 7:
        return MapEventType.CALLING;
      case 8:
        return MapEventType.TAPPING;
      default:
        CLog.i(TAG, "unrecognized Event type returned = " + event.event_type);
        return MapEventType.UNKNOWN;
    }
  }

  /**
   * Convenience overload that takes the position and timestamp from a SimpleLocation.
   */
  public MarkerOptions getStartEndMarker(boolean isStart, SimpleLocation location) {
    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
    return getStartEndMarker(isStart, location.getTimestamp(), latLng);
  }

  public MarkerOptions getStartEndMarker(boolean isStart, long timestamp, LatLng latLng) {
    int drawableId;
    String title;
    if (isStart) {
      drawableId = R.drawable.map_marker_start;
    } else {
      drawableId = R.drawable.map_marker_end;
    }

    if (isStart) {
      title = getString(R.string.mapTripStart);
    } else {
      title = getString(R.string.mapTripEnd);
    }

    String snippet = null;
    // A timestamp of 0 leaves the snippet null, and the info window adapter then hides the
    // description line.
    if (timestamp != 0) {
      Date date = new Date(timestamp);
      snippet = mTimeFormatter.format(timestamp);
    }

    MarkerOptions options = new MarkerOptions();
    options.position(latLng);
    options.title(title);
    options.snippet(snippet);
    options.anchor(0.5f, 1.0f);

    options.icon(BitmapDescriptorFactory.fromResource(drawableId));
    return options;
  }

  public MarkerOptions getMarker(Event event) {
    int drawableId = 0;
    int stringTitle = 0;
    String snippet = "";

    float dh = event.speedDeltaKmh;
    // Missing speed becomes -1 as an unknown marker, and a missing limit falls back to the speed;
    // after conversion to mph -1 becomes about -0.62, still negative, so the no-speed fallback
    // below still applies.
    double speed = event.speedKmh != null ? event.speedKmh : -1;
    double speedLimit = event.speedLimitKmh != null ? event.speedLimitKmh : speed;
    String unit = getString(R.string.mapTripkph);
    if (mActivity.isMilesPreferred()) {
      dh *= 0.621371F;
      speedLimit *= 0.621371F;
      speed *= 0.621371;
      unit = getString(R.string.mapTripmph);
    }
    final String ts = mTimeFormatter.format(event.ts);
    MapEventType evType = getEventType(event);
    switch (evType) {
      case HARD_TURN:
        // Cornering prefers the turn rate at speed when both are known; otherwise, with a nonzero
        // value and a positive duration, it shows g-force for the event length by dividing by
        // standard gravity 9.80665, e.g. 4.9 gives about 0.5; if neither applies the snippet stays
        // empty for the fallback below.
        if (event.turnDps != null && event.turnDps != 0 && speed > 0) {
          // dp/s at speed
          snippet = String.format(getString(R.string.mapTripEventCorner), ts, event.turnDps,
              speed, unit);
        } else if (event.value != 0 && event.durationSec > 0) {
          // Gs for event length
          snippet = String.format(getString(R.string.mapTripEventG), ts,
              event.value / 9.80665, event.durationSec);
        }

        drawableId = R.drawable.map_marker_cornering;
        stringTitle = R.string.mapTripLegendCornering;
        if (event.isSevere) {
          stringTitle = R.string.mapTripSevereCornering;
        }
        break;
      case HARD_ACCEL:
        // Acceleration shows the speed change over its duration when the change is nonzero and
        // that duration is zero or more, otherwise the same g-force fallback as cornering.
        if (dh != 0 && event.durationForSpeedDeltaSec >= 0) {
          // dh at duration
          snippet = String.format(getString(R.string.mapTripEventAcc), ts, dh, unit,
              event.durationForSpeedDeltaSec);
        } else if (event.value != 0 && event.durationSec > 0) {
          // Gs for event length
          snippet = String.format(getString(R.string.mapTripEventG), ts,
              event.value / 9.80665, event.durationSec);
        }
        drawableId = R.drawable.map_marker_accel;
        stringTitle = R.string.mapTripLegendAcceleration;
        if (event.isSevere) {
          stringTitle = R.string.mapTripSevereAcceleration;
        }
        break;
      case HARD_BRAKE:
        // Braking shows the speed change over its duration only when that duration is positive,
        // otherwise the g-force fallback.
        if (dh != 0 && event.durationForSpeedDeltaSec > 0) {
          // dh at duration
          snippet = String.format(getString(R.string.mapTripEventBrake), ts, dh, unit,
              event.durationForSpeedDeltaSec);
        } else if (event.value != 0 && event.durationSec > 0) {
          // Gs for event length
          snippet = String.format(getString(R.string.mapTripEventG), ts,
              event.value / 9.80665, event.durationSec);
        }
        drawableId = R.drawable.map_marker_braking;
        stringTitle = R.string.mapTripLegendBraking;
        if (event.isSevere) {
          stringTitle = R.string.mapTripSevereBraking;
        }
        break;
      // Phone-motion and speeding events use the small transparent square icon: the overlay line
      // marks the stretch and the marker itself is drawn invisible but still carries a title,
      // snippet and tap target.
      case PHONE_MOVED:
        stringTitle = R.string.mapTripLegendPhoneMotion;
        drawableId = R.drawable.transparent_square_small;
        break;
      case SPEEDING:
        // set speedingInfo here
        snippet = getFormattedSpeedingString(ts, speedLimit, speed, unit);

        // The speeding snippet uses the event speed as the max speed and the limit, or the speed
        // itself when no limit was given.
        stringTitle = R.string.mapTripSpeedingTitle;
        drawableId = R.drawable.transparent_square_small;
        break;
      case CALLING:
        stringTitle = R.string.mapTripCalling;
        // Calling and tapping use letter icons only when the client config flag is true, otherwise
        // the generic distraction icon.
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
        // ignore other type of event
        CLog.w(TAG, "unknown event type " + evType + " " + event);
        // Returning null tells updateMapScored to skip the event entirely, so it gets no marker
        // and no issue.
        return null;
    }

    // Types without a snippet of their own, or whose conditions failed, get the default text:
    // time, speed and unit when speed is zero or more, otherwise time alone.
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
   * Moves the camera to show the given bounds.
   *
   * @param animate not used
   */

  public void setVisibleCoordinateBounds(LatLngBounds latLngBounds, boolean animate) {
    // Camera fitting waits for the map through getMapAsync, so it may run after this method
    // returns.
    mPositionedCamera = true;
    CLog.v(TAG, "setVisibleCoordinateBounds " + latLngBounds);

    mapFragment.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        // Before the footer and summary are measured, the bounds are fitted into a box derived
        // from the overlay size stored by configureUI's layout listener: width less four side
        // paddings, height less twice each panel height and four paddings.
        if (mFooterAnimated.getHeight() == 0 || mMapTripSummaryContainer.getHeight() == 0) {
          double minimumPadding =
              getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
          LatLngBounds localBounds = latLngBounds;
          googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(localBounds,
              (int) (mWidth - 4 * minimumPadding),
              (int) (mHeight - mFooterAnimated.getHeight() * 2
                  - mMapTripSummaryContainer.getHeight() * 2
                  - 4 * minimumPadding), 0));
          return;
        } else {
          // Once measured, the trip is first fitted into the footer width and the gap between the
          // summary bottom and the footer top.
          int paddingBottom = mFooterAnimated.getTop() - mMapTripSummaryContainer.getBottom();
          googleMap.moveCamera(
              CameraUpdateFactory.newLatLngBounds(latLngBounds, mFooterAnimated.getWidth(), paddingBottom, 0));
          // Shift the bounds so the track sits between the trip summary and the footer.
          int centerYOffset = ((mapFragment.getView().getHeight() / 2) - (paddingBottom / 2))
                  - mMapTripSummaryContainer.getBottom();

          // Both corners are moved centerYOffset pixels down on screen and converted back to
          // coordinates, which shifts the fitted bounds vertically. E.g. map height 1000, summary
          // bottom 200, footer top 700: the gap is 500 and the offset is (500 - 250) - 200 = 50.
          int neArrowY = googleMap.getProjection().toScreenLocation(latLngBounds.northeast).y;
          int neArrowX = googleMap.getProjection().toScreenLocation(latLngBounds.northeast).x;
          LatLng NE = googleMap.getProjection().fromScreenLocation(new Point(neArrowX, neArrowY + centerYOffset));
          int orArrowY = googleMap.getProjection().toScreenLocation(latLngBounds.southwest).y;
          int orArrowX = googleMap.getProjection().toScreenLocation(latLngBounds.southwest).x;
          LatLng OR = googleMap.getProjection().fromScreenLocation(new Point(orArrowX, orArrowY + centerYOffset));
          // The start marker bitmap's height is used as padding for the final fit so pins at the
          // edge of the track stay inside the fitted area.
          Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_start);
          googleMap.moveCamera(
                  CameraUpdateFactory.newLatLngBounds(new LatLngBounds(OR, NE), mFooterAnimated.getWidth(),
                          paddingBottom, b.getHeight()));

        }

      }

    });
  }

  /**
   * Must run before anything touches views or the map. removeAllAnnotations captures the map into
   * mMap when it is ready and clears it. mTripSummary and mMapTripSummaryContainer both resolve
   * the same view id.
   */
  public void configureUI(Bundle savedInstanceState) {
    mHandler = new Handler();

    mMainLayout = (RelativeLayout) mFragmentView.findViewById(R.id.mapTripLayout);
    mapFragment =((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.google_map));
    removeAllAnnotations();

    mFooterAnimated = (ViewGroup) mFragmentView.findViewById(R.id.mapFooterAnimated);
    mTripClassificationButton = mFragmentView.findViewById(R.id.classification_fab);
    mCenterMapButton = (RelativeLayout) mFragmentView.findViewById(R.id.centerMapButton);
    mNavigationLeft = (ImageView) mFragmentView.findViewById(R.id.mapNavigationLeft);
    mNavigationRight = (ImageView) mFragmentView.findViewById(R.id.mapNavigationRight);
    mNavigationLeft.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSwipeLeft();
      }
    });
    mNavigationRight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSwipeRight();
      }
    });

    mTripSummary = (ViewGroup) mFragmentView.findViewById(R.id.mapTripSummaryContainer);
    mMapTripSummaryContainer = (FrameLayout) mFragmentView.findViewById(R.id.mapTripSummaryContainer);

    mClassificationDesc = (TextView) mFragmentView.findViewById(R.id.txt_driver_class_label);
    mPoweredBy = mFragmentView.findViewById(R.id.poweredByText);
    mRatingBar = (RatingBar) mFragmentView.findViewById(R.id.driveRatingBarHigh);
    mRatingBarLow = (RatingBar) mFragmentView.findViewById(R.id.driveRatingLow);
    mRatingBarMedium = (RatingBar) mFragmentView.findViewById(R.id.driveRatingMedium);

    mDriveEventInfoContainer =
            (ViewGroup) mFragmentView.findViewById(R.id.driveEventInfoContainer);
    mDriveEventInfoLayout = (LinearLayout) mFragmentView.findViewById(R.id.driveEventInfo);
    mEventNumber = (TextView) mFragmentView.findViewById(R.id.event_number);
    mEventDescription = (TextView) mFragmentView.findViewById(R.id.event_description);
    mEventName = (TextView) mFragmentView.findViewById(R.id.event_name);
    mCategoryRating = (RatingBar) mFragmentView.findViewById(R.id.category_rating);
    mCategoryRatingLow = (RatingBar) mFragmentView.findViewById(R.id.category_rating_low);
    mCategoryRatingMedium = (RatingBar) mFragmentView.findViewById(R.id.category_rating_medium);

    mCategoryRatingContainer =
            (ViewGroup) mFragmentView.findViewById(R.id.category_rating_container);

    mNextMarkerLeft = (ImageView) mFragmentView.findViewById(R.id.prev_marker_arrow);
    mNextMarkerRight = (ImageView) mFragmentView.findViewById(R.id.next_marker_arrow);

    /*
     * Global layout should be shown before you can get 'measured' !!!
     */
    mTransparentLayer = (ViewGroup) mFragmentView.findViewById(R.id.transparent_overlay);
    // The listener is never removed, so mWidth and mHeight follow every layout pass of the
    // overlay; setVisibleCoordinateBounds reads them when the panels are not measured yet.
    mTransparentLayer.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

              @Override
              public void onGlobalLayout() {
                mWidth = mTransparentLayer.getWidth();
                mHeight = mTransparentLayer.getHeight();
              }
            });
    // Short, locale-aware time format used for every marker snippet.
    mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
  }

  public ViewGroup mTransparentLayer;

  public int mWidth = 0;
  public int mHeight = 0;

  /**
   * Converts density-independent pixels to pixels and truncates, e.g. 16 dp at density 2.0 gives
   * 32.
   */
  public int dpToPixel(int dp) {
    Resources r = mActivity.getResources();
    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    return (int) px;
  }

  /**
   * Great-circle midpoint between two points given in degrees, e.g. (0, 0) and (0, 90) give (0,
   * 45); addTransparentMarker places segment markers there.
   */
  public static LatLng midPoint(double lat1, double lng1, double lat2, double lng2) {

    double dLng = Math.toRadians(lng2 - lng1);

    lat1 = Math.toRadians(lat1);
    lat2 = Math.toRadians(lat2);
    lng1 = Math.toRadians(lng1);

    double bX = Math.cos(lat2) * Math.cos(dLng);
    double bY = Math.cos(lat2) * Math.sin(dLng);
    double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2),
        Math.sqrt((Math.cos(lat1) + bX) * (Math.cos(lat1) + bX) + bY * bY));
    double lng3 = lng1 + Math.atan2(bY, Math.cos(lat1) + bX);

    lat3 = Math.toDegrees(lat3);
    lng3 = Math.toDegrees(lng3);

    return new LatLng(lat3, lng3);
  }

  /**
   * Rounds to the nearest multiple of roundTo, e.g. round(47, 10) is 50 and round(44, 10) is 40.
   */
  public static int round(double x, int roundTo) {
    return (int) ((Math.round(x/roundTo))*roundTo);
  }

  /**
   * Distance in meters from Location.distanceBetween, which puts the distance in the first slot of
   * the result array; addIssue compares it against its 500 m merge radius.
   */
  public static double distanceMeters(LatLng latLng1, LatLng latLng2) {
    float[] result = new float[2];
    Location.distanceBetween(latLng1.latitude, latLng1.longitude, latLng2.latitude, latLng2.longitude,
        result);
    return result[0];
  }

  /**
   * Removing before posting restarts the delay, so repeated calls within ENABLE_GESTURES_DELAY_MS
   * leave one pending enable.
   */
  private void enableGestures(final GoogleMap googleMap, final long ms) {
    mHandler.removeCallbacks(mEnableGestures);
    mHandler.postDelayed(mEnableGestures, ms);
  }

  /**
   * Cancels a pending enable first; without that, a queued enable could switch scrolling back on
   * after this call.
   */
  private void disableGestures(final GoogleMap googleMap) {
    mHandler.removeCallbacks(mEnableGestures);
    googleMap.getUiSettings().setScrollGesturesEnabled(false);
  }

  /**
   * Key lookups rely on MarkerOptions hashing and equality; entries are added in onPostExecute for
   * every marker put on the map.
   */
  public HashMap<MarkerOptions, Marker> mMarkerMap = new HashMap<>();

  /**
   * Sets the colour, width and z index for the line type and draws its polylines onto mMap, the
   * map captured by removeAllAnnotations or the share action. Distraction is drawn twice: first
   * wide in the exterior colour at z 10, then by the recursive index 4 call with the default
   * width, the interior colour and z 11 on the same segments, so a thinner inner line sits on top.
   * It returns whether the segment holds any polyline.
   */
  private boolean addLine(int lineIndex, MultiLineSegment lineSegments) {
    int color = R.color.map_waypoints;
    int width = getResources().getDimensionPixelSize(R.dimen.map_default_line_width);
    int zindex = 10;
    switch (lineIndex) {
      case ROUTE_INDEX:
        color = R.color.map_waypoints;
        break;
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
    lineSegments.setColor(getResources().getColor(color));
    lineSegments.setWidth(width);
    lineSegments.setzIndex(zindex);

    lineSegments.addToMap(mMap);
    if(lineIndex == 1){
      addLine(4,lineSegments);
    }
    return lineSegments.lines.size() > 0;

  }

  /**
   * Out-of-range positions leave interactive mode and pop the back stack. Without a loaded drive,
   * the link is asked to pull data and an observer is attached with a progress dialog; onNext
   * stores the drive and calls showTrip again, and onError toasts a no-network message for
   * UnknownHostException, otherwise a generic one.
   */
  public void showTrip(boolean forceCamera) {
    if (mAdapterPosition >= mTripAdapter.getCount() || mAdapterPosition < 0) {
      CLog.w(TAG,
          "onResume: trips changed and now we are out of bounds postion=" + mAdapterPosition
              + " count=" + mTripAdapter.getCount());
      stopInteractiveMode();
      mActivity.popBackStack(false);
      return;
    }

    if (mCurrentDrive == null) {
      if(!mLink.driveAvailable()){
        Observer<Drive> driveObserver = new Observer<Drive>() {
          @Override
          public void onError(Throwable e) {
            hideProgress();
            if(e instanceof Exception){
              CLog.e(TAG, "Errors retrieving data for current drive", ((Exception)e));
            } else {
              CLog.e(TAG, "Errors retrieving data for current drive", null);
            }
            String familyError =
                    (e instanceof UnknownHostException)
                            ? mActivity.getResources().getString(R.string.family_error_no_network)
                            : mActivity.getResources().getString(R.string.family_error_generic_system);

            String errMsg = mActivity.getResources().getString(R.string.family_error_profile_show_trip, familyError);
            mActivity.toast(TAG, errMsg, Toast.LENGTH_LONG);
          }

          @Override
          public void onComplete() {

          }

          @Override
          public void onSubscribe(Disposable d) {

          }

          @Override
          public void onNext(Drive drive) {
            hideProgress();
            mCurrentDrive = drive;
            showTrip(forceCamera);
          }
        };
        mLink.pullDriveData();
        mLink.onDriveAvailable(driveObserver);
        showProgress();
        return;
      }
      mCurrentDrive = mLink.getDrive();
    }


    // map config
    Drive tripSummary = mCurrentDrive;
    if (tripSummary.start != null) {
      mActivity.setActionBarTitle(mTripAdapter.formatDateTime(tripSummary.start.ts, false,
          FrontendUtilities.getTimeZomeFromOffset(tripSummary.utc_offset)));
    }
    // The overall rating goes into exactly one of three bars with the same thresholds showRating
    // uses for a category.
    if(tripSummary.starRating <= DwApp.RATING_LOW){
      mRatingBarLow.setVisibility(View.VISIBLE);
      mRatingBarLow.setRating(tripSummary.starRating);
      mRatingBar.setVisibility(View.GONE);
      mRatingBarMedium.setVisibility(View.GONE);
    }else if(tripSummary.starRating <= DwApp.RATING_MEDIUM){
      mRatingBarMedium.setVisibility(View.VISIBLE);
      mRatingBarMedium.setRating(tripSummary.starRating);
      mRatingBar.setVisibility(View.GONE);
      mRatingBarLow.setVisibility(View.GONE);
    }else{
      mRatingBar.setVisibility(View.VISIBLE);
      mRatingBar.setRating(tripSummary.starRating);
      mRatingBarLow.setVisibility(View.GONE);
      mRatingBarMedium.setVisibility(View.GONE);
    }

    UserTransportationMode tripLabel = mTripAdapter.getEffectiveLabel(tripSummary);
    ((ImageView) mTripClassificationButton.findViewById(R.id.imgb_classification)).setImageResource(
        mTripAdapter.getImageResId(tripLabel));
    mClassificationDesc.setText(tripLabel.name());

    // Any earlier task is cancelled before a new one starts, so a slow load of the previous trip
    // cannot run its post step on this screen.
    if (loadMapTask != null) {
      loadMapTask.cancel(true);
    }
    loadMapTask = new LoadMapTask(mCurrentDrive);
    loadMapTask.execute();

    mTripAdapter.fillView(mCurrentDrive, mTripSummary, null /*View view*/,
        mAdapterPosition, true/*showDistance*/);
    // Configured scores, when there are any, are drawn into the custom score container; otherwise
    // the default breakdown view is filled.
    FamilyScoreBreakdownAdapter mScoreAdapter = new FamilyScoreBreakdownAdapter(mActivity, mCurrentDrive);
    List<List<String>> scores = mScoreAdapter.fetchConfiguredScores();
    if (!scores.isEmpty()) {
      mScoreAdapter.fillCustomViews(mFragmentView.findViewById(R.id.score_container), scores);
    } else {
      mScoreAdapter.fillViews(mFragmentView.findViewById(R.id.mapScoreBreakdown));
    }

    // Computed after the task has started, so the task's post step reads the value for the new
    // trip when it runs later on the main thread.
    mIsScored = mTripAdapter.getEffectiveLabel(mCurrentDrive) == UserTransportationMode.DRIVER;
    updateScoreBreakdown();



  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    CLog.v(super.TAG, "onCreateOptionsMenu");
    // Clearing first keeps items of other screens from mixing with this fragment's share and edit
    // menus.
    menu.clear();
    inflater.inflate(R.menu.menu_share, menu);
    inflater.inflate(R.menu.menu_context_edit, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu){
    super.onPrepareOptionsMenu(menu);
    MenuItem shareItem = menu.findItem(R.id.menu_share);
    if (null != shareItem) {
      final boolean enableShareFeature = mActivity.isShareEnabled();
      shareItem.setVisible(enableShareFeature);
      if (mActivity.isShareEnabled())
        shareItem.setTitle(mMarketing.resolve("SHARE_TITLE_MAP").text);
    }
    MenuItem bulkItem = menu.findItem(R.id.menu_bulk_edit);
    // Bulk edit is hidden when trip labeling is enabled or business/private labels are disabled.
    if (null != bulkItem && (getResources().getBoolean(R.bool.enableTripLabeling) || !mActivity
            .getResources().getBoolean(R.bool.enableBusinessPrivateLabels))) {
      bulkItem.setVisible(false);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Builds a share image: the toolbar drawn above the map snapshot in a bitmap as high as both
    // together. Interactive scored mode overlays the event panel at the bottom; normal mode
    // overlays the summary just below the toolbar and, when scored, the footer at the bottom. E.g.
    // toolbar 150, snapshot 1200 and footer 300 place the footer at y = 150 + 1200 - 300 = 1050.
    // Interactive mode is then left before sharing.
    if (item.getItemId() == R.id.menu_share) {
      mapFragment.getMapAsync(new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
          mMap = googleMap;
          mMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
              Bitmap toolbar = mActivity.takeViewScreenshot(mActivity.findViewById(R.id.toolbar));
              Bitmap combined = Bitmap.createBitmap(snapshot.getWidth(), snapshot.getHeight() + toolbar.getHeight(), Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(combined);
              canvas.drawBitmap(toolbar, 0f, 0f, null);
              canvas.drawBitmap(snapshot, 0f, toolbar.getHeight(), null);
              Bitmap screenshot;
              if (mIsInteractiveMode) {
                if (mIsScored) {
                  screenshot = mActivity.takeViewScreenshot(mFragmentView.findViewById(R.id.driveEventInfoContainer));
                  canvas.drawBitmap(screenshot, 0f, toolbar.getHeight() + snapshot.getHeight() - screenshot.getHeight(), null);
                }
              } else {
                screenshot = mActivity.takeViewScreenshot(mFragmentView.findViewById(R.id.mapTripSummaryContainer));
                canvas.drawBitmap(screenshot, 0f, toolbar.getHeight(), null);
                if (mIsScored) {
                  screenshot = mActivity.takeViewScreenshot(mFragmentView.findViewById(R.id.mapFooterAnimated));
                  canvas.drawBitmap(screenshot, 0f, toolbar.getHeight() + snapshot.getHeight() - screenshot.getHeight(), null);
                }
              }
              stopInteractiveMode();
              mActivity.share(mMarketing.resolve("SHARE_TITLE_MAP").text,
                      mMarketing.resolve("SHARE_URL").text,
                      mMarketing.resolve("SHARE_TEXT_MAP").text, combined);
            }
          });
        }
      });
    }
    item.getItemId();
    return false;
  }

  /**
   * The first call captures the map asynchronously into mMap and clears it; once mMap is set,
   * later calls clear it directly.
   */
  public void removeAllAnnotations() {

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
   * Swaps the up indicator for a close icon, hides the footer, overlay and summary, and shows the
   * event panel, where a tap leaves the mode. With the overlay gone, touches reach the map
   * directly.
   */
  public void startInteractiveMode() {
    if (mIsInteractiveMode) {
      return; // already in interactive mode
    }
    CLog.v(TAG, "startInteractiveMode");
    mIsInteractiveMode = true;
    ActionBar actionBar = mActivity.getSupportActionBar();
    actionBar.setHomeAsUpIndicator(Utils.getTintedDrawable(mActivity,
      ContextCompat.getDrawable(mActivity,R.drawable.ic_clear_white_24dp),
        ContextCompat.getColor(mActivity,R.color.nav_icon_tint)));
   
    mFooterAnimated.setVisibility(View.GONE);
    mTransparentLayer.setVisibility(View.GONE);
    mMapTripSummaryContainer.setVisibility(View.GONE);
    mDriveEventInfoContainer.setVisibility(View.VISIBLE);
    mDriveEventInfoContainer.bringToFront();
    mDriveEventInfoLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        stopInteractiveMode();
      }
    });

    mNextMarkerLeft.bringToFront();
    mNextMarkerRight.bringToFront();
  }

  /**
   * The dialog is created lazily and shown only when it is not showing already, so chained fetches
   * during trip navigation do not stack dialogs.
   */
  public void showProgress() {
    if (mProgress == null) {
      mProgress = new ProgressDialog(mActivity);
      mProgress.show();
    } else if (!mProgress.isShowing()) {
      mProgress.show();
    }
  }

  public void hideProgress() {
    if (mProgress != null && mProgress.isShowing()) {
      mProgress.dismiss();
    }
    // Always nulled, so the next showProgress builds a new dialog with the current activity.
    mProgress = null;
  }

  /**
   * Restores the summary views, removes any zoom listener so a pending zoom cannot open an info
   * window later, and locks scrolling again. The footer is first made visible and then reset by
   * updateScoreBreakdown, so it stays hidden for unscored trips.
   */
  public void stopInteractiveMode() {
    if (!mIsInteractiveMode) {
      return; // not in interactive mode
    }
    CLog.v(TAG, "stopInteractiveMode");
    ActionBar actionBar = mActivity.getSupportActionBar();
    actionBar
        .setHomeAsUpIndicator(Utils.getTintedDrawable(mActivity,
                ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_back_white_24dp),
                ContextCompat.getColor(mActivity, R.color.nav_icon_tint)));

    mIsInteractiveMode = false;
    mFooterAnimated.setVisibility(View.VISIBLE);
    mTransparentLayer.setVisibility(View.VISIBLE);
    mMapTripSummaryContainer.setVisibility(View.VISIBLE);
    mDriveEventInfoLayout.setOnClickListener(null);
    mDriveEventInfoContainer.setVisibility(View.GONE);
    mCenterMapButton.setVisibility(View.GONE);
    mapFragment.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(GoogleMap googleMap) {
        googleMap.setOnCameraChangeListener(null);
        disableGestures(googleMap);
      }
    });
    updateScoreBreakdown();
  }

  /**
   * Consumes back only to leave interactive mode; otherwise it returns false.
   */
  @Override
  public boolean onBackPressed() {
    if (mIsInteractiveMode) {
      stopInteractiveMode();
      return true;
    }
    return false;
  }

  /**
   * The left navigation arrow moves to the previous adapter position.
   */
  public void onSwipeLeft() {
    int position = mAdapterPosition - 1;

    gotoPrevPage(position);
  }

  /**
   * Walks down from position, skipping drives marked tagOnly, until it finds one to show or goes
   * below 0. An unloaded drive is fetched first with the progress dialog kept up, and onNext
   * repeats the tagOnly check, possibly fetching again. A found drive replaces mCurrentDrive and
   * mAdapterPosition, clears the map and calls showTrip(false).
   */
  private void gotoPrevPage(final int position) {
    if (position < 0) {
      CLog.v(TAG, "onSwipeRight: out of bounds");
      hideProgress();
      return;
    }


    DriveLink link = mTripAdapter.getItem(position);
    if(link.driveAvailable()){
      Drive tempTrip = link.getDrive();
      if (tempTrip.tagOnly != null && tempTrip.tagOnly) {
        gotoPrevPage(position - 1);
        return;
      }
      hideProgress();
      mCurrentDrive = tempTrip;
      mAdapterPosition = position;
      removeAllAnnotations();
      showTrip(false);
      return;
    }
    Observer<Drive> driveObserver = new Observer<Drive>() {
      @Override
      public void onError(Throwable e) {
        if(e instanceof Exception){
          CLog.e(TAG, "Failure going to prev page", ((Exception)e));
        } else {
          CLog.e(TAG, "Failure going to prev page", null);
        }
        hideProgress();
      }

      @Override
      public void onComplete() {

      }

      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(Drive tempTrip) {
        if (tempTrip.tagOnly != null && tempTrip.tagOnly) {
          gotoPrevPage(position - 1);
          return;
        }
        hideProgress();
        mCurrentDrive = tempTrip;
        mAdapterPosition = position;
        removeAllAnnotations();
        showTrip(false);
      }
    };
    showProgress();
    link.pullDriveData();
    link.onDriveAvailable(driveObserver);
  }

  /**
   * The right navigation arrow moves to the next adapter position.
   */
  public void onSwipeRight() {
    int position = mAdapterPosition + 1;
    gotoNextPage(position);

  }

  /**
   * Mirror of gotoPrevPage walking upward and stopping at getCount(), with the same tagOnly
   * skipping, fetching and progress handling.
   */
  private void gotoNextPage(final int position) {
    if (position >= mTripAdapter.getCount()) {
      CLog.v(TAG, "onSwipeRight: out of bounds");
      hideProgress();
      return;
    }

    DriveLink link = mTripAdapter.getItem(position);
    if(link.driveAvailable()){
      Drive tempTrip = link.getDrive();
      if (tempTrip.tagOnly != null && tempTrip.tagOnly) {
        gotoNextPage(position + 1);
      } else {
        mCurrentDrive = tempTrip;
        mAdapterPosition = position;
        removeAllAnnotations();
        showTrip(false);
        hideProgress();
      }
      return;
    }
    Observer<Drive> driveObserver = new Observer<Drive>() {
      @Override
      public void onError(Throwable e) {
        CLog.e(TAG,"Failure to ", null);
        hideProgress();
      }

      @Override
      public void onComplete() {

      }

      @Override
      public void onSubscribe(Disposable d) {

      }

      @Override
      public void onNext(Drive tempTrip) {
        if (tempTrip.tagOnly != null && tempTrip.tagOnly) {
          gotoNextPage(position + 1);
        } else {
          hideProgress();
          mCurrentDrive = tempTrip;
          mAdapterPosition = position;
          removeAllAnnotations();
          showTrip(false);
        }
      }
    };
    showProgress();
    link.pullDriveData();
    link.onDriveAvailable(driveObserver);
  }

  /**
   * The score footer is shown only for scored (DRIVER) trips.
   */
  public void updateScoreBreakdown() {
    if (mIsScored) {
      mFooterAnimated.setVisibility(View.VISIBLE);
    } else {
      mFooterAnimated.setVisibility(View.GONE);
    }
  }


  /**
   * Handles UserTransportationMode events posted on the Otto bus: it recomputes mIsScored, toggles
   * the footer and refreshes the classification icon and label text.
   */
  @Subscribe
  public void onTransportModeChanged(UserTransportationMode mode) {
    mIsScored = mode == UserTransportationMode.DRIVER;
    updateScoreBreakdown();
    ((ImageView) mTripClassificationButton.findViewById(R.id.imgb_classification)).setImageResource(
      mTripAdapter.getImageResId(mode));
    mClassificationDesc.setText(mode.name());
  }
}
