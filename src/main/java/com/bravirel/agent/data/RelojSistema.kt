/*
 * Backs Reloj with the device clocks as one shared singleton.
 */
package com.bravirel.agent.data

import android.os.SystemClock

object RelojSistema : Reloj {
    override fun ahoraMs() = System.currentTimeMillis()
    /**
     * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
     */
    override fun elapsedMs() = SystemClock.elapsedRealtime()
}
