/*
 * Stand-in for the string hider that the library's files call. It decodes nothing: each method
 * hands back the string it is given, so every hidden literal is "" at run time.
 */
package com.dorbefen.tslocationmanager;

/**
 * Each method answers the string it is given, unchanged.
 */
public class Application {
    public static String BwA(String s) {
        return s;
    }

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }
}
