/*
 * Global static state: a counter starting at zero and a flag starting false.
 */
package com.zaldezo.selfiecamera.prefs;

public class AppState {

    public static int counter = 0;
    public static boolean enabled = false;

}
