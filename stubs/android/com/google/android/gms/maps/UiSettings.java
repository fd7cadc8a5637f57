// Stand-in for Google Play services' UiSettings (Play services cannot run here): the stand-in map
// draws no controls and takes no gestures, so the settings are accepted and ignored.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
