/*
 * Two composables draw amber warning banners. One is a generic banner with a disconnected-cloud
 * icon. The other watches the device's charge queue (ColaCobros) and keeps the entries that
 * CopiaLogica attributes to an account other than the session user. If CopiaLogica gives no
 * warning text for those entries, it draws nothing. Otherwise it shows the text, may show a button
 * that sends those entries through EnvioCobros, and then shows CopiaLogica's summary of the send.
 */
package com.bravirel.agent.ui.comun

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.CopiaLogica
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.ui.theme.ZionAmber
import kotlinx.coroutines.launch

/**
 * Aviso ámbar con icono de nube desconectada y el texto indicado.
 */
@Composable
fun AvisoDatosGuardados(texto: String, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so the tinted rounded area also covers the
    // 12/8 dp inner padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(ZionAmber.copy(alpha = 0.16f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.CloudOff, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = ZionAmber
        )
        Spacer(Modifier.width(8.dp))
        Text(
            texto,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// ────────────────── AVISO COBROS DE OTRA CUENTA ──────────────────────
// Si en este dispositivo hay cobros en cola registrados por OTRA cuenta, se
// muestra un aviso ámbar. Cuando corresponde, además se muestra un botón para
// enviar esos cobros sin salir de la sesión actual, y luego el resultado.
@Composable
fun AvisoCobrosDeOtraCuenta(sessionManager: SessionManager) {
    val context = LocalContext.current
    // remember keeps the object returned by ColaCobros.de across recompositions, so the same
    // instance's items flow is the one being collected.
    val cobros = remember { ColaCobros.de(context) }
    // Se observa la cola: si cambia, el aviso aparece/desaparece solo.
    val cola by cobros.items.collectAsState()
    // This is recomputed on every recomposition from the current queue snapshot and userId, so the
    // banner follows queue changes without extra state.
    val ajena = CopiaLogica.cobrosDeOtraCuenta(cola, sessionManager.userId)
    // When CopiaLogica returns null there is nothing to warn about; the early return exits before
    // any layout, so no empty strip is drawn.
    val aviso = CopiaLogica.avisoOtraCuenta(ajena) ?: return

    // Estado del botón de envío.
    val scope = rememberCoroutineScope()
    var enviando by remember { mutableStateOf(false) }
    var resultado by remember { mutableStateOf<String?>(null) }
    // Visibility is decided by CopiaLogica from three inputs: the supervisor flag, the other
    // account's entries, and the time value read from the queue on this recomposition.
    val mostrarBoton = CopiaLogica.mostrarBotonEnviarDeOtraCuenta(
        sessionManager.isSupervisor,
        ajena,
        cobros.envioSupervisorAusenteHaceMs()
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ZionAmber.copy(alpha = 0.16f))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.ErrorOutline, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = ZionAmber
            )
            Spacer(Modifier.width(8.dp))
            Text(
                aviso,
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Botón para enviar los cobros de la OTRA cuenta sin salir de la sesión.
        if (mostrarBoton) {
            TextButton(
                onClick = {
                    enviando = true
                    scope.launch {
                        // An ApiClient is built from the current session on each tap.
                        val api = ApiClient(sessionManager)
                        val r = EnvioCobros.enviarDeOtraCuentaAhora(context, api, sessionManager.userId)
                        // The send result is mapped to display text. Clearing enviando afterwards
                        // enables the button again for another attempt.
                        resultado = CopiaLogica.resultadoEnvioSupervisor(r)
                        enviando = false
                    }
                },
                enabled = !enviando
            ) {
                // While the send runs, the label changes to a progress text. Otherwise it uses
                // CopiaLogica's wording for the other account's entries.
                Text(
                    if (enviando) "Enviando…"
                    else CopiaLogica.textoBotonEnviarDeOtraCuenta(ajena),
                    fontWeight = FontWeight.Bold
                )
            }
        }
        // Copying the delegated var into a local val lets the null check smart-cast it to String.
        val res = resultado
        if (res != null) {
            Text(res, color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
        }
    }
}
