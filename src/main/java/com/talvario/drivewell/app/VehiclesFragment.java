/*
 * Shows the user's linked vehicles in a list, with an intro header, an optional help link, an
 * optional skip link and an optional add-vehicle button, each switched on or off by boolean
 * resources. onActivityCreated reads those flags, binds the views and builds the adapter. onResume
 * registers the bus subscriber, shows the spinner and starts a load: a network pull when online,
 * or the locally linked vehicles when offline. The resulting Vehicles event reaches
 * vehiclesChanged through Subscriber, which hides the spinner and decides the header text and
 * which views show. onPause unregisters the subscriber, so events are handled only while the
 * fragment is resumed.
 */
package com.talvario.drivewell.app;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvario.drivewell.R;
import com.talvario.drivewell.adapters.VehiclesAdapter;
import com.talvario.drivewell.types.AppAnalyticsScreenDw;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.util.FirebaseLogger;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.AppAnalyticsScreen;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.Vehicles;

import com.squareup.otto.Subscribe;

public class VehiclesFragment extends DwFragment {

    public static final String TAG = "VehiclesFragment";
    /**
     * Argument key that newInstance writes and that both onActivityCreated and onBackPressed read
     * back, so the launch origin is kept in the fragment arguments rather than in a field.
     */
    public static final String ARG_IS_LAUNCHED_FROM_DASHBOARD = "is_launched_from_dashboard";

    public VehiclesAdapter mAdapter;
    public ListView mListView;
    public View mAddVehicleButton;
    public TextView mListHeader;
    public TextView mListEmpty;
    public TextView mTitle;
    public TextView mBody;
    public TextView mHelp;
    public ProgressBar mLoading;

    // Set to true to allow vehicles to be added by the user
    public boolean IS_ADD_VEHICLE_ENABLED = true;
    // is user navigating from the Get Started screen
    public boolean IS_LAUNCHED_FROM_DASHBOARD = false;
    /**
     * Must be set before setAdapter runs, because getAdapter passes it into the VehiclesAdapter
     * constructor; onActivityCreated reads it from the resource first for that reason.
     */
    public boolean IS_REGISTRATION_EDITABLE;

    public Subscriber mSubscriber = new Subscriber();
    public FirebaseLogger mFirebaseLogger;

    /**
     * Its category is what logScreen receives on each resume.
     */
    public AppAnalyticsScreen SCREEN = AppAnalyticsScreenDw.VEHICLES_LIST;


    /* Shows the help link on the vehicle list screen when it is enabled; otherwise hides it. */
    private void handleHelpTextClick() {
        // Must run after mHelp is bound. When the resource flag is off, or mActivity is null, the
        // link is hidden; otherwise it gets HTML text and a click that opens the contact form with
        // the tag-install feedback source. vehiclesChanged may later override this visibility with
        // showTagHelpLink.
        if (mActivity != null && mActivity.getResources().getBoolean(R.bool.enableTagHelpOnVehicleScreen)) {
            mHelp.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedHelp)));
            mHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.showFragment("ContactUsByEmailFragment",
                            ContactUsByEmailFragment.newInstance(FeedbackSource.TAG_INSTALL));
                }
            });
        } else {
            mHelp.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter is stored under the dashboard key, so "launched from Get Started" and
     * "launched from dashboard" are the same flag in this class.
     */
    public static VehiclesFragment newInstance(boolean isLaunchedFromGetStarted) {
        VehiclesFragment fragment = new VehiclesFragment();
        CLog.v(TAG, TAG + " newInstance");
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD, isLaunchedFromGetStarted);
        fragment.setArguments(args);
        return fragment;
    }

    public VehiclesAdapter getAdapter() {
        // Row edits are sent straight to the vehicle tags manager's upsertVehicle, and the adapter
        // is told through the last argument whether registration may be edited.
        VehiclesAdapter adapter = new VehiclesAdapter(mActivity, new VehiclesAdapter.EditVehicleListener() {
            @Override
            public void onEdit(Vehicle vehicle) {
                mModel.getVehicleTagsManager().upsertVehicle(vehicle);
            }
        }, IS_REGISTRATION_EDITABLE);
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These resource reads overwrite the field defaults each time the activity is created, so
        // the initial true and false values only hold until this point.
        IS_ADD_VEHICLE_ENABLED = getResources().getBoolean(R.bool.enableAddVehicles);
        IS_LAUNCHED_FROM_DASHBOARD = getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD);
        IS_REGISTRATION_EDITABLE = getResources().getBoolean(R.bool.isVehicleRegistrationEditable);

        mTitle = (TextView) mFragmentView.findViewById(R.id.intro_header_title);
        mBody = (TextView) mFragmentView.findViewById(R.id.intro_header_body);
        mHelp = (TextView) mFragmentView.findViewById(R.id.enableTagHelp);
        handleHelpTextClick();
        TextView skipGetStarted = (TextView) mFragmentView.findViewById(R.id.enableTagSkip);
        // The skip link needs both conditions; clicking it sets the same global skip flag and
        // opens the same TabFragment as the back button does in its skippable case.
        if (IS_LAUNCHED_FROM_DASHBOARD && getResources().getBoolean(R.bool.enableTagCanBeSkipped)) {
            skipGetStarted.setVisibility(View.VISIBLE);
            skipGetStarted.setText(Html.fromHtml(mActivity.getString(R.string.enableTagGetStartedSkip)));
            skipGetStarted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DwApp.SKIP_ENABLE_TAG_PROMPT = true; // user is manually clicking to see the Tabs screen
                    mActivity.showFragment("TabFragment");
                }
            });
        } else {
            skipGetStarted.setVisibility(View.GONE);
        }

        mListHeader = (TextView) mFragmentView.findViewById(R.id.vehicles_list_header);
        mListEmpty = (TextView) mFragmentView.findViewById(R.id.vehiclesList_empty);

        mListView = (ListView)mFragmentView.findViewById(R.id.vehiclesList);
        // Needs mListView bound and IS_REGISTRATION_EDITABLE read first, since getAdapter uses the
        // flag and the adapter is attached to the list here.
        setAdapter();

        mAddVehicleButton = mFragmentView.findViewById(R.id.addVehicleButton);
        // Only the enabled case is handled here; vehiclesChanged sets the button visibility again
        // from the same flag on every successful or cached response.
        if (IS_ADD_VEHICLE_ENABLED) {
            mAddVehicleButton.setVisibility(View.VISIBLE);
            mAddVehicleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.showFragment(AddVehicleFragment.TAG);
                }
            });
        }

        // onResume shows this spinner, so it relies on onActivityCreated having bound it first.
        mLoading = (ProgressBar) mFragmentView.findViewById(R.id.loading);
    }

    @Override
    public boolean onBackPressed() {
        CLog.v(TAG, "onBackPressed");
        boolean handledIt;
        if (getArguments().getBoolean(ARG_IS_LAUNCHED_FROM_DASHBOARD)) {
            if (getResources().getBoolean(R.bool.enableTagCanBeSkipped)) { // if user can skip the Vehicles Screen, then the back button goes to the tabs screen
                DwApp.SKIP_ENABLE_TAG_PROMPT = true; // user is manually clicking to see the Tabs screen
                mActivity.showFragment("TabFragment");
                handledIt = true;
            } else { // otherwise close the activity if this fragment is launched from the Get Started (aka Dashboard) screen
                mActivity.finish();
                handledIt = true;
            }
        } else {    // otherwise do default (i.e. close this fragment and go back)
            handledIt = false;
        }

        return handledIt;
    }

    // onCreate is a timing that happens before any relevant fields are initialized
    // so the fields we need are set, such as the layout and the title
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inherited layout and title resource ids, set here before the view is created.
        mLayoutResId = R.layout.fragment_vehicles;
        mTitleResId = R.string.menu_vehicles;

        // The logger is created only when the application is a DwApplication; otherwise it stays
        // null and onResume skips screen logging.
        if ((getActivity() != null) && (getActivity().getApplication() instanceof DwApplication)) {
            mFirebaseLogger = FirebaseLogger.newInstance((DwApplication)getActivity().getApplication());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        CLog.v(super.TAG, "onCreateOptionsMenu");

        menu.clear();
        CLog.v(TAG, "onCreateOptionsMenu");
        // The menu is cleared first, so only the diagnostics item can remain, and only when the
        // resource flag is on.
        if (mActivity.getResources().getBoolean(R.bool.show_tag_diagnostics)) {
            inflater.inflate(R.menu.menu_tag_diagnostics, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didHandle = false;

        int id = item.getItemId();
        // Only the diagnostics item is handled; any other item returns false.
        if (id == R.id.menu_tag_diagnostics) {
            mActivity.showFragment(TagDiagnosticsFragment.TAG);
            didHandle = true;
        }

        if (!didHandle) {
            item.getItemId();
        }

        return didHandle;
    }

    @Override
    public void onPause() {
        BusProvider.getInstance().unregister(mSubscriber);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the load starts lets a Vehicles event posted for this load reach the
        // subscriber.
        BusProvider.getInstance().register(mSubscriber);

        mLoading.setVisibility(View.VISIBLE);

        // mLoading is hidden only in vehiclesChanged, so each branch depends on a Vehicles event
        // arriving to clear the spinner.
        if (mModel.isNetworkAvailable()) {
            mModel.getVehicleTagsManager().pullVehicles(Delay.NONE, null);
        } else {
            mModel.getVehicleTagsManager().loadLinkedVehicles();
        }

        if (mFirebaseLogger != null) {
            mFirebaseLogger.logScreen(getActivity(), SCREEN.getCategory());
        }
    }

    // event bus things
    public class Subscriber {
        @Subscribe
        public void onVehiclesChanged(Vehicles response) {
            vehiclesChanged(response);
        }
    }

    public void setAdapter() {
        mAdapter = getAdapter();
        mListView.setAdapter(mAdapter);
    }

    public void vehiclesChanged(Vehicles response) {
        CLog.v(TAG, "onVehiclesChanged " + response);

        mLoading.setVisibility(View.GONE);

        // A failed, non-cached response only hides the spinner; header, list and buttons keep
        // their previous state.
        if (response.isSuccess || response.isCached()) {
            boolean showTitleHeader = getResources().getBoolean(R.bool.showVehicleHeaderByDefault);
            boolean showVehicleList = true;
            boolean showTagHelpLink = false;

            // There are three cases. With vehicles, it shows the intro header. With no vehicles
            // and adding enabled, it shows the add-vehicle header, hides the list and keeps the
            // help link hidden. With no vehicles and adding disabled, it hides the list, shows the
            // help link and leaves the header to the showVehicleHeaderByDefault resource.
            if (response.vehicles != null && response.vehicles.size() != 0) {
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
                showTitleHeader = true;
            } else if (IS_ADD_VEHICLE_ENABLED) {
                mTitle.setText(R.string.vehicle_intro_title_add_vehicle);
                // The app name is substituted into the format string before the HTML is parsed.
                String bodyText = String.format(getString(R.string.vehicle_intro_body_add_vehicle), getString(R.string.app_name));
                mBody.setText(Html.fromHtml(bodyText));
                showVehicleList = false;
                showTagHelpLink = false;
                showTitleHeader = true;
            } else {
                mTitle.setText(R.string.vehicle_intro_title);
                mBody.setText(Html.fromHtml(mActivity.getString(R.string.vehicle_intro_body)));
                showVehicleList = false;
                showTagHelpLink = true;
            }

            // The adapter is replaced only for a non-empty list; an empty response keeps the old
            // rows, but the list view is hidden and the empty text shown instead.
            if (response.vehicles != null && response.vehicles.size() > 0 ) {
                mAdapter.clear();
                mAdapter.addAll(response.vehicles);
                mAdapter.notifyDataSetChanged();
            }

            mTitle.setVisibility((showTitleHeader) ? View.VISIBLE : View.GONE);
            mBody.setVisibility((showTitleHeader) ? View.VISIBLE : View.GONE);

            mListHeader.setVisibility(View.VISIBLE);
            mListView.setVisibility((showVehicleList) ? View.VISIBLE : View.GONE);
            mListEmpty.setVisibility((showVehicleList) ? View.GONE : View.VISIBLE);

            mAddVehicleButton.setVisibility(IS_ADD_VEHICLE_ENABLED ? View.VISIBLE : View.GONE);
            mHelp.setVisibility(showTagHelpLink ? View.VISIBLE : View.GONE);
        }
    }
}
