package com.torrolor.flutter_heart_listener.tools;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each posted event to every added handler on the main thread, never inside the caller.
 * A handler may remove itself while an event is being delivered.
 */
public class EventBus {

    private static final EventBus defaultBus = new EventBus();

    private final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventBus getDefault() {
        return defaultBus;
    }

    public void add(EventHandler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public void remove(EventHandler handler) {
        handlers.remove(handler);
    }

    public void postInOtherThread(final LocalEvent event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventHandler handler : handlers) {
                    handler.onEvent(event);
                }
            }
        });
    }
}
