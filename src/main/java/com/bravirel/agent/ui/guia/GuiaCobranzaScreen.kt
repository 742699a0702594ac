/*
 * Renders the collection guide as a full-screen dialog: a fixed header with title, subtitle and
 * close button, above a scrolling column of collapsible cards built from the static SECCIONES
 * list. GuiaCobranzaDialog walks that list in order and hands each entry to SeccionPlegable. Each
 * SeccionPlegable keeps its own expanded flag, seeded from the section's destacada value, and
 * draws the body by matching each Bloque kind (Texto, Puntos, Frases, Fila) to its own layout. The
 * shown list holds eight sections, and two of them are marked destacada, so those two open
 * expanded. No state is shared between cards, and nothing flows back to the caller except the
 * onCerrar callback.
 */
package com.bravirel.agent.ui.guia

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Emergency
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Handshake
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.TheaterComedy
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import com.bravirel.agent.ui.comun.ZionDialogoPantallaCompleta
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed

/**
 * Diálogo a pantalla completa con la guía de cobranza: una cabecera con
 * botón de cerrar y la lista de secciones plegables.
 */
@Composable
fun GuiaCobranzaDialog(onCerrar: () -> Unit) {
    // The same onCerrar goes both to the dialog wrapper and to the header's close button, so the
    // caller handles every dismissal in one callback.
    ZionDialogoPantallaCompleta(onCerrar) {
        Column(Modifier.fillMaxSize()) {
            // The header sits outside the scrolling column, so it stays pinned at the top while
            // the sections scroll beneath it.
            Row(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title and subtitle stack on the left; SpaceBetween on the parent row pushes the
                // close button to the far right edge.
                Column {
                    Text("Guía de cobranza", color = ZionCyan, fontSize = 16.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 0.8.sp)
                    Text("Qué decir y qué hacer frente a un cliente difícil",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The button's content comes from IconCerrarApp, so changing the close icon does
                // not touch this layout.
                IconButton(onClick = onCerrar) { IconCerrarApp() }
            }
            // verticalScroll comes before padding, so the scrollable region spans the full width
            // and the 16dp horizontal inset scrolls with the content.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
            ) {
                Spacer(Modifier.height(14.dp))
                // Fixed disclaimer shown above every section; it is plain text and does not read
                // or change any app state.
                Text(
                    "Esto no cambia ninguna regla del sistema: los plazos, la mora y la " +
                    "gracia los decide el sistema. Esto es cómo hablar y qué hacer.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 18.sp
                )
                Spacer(Modifier.height(14.dp))

                // Sections render in list order with a 10dp gap after each. The remembered
                // expanded state inside each card is tied to its call position, which stays stable
                // because SECCIONES is a constant list.
                SECCIONES.forEach { seccion ->
                    SeccionPlegable(seccion)
                    Spacer(Modifier.height(10.dp))
                }
                // Extra bottom space so the last card does not end flush against the screen edge
                // when scrolled to the bottom.
                Spacer(Modifier.height(30.dp))
            }
        }
    }
}

/**
 * Una sección plegable. Las secciones destacadas nacen desplegadas y con
 * el título resaltado; el resto nace cerrado.
 */
@Composable
private fun SeccionPlegable(seccion: Seccion) {
    // The initial value is read only on first composition, from destacada. Because this uses
    // remember rather than a saveable variant, closing and reopening the dialog resets every card
    // to its default: highlighted ones open, the rest closed.
    var expanded by remember { mutableStateOf(seccion.destacada) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // The click target is the whole card column, including the expanded body, so tapping the
        // body text also collapses the section. Because clickable comes before padding, the ripple
        // covers the padded area.
        Column(Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(15.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the icon and text whatever width the chevron leaves free. Long
                // titles and summaries wrap rather than pushing the chevron off the card.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // The content description is null because the title text beside the icon
                    // already carries the meaning.
                    Icon(seccion.icono, null, tint = ZionCyan, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.width(10.dp))
                    Column {
                        // Highlighted sections get the cyan title; the rest use onBackground, so
                        // only the title colour and the initial expansion differ between the two
                        // kinds.
                        Text(seccion.titulo, color = if (seccion.destacada) ZionCyan else MaterialTheme.colorScheme.onBackground,
                            fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text(seccion.resumen, fontSize = 12.sp, lineHeight = 15.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                // The chevron mirrors the state. ExpandLess shows while the body is open and
                // ExpandMore while it is closed, so it points in the direction the next tap will
                // move the card.
                Icon(if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Inside a Column this uses the column-scoped AnimatedVisibility, whose default enter
            // and exit animate vertical size together with a fade. The body leaves composition
            // once the exit animation finishes.
            AnimatedVisibility(visible = expanded) {
                Column(Modifier.padding(top = 12.dp)) {
                    // Each block maps to one layout: Texto becomes a paragraph, Puntos a bulleted
                    // list, Frases a titled group of tinted phrases, and Fila a label/value row.
                    // Most blocks get 10dp bottom spacing, while Fila uses 8dp so consecutive rows
                    // sit tighter.
                    seccion.cuerpo.forEach { bloque ->
                        when (bloque) {
                            is Bloque.Texto -> Text(bloque.t, fontSize = 13.sp, lineHeight = 20.sp,
                                modifier = Modifier.padding(bottom = 10.dp),
                                color = MaterialTheme.colorScheme.onBackground)
                            is Bloque.Puntos -> Column(Modifier.padding(bottom = 10.dp)) {
                                // Each item gets its own Row, with 6dp between items inside the
                                // block's 10dp outer spacing.
                                bloque.items.forEach { p ->
                                    Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.Top) {
                                        // The bullet is a separate Text aligned to Top, so when an
                                        // item wraps, its extra lines stay indented under the item
                                        // text instead of returning under the bullet.
                                        Text("•  ", color = ZionCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                        Text(p, fontSize = 13.sp, lineHeight = 19.sp,
                                            color = MaterialTheme.colorScheme.onBackground)
                                    }
                                }
                            }
                            is Bloque.Frases -> Column(Modifier.padding(bottom = 10.dp)) {
                                // The buenas flag drives three things in step: the title colour
                                // here, the tint of each phrase's background, and the ✓ or ✕
                                // prefix. With buenas = true all three are green and ✓; with
                                // false, red and ✕.
                                Text(bloque.titulo, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    color = if (bloque.buenas) ZionGreen else ZionRed, letterSpacing = 0.6.sp,
                                    modifier = Modifier.padding(bottom = 6.dp))
                                // Each phrase is its own rounded Surface. Its fill is the block
                                // colour at 10% alpha, so the text stays readable in onBackground
                                // over a faint green or red band.
                                bloque.items.forEach { f ->
                                    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 5.dp),
                                        shape = RoundedCornerShape(8.dp),
                                        color = (if (bloque.buenas) ZionGreen else ZionRed).copy(alpha = 0.10f)) {
                                        // The mark is concatenated into the same string as the
                                        // phrase, so the text after it wraps under the mark rather
                                        // than in a separate column.
                                        Text((if (bloque.buenas) "✓  " else "✕  ") + f,
                                            fontSize = 13.sp, lineHeight = 18.sp,
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                                            color = MaterialTheme.colorScheme.onBackground)
                                    }
                                }
                            }
                            is Bloque.Fila -> Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.Top) {
                                // The label has a fixed 112dp width, so every Fila in a section
                                // lines up as a two-column table. Longer labels such as "Puede
                                // pero es desordenado" wrap within that width instead of widening
                                // the column.
                                Text(bloque.izq, color = ZionCyan, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.width(112.dp))
                                // weight(1f) gives the description all remaining width, and it
                                // wraps at 18sp line height; Top alignment keeps its first line
                                // level with the label's first line.
                                Text(bloque.der, fontSize = 13.sp, lineHeight = 18.sp, color = MaterialTheme.colorScheme.onBackground, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns the result of ComposableSingletonsGuiaCobranzaScreen.iconoCerrar(); in this file it is
 * called only as the content of the header's close IconButton.
 */
@Composable
private fun IconCerrarApp() = ComposableSingletonsGuiaCobranzaScreen.iconoCerrar()

// ─── Contenido ───

private val SECCIONES = listOf(
    // 1. La Píldora C3
    Seccion(Icons.Default.Medication, "La Píldora C3", "Cuánto · Cuándo · Cómo. Tu herramienta principal.", destacada = true, cuerpo = listOf(
        Bloque.Texto("El cliente que no quiere pagar no te dice que no. Te da una respuesta vaga: " +
            "\"la semana que viene\", \"apenas me paguen\", \"algo le voy abonando\". A eso se le llama " +
            "inconcreción, y es su mejor defensa."),
        Bloque.Texto("El antídoto es obligarlo a concretar las tres cosas. No te vayas sin las tres:"),
        Bloque.Puntos(listOf(
            "CUÁNTO va a pagar. Una cifra, no \"algo\".",
            "CUÁNDO va a pagar. Una fecha y una hora, no \"la semana que viene\".",
            "CÓMO va a pagar. Efectivo, pago inmediato, transferencia."
        )),
        Bloque.Frases("Pregunta así, en presente y cerrado", listOf(
            "¿Cuánto me abona hoy?",
            "¿Cuándo hace el pago?",
            "¿Cómo me envía el dinero?"
        ), buenas = true),
        Bloque.Frases("No preguntes así", listOf(
            "¿Podría pagarme algo?",
            "¿Cree que la semana que viene pueda?",
            "¿Le parece si pasamos otro día?"
        ), buenas = false),
        Bloque.Texto("La diferencia es que la primera forma pide una decisión y la segunda pide " +
            "permiso. Anota el compromiso delante de él: lo que se escribe, se cumple más.")
    )),

    // 2. Antes de tocar la puerta
    Seccion(Icons.Default.Psychology, "Antes de tocar la puerta", "Cobrar no es molestar. Y la culpa no siempre es del cliente.", cuerpo = listOf(
        Bloque.Texto("Cobrar no es molestar: es cuidar la relación. Un cliente que se atrasa y nadie " +
            "lo llama termina debiendo tanto que se pierde. Cobrar a tiempo lo protege a él también."),
        Bloque.Texto("Dato que conviene tener claro: más de la mitad de los impagos no nacen de que " +
            "el cliente no quiera pagar, sino de un error del lado de quien cobra — una cuota mal " +
            "cargada, un pago que no se registró, algo que se prometió y no se cumplió."),
        Bloque.Puntos(listOf(
            "Antes de reclamar, revisa en la app qué dice su cuenta.",
            "Si el cliente dice que ya pagó, no discutas: verifica y avisa a tu supervisor.",
            "Si tiene una queja real del servicio, eso no se resuelve apretando: se escala."
        )),
        Bloque.Texto("Lo que hace fracasar una cobranza casi nunca es el cliente: es el miedo del " +
            "asesor a la discusión, al rechazo o a perder al cliente. Ese miedo se nota en la voz.")
    )),

    // 3. Cómo hablar
    Seccion(Icons.Default.RecordVoiceOver, "Cómo hablar", "Firme con la deuda, amable con la persona.", cuerpo = listOf(
        Bloque.Texto("La regla de oro: duro con la deuda, no con el deudor. Tono amistoso al saludar, " +
            "firme al pedir. Si te pones agresivo, el cliente se defiende y se cierra. Si te pones " +
            "demasiado blando, pierde el respeto y te deja para el final."),
        Bloque.Frases("Palabras que no ayudan", listOf(
            "\"problema\", \"riesgo\", \"deuda vencida\" — ponen al cliente a la defensiva",
            "\"tal vez\", \"creo que\", \"no sé si\" — te quitan autoridad",
            "\"la cuotica\", \"un abonito\" — le restan importancia a lo que vas a cobrar"
        ), buenas = false),
        Bloque.Puntos(listOf(
            "Escucha antes de hablar. Si repites lo que te dijo, él sabe que lo oíste.",
            "Usa lo que ya está anotado: \"la semana pasada quedamos en el viernes\".",
            "No levantes la voz. El que grita primero, pierde.",
            "Nunca amenaces con algo que no vas a hacer."
        ))
    )),

    // 4. Si te paga menos de la cuota
    Seccion(Icons.Default.Payments, "Si te paga menos de la cuota", "Lo más común del día a día. Qué hacer con la diferencia.", destacada = true, cuerpo = listOf(
        Bloque.Texto("Debe 12 y te da 8. Lo peor que puedes hacer es tomar los 8 y despedirte: acabas " +
            "de enseñarle que la cuota es negociable."),
        Bloque.Puntos(listOf(
            "Recibe lo que te da y regístralo. Nunca rechaces dinero.",
            "Agradece el esfuerzo: \"gracias, esto ayuda\".",
            "Y aplica la C3 sobre lo que falta: \"quedan 4, ¿cuándo me los completa?\".",
            "Fija el día y déjalo anotado. Vuelve ese día."
        )),
        Bloque.Texto("El abono parcial no es un fracaso: es medio cobro. El fracaso es irte sin fecha " +
            "para el resto.")
    )),

    // 5. Las 7 D
    Seccion(Icons.Default.TheaterComedy, "Las 7 D del que no quiere pagar", "Reconocer la táctica es la mitad de la solución.", cuerpo = listOf(
        Bloque.Texto("El moroso experimentado no dice que no. Te va llevando por una escalera hasta " +
            "que te cansas. Si reconoces en qué escalón estás, no te pierdes."),
        Bloque.Fila("Demora", "Te hace esperar. \"Pase más tarde\"."),
        Bloque.Fila("Dilación", "Estira el plazo. \"El lunes sin falta\"."),
        Bloque.Fila("Desorientación", "Te confunde con datos y fechas que no cuadran."),
        Bloque.Fila("Desviación", "Cambia de tema o te manda con otra persona."),
        Bloque.Fila("Desánimo", "Te da lástima para que aflojes."),
        Bloque.Fila("Disuasión", "Te convence de que no vale la pena insistir."),
        Bloque.Fila("Desistimiento", "Logra que te rindas. Ahí ganó."),
        Bloque.Texto("Contra los siete escalones sirve lo mismo: vuelve a la C3. Cuánto, cuándo, " +
            "cómo.")
    )),

    // 6. Con quién estás hablando
    Seccion(Icons.Default.Groups, "Con quién estás hablando", "Cinco tipos de cliente difícil, y qué funciona con cada uno.", cuerpo = listOf(
        Bloque.Fila("Puede y no quiere", "Tiene el dinero pero te deja de último. Sé constante y ponle fecha firme; si ve que no aflojas, pasas al principio de su lista."),
        Bloque.Fila("Quiere y no puede", "Está pasando un mal momento real. Aquí no sirve apretar: ofrece un abono parcial o escala una solicitud de gracia. Apretarlo lo hace desaparecer."),
        Bloque.Fila("Puede pero es desordenado", "Se le olvida, pierde las fechas. Necesita recordatorio y rutina, no presión. Ponle siempre el mismo día y la misma hora."),
        Bloque.Fila("No le preocupa", "No siente que deba nada. Aquí hay que ser claro y firme con las consecuencias, sin amenazar: explícale qué pasa con su equipo si no paga."),
        Bloque.Fila("Retiene por un reclamo", "No paga porque tiene una queja. Escúchala, anótala y escálala. Si el reclamo es real, cobrarle encima solo lo enoja más."),
        Bloque.Texto("Y distingue la excusa real de la cortina de humo. Si la excusa habla de algo " +
            "concreto que Zion hizo mal, es real y se escala. Si cambia cada vez que vas, es humo: " +
            "vuelve a la C3.")
    )),

    // 7. Negociar
    Seccion(Icons.Default.Handshake, "Negociar sin romper", "Ni suave ni duro: por principios.", cuerpo = listOf(
        Bloque.Texto("Ser solo suave hace que el cliente abuse de la confianza. Ser solo duro genera " +
            "defensa, pelea y a veces el cliente perdido. Hay una tercera forma."),
        Bloque.Puntos(listOf(
            "Separa a la persona del problema. El problema es la deuda, no él.",
            "Busca el interés detrás de la posición. Dice \"no puedo\": ¿no puede todo o no puede hoy?",
            "Ofrece opciones, no ultimátums. Dos fechas posibles funcionan mejor que una sola.",
            "Apóyate en lo objetivo: el contrato, la cuota, lo que ya está pagado."
        )),
        Bloque.Texto("Y recuerda que el cliente de hoy puede ser el que pida otro crédito en dos " +
            "meses. Cobrar bien es cobrar sin quemar la relación.")
    )),

    // 8. Cuándo no sigues tú
    Seccion(Icons.Default.Emergency, "Cuándo NO sigues tú", "Situaciones donde escalar es lo correcto, no rendirse.", cuerpo = listOf(
        Bloque.Puntos(listOf(
            "El cliente dice que ya pagó y tú no lo ves: verifica, no discutas.",
            "Hay una queja del servicio o del equipo: escálala a tu supervisor.",
            "El cliente está enfermo, perdió el trabajo o tuvo una desgracia: existe la solicitud de gracia.",
            "Hay amenazas, agresión o riesgo para ti: te retiras y avisas. Ningún cobro vale eso.",
            "El equipo tiene una alerta de sabotaje: no la manejes solo, está en tu pestaña de Alertas."
        )),
        Bloque.Texto("Escalar no es fallar. Fallar es insistir en algo que no te toca resolver a ti.")
    )),
)
