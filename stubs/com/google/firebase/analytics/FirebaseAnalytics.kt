// Stand-in for Firebase Analytics (not served, and it needs the maker's project keys): it records
// each event to Android's log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        @Suppress("DEPRECATION")
        Log.i("FirebaseAnalytics", "$name " + params?.keySet()?.sorted()?.joinToString { "$it=${params.get(it)}" })
    }

    companion object {
        /**
         * This returns a new instance on every call and needs no initialised app, unlike Firebase,
         * which returns one shared instance.
         */
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
