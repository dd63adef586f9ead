/*
 * Passes the start and stop of every activity in the process to AppStateTracker, wired once when
 * the application object is created; no other lifecycle event reaches the tracker.
 */
package com.pridalin.poswebprint

import android.app.Activity
import android.app.Application
import android.os.Bundle

class PosWebPrintApplication : Application() {

    /**
     * One callback covers every screen, so AppStateTracker counts each activity's start and stop.
     */
    override fun onCreate() {
        super.onCreate()
        // The registration lasts as long as the process, so activities opened later are covered
        // without further calls.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = AppStateTracker.onActivityStarted()
            override fun onActivityStopped(activity: Activity) = AppStateTracker.onActivityStopped()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
