/*
 * Keeps the user id, API key and last mobile number in a private SharedPreferences file named
 * after the app package, behind IPreferenceHelper.
 */
package com.taltador.utils

import android.content.Context
import android.content.SharedPreferences

open class PreferenceManager(context: Context) : IPreferenceHelper {

    companion object {
        const val USER_ID = "user_id"
        const val API_KEY = "api_key"
        const val USER_MOBILE_NUMBER = "user_mobile_number"
    }

    private val PREFS_NAME = context.packageName
    private val preferences :SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)



    override fun clearPrefs(){
        // Removes every key in this preferences file, not just the three named here.
        preferences.edit().clear().apply()
    }

    override fun getApiKey(): String {
        // Returns an empty string when the key was never set, so callers never receive null.
        return preferences.getString(API_KEY,null) ?: ""
    }

    override fun getLastMobileNumber(): String {
        return preferences.getString(USER_MOBILE_NUMBER,null) ?: ""
    }

    override fun getUserId(): String {
        return preferences.getString(USER_ID, null) ?: ""
    }

    override fun setApiKey(apiKey: String) {
        preferences.set(API_KEY,apiKey)
    }

    override fun setLastMobileNumber(mobileNumber: String) {
        preferences.set(USER_MOBILE_NUMBER,mobileNumber)
    }

    override fun setUserId(userId: String) {
        preferences.set(USER_ID,userId)
    }


}

/**
 * Stores the value under key in the preferences file.
 */
fun SharedPreferences.set(key: String, value: String) {
    // apply writes to disk in the background, but reads made right afterwards already see the new
    // value.
    edit().putString(key, value).apply()
}
