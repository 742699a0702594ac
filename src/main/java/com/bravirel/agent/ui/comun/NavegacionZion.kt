/*
 * Draws the shared header and bottom navigation bar for the screens, using Compose and Material 3.
 * Small pure helpers turn a role string into a label, a brand color and a supervision flag, turn a
 * name into avatar initials, and merge franchise and city into one place line. EncabezadoZion
 * calls these helpers on every composition and hands each user action back through callbacks.
 * BarraInferiorZion keeps no state of its own: the caller passes the selected tab index and
 * receives the tapped index through onTab, and must feed that value back as seleccionado for the
 * highlight to move. Role values other than "supervisor" and "admin", including null, fall back to
 * the advisor look.
 */
package com.bravirel.agent.ui.comun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Nightlight
import androidx.compose.material.icons.filled.Route
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bravirel.agent.R
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import com.bravirel.agent.ui.theme.ZionViolet

/** ¿Este rol supervisa? */
fun esRolDeSupervision(rol: String?): Boolean = rol == "supervisor" || rol == "admin"

/** Nombre legible del rol para el encabezado del asesor. */
fun rolEnPalabras(rol: String?): String = when (rol) {
    "supervisor" -> "Supervisor"
    "admin" -> "Dirección"
    else -> "Asesor"
}

/** Iniciales para el avatarcito del encabezado; "Z" si el nombre no tiene palabras. */
fun iniciales(nombre: String?): String =
    nombre.orEmpty().trim().split(Regex("\\s+"))
        .filter { it.isNotBlank() && it.first().isLetter() }
        .let { partes ->
            when {
                // Words are split on any run of whitespace after trimming, and a word whose first
                // character is not a letter is dropped. So a blank or null name, or one made only
                // of such words like "123", ends up here.
                partes.isEmpty() -> "Z"
                // One word gives its first two characters, e.g. "zoe" → "ZO". Several words give
                // the first and last initials, e.g. "ana maría lópez" → "AL", and middle words are
                // ignored.
                partes.size == 1 -> partes[0].take(2).uppercase()
                else -> (partes.first().take(1) + partes.last().take(1)).uppercase()
            }
        }

/** Color de marca según el rol: asesor cyan, supervisor ámbar, admin violeta. */
fun colorDelRol(rol: String?) = when (rol) {
    "supervisor" -> ZionAmber
    "admin" -> ZionViolet
    else -> ZionCyan
}

/**
 * Encabezado: avatar con iniciales del colaborador (borde de 2 dp del color del rol),
 * nombre, rol, sede y cargo.
 */
@Composable
fun EncabezadoZion(
    rol: String?,
    nombre: String?,
    franquicia: String?,
    ciudad: String?,
    visible: Boolean,
    onCredencial: () -> Unit,
    cargo: String? = null,
    modoOscuro: Boolean = false,
    onModoOscuro: ((Boolean) -> Unit)? = null,
) {
    // Computed once and reused for the icon tints, avatar ring, role chip and bottom stripe, so
    // the whole header changes color together when the role changes.
    val colorRol = colorDelRol(rol)
    // Example: franquicia "Zion Cali" with ciudad "cali" gives just "Zion Cali".
    val sede = lugarDelEncabezado(franquicia, ciudad)
    Surface(
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp,
    ) {
        Column(Modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 16.dp, top = 2.dp, end = 4.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 takes the free space and pushes the optional mode toggle and the
                // credential button to the end of the row.
                MarcaZion(Modifier.weight(1f))
                // Alterna entre modo oscuro y luz solar; solo si hay quien maneje el cambio.
                if (onModoOscuro != null) {
                    // The click passes the negated current value. The header does not store the
                    // mode, so the icon only flips once the caller recomposes with the new
                    // modoOscuro.
                    IconButton(onClick = { onModoOscuro(!modoOscuro) }, modifier = Modifier.size(44.dp)) {
                        Icon(
                            if (modoOscuro) Icons.Filled.Nightlight else Icons.Filled.LightMode,
                            contentDescription = if (modoOscuro) "Volver al modo oscuro" else "Modo luz solar",
                            tint = colorRol,
                        )
                    }
                }
                // Acceso rápido a la credencial institucional.
                IconButton(onClick = onCredencial, modifier = Modifier.size(44.dp)) {
                    Icon(
                        Icons.Filled.Badge,
                        contentDescription = "Credencial institucional",
                        tint = colorRol,
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Avatarcito con iniciales y borde del color del rol.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .background(colorRol.copy(alpha = 0.16f), CircleShape)
                        .border(2.dp, colorRol, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        iniciales(nombre),
                        color = colorRol,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank name shows this fallback label, while the avatar beside it shows
                        // "Z" from iniciales.
                        val quien = if (nombre.isNullOrBlank()) "Colaborador Zion" else nombre
                        // With fill = false the name can shrink and ellipsize on one line, so the
                        // role chip next to it stays visible instead of being pushed off the row.
                        Text(
                            quien,
                            modifier = Modifier.weight(1f, fill = false),
                            color = ZionTextPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.ExtraBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(8.dp))
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = colorRol.copy(alpha = 0.18f),
                            border = BorderStroke(1.dp, colorRol),
                        ) {
                            // softWrap false with a single line keeps the chip label, e.g.
                            // "DIRECCIÓN" for admin, from breaking inside its pill.
                            Text(
                                rolEnPalabras(rol).uppercase(),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 1.dp),
                                color = colorRol,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.5.sp,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                    }
                    // Debajo del nombre: sede y cargo. En pantallas de menos de 700 dp de alto
                    // se omite la sede.
                    val navegadorAncho =
                        LocalConfiguration.current.screenHeightDp >= 700
                    // Empty or blank parts are dropped before joining. With sede "Zion Norte ·
                    // Cali", cargo "Líder" and an 800 dp tall screen, the line reads "Zion Norte ·
                    // Cali · Líder"; on a 640 dp screen it reads just "Líder".
                    val subtitulo = listOfNotNull(
                        sede.takeIf { it.isNotEmpty() && navegadorAncho },
                        cargo?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    // With no shown place and no cargo, the subtitle Text is skipped entirely, so
                    // the header gets shorter rather than keeping an empty line.
                    if (subtitulo.isNotEmpty()) {
                        Text(
                            subtitulo,
                            modifier = Modifier.padding(top = 2.dp),
                            color = ZionTextSecondary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            // A 3 dp stripe in the role color closes the header.
            Box(Modifier.fillMaxWidth().height(3.dp).background(colorRol))
        }
    }
}

/**
 * Sede para el encabezado: franquicia y ciudad recortadas, unidas con " · ".
 * Si la franquicia ya menciona la ciudad (sin distinguir mayúsculas), solo la franquicia.
 */
fun lugarDelEncabezado(franquicia: String?, ciudad: String?): String {
    // Both inputs are trimmed first, so null and whitespace-only values count as empty.
    val lugar = franquicia?.trim() ?: ""
    val urbe = ciudad?.trim() ?: ""
    // If both are empty the result is the empty string, which the header treats as no place.
    if (lugar.isEmpty()) return urbe
    if (urbe.isEmpty()) return lugar
    // This is a containment test, not equality: "Zion Norte" with "Cali" gives "Zion Norte ·
    // Cali", but "Zion Cali Centro" with "CALI" returns only the franchise.
    if (lugar.contains(urbe, ignoreCase = true)) return lugar
    return "$lugar · $urbe"
}

/** Marca Zion: logotipo y el nombre en mayúsculas espaciadas. */
@Composable
fun MarcaZion(modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription makes the logo decorative for accessibility services, since
        // the "ZION" text beside it already names the brand.
        Image(painterResource(R.drawable.ic_zion_boveda), null, Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            "ZION",
            color = ZionTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 4.sp,
        )
    }
}

/**
 * Barra inferior: Equipo (o Ruta) · Agenda · Caja · Alertas · Más.
 * Alertas lleva un contador que se muestra como "9+" a partir de diez.
 */
@Composable
fun BarraInferiorZion(equipo: Boolean, seleccionado: Int, onTab: (Int) -> Unit, alertas: Int) {
    // Items are declared in visual order but carry the fixed indices 0, 4, 1, 2, 5. Callers select
    // and receive these indices, not positions, so reordering the items here does not change which
    // index each tab reports.
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 8.dp) {
        // equipo switches the first tab between the team view and the route view, with both labels
        // and icons sharing index 0.
        ElementoBarraInferior(
            seleccionado = seleccionado,
            onTab = onTab,
            index = 0,
            label = if (equipo) "Equipo" else "Ruta",
            icon = {
                Icon(if (equipo) Icons.Filled.Groups else Icons.Filled.Route, null)
            },
        )
        ElementoBarraInferior(seleccionado, onTab, 4, "Agenda") { IconoAgenda() }
        ElementoBarraInferior(seleccionado, onTab, 1, "Caja") { IconoCaja() }
        // Alerts pass ZionRed, so their selected indicator and label use red instead of the
        // default cyan.
        ElementoBarraInferior(
            seleccionado = seleccionado,
            onTab = onTab,
            index = 2,
            label = "Alertas",
            icon = {
                BadgedBox(badge = {
                    if (alertas > 0) Badge(containerColor = ZionRed, contentColor = ZionTextPrimary) {
                        // Counts above nine are capped: 12 shows "9+" and 7 shows "7". Zero or
                        // negative counts draw no badge at all, because the badge slot stays
                        // empty.
                        Text(if (alertas > 9) "9+" else alertas.toString())
                    }
                }) { IconoAlertas() }
            },
            color = ZionRed,
        )
        ElementoBarraInferior(seleccionado, onTab, 5, "Más") { IconoMas() }
    }
}

/**
 * Every tab shares one color scheme. When selected, the icon is drawn in ZionDarkBg over an
 * indicator of the tab color, with the label in that color; when unselected, icon and label use
 * the theme's onSurfaceVariant. Selection is an equality test on index, and a tap reports index to
 * onTab. The RowScope receiver is required because NavigationBarItem is a RowScope extension, so
 * this can only be called inside NavigationBar.
 */
@Composable
private fun RowScope.ElementoBarraInferior(
    seleccionado: Int,
    onTab: (Int) -> Unit,
    index: Int,
    label: String,
    color: Color = ZionCyan,
    icon: @Composable () -> Unit,
) = NavigationBarItem(
    selected = seleccionado == index,
    onClick = { onTab(index) },
    icon = icon,
    label = { EtiquetaBarraInferior(label) },
    colors = NavigationBarItemDefaults.colors(
        selectedIconColor = ZionDarkBg,
        selectedTextColor = color,
        indicatorColor = color,
        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ),
)

// Los íconos de la barra inferior.
@Composable private fun IconoAgenda() = ComposableSingletonsNavegacionZion.iconoAgenda()
@Composable private fun IconoCaja() = ComposableSingletonsNavegacionZion.iconoCaja()
/**
 * Forwards its BoxScope receiver, because it is called as the BadgedBox content, which runs in a
 * BoxScope.
 */
@Composable private fun BoxScope.IconoAlertas() = ComposableSingletonsNavegacionZion.iconoAlertas(this)
@Composable private fun IconoMas() = ComposableSingletonsNavegacionZion.iconoMas()
