// Stand-in for the BLE library com.inuker.bluetooth.library (no registry serves it): own code,
// written from DevManager's calls, on Android's own BLE API.
package com.inuker.bluetooth.library.search;

/**
 * What to search for: BLE devices, for a number of passes of a given length, run as one scan of
 * their total length.
 */
public class SearchRequest {

    private final long duration;

    private SearchRequest(long duration) {
        this.duration = duration;
    }

    /** The whole search, in milliseconds. */
    public long getDuration() {
        return duration;
    }

    public static class Builder {
        private long duration;

        public Builder searchBluetoothLeDevice(int duration, int times) {
            this.duration += (long) duration * times;
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
