/*
 * Prints whether a sample WAV file name fits the pattern, then prints a timestamp with its dashes,
 * colons and space removed.
 */
package com.torrolor.flutter_heart_listener.bean;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Test {

    public static void main(String[] args) {

        Pattern p = Pattern.compile("\\d+_[HL]\\d{2}_(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})\\.WAV");
        Matcher m = p.matcher("12345678_H01_20170607135112.WAV");

        System.out.println(m.matches());

        System.out.println("2017-06-07 13:51:12".replaceAll("[-:\\s]",""));

    }

}
