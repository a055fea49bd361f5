/*
 * Pairs the text of one received message with its raw bytes, both fixed at construction.
 */
package com.torrolor.flutter_heart_listener.bean;

public class BluetoothMsgTuple {

    public final String msg;
    public final byte[] byteMsg;

    public BluetoothMsgTuple(String msg, byte[] byteMsg) {
        this.msg = msg;
        this.byteMsg = byteMsg;
    }

}
