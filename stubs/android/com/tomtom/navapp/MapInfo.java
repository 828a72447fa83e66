// Stand-in for the in-vehicle navigation app's client (com.tomtom.navapp), not a rebuild of it.
package com.tomtom.navapp;

public class MapInfo {
    public interface Listener {
        void onMapInfo(MapInfo mapInfo);
    }

    private final String mapInfo;

    MapInfo(String mapInfo) {
        this.mapInfo = mapInfo;
    }

    public String getMapInfo() {
        return mapInfo;
    }
}
