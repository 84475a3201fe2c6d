/*
 * Shows a map whose markers come from the in-app message's content. onCreate builds the layout and
 * asks the map fragment for the map asynchronously. onMapReady then stores the map in the shared
 * field, checks location permission, enables zoom controls, adds the markers and fits the camera
 * around them. onRequestPermissionsResult uses that stored map, so it depends on onMapReady having
 * run first.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**@ignore
 * Shows user location with map.
 * @restrictTo(LIBRARY_GROUP)
 * @hide
 */
public class SMMapActivity extends MainActivity implements OnMapReadyCallback {

    GoogleMap map;

    /**
     * Finds the map fragment inside the inflated layout, so it is called only after initLayout has
     * set the content.
     */
    MapFragment getMapFragment(){
        return (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
    }

    /**@ignore
     *
     */
    PermissionManager createPermissionManager(){
        return new PermissionManager(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int layoutId = R.layout.activity_map_old;
        // Class.forName throws when the design support class is not on the classpath; the empty
        // catch then leaves layoutId at the older layout.
        try {
            // Use the newer layout only when the design support library is available
            Class.forName("android.support.design.widget.CoordinatorLayout");
            layoutId = R.layout.activity_map;
        } catch(Exception e) {
        }

        initLayout(savedInstanceState, layoutId);

        // The fragment calls onMapReady once the map is ready, and nothing touches map before
        // then.
        getMapFragment().getMapAsync(this);
    }

    /**@ignore
     *
     */
    void initLayout(Bundle savedInstanceState, int layoutId){
        super.createLayout(savedInstanceState, layoutId);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        PermissionManager permissionManager = createPermissionManager();
        final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        map = googleMap;

        // When the permissions are not yet granted, the outcome arrives in
        // onRequestPermissionsResult under the same request code read from resources.
        boolean granted = permissionManager.checkPermissions(findViewById(R.id.map), R.string.sm_permission_explanation_location, permissions, getResources().getInteger(R.integer.sm_permission_request_location));
        if(granted) {
            map.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);

        // The body holds the map markers unless it is a plain string
        if (inAppMessage != null && inAppMessage.content != null && !inAppMessage.content.getClass().equals(String.class)) {
            SMMapMarker[] markers = (SMMapMarker[]) inAppMessage.content;
            LatLngBounds.Builder builderForBounds = new LatLngBounds.Builder();

            // Each marker widens the bounds. For example, markers at (48.8, 2.3) and (45.7, 4.8)
            // give a southwest corner of (45.7, 2.3) and a northeast corner of (48.8, 4.8).
            for (SMMapMarker marker: markers) {
                LatLng location = new LatLng(marker.latitude, marker.longitude);
                builderForBounds.include(location);
                map.addMarker(new MarkerOptions()
                        .title(marker.title)
                        .snippet(marker.snippet)
                        .position(location));
            }

            // LatLngBounds.Builder.build throws when no point was included, so with an empty
            // marker array the camera stays where it is.
            if (markers.length > 0) {
                final LatLngBounds bounds = builderForBounds.build();
                // Camera updates built from bounds need the map to have its size, so the move
                // waits until the map has finished loading. The padding is zero.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Granting either the coarse or the fine permission is enough to show the user's location.
        if (requestCode == getResources().getInteger(R.integer.sm_permission_request_location) && grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
            map.setMyLocationEnabled(true);
        } else {
            map.setMyLocationEnabled(false);
        }
    }

    /**@ignore
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen. Any other item goes to onButtonSelected and then to the
        // base handling.
        if(id == android.R.id.home) {
            finish();
            return true;
        }

        onButtonSelected(id);

        return onOptionsItemSelectedBase(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu, R.menu.menu_map);
    }
}
