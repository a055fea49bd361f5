package com.torrolor.flutter_heart_listener.tools;

/**
 * ThreeDesUtil's transport encoding: standard Base64, handed on to the JDK's codec. Decoding skips
 * line breaks and other characters outside the alphabet.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
