// Stand-in for Google Play services' MapsInitializer (Play services cannot run here): there is
// nothing to set up, so it answers success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
