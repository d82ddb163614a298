package com.taltador.utils;

/**
 * The values that PreferenceManager keeps. Written with Java getters and setters, so Kotlin callers
 * can read them both as calls and as properties.
 */
public interface IPreferenceHelper {
    void clearPrefs();

    String getApiKey();

    void setApiKey(String apiKey);

    String getLastMobileNumber();

    void setLastMobileNumber(String mobileNumber);

    String getUserId();

    void setUserId(String userId);
}
