/*
 * Application subclass that keeps itself as a process-wide instance, installs Timber debug logging
 * and sets up notification channels at startup. It also observes the process lifecycle to record
 * when the app goes to the background.
 */
package com.quatetia.journal.base

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.quatetia.journal.data.sharedPref.PrefManager
import com.quatetia.journal.utils.helper.NotificationHelper
import timber.log.Timber

class BaseApp : Application(), LifecycleObserver{
    companion object{
        private lateinit var INSTANCE: BaseApp
        /**
         * Reading context before onCreate has assigned INSTANCE throws, because the property is
         * lateinit.
         */
        val context: BaseApp get() = INSTANCE
    }
    override fun onCreate(){
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        BaseApp.INSTANCE = this
        setupLogTimber()

        NotificationHelper().setUpNotificationChannel()

    }
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
       // Process-level ON_STOP fires only once the last visible activity has stopped.
       PrefManager.setLifeCycle( "back_ground")
    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {

    }


    private fun setupLogTimber() {
        Timber.plant(Timber.DebugTree())
    }
}
