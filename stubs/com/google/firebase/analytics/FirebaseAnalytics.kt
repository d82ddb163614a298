// Stand-in for Firebase Analytics, which the registry does not serve: each event is written to the
// log (tag FirebaseAnalytics) with its parameters, and nothing is sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" }
        Log.i(TAG, "$name: $values")
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
