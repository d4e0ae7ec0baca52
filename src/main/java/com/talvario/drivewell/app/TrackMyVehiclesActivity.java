package com.talvario.drivewell.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.Delay;
import com.talvario.sdk.types.NetworkCallback;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleLocation;
import com.talvario.sdk.types.VehicleLocations;
import com.talvario.sdk.types.Vehicles;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows on a map where the user's vehicles are, as last reported by their tags
 * (VehicleTagsManager.pullVehicleLocations). Each marker is named after the vehicle linked to the
 * tag, or the tag's address when no linked vehicle is known.
 */
public class TrackMyVehiclesActivity extends AppModelActivity {
    public static final String TAG = "TrackMyVehiclesActivity";
    public static final float SINGLE_VEHICLE_ZOOM = 15f;

    public SupportMapFragment mapFragment;
    public GoogleMap mMap;
    // vehicle names by tag MAC address
    public Map<String, String> mVehicleNames = new HashMap<>();
    public List<VehicleLocation> mLocations;
    private static final String STATE_CONTAINER_ID = "containerId";
    private int mContainerId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        mContainerId = savedInstanceState != null ? savedInstanceState.getInt(STATE_CONTAINER_ID, View.NO_ID) : View.NO_ID;
        if (mContainerId == View.NO_ID) {
            mContainerId = View.generateViewId();
        }
        container.setId(mContainerId);
        setContentView(container);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(container.getId());
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(container.getId(), mapFragment).commit();
        }
        mapFragment.getMapAsync(googleMap -> {
            mMap = googleMap;
            showLocations();
        });

        getModel().getVehicleTagsManager().loadLinkedVehicles(new Callback<Vehicles>() {
            @Override
            public void post(Vehicles vehicles) {
                if (vehicles != null && vehicles.vehicles != null) {
                    for (Vehicle vehicle : vehicles.vehicles) {
                        if (vehicle.tagMacAddress != null) {
                            mVehicleNames.put(vehicle.tagMacAddress, getVehicleName(vehicle));
                        }
                    }
                }
                pullLocations();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CONTAINER_ID, mContainerId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static String getVehicleName(Vehicle vehicle) {
        if (vehicle.nickname != null && !vehicle.nickname.isEmpty()) {
            return vehicle.nickname;
        }
        StringBuilder name = new StringBuilder();
        if (vehicle.make != null) {
            name.append(vehicle.make);
        }
        if (vehicle.model != null) {
            name.append(name.length() > 0 ? " " : "").append(vehicle.model);
        }
        return name.length() > 0 ? name.toString() : null;
    }

    public void pullLocations() {
        getModel().getVehicleTagsManager().pullVehicleLocations(Delay.FORCED, new NetworkCallback<VehicleLocations>() {
            @Override
            public void post(VehicleLocations response) {
                if (isFinishing()) {
                    return;
                }
                if (response == null || !response.isSuccess) {
                    CLog.w(TAG, "vehicle locations failed: " + response);
                    Toast.makeText(TrackMyVehiclesActivity.this, R.string.network_error_body, Toast.LENGTH_LONG).show();
                    return;
                }
                mLocations = response.tags;
                showLocations();
            }
        });
    }

    /**
     * Puts a marker on each reported location once both the map and the locations are there, and
     * moves the camera to show them all.
     */
    public void showLocations() {
        if (mMap == null || mLocations == null) {
            return;
        }
        mMap.clear();
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        LatLng single = null;
        int count = 0;
        for (VehicleLocation vehicleLocation : mLocations) {
            if (vehicleLocation == null || vehicleLocation.location == null) {
                continue;
            }
            LatLng position = new LatLng(vehicleLocation.location.lat, vehicleLocation.location.lon);
            String name = mVehicleNames.get(vehicleLocation.tagMacAddress);
            mMap.addMarker(new MarkerOptions().position(position).title(name != null ? name : vehicleLocation.tagMacAddress));
            bounds.include(position);
            single = position;
            count++;
        }
        if (count == 1) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(single, SINGLE_VEHICLE_ZOOM));
        } else if (count > 1) {
            final LatLngBounds allVehicles = bounds.build();
            final int padding = getResources().getDimensionPixelSize(R.dimen.map_minimum_side_padding);
            // Bounds can only be applied once the map has its size.
            mMap.setOnMapLoadedCallback(() -> mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(allVehicles, padding)));
        }
    }
}
