/*
 * Shows the agent's own profile. A header carries a refresh button, a card is built from the name,
 * role and location parameters, and the asset list is handed to SeccionDeActivos. The role color
 * from colorDelRol tints the card border, the avatar and the role pill. Refreshing works through
 * the refrescos counter, which is passed as recargar. The profile card does not read that counter,
 * so only the asset section is affected. The two suspend lambdas given to the section are
 * remembered per apiClient instance.
 */
package com.bravirel.agent.ui.perfil

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.MiEstadoAgente
import com.bravirel.agent.data.PerfilLogica
import com.bravirel.agent.ui.comun.colorDelRol
import com.bravirel.agent.ui.comun.iniciales
import com.bravirel.agent.ui.comun.rolEnPalabras
import com.bravirel.agent.ui.theme.zionCardBg
import com.bravirel.agent.ui.theme.zionTextPrimary
import com.bravirel.agent.ui.theme.zionTextSecondary

/**
 * Perfil del agente: sus datos, su rol y los teléfonos y motos que la
 * empresa le tiene a cargo.
 */
@Composable
fun MiPerfilScreen(
    apiClient: ApiClient,
    agente: MiEstadoAgente?,
    rol: String?,
    nombre: String?,
    area: String?,
    sede: String?,
) {
    // Cada toque en el botón de actualizar sube este contador y la sección de activos se recarga.
    var refrescos by remember { mutableIntStateOf(0) }
    // The color is computed once per composition and reused at different alphas: 0.5 for the card
    // border, 0.18 for the avatar background, and 0.16 fill with a 0.6 border for the role pill.
    val colorRol = colorDelRol(rol)
    // The combined area and sede text. It may come back empty, which is why it is tested with
    // isNotEmpty before it is shown.
    val lugar = PerfilLogica.lugar(area, sede)
    // Zone first, then level. Either helper may return null, and filterNotNull drops those
    // entries, so the card shows between zero and two extra lines. For example, a null zona with a
    // known nivel leaves only the level line.
    val lineas = buildList {
        add(PerfilLogica.zona(agente?.zona))
        add(PerfilLogica.nivel(rol, agente?.nivel))
    }.filterNotNull()

    // The whole page scrolls vertically so the card and a long asset list fit on small screens.
    // The 14dp spacing applies between the header, the card, the section and the trailing spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width left after the icon button, which
            // keeps the refresh button pinned to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Mi perfil",
                    color = zionTextPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text(
                    text = "Quién eres y qué equipos de la empresa tienes a tu cargo.",
                    color = zionTextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
            // Only the counter changes here. The card's parameters stay the same, and the new
            // refrescos value reaches SeccionDeActivos through recargar.
            IconButton(onClick = { refrescos++ }) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = null,
                    tint = zionTextSecondary,
                )
            }
        }

        // ── Datos personales ─────────────────────────────────────────────
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = zionCardBg,
            border = BorderStroke(1.dp, colorRol.copy(alpha = 0.5f)),
        ) {
            Row(
                modifier = Modifier.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 56dp circle, filled with the faint role color, holds the initials.
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .background(colorRol.copy(alpha = 0.18f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = iniciales(nombre),
                        color = colorRol,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) lets long names and location text use the rest of the row after the
                // avatar and the 14dp gap.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // A null, empty or whitespace-only name falls back to the fixed label.
                    Text(
                        text = nombre?.takeIf { it.isNotBlank() } ?: "Colaborador Zion",
                        color = zionTextPrimary,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = colorRol.copy(alpha = 0.16f),
                        border = BorderStroke(1.dp, colorRol.copy(alpha = 0.6f)),
                    ) {
                        Text(
                            text = rolEnPalabras(rol),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                            color = colorRol,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                    // An empty location produces no Text at all, so no blank line is left in the
                    // card.
                    if (lugar.isNotEmpty()) {
                        Text(text = lugar, color = zionTextSecondary, fontSize = 13.sp)
                    }
                    lineas.forEach { linea ->
                        Text(text = linea, color = zionTextSecondary, fontSize = 13.sp)
                    }
                }
            }
        }

        // Keyed on apiClient, the lambda is created again only when a different client instance is
        // passed in. Otherwise SeccionDeActivos receives the same reference on every
        // recomposition.
        val actualizarActivos = remember(apiClient) { suspend { apiClient.listarMisActivos() } }
        val recibiActivo = remember(apiClient) {
            // The explicit function type on this local val makes the literal a suspend lambda with
            // a String parameter. A bare lambda here could neither infer uid's type nor call the
            // suspend confirmarQueRecibi.
            val confirmar: suspend (String) -> Result<String> = { uid -> apiClient.confirmarQueRecibi(uid) }
            confirmar
        }

        // esAgente and esYo are both true because this screen always shows the signed-in agent's
        // own assets. recargar carries the refresh counter.
        SeccionDeActivos(
            esAgente = true,
            area = area,
            encabezado = "Mis teléfonos y motos",
            textoVacio = "No tienes teléfonos ni motos a tu cargo. Cuando el socio te asigne " +
                "uno, aparece aquí con quién te lo entregó.",
            avisoEnPie = "Lo que la empresa te entrega queda en tu expediente. Si se pierde o " +
                "te lo roban, avísale de inmediato a tu supervisor.",
            actualizar = actualizarActivos,
            recibiActivo = recibiActivo,
            esYo = true,
            recargar = refrescos,
        )

        // Bottom space so the last asset content is not flush with the screen edge when scrolled
        // to the end.
        Spacer(Modifier.height(24.dp))
    }
}
