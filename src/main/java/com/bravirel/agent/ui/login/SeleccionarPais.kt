/*
 * Renders a bordered country picker. While loading it shows a small spinner with a searching
 * message; otherwise it shows a scrolling list of countries. Each row shows flag, name and dialing
 * code. Tapping anywhere on a row passes that country to the caller's callback, and the panel
 * keeps no selection state of its own.
 */
package com.bravirel.agent.ui.login

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bravirel.agent.R
import com.bravirel.agent.data.PaisPostulacion

/** Lista desplegable de países; al tocar uno se llama a [onElegir]. */
@Composable
internal fun ColumnScope.SelectorPais(cargando: Boolean, mundo: List<PaisPostulacion>, onElegir: (PaisPostulacion) -> Unit) {
    // The fixed 170dp height makes a long list scroll inside the panel instead of growing the
    // surrounding column.
    Surface(
        modifier = Modifier.fillMaxWidth().height(170.dp),
        color = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        // While loading, the list is not composed at all, so any countries already in mundo stay
        // hidden until cargando turns false.
        if (cargando) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.registro_buscando_paises), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Rows are keyed by codigo so Compose keeps each row's state attached to its
                // country when the list changes. LazyColumn rejects repeated keys, so every code
                // in mundo must be unique.
                items(
                    items = mundo,
                    key = { it.codigo }
                ) { p ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable { onElegir(p) }
                            .padding(horizontal = 10.dp, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(p.bandera, fontSize = 18.sp)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the name all leftover width and pushes the dialing code
                        // to the right edge, so a long name shrinks instead of displacing the
                        // code.
                        Text(p.nombre, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        Text(p.indicativo, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
