package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.CierreCorteLogica
import com.bravirel.agent.data.Montos
import com.bravirel.agent.data.SobranteAbierto
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Fila de sobrantes: asesor a la izquierda (identidad)
 * y sobrante a la derecha.
 */
@Composable
internal fun SobranteCorteFila(
    cortesState: MutableState<List<AsesorCortes>>,
    resolverSobranteEnState: MutableState<Pair<AsesorCortes, SobranteAbierto>?>,
    asesor: AsesorCortes,
    s: SobranteAbierto,
    avisoCorteState: MutableState<String?>,
) {
    // cortesState.value is read during composition, so the check reruns whenever the cortes list
    // changes. Closing the last open corte then hides the notice and shows the button without any
    // extra refresh.
    Column(modifier = Modifier.padding(14.dp)) {
        /**
         * ¿Queda un corte de este asesor sin cerrar para este sobrante?
         * Si sí, el renglón lo indica y no se ofrece "Resolver sobrante".
         */
        val corteSinCerrar = CierreCorteLogica.corteSinCerrar(s, cortesState.value)
        // The name takes weight(1f), so it gets only the width the amount leaves. A long name
        // wraps instead of pushing the amount off screen, and Top keeps the amount beside the
        // first line.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Izquierda: nombre del asesor
            Text(
                text = asesor.nombre ?: "Asesor",
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = zionTextPrimary,
            )
            // Derecha: su sobrante
            Text(
                text = "SOBRAN ${Montos.usd(s.declaradoUsd)}",
                fontSize = 14.sp,
                fontWeight = FontWeight.ExtraBold,
                color = zionAmber,
            )
        }
        // Renglón del sobrante, debajo de la fila.
        Text(
            text = CierreCorteLogica.renglonSobrante(s, corteSinCerrar),
            fontSize = 12.sp,
            color = zionTextSecondary,
            lineHeight = 17.sp,
        )
        // "Resolver sobrante": solo se muestra cuando no queda un corte
        // del asesor sin cerrar.
        if (!corteSinCerrar) {
            // The spacer sits inside the condition, so no empty gap is left when the button is
            // hidden.
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = remember(asesor, s) {
                    // Keyed on asesor and s, the handler stays the same object across
                    // recompositions and is rebuilt only when either one changes.
                    ResolverSobranteLambda(asesor, s, resolverSobranteEnState, avisoCorteState)
                },
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
            ) {
                TextoChipEntregas("Resolver sobrante", zionTextSecondary)
            }
        }
    }
}
