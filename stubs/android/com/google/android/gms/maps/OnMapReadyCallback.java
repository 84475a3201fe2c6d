// Stand-in for Play services maps (play-services-maps): told when the map of a MapFragment is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
