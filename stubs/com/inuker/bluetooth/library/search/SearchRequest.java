// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
// SKELETON
package com.inuker.bluetooth.library.search;

public class SearchRequest {

    public static class Builder {
        public Builder searchBluetoothLeDevice(int duration, int times) {
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest();
        }
    }
}
