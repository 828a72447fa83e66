// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it.
package com.tomtom.navapp;

import android.os.Handler;
import android.os.Looper;

public class Utils {
    Utils() {
    }

    public void getMapInfo(final MapInfo.Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onMapInfo(new MapInfo("Stand-in navigation map"));
            }
        });
    }
}
