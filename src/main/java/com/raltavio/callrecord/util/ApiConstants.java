/*
 * Central constants for the web endpoints, the store link and the runtime permissions.
 */
package com.raltavio.callrecord.util;

import android.Manifest;

/**
 * Addresses of the app's web API, the Play Store link and the permissions asked at start.
 * The API is served on this machine by the replacement server in stubs (stubs.api.ApiServer).
 */
public class ApiConstants {

    public static final String apiBaseUrl = "http://127.0.0.1:8787/api/";

    /**
     * Every endpoint is apiBaseUrl plus a path. Changing the base, which must end in '/', moves
     * all of them.
     */
    public static final String apiKeyPref = apiBaseUrl + "key";
    public static final String apiIdPref = apiBaseUrl + "register";
    public static final String apiFeedbackPref = apiBaseUrl + "feedback";
    public static final String apiSharePref = apiBaseUrl + "share";
    public static final String apiPdskuPref = apiBaseUrl + "plans";
    public static final String apiSlPref = apiBaseUrl + "sociallogin";
    public static final String apiSloPref = apiBaseUrl + "sociallogout";

    public static final String playStoreUrl = "https://play.google.com/store/apps/details?id=com.raltavio.callrecord";

    /**
     * Runtime permissions. READ_CONTACTS backs ContactLookup, RECORD_AUDIO backs both recorders,
     * and the storage pair covers the recording folder.
     */
    public static final String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
}
