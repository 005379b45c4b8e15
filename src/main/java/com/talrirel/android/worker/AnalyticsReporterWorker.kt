// Stand-in: no analytics service exists in this build, so events are only written to the Android log.
package com.talrirel.android.worker

import android.util.Log

object AnalyticsReporterWorker {
    private const val TAG = "Analytics"

    fun reportBrowserOpened() {
        Log.i(TAG, "browser opened")
    }
}
