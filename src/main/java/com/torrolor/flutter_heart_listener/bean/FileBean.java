/*
 * Collects entries from status lines of the form shown in the pattern comment into one FileItem
 * per name, with time and size kept as strings. Lines that fail the pattern are dropped, and a
 * later line for the same name replaces the earlier one. get returns null for a name never stored.
 */
package com.torrolor.flutter_heart_listener.bean;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileBean {

    public static final String HEART = "HEART";
    public static final String LUNG1 = "LUNG1";
    public static final String LUNG2 = "LUNG2";
    public static final String LUNG3 = "LUNG3";
    public static final String LUNG4 = "LUNG4";
    public static final String LUNG5 = "LUNG5";
    public static final String LUNG6 = "LUNG6";

    private Map<String, FileItem> all = new HashMap<>();

    //此模式可以匹配'HEART:2018-02-02 02:22:11 SIZE:123'字符串
    private Pattern filePattern = Pattern.compile("(HEART|LUNG1|LUNG2|LUNG3|LUNG4|LUNG5|LUNG6):(\\d{4}-\\d{1,2}-\\d{1,2}\\s\\d{1,2}:\\d{1,2}:\\d{1,2})\\sSIZE:(\\d+)\\s*");

    public void append(String text) {
        // matches() needs the whole text to fit, allowing only trailing whitespace; e.g.
        // "LUNG3:2018-2-2 2:22:11 SIZE:0 " stores LUNG3 with time "2018-2-2 2:22:11" and size "0",
        // while text with a leading space is ignored.
        Matcher m = filePattern.matcher(text);
        if (m.matches()) {
            all.put(m.group(1), new FileItem(m.group(1), m.group(2), m.group(3)));
        }
    }

    public FileItem get(String key) {
        return all.get(key);
    }

    public static class FileItem {
        public final String name;
        public final String time;
        public final String size;

        public FileItem(String name, String time, String size) {
            this.name = name;
            this.time = time;
            this.size = size;
        }
    }

}
