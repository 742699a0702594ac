/*
 * Shows a full-screen opening card with the brand, a one-line tagline and a Continue button, and
 * reports leaving through the single onContinuar callback. The caller chooses which mode applies
 * through primeraVez and decides what happens after continuing. In first-visit mode the card adds
 * a second explanatory line and waits for the button. Otherwise it also continues on its own after
 * 1200 ms.
 */
package com.bravirel.agent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.ui.comun.MarcaZion
import com.bravirel.agent.ui.comun.zionAreaSegura
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import kotlinx.coroutines.delay

/**
 * Presentación al arrancar, encima de todo. La primera vez espera a que el asesor continúe;
 * después es un paso breve que continúa solo.
 */
@Composable
fun AperturaAsesor(primeraVez: Boolean, onContinuar: () -> Unit) {
    // Only repeat visits advance on their own; a first visit stays on screen until the button is
    // pressed.
    if (!primeraVez) {
        // Keyed on Unit, so the timer starts once when the card enters composition and
        // recomposition does not restart it. If the card leaves composition first, the effect is
        // cancelled and onContinuar is not called from here.
        LaunchedEffect(Unit) {
            delay(1200)
            onContinuar()
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = ZionDarkBg) {
        Column(
            modifier = Modifier.fillMaxSize().zionAreaSegura().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            MarcaZion()
            Spacer(Modifier.height(16.dp))
            Text("Tu ruta, tus cobros y tu caja, en un solo lugar.", color = ZionTextPrimary,
                fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // The receipt explanation appears only on the first visit, so repeat visits show just
            // the tagline.
            if (primeraVez) {
                Spacer(Modifier.height(10.dp))
                Text("Cada cobro que registras queda con su recibo, su hora y su lugar: " +
                    "eso te respalda a ti y al cliente.",
                    color = ZionTextSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(28.dp))
            // Uses the same onContinuar as the timer, so pressing the button and waiting out the
            // delay both lead to the same next step.
            Button(
                onClick = onContinuar,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZionCyan, contentColor = ZionDarkBg)
            ) { Text("Continuar", fontWeight = FontWeight.Bold) }
        }
    }
}
