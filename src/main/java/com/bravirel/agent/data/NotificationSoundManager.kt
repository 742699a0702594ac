package com.bravirel.agent.data

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * One shared state, so only one alarm sounds at a time; each new alarm stops the previous one.
 */
object NotificationSoundManager {

    // Guardamos el timbre que está sonando actualmente para poder apagarlo a la fuerza
    private var activeRingtone: Ringtone? = null
    private var activeVibrator: Vibrator? = null

    // --- Autocorte a los 30 s (tope duro) ---
    private val handler = Handler(Looper.getMainLooper())
    private var cortar: Runnable? = null
    /**
     * Hard cap in seconds; 30 becomes a 30,000 ms delay.
     */
    const val SEGUNDOS_MAXIMO = 30L

    /**
     * Any exception is swallowed, so a failure leaves whatever had already started running.
     */
    fun playCriticalAlarm(context: Context) {
        try {
            // 1. Apagamos cualquier alarma que estuviera sonando por si acaso
            stopAlarm()

            // 2. Buscamos el sonido de "Alarma" (o Notificación si falla)
            var uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            if (uri == null) {
                // Fallback for when no default alarm sound is set.
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }

            val ringtone = RingtoneManager.getRingtone(context, uri)
            // USAGE_ALARM plays the sound on the alarm stream.
            ringtone?.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // 3. Lo guardamos en nuestra variable para poder apagarlo luego
            activeRingtone = ringtone
            activeRingtone?.play()

            // --- Valla temporal · a los 30 s se autocorta solo (tope duro) ---
            cortar = Runnable { stopAlarm() }
            // Posted before the vibrator lookup, so the cap still applies if that lookup throws.
            handler.postDelayed(cortar!!, SEGUNDOS_MAXIMO * 1000L)

            // 4. Vibración en ráfaga
            activeVibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // Patrón: esperar 0ms, vibrar 500ms, pausa 200ms, vibrar 500ms, pausa 200ms, vibrar 800ms, sin repetir
            val pattern = longArrayOf(0, 500, 200, 500, 200, 800)
            // -1 plays the pattern once: 2,200 ms in total, well inside the cap.
            activeVibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))

        } catch (e: Exception) {
        }
    }

    // --- LA FUNCIÓN QUE SILENCIA EL CELULAR ---
    fun stopAlarm() {
        // Each reference is cleared, so a second call does nothing.
        try {
            // Cancelar la valla · que no quede un disparo futuro ya muerto
            cortar?.let { handler.removeCallbacks(it) }
            cortar = null
            activeRingtone?.stop()
            activeRingtone = null

            activeVibrator?.cancel()
            activeVibrator = null
        } catch (e: Exception) {
        }
    }
}
