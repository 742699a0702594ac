/*
 * Takes the pair at index i, splits it into the cortes record and its open sobrante, and wraps
 * SobranteCorteFila in a card surface. This function never reads the three MutableState holders;
 * it passes them straight through to SobranteCorteFila along with the pair.
 */
package com.bravirel.agent.ui.supervisor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravirel.agent.data.AsesorCortes
import com.bravirel.agent.data.SobranteAbierto
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg

/**
 * Renders items[i] as an amber-bordered card, so i must be a valid index into items.
 */
@Composable
internal fun EntregasCortesItem(items: List<Pair<AsesorCortes, SobranteAbierto>>, cortesState: MutableState<List<AsesorCortes>>, resolverSobranteEnState: MutableState<Pair<AsesorCortes, SobranteAbierto>?>, avisoCorteState: MutableState<String?>, i: Int) { val (cortes, abierto) = items[i]
        // Every card from this list gets the same full-width shape, 12dp corners and 1dp amber
        // border, whatever the pair contains.
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = zionCardBg, border = BorderStroke(1.dp, zionAmber)) {
            // The argument order differs from this function's own parameters: the two states come
            // first, then the cortes and abierto values, then the notice state last.
            SobranteCorteFila(cortesState, resolverSobranteEnState, cortes, abierto, avisoCorteState)
        }
    }
