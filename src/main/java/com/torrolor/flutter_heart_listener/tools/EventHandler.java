/*
 * Contract for receiving a LocalEvent through a single onEvent callback.
 */
package com.torrolor.flutter_heart_listener.tools;

public interface EventHandler {
    void onEvent(LocalEvent event);
}
