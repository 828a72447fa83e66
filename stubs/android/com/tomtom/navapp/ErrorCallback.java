// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it.
package com.tomtom.navapp;

public interface ErrorCallback {
    void onError(NavAppError error);
}
