package com.bravirel.agent.ui.supervisor

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bravirel.agent.data.Discrepancia
import com.bravirel.agent.ui.theme.zionAmber
import com.bravirel.agent.ui.theme.zionCardBg

/**
 * Renders items[i] as an amber-bordered card, so i must be a valid index. The context and both
 * dialog states go unchanged to DiscrepanciaCardContent.
 */
@Composable
internal fun EntregasDiscrepanciaItem(items: List<Discrepancia>, context: Context, anotarState: MutableState<Discrepancia?>, resolverState: MutableState<Discrepancia?>, i: Int) { val discrepancia = items[i]
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = zionCardBg, border = BorderStroke(1.dp, zionAmber)) {
            DiscrepanciaCardContent(discrepancia, context, anotarState, resolverState)
        }
    }
