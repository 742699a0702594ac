package com.bravirel.agent

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Pone un tope al tamaño de letra del sistema: con letra enorme las tarjetas y los montos dejan
 * de caber. Se aplica a cada actividad al crearse.
 */
object FontScaleCap {
    private const val TOPE = 1.3f

    fun instalar(app: Application) {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
                val res = activity.resources
                val cfg = res.configuration
                if (cfg.fontScale > TOPE) {
                    cfg.fontScale = TOPE
                    @Suppress("DEPRECATION")
                    res.updateConfiguration(cfg, res.displayMetrics)
                }
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
