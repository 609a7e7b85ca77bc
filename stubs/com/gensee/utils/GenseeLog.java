// Stand-in for the Gensee SDK's logger (the SDK is served by no registry reachable here).
package com.gensee.utils;

import android.util.Log;

public class GenseeLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
