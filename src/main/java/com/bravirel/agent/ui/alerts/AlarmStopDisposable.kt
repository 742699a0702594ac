/*
 * Stops the alarm sound when the Compose effect that returned this result is disposed.
 */
package com.bravirel.agent.ui.alerts

import androidx.compose.runtime.DisposableEffectResult
import com.bravirel.agent.data.NotificationSoundManager

class AlarmStopDisposable : DisposableEffectResult {
    override fun dispose() = NotificationSoundManager.stopAlarm()
}
