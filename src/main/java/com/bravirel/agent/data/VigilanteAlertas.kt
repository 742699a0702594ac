package com.bravirel.agent.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bravirel.agent.MainActivity
import com.bravirel.agent.R
import com.bravirel.agent.ui.alerts.AlertaActivity
import java.util.Locale
import java.util.concurrent.TimeUnit

// El Vigilante: vigila alertas críticas de sabotaje con el celular bloqueado.
//
//   1) Programa el chequeo cada 15 min.
//   2) Cada chequeo pide las alertas al backend. Solo las críticas sin atender y
//      no avisadas en esta instalación disparan aviso.
//   3) Si hay reportes de pago sin leer y alguno es reciente, pide también los
//      pagos reportados pendientes y avisa los que no se avisaron todavía.
//   4) Avisar = notificación de alarma: timbre de alarma + vibración + pantalla encima.
//   5) Además del periódico se dispara un chequeo inmediato.
object VigilanteAlertas {

    private const val TRABAJO = "zion_vigilante_alertas"
    private const val TRABAJO_YA = "zion_vigilante_ahora"
    const val CANAL_SABOTAJE = "zion_sabotaje"
    const val CANAL_PAGOS = "zion_pagos_reportados"

    // Última vez que el vigilante obtuvo las alertas del servidor.
    @Volatile var ultimaRevisionAt: Long = 0L

    fun crearCanal(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        crearCanalPagos(nm)
        // A channel's sound and vibration can't be changed by the app once it exists, so an
        // existing channel is left as it is. Payments are created first so they aren't skipped by
        // this return.
        if (nm.getNotificationChannel(CANAL_SABOTAJE) != null) return
        val canal = NotificationChannel(
            CANAL_SABOTAJE,
            "Sabotaje de equipos",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisa cuando un cliente manipula el equipo en custodia. " +
                "No se puede silenciar sin dejar de trabajar."
            enableVibration(true)
            // Patrón marcado y persistente: zumbidos largos que no se confunden con
            // un aviso normal.
            vibrationPattern = longArrayOf(0, 500, 200, 500, 200, 800)
            // Timbre de ALARMA (no de notificación); si no hay, cae al de notificación.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            setSound(uri, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build())
            // Se ve en la pantalla bloqueada.
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(canal)
    }

    private fun crearCanalPagos(nm: NotificationManager) {
        if (nm.getNotificationChannel(CANAL_PAGOS) != null) return
        val canal = NotificationChannel(
            CANAL_PAGOS,
            "Pagos reportados",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Avisa cuando un cliente de tu cartera reporta que ya pagó, para que lo confirmes."
            enableVibration(true)
            // PRIVATE shows the public version set in avisarPago on the lock screen, not the
            // amount.
            lockscreenVisibility = android.app.Notification.VISIBILITY_PRIVATE
        }
        nm.createNotificationChannel(canal)
    }

    // Programa el chequeo cada cierto tiempo (programarlo es idempotente: no duplica)
    // y dispara uno inmediato.
    fun programar(context: Context) {
        crearCanal(context)

        // 15 minutes is the shortest periodic interval WorkManager accepts. The linear backoff
        // waits 5, 10, 15… minutes between retries.
        val periodico = PeriodicWorkRequestBuilder<AlertasWorker>(
            15L, TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.LINEAR, 5L, TimeUnit.MINUTES
            )
            .build()

        // KEEP leaves an already scheduled periodic job and its timing untouched.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            TRABAJO, ExistingPeriodicWorkPolicy.KEEP, periodico
        )

        // Un chequeo ya, sin esperar al primer intervalo.
        WorkManager.getInstance(context).enqueueUniqueWork(
            TRABAJO_YA,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<AlertasWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
        )
    }

    fun detener(context: Context) {
        // Cancels only the periodic job. A pending immediate check (TRABAJO_YA) can still run.
        WorkManager.getInstance(context).cancelUniqueWork(TRABAJO)
    }

    // Un chequeo. Devuelve false si no se pudieron obtener las alertas.
    suspend fun revisar(
        context: Context,
        sesion: SessionManager,
        api: ApiClient
    ): Boolean {
        // On failure ultimaRevisionAt stays as it was, so it only moves after alerts were actually
        // received.
        val mis = api.fetchMisAlertas(30).getOrNull() ?: return false
        val alertas = mis.alertas
        ultimaRevisionAt = System.currentTimeMillis() // el vigilante sí corrió
        val ahora = java.time.Instant.now()

        // Solo críticas sin atender y no avisadas en esta instalación.
        val criticas = alertas.filter {
            it.severity == "critical" && SirenaAlertas.sinAtender(it) && !sesion.yaNotificada(it.id)
        }

        // SirenaAlertas decide si suena según la ventana del servidor (sirenaVentanaMin);
        // la alerta queda marcada como notificada en cualquier caso.
        for (a in criticas) {
            if (SirenaAlertas.debeSonar(a, ahora, mis.sirenaVentanaMin, false, SirenaAlertas.VENTANA_ANTERIOR_VIGILANTE_MIN)) avisar(context, a)
            sesion.marcarComoNotificada(a.id) // consumido: no re-alertar de inmediato
        }

        if (criticas.isNotEmpty()) {
            Log.i("ZION_VIGILANTE", "criticas_nuevas=${criticas.size}")
        }

        // Revisa en segundo plano si toca buscar una actualización de la app.
        ActualizacionApp.revisarSiTocaEnSegundoPlano(context, sesion, api)

        // Reportes de pago de la cartera.
        avisarPagosReportados(context, sesion, api, alertas)
        // Returns true even if the update check or the payment check found nothing or failed. Only
        // the alert fetch decides the result.
        return true
    }

    private fun esReciente(a: AgentAlert): Boolean = try {
        // A missing createdAt counts as recent, and so does a date that fails to parse (the catch
        // returns true). Either way the report is never skipped for lack of a date.
        val c = a.createdAt ?: return true
        val creada = java.time.OffsetDateTime.parse(c).toInstant()
        // toMinutes truncates. An alert 119 min 59 s old gives 119, so it still counts as recent
        // under the 120 limit.
        val minutos = java.time.Duration.between(creada, java.time.Instant.now()).toMinutes()
        minutos < 120
    } catch (_: Exception) {
        true
    }

    // Reportes de pago: se avisan a partir de los pagos pendientes del cobrador, no de
    // las alertas. Cada pago se notifica una sola vez.
    private suspend fun avisarPagosReportados(
        context: Context,
        sesion: SessionManager,
        api: ApiClient,
        alertas: List<AgentAlert>
    ) {
        val reportes = alertas.filter { a ->
            a.tipo == "payment_report_requested" && !a.leida &&
            !sesion.yaNotificada(a.id)
        }
        if (reportes.isEmpty()) return

        // Los pagos pendientes solo se piden si al menos un reporte es reciente.
        if (reportes.any { esReciente(it) }) {
            // If this request fails, the function returns before the reports are marked below, so
            // they are tried again on the next check.
            val pagos = api.fetchPagosReportadosPendientes().getOrNull() ?: return
            for (p in pagos) {
                // The "pago:" prefix keeps payment ids apart from alert ids in the same notified
                // store.
                val llave = "pago:${p.id}"
                if (!sesion.yaNotificada(llave)) {
                    if (pagoReciente(p)) avisarPago(context, p)
                    // Marked even when too old to announce, so a stale payment is skipped on every
                    // later check.
                    sesion.marcarComoNotificada(llave)
                }
            }
        }
        // Los avisos de reporte recogidos quedan como notificados. Si falla la
        // consulta de pagos, no llegamos aquí y se reintentan.
        for (a in reportes) sesion.marcarComoNotificada(a.id)
    }

    // Retira los avisos de pago cuyo id ya no está entre los vigentes.
    fun retirarAvisosDePagos(context: Context, vigentes: Set<String>) {
        // avisarPago posts with the notification id p.id.hashCode(), so the valid ids are compared
        // as hash codes, not strings.
        val hashsVigentes = vigentes.map { it.hashCode() }.toSet()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sb in nm.activeNotifications) {
            // Only notifications with the payment tag are touched. Sabotage alerts are posted
            // without a tag, so they are never withdrawn here.
            if (sb.tag == "pago_reportado" && sb.id !in hashsVigentes) {
                NotificationManagerCompat.from(context).cancel("pago_reportado", sb.id)
            }
        }
    }

    // Un pago reportado hace 120 minutos o más ya no se avisa.
    private fun pagoReciente(p: PagoReportado): Boolean = try {
        // Same rule as esReciente: a null or unparseable reportadoAt counts as recent, so the
        // payment is still announced.
        val c = p.reportadoAt ?: return true
        val creado = java.time.OffsetDateTime.parse(c).toInstant()
        java.time.Duration.between(creado, java.time.Instant.now()).toMinutes() < 120
    } catch (_: Exception) {
        true
    }

    private fun montoTexto(v: Double): String {
        val s = String.format(Locale.US, "%,.2f", v) // 3,750.00
        // Swaps the US separators through '#' so the two replacements don't collide. For example
        // 3750.0 becomes "3,750.00", then "3.750,00", and -1234.5 becomes "-1.234,50".
        return s.replace(',', '#').replace('.', ',').replace('#', '.') // 3.750,00
    }

    // Notificación de pago reportado por un cliente de tu cartera. No es emergencia,
    // así que canal de importancia alta pero enfocado en confirmar el dinero.
    fun avisarPago(context: Context, p: PagoReportado) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return

        // Ensures both channels exist before posting, even when programar was never called.
        crearCanal(context)

        // Request codes hash, hash+1, hash+2 and hash+3 keep each PendingIntent of one
        // notification separate. With FLAG_UPDATE_CURRENT, a shared code would overwrite the
        // extras of another.
        val hash = p.id.hashCode()

        // Tocar la notificación abre MainActivity en las alertas.
        val abrirApp = PendingIntent.getActivity(
            context, hash,
            Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP reuses an open MainActivity instead of stacking a new copy. NEW_TASK
                // is required because this may be launched from outside an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("abrir_alertas", true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Visión pública SIN el monto: Android usa esta notificación en la pantalla
        // bloqueada cuando la privada va en PRIVATE.
        val paraPantallaBloqueada = NotificationCompat.Builder(context, CANAL_PAGOS)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Tienes un pago por confirmar")
            .build()

        // A blank name is treated like a missing one.
        val cliente = p.cliente?.takeIf { it.isNotBlank() } ?: "Un cliente de tu cartera"
        val forma = p.formaTexto
        val detalle = "${montoTexto(p.monto)} ${p.moneda} por $forma" +
            (p.referencia?.takeIf { it.isNotBlank() }?.let { " · ref. $it" } ?: "")

        val b = NotificationCompat.Builder(context, CANAL_PAGOS)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("$cliente reportó un pago")
            .setContentText("$detalle. Toca para confirmarlo.")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "$detalle\nSaldo pendiente del crédito: ${montoTexto(p.saldoPorCobrarUsd)} USD" +
                "\nToca para revisarlo y confirmarlo."
            ))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(paraPantallaBloqueada)
            .setAutoCancel(true)
            .setContentIntent(abrirApp)

        // Botón directo para llamar al cliente.
        p.telefono?.takeIf { it.isNotBlank() }?.let { telefono ->
            val llamar = PendingIntent.getActivity(
                context, hash + 2,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.filter { c -> c.isDigit() || c == '+' })),
                PendingIntent.FLAG_IMMUTABLE
            )
            // The dial number keeps only digits and '+'. For example "+1 (555) 010-0199" becomes
            // "+15550100199". It only opens the dialer and does not place the call.
            b.addAction(android.R.drawable.ic_menu_call, "LLAMAR", llamar)
        }

        try {
            // The notification id is the hash of the payment id, so a repeat notice for the same
            // payment replaces the earlier one.
            NotificationManagerCompat.from(context).notify(ETIQUETA_PAGO, p.id.hashCode(), b.build())
        } catch (_: SecurityException) {}
    }

    /**
     * Must match the literal tag used in retirarAvisosDePagos, or active payment notices will no
     * longer be found and cancelled.
     */
    private const val ETIQUETA_PAGO = "pago_reportado"

    fun avisar(context: Context, alerta: AgentAlert) {
        // Sin permiso de notificaciones (Android 13+) no hay nada que mostrar desde acá.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) return

        val hash = alerta.id.hashCode()

        // Tocar la notificación abre la app en la bandeja de alertas.
        val abrirApp = PendingIntent.getActivity(
            context, hash,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("abrir_alertas", true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Pantalla completa: muestra la pantalla de alerta sobre el bloqueo.
        val encima = PendingIntent.getActivity(
            context, hash + 1,
            AlertaActivity.intent(context, alerta),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val cliente = alerta.cliente?.takeIf { it.isNotBlank() } ?: "Un cliente de tu cartera"
        // Título y mensaje con el lugar en texto legible.
        val lugarLegible = LugarLegible.humanizarRapido(
            listOfNotNull(alerta.title, alerta.message).joinToString(". ")
        )

        val b = NotificationCompat.Builder(context, CANAL_SABOTAJE)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("$cliente está incumpliendo el contrato: llámalo")
            .setContentText(lugarLegible)
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                lugarLegible + (alerta.cobrador?.let { "\nAsesor: $it" } ?: "")
            ))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            // Visión pública genérica para la pantalla bloqueada: la privada se
            // omite, así no se filtra el nombre del cliente si alguien mira el tel.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, CANAL_SABOTAJE)
                    .setSmallIcon(android.R.drawable.stat_sys_warning)
                    .setContentTitle("Alerta de custodia en tu cartera")
                    .setContentText("Desbloquea el teléfono para ver qué cliente es.")
                    .build()
            )
            .setAutoCancel(true)
            .setContentIntent(abrirApp)
            .setFullScreenIntent(encima, true)

        // Botón para llamar al dueño del celular en custodia.
        alerta.telefono?.takeIf { it.isNotBlank() }?.let { telefono ->
            val llamar = PendingIntent.getActivity(
                context, hash + 2,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telefono.filter { c -> c.isDigit() || c == '+' })),
                PendingIntent.FLAG_IMMUTABLE
            )
            b.addAction(android.R.drawable.ic_menu_call, "LLAMAR", llamar)
        }

        // Botón para ver la ubicación del equipo; necesita el id del cliente.
        if (!alerta.clientId.isNullOrBlank()) {
            val mapa = PendingIntent.getActivity(
                context, hash + 3,
                AlertaActivity.intent(context, alerta, true),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            b.addAction(android.R.drawable.ic_dialog_map, "VER UBICACIÓN", mapa)
        }

        val notification = b.build()

        try {
            // A repeat alert with the same id replaces the earlier notification instead of adding
            // another.
            NotificationManagerCompat.from(context)
                .notify(alerta.id.hashCode(), notification)
        } catch (_: SecurityException) {
            // Permiso revocado en plena ejecución: no tumbar el worker.
        }

        // Con permiso de "mostrar encima" se abre también la pantalla de alerta. Si
        // Android lo bloquea, la notificación queda como respaldo.
        if (Settings.canDrawOverlays(context)) {
            try {
                // Requires the "display over other apps" permission. Without it, only the
                // full-screen intent of the notification can bring up the screen.
                context.startActivity(AlertaActivity.intent(context, alerta))
            } catch (e: Exception) {
                Log.w("ZION_VIGILANTE", "no se pudo abrir la alerta encima: ${e.message}")
            }
        }
    }
}
