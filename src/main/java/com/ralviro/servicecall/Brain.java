/*
 * Holds the helpers that screens reach through their application object: string preferences looked
 * up by file name and key, a check for a connected network, and the re-encoding of text bound for
 * the server. Startup makes one RestClient setup call before any activity is created.
 */
package com.ralviro.servicecall;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;

/**
 * The application: shared preferences, the network check and the text encoding that the screens
 * share.
 */
public class Brain extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Placed here so it runs once per process, before any activity or service starts.
        RestClient.setTimeOutLimition();
    }

    /**
     * Returns the value stored under key in the preferences file, or "" when there is none.
     */
    public String getSP(String file, String key) {
        return getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
    }

    public void setSP(String file, String key, String value) {
        // apply() writes to disk in the background, but the in-memory value changes at once, so a
        // getSP right after this already returns the new value.
        getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Whether the device has a connected network now.
     */
    @SuppressWarnings("deprecation")
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null; a missing manager counts the same as no network.
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The JSON bodies go out in a StringEntity, which encodes ISO-8859-1. Reading the UTF-8 bytes
     * of s back as ISO-8859-1 makes the entity send them unchanged, so the server receives UTF-8.
     * A null (a column never filled) stays null.
     */
    public String convertToUTF8(String s) {
        return s == null ? null : new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }
}
