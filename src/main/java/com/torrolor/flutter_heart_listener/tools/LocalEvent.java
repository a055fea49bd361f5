/*
 * Holds one event as a fixed value: a type, an int value, a text and an object. All four are set
 * once through the getEvent factories, which fill whatever a call leaves out with 0, an empty text
 * or null.
 */
package com.torrolor.flutter_heart_listener.tools;

/**
 * One event of the Bluetooth helpers: a type, and per type a value, a message or a data object.
 */
public class LocalEvent {

    private final int eventType;
    private final int eventValue;
    private final String eventMsg;
    private final Object eventData;

    /**
     * Private, so every event comes from a getEvent overload; the message is never null unless a
     * caller passes null as msg.
     */
    private LocalEvent(int eventType, int eventValue, String eventMsg, Object eventData) {
        this.eventType = eventType;
        this.eventValue = eventValue;
        this.eventMsg = eventMsg;
        this.eventData = eventData;
    }

    public static LocalEvent getEvent(int type) {
        return new LocalEvent(type, 0, "", null);
    }

    public static LocalEvent getEvent(int type, String msg) {
        return new LocalEvent(type, 0, msg, null);
    }

    public static LocalEvent getEvent(int type, int value) {
        return new LocalEvent(type, value, "", null);
    }

    public static LocalEvent getEvent(int type, int value, String msg) {
        return new LocalEvent(type, value, msg, null);
    }

    public static LocalEvent getEvent(int type, int value, String msg, Object data) {
        return new LocalEvent(type, value, msg, data);
    }

    public int getEventType() {
        return eventType;
    }

    public int getEventValue() {
        return eventValue;
    }

    public String getEventMsg() {
        return eventMsg;
    }

    public Object getEventData() {
        return eventData;
    }

    @Override
    public String toString() {
        // Message and data are joined in by string concatenation, so a null data shows as the text
        // null.
        return "LocalEvent{type=" + eventType + ", value=" + eventValue + ", msg=" + eventMsg + ", data=" + eventData + "}";
    }
}
