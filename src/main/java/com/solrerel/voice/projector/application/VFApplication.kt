/*
 * Keeps a static handle to the running application and tracks activity lifecycles to tell whether
 * any activity is started and which class was created most recently. getApplication works only
 * after onCreate has stored the instance. Creation pushes an activity to the front of a list and
 * destruction removes it, while start and stop move a counter.
 */
package com.solrerel.voice.projector.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import unnamed.AppLogger

class VFApplication: Application(), Application.ActivityLifecycleCallbacks {

    /**
     * Newest first: index 0 is the most recently created activity not yet destroyed.
     */
    private val activities = mutableListOf<Activity>()
    /**
     * Two starts and one stop leave 1, which still counts as foreground.
     */
    private var startedCount = 0

    companion object {
        private lateinit var application: VFApplication
        fun getApplication(): VFApplication = application
    }

    override fun onCreate() {
        super.onCreate()

        application = this

        registerActivityLifecycleCallbacks(this)

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    fun isAppInForeground(): Boolean {
        return startedCount > 0
    }

    /**
     * Matches the exact class only, so a subclass gives false, as does an empty list.
     */
    fun isTopActivity(clazz: Class<*>): Boolean {
        if (activities.isEmpty()) {
            return false
        }

        val activity = activities[0]

        return activity::class.java == clazz
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        AppLogger.d("onActivityCreated -> ${activity::class.java}")
        activities.add(0, activity)
    }

    override fun onActivityStarted(activity: Activity) {
        AppLogger.d("onActivityStarted -> ${activity::class.java}")
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        AppLogger.d("onActivityStopped -> ${activity::class.java}")
        startedCount--
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        AppLogger.d("onActivityDestroyed -> ${activity::class.java}")
        activities.remove(activity)
    }

}
