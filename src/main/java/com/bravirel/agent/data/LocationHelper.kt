/*
 * Reads the battery level and the most precise cached location in one shot, without registering
 * for ongoing updates. Both methods swallow any exception, so they never throw: battery falls back
 * to 100 and location falls back to null.
 */
package com.bravirel.agent.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager

object LocationHelper {
    
    fun getBatteryPercentage(context: Context): Int {
        return try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // A null receiver registers nothing and just returns the current sticky battery
            // intent, which may be null.
            val status = context.registerReceiver(null, ifilter)
            val level = status?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = status?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Integer math truncates, so level 45 with scale 50 gives 90, and 2 with scale 3 gives
            // 66.
            if (level < 0 || scale <= 0) 100 else (level * 100 / scale)

        } catch (e: Exception) {
            100
        }
    }

    fun getLastKnownLocation(context: Context): Location? {
        return try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                ?: return null
            // The true flag asks for enabled providers only.
            val providers = locationManager.getProviders(true)
            var bestLocation: Location? = null
            for (provider in providers) {
                val l = locationManager.getLastKnownLocation(provider) ?: continue
                // Accuracy is a radius in meters, so the smaller value wins.
                if (bestLocation == null || l.accuracy < bestLocation.accuracy) {
                    bestLocation = l
                }
            }
            bestLocation
        } catch (e: Exception) {
            null
        }
    }
}
