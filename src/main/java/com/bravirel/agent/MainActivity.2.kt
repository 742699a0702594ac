package com.bravirel.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import com.bravirel.agent.ui.comun.MarcaZion
import com.bravirel.agent.ui.comun.zionAreaSegura
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary

/**
 * One screen for location, notices or both: ubicacion picks the icon and title, avisos adds the
 * closed-app paragraph. With both false it falls back to the notices wording without that
 * paragraph.
 */
@Composable
fun PermisoUbicacionScreen(
    ubicacion: Boolean = true,
    avisos: Boolean = false,
    onActivar: () -> Unit,
    onOmitir: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxSize(), color = ZionDarkBg) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Drawn outside the scrolling Column so the mark stays fixed at the top while the
            // content scrolls. statusBarsPadding keeps it clear of the status bar.
            MarcaZion(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = 28.dp, top = 12.dp)
            )
        // Scrolling keeps both buttons reachable when large fonts or a short screen push the text
        // past the visible area.
        Column(
            modifier = Modifier
            .fillMaxSize().zionAreaSegura()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(88.dp)
                    .background(ZionCyan.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                val vector = if (ubicacion) Icons.Filled.LocationOn else Icons.Filled.Notifications
                // Decorative icon with no content description, because the title below carries the
                // same meaning.
                Icon(vector, null, modifier = Modifier.size(44.dp), tint = ZionCyan)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                if (ubicacion) "Activa tu ubicación para trabajar"
                else "Activa los avisos para trabajar",
                color = ZionTextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(12.dp))
            Text("Eres personal de Zion en la calle. Cada cobro que registras " +
                "deja constancia de dónde se hizo: eso te protege a ti y al " +
                "cliente si alguien reclama un pago.",
                color = ZionTextSecondary, fontSize = 14.sp, lineHeight = 20.sp)
            if (avisos) {
                Spacer(Modifier.height(10.dp))
                Text("Y los avisos tienen que llegarte aunque la app esté cerrada: " +
                    "si un cliente manipula el equipo de madrugada, tienes que " +
                    "enterarte esa noche, no al día siguiente.",
                    color = ZionTextSecondary, fontSize = 14.sp, lineHeight = 20.sp)
            }
            Spacer(Modifier.height(8.dp))
            Text("Sin este permiso la aplicación no puede usarse.",
                color = ZionAmber, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(28.dp))
            Button(onClick = onActivar, modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZionCyan, contentColor = ZionDarkBg))
            { Text(
                when {
                    // The combined case must be checked first, or the ubicacion branch would also
                    // catch it. The else branch covers avisos alone and both false.
                    ubicacion && avisos -> "Activar los dos permisos"
                    ubicacion           -> "Activar ubicación"
                    else                -> "Activar avisos"
                },
                fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(12.dp))
            // This screen only reports the choice. What skipping allows is decided by whoever
            // supplies onOmitir.
            TextButton(onClick = onOmitir, modifier = Modifier.fillMaxWidth())
            { Text("Omitir por ahora", color = ZionTextSecondary) }
        }
        }
    }
}
