/*
 * Tracks whether any activity is started by counting start and stop calls under one lock, so reads
 * and updates never interleave.
 */
package com.pridalin.poswebprint

object AppStateTracker {
    private val lock = Any()
    private var activityCount = 0
    private var isAppInForeground = false

    fun isAppForeground(): Boolean {
        synchronized(lock) {
            return isAppInForeground
        }
    }

    fun onActivityStarted() {
        synchronized(lock) {
            activityCount++
            isAppInForeground = true
        }
    }

    fun onActivityStopped() {
        synchronized(lock) {
            activityCount--
            if (activityCount <= 0) {
                activityCount = 0
                isAppInForeground = false
            }
        }
    }
}
