package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.CobradorDelEquipo
import com.bravirel.agent.data.LoQueFalta
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionTextSecondary

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * "Lo que falta" — una sola vista por cobrador con todo lo que necesita su
 * atención. Hace las cuatro llamadas en paralelo y las junta con
 * [LoQueFalta.armar].
 */
internal suspend fun cargarLoQueFalta(
    api: ApiClient,
    cobradores: List<CobradorDelEquipo>,
): EstadoLoQueFalta = coroutineScope {
    val alertasDef = async { api.fetchMisAlertas(limite = 100) }
    val cortesDef = async { api.fetchCortesEquipo() }
    val pagosDef = async { api.fetchPagosReportadosPendientes() }
    val clientesDef = async { api.fetchClientesEnFalta() }

    // All four requests are started before the first await, so they run concurrently. Awaiting in
    // this order doesn't change the total wait.
    val alertasRes = alertasDef.await()
    val cortesRes = cortesDef.await()
    val pagosRes = pagosDef.await()
    val clientesRes = clientesDef.await()

    // Si las alertas, los cortes y los no-pagados fallaron los TRES, no queda
    // nada que mostrar. Los pagos por revisar no se cuentan para declarar una
    // caída total.
    if (alertasRes.isFailure && cortesRes.isFailure && clientesRes.isFailure) {
        // The reason shown comes only from the alerts failure. The fixed text covers an exception
        // with no message.
        return@coroutineScope EstadoLoQueFalta.NoSePudo(
            motivo = alertasRes.exceptionOrNull()?.message ?: "No se pudo revisar lo que falta",
        )
    }

    // Cada fuente que falló se anota para nombrarla en el aviso. El listado de
    // no-pagados puede venir TRUNCADO si hay demasiados clientes: eso también
    // se anota, no solo el fallo.
    val noRevisado = buildList {
        if (alertasRes.isFailure) add("las alertas")
        if (cortesRes.isFailure) add("los cortes")
        if (clientesRes.isFailure) {
            add("los clientes que no han pagado")
        } else if (clientesRes.getOrNull()?.truncado == true) {
            add("todos los clientes que no han pagado (son muchos: se muestran los más atrasados)")
        }
    }

    // Pagos por revisar go in as null when their fetch fails, while the other three sources become
    // empty lists. That failure is never added to noRevisado.
    EstadoLoQueFalta.Listo(
        tarjetas = LoQueFalta.armar(
            cobradores = cobradores,
            alertas = alertasRes.getOrNull()?.alertas ?: emptyList(),
            cortes = cortesRes.getOrNull() ?: emptyList(),
            pagosPendientes = pagosRes.getOrNull(),
            nowMs = System.currentTimeMillis(),
            clientesEnFalta = clientesRes.getOrNull()?.clientes ?: emptyList(),
        ),
        noRevisado = noRevisado,
    )
}

/**
 * Aviso del estado de "lo que falta": mientras carga, si no se pudo revisar
 * nada, o si alguna sección quedó sin revisar.
 */
@Composable
internal fun AvisoLoQueFalta(estado: EstadoLoQueFalta) {
    // Listo with an empty noRevisado shows nothing at all.
    when (estado) {
        is EstadoLoQueFalta.Cargando -> {
            Text("Revisando lo que falta en tu equipo…", color = zionTextSecondary, fontSize = 13.sp)
        }
        is EstadoLoQueFalta.NoSePudo -> {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = zionAmber.copy(alpha = 0.12f),
            ) {
                Text(
                    "No se pudo revisar lo que falta (${estado.motivo}). " +
                        "No lo des por bien: mira Alertas y Entregas, o actualiza.",
                    modifier = Modifier.padding(12.dp),
                    color = zionAmber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        is EstadoLoQueFalta.Listo -> {
            // Si alguna sección no alcanzó a cargar, el resto se ve pero con un
            // aviso: que no se lea "todo al día" cuando hubo algo que no se
            // pudo revisar.
            if (estado.noRevisado.isNotEmpty()) {
                Text(
                    text = "No se pudo revisar ${estado.noRevisado.joinToString(" ni ")}: " +
                        "lo de abajo puede estar incompleto.",
                    color = zionAmber,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
