// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
// SKELETON
package com.inuker.bluetooth.library.search;

public class SearchResult {
    public String getName() {
        return null;
    }

    public String getAddress() {
        return null;
    }
}
