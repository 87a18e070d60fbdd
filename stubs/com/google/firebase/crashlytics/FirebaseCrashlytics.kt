// Stand-in for Firebase Crashlytics (it needs the maker's project keys): it records what it is
// given to Android's log under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun sendUnsentReports() {
        Log.i(TAG, "sendUnsentReports")
    }

    fun setCustomKey(key: String, value: String) {
        Log.i(TAG, "$key=$value")
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"

        /**
         * This returns a new instance on every call, unlike Crashlytics, which returns one shared
         * instance.
         */
        @JvmStatic
        fun getInstance() = FirebaseCrashlytics()
    }
}
