/*
 * Renders a full-screen test credential for a collaborator and puts a verification link on it as a
 * QR image. CarnetDigitalDialog works everything out from its parameters. The role picks the
 * accent colour and the labels. agentId, vigente and Config.VERIFY_URL together decide whether a
 * verification URL exists. That URL goes to generarQrBitmap, which draws it into an ARGB bitmap
 * with ZXing, and the result is cached with remember so it is rebuilt only when the URL changes.
 * When there is no bitmap, a message for the first unmet condition fills the QR slot. The screen
 * never hides itself: the header icon, the bottom button and the system back key all call
 * onCerrar, and the caller must remove the composable.
 */
package com.bravirel.agent.ui.carnet

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.bravirel.agent.data.Config
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed

/**
 * Genera un código QR en mapa de bits usando ZXing.
 */
fun generarQrBitmap(contenido: String, size: Int = 512, oscuro: Int = Color.Black.toArgb()): Bitmap? {
    // Any exception from encoding or from creating the bitmap is caught and turned into null, for
    // example content too long to fit a QR at the chosen correction level. Callers therefore get a
    // missing image rather than a crash and must handle the null.
    return try {
        // Despite the map's name, these are encoding hints: a quiet zone of one module,
        // error-correction level H (the highest ZXing offers), and UTF-8 so that non-ASCII
        // characters in contenido are encoded as multibyte text.
        val colores = mapOf(
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        val writer = QRCodeWriter()
        // Passing size for both width and height asks ZXing for a matrix rendered at that pixel
        // size. The loop below then copies it one matrix cell per bitmap pixel.
        val rellenoMatriz = writer.encode(contenido, BarcodeFormat.QR_CODE, size, size, colores)
        // ARGB_8888 stores full 32-bit colour, so the oscuro value passed in is written exactly as
        // given, alpha included.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Every one of the size × size pixels is written: with the default of 512 that is 262,144
        // setPixel calls. The caller caches the result with remember, so this cost is paid once
        // per URL rather than on every recomposition.
        for (x in 0 until size) {
            for (y in 0 until size) {
                // Set cells take the oscuro colour, and clear cells are always white whatever the
                // caller passes. Only the dark colour can be changed through the parameters.
                bmp.setPixel(x, y, if (rellenoMatriz.get(x, y)) oscuro else Color.White.toArgb())
            }
        }
        // The filled bitmap is the value of the try expression and so becomes the function's
        // result on success.
        bmp
    } catch (e: Exception) {
        null
    }
}

/**
 * Credencial digital a pantalla completa con el QR de verificación del colaborador.
 */
@Composable
fun CarnetDigitalDialog(
    nombre: String,
    rol: String,
    agentId: String?,
    vigente: Boolean,
    franquicia: String?,
    sucursal: String?,
    // Datos opcionales: null los omite de la ficha. Todos van bajo el
    // mismo aviso de prueba.
    ruta: String? = null,
    escalafon: String? = null,
    // Puesto concreto del colaborador
    cargo: String? = null,
    // Foto de perfil real del colaborador (Bitmap). Si no hay, muestra cartel de aviso.
    foto: Bitmap? = null,
    onCerrar: () -> Unit
) {
    // Role matching ignores case, so "Admin" or "SUPERVISOR" count. Any other value, including an
    // empty string, gets the advisor look. This one flag drives the accent colour, both role
    // labels and the placeholder avatar icon.
    val esSupervisor = rol.equals("supervisor", true) || rol.equals("admin", true)
    // ZionAmber for supervisors and admins, ZionCyan for everyone else. Every accented border,
    // tag, title and the close button derive from this value, often at reduced alpha.
    val acento = if (esSupervisor) ZionAmber else ZionCyan

    // Solo un asesor con ficha y vigente genera un QR de verificación.
    val fichaId = agentId?.takeIf { it.isNotBlank() }
    // All three conditions must hold. The URL is the configured base followed by /verify/agent/
    // and the id, so agentId "abc" gives a link ending in /verify/agent/abc. A blank agentId has
    // already become null through takeIf and yields no link.
    val urlVerificacion = if (fichaId != null && vigente && Config.VERIFY_URL.isNotBlank()) {
        "${Config.VERIFY_URL}/verify/agent/$fichaId"
    } else {
        null
    }

    // Keyed on the URL, so recompositions caused by other parameters reuse the cached bitmap. A
    // change in agentId or vigente that alters or removes the URL re-runs the block. The result is
    // null both when there is no URL and when encoding fails.
    val qrBitmap = remember(urlVerificacion) {
        if (urlVerificacion != null) {
            generarQrBitmap(urlVerificacion)
        } else {
            null
        }
    }

    // Shown only when qrBitmap is null. The branches test the same conditions as urlVerificacion,
    // in the same order, so the first one that fails picks the text. The else branch covers an id
    // that is present together with vigente being true.
    val mensajeQr = when {
        fichaId == null -> "Tu usuario no tiene ficha de asesor: no hay credencial que verificar."
        !vigente -> "Credencial NO VIGENTE: la oficina no te tiene habilitado para trabajar."
        else -> "Falta configurar la dirección de verificación de la Torre."
    }

    // Keeps at most the first eight characters, upper-cased. agentId "a1b2c3d4e5f6" becomes "ID:
    // A1B2C3D4", a shorter id is shown whole, and a null or blank id gives "ID: SIN FICHA".
    val idTexto = "ID: " + (fichaId?.take(8)?.uppercase() ?: "SIN FICHA")

    // El botón atrás cierra el carnet.
    BackHandler { onCerrar() }

    // Outer container filling the whole window. Its Surface paints the theme background, so
    // nothing behind the composable shows through.
    Box(modifier = Modifier.fillMaxSize()) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Insets are applied here, once. The header and the bottom button stay clear of the
            // status and navigation bars, while the background Surface still reaches the screen
            // edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
            ) {
                // Cabecera con botón de cierre
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Left side of the header: the badge icon and two title lines in the accent
                    // colour. SpaceBetween on the parent row pushes the close icon to the far
                    // right.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.Badge,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = acento
                        )
                        Spacer(Modifier.width(10.dp))
                        Column {
                            Text(
                                "CREDENCIAL INSTITUCIONAL",
                                color = acento,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.8.sp
                            )
                            Text(
                                "Zion Microfinanzas · Seguridad en Calle",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Calls the same callback as the bottom button and the back key, so all three
                    // close paths behave the same way.
                    IconButton(onClick = onCerrar) {
                        Icon(Icons.Filled.Close, contentDescription = "Cerrar")
                    }
                }

                // weight(1f) gives this column only the height left between the header and the
                // bottom button. The card scrolls inside it while the close button stays on
                // screen. The scroll state is remembered, so the position survives recomposition.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Aviso rojo de carnet de prueba
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, ZionRed.copy(alpha = 0.6f), RoundedCornerShape(10.dp)),
                        shape = RoundedCornerShape(10.dp),
                        color = ZionRed.copy(alpha = 0.15f)
                    ) {
                        // The second line depends only on whether a photo was passed. With foto
                        // set it mentions production alone; otherwise it also notes the missing
                        // photo. The banner appears whatever vigente or the role may be.
                        Text(
                            text = "CARNET DE PRUEBA · SIN VALIDEZ\n" +
                                if (foto != null) "Falta la salida a producción" else "Falta la foto real y la salida a producción",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = ZionRed,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp
                        )
                    }
                    Spacer(Modifier.height(12.dp))

                    // Tarjeta de identidad
                    Box {
                        // The card Surface is drawn first and the watermark column after it inside
                        // the same Box, so the watermark paints on top of every field of the card.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(1.5.dp, acento.copy(alpha = 0.6f), RoundedCornerShape(20.dp)),
                            shape = RoundedCornerShape(20.dp),
                            color = MaterialTheme.colorScheme.surface
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // Fila superior: estado y tag de rol
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Status pill, green when vigente and red otherwise.
                                    // RoundedCornerShape(50) is a 50 percent corner radius, which
                                    // turns the short box into a capsule.
                                    Surface(
                                        modifier = Modifier.border(
                                            1.dp,
                                            if (vigente) ZionGreen.copy(alpha = 0.4f) else ZionRed.copy(alpha = 0.4f),
                                            RoundedCornerShape(50)
                                        ),
                                        shape = RoundedCornerShape(50),
                                        color = if (vigente) ZionGreen.copy(alpha = 0.15f) else ZionRed.copy(alpha = 0.15f)
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Box(
                                                modifier = Modifier
                                                    .size(7.dp)
                                                    .background(if (vigente) ZionGreen else ZionRed, CircleShape)
                                            )
                                            Spacer(Modifier.width(6.dp))
                                            // The label text follows the same flag as the pill
                                            // colour. That flag is also one of the conditions for
                                            // a QR to exist, so a NO VIGENTE card never shows a
                                            // code.
                                            Text(
                                                if (vigente) "EN SERVICIO ACTIVO" else "NO VIGENTE",
                                                color = if (vigente) ZionGreen else ZionRed,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.ExtraBold,
                                                letterSpacing = 0.5.sp
                                            )
                                        }
                                    }

                                    // Role tag on the right edge, using the same accent and
                                    // capsule shape as the status pill beside it.
                                    Surface(
                                        modifier = Modifier.border(1.dp, acento.copy(alpha = 0.4f), RoundedCornerShape(50)),
                                        shape = RoundedCornerShape(50),
                                        color = acento.copy(alpha = 0.15f)
                                    ) {
                                        Text(
                                            text = if (esSupervisor) "SUPERVISOR" else "ASESOR OFICIAL",
                                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                            color = acento,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                            letterSpacing = 0.5.sp
                                        )
                                    }
                                }

                                Spacer(Modifier.height(18.dp))

                                // The Bitmap is converted once per foto instance. Passing a
                                // different Bitmap object triggers a fresh conversion, while
                                // recompositions with the same one reuse the cached value.
                                val fotoBitmap: ImageBitmap? = remember(foto) { foto?.asImageBitmap() }

                                // Círculo de avatar (foto real o aviso)
                                Box(
                                    modifier = Modifier
                                        .size(96.dp)
                                        .clip(CircleShape)
                                        .background(acento.copy(alpha = 0.12f), CircleShape)
                                        .border(2.dp, acento.copy(alpha = 0.4f), CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The enclosing box clips to a circle before drawing, so
                                    // ContentScale.Crop fills the 96 dp circle and cuts off
                                    // whatever part of the photo falls outside it.
                                    if (fotoBitmap != null) {
                                        Image(
                                            bitmap = fotoBitmap,
                                            contentDescription = "Foto de perfil",
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    } else {
                                        // Aviso de foto faltante
                                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                            // Without a photo, the placeholder icon follows the
                                            // role flag: Security for supervisors and admins,
                                            // VerifiedUser for everyone else.
                                            Icon(
                                                if (esSupervisor) Icons.Filled.Security else Icons.Filled.VerifiedUser,
                                                contentDescription = null,
                                                modifier = Modifier.size(28.dp),
                                                tint = acento
                                            )
                                            Text(
                                                text = "FALTA LA\nFOTO REAL",
                                                color = acento,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold,
                                                textAlign = TextAlign.Center,
                                                lineHeight = 14.sp
                                            )
                                        }
                                    }
                                }

                                // The name line below replaces an empty or whitespace-only nombre
                                // with a fixed placeholder, so the card never shows an empty
                                // title.
                                Spacer(Modifier.height(12.dp))

                                // Nombre e identificación del colaborador
                                Text(
                                    text = nombre.ifBlank { "Colaborador Zion" },
                                    color = MaterialTheme.colorScheme.onBackground,
                                    fontSize = 19.sp,
                                    fontWeight = FontWeight.Black,
                                    textAlign = TextAlign.Center
                                )
                                // This subtitle comes from the role flag alone. The specific job
                                // title, when given, appears through cargo in the data panel
                                // below.
                                Text(
                                    text = if (esSupervisor) "SUPERVISOR DE FRANQUICIA" else "ASESOR DE CRÉDITO Y COBRANZA",
                                    color = acento,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                    letterSpacing = 0.8.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                    textAlign = TextAlign.Center
                                )

                                Spacer(Modifier.height(14.dp))

                                // Datos del asesor
                                Surface(
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp),
                                    color = MaterialTheme.colorScheme.background.copy(alpha = 0.6f)
                                ) {
                                    Column(
                                        modifier = Modifier.padding(12.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // Only a null franquicia falls back to the default text; a
                                        // blank one is shown as it is. sucursal is appended after
                                        // a middle dot only when it has non-whitespace content:
                                        // "Norte" and "Centro" give "Norte · Centro", while
                                        // "Norte" with a blank sucursal gives "Norte".
                                        Text(
                                            text = buildString {
                                                append(franquicia ?: "Franquicia Zion")
                                                if (!sucursal.isNullOrBlank()) append(" · ").append(sucursal)
                                            },
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            textAlign = TextAlign.Center
                                        )
                                        // cargo, ruta and escalafon follow one rule: a null, empty
                                        // or blank value drops the whole row, so the panel can
                                        // shrink to the single franquicia line. Once isNullOrBlank
                                        // is false, Kotlin smart-casts cargo to a non-null String
                                        // for the Text below.
                                        if (!cargo.isNullOrBlank()) {
                                            Text(
                                                text = cargo,
                                                color = acento,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.ExtraBold,
                                                modifier = Modifier.padding(top = 4.dp),
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                        if (!ruta.isNullOrBlank()) {
                                            Text(
                                                text = "Ruta: $ruta",
                                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                                                fontSize = 12.sp,
                                                modifier = Modifier.padding(top = 2.dp),
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                        if (!escalafon.isNullOrBlank()) {
                                            Text(
                                                text = "Escalafón: $escalafon",
                                                color = acento,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.Bold,
                                                modifier = Modifier.padding(top = 3.dp),
                                                textAlign = TextAlign.Center
                                            )
                                        }
                                    }
                                }

                                // The QR panel below uses a fixed white background rather than a
                                // theme colour. The code's white cells then match their
                                // surroundings, and the contrast is the same in light and dark
                                // themes.
                                Spacer(Modifier.height(18.dp))

                                // Panel del código QR o del motivo por el que falta
                                Surface(
                                    modifier = Modifier
                                        .padding(horizontal = 4.dp)
                                        .border(2.dp, acento.copy(alpha = 0.3f), RoundedCornerShape(16.dp)),
                                    shape = RoundedCornerShape(16.dp),
                                    color = Color.White
                                ) {
                                    Column(
                                        modifier = Modifier.padding(14.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        // A bitmap exists only when a URL was built and
                                        // generarQrBitmap succeeded. The Image scales the
                                        // 512-pixel bitmap into a 210 dp square.
                                        if (qrBitmap != null) {
                                            Image(
                                                bitmap = qrBitmap.asImageBitmap(),
                                                contentDescription = "Código QR de Validación Institucional",
                                                modifier = Modifier
                                                    .size(210.dp)
                                                    .clip(RoundedCornerShape(8.dp))
                                            )
                                        } else {
                                            // The fallback box has the same 210 dp size as the QR
                                            // image. The panel and everything below it therefore
                                            // keep their position whichever branch is shown.
                                            Box(
                                                modifier = Modifier
                                                    .size(210.dp)
                                                    .background(Color(0xFFF1F5F9)),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                // The text is the mensajeQr value computed above,
                                                // naming the first unmet condition.
                                                Text(
                                                    text = mensajeQr,
                                                    color = Color(0xFFB91C1C),
                                                    fontSize = 12.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    textAlign = TextAlign.Center,
                                                    modifier = Modifier.padding(12.dp)
                                                )
                                            }
                                        }

                                        Spacer(Modifier.height(8.dp))
                                        // The caption is shown under both branches, with or
                                        // without a code.
                                        Text(
                                            "VERIFICACIÓN EN VIVO EN LA TORRE",
                                            color = Color(0xFF0F172A),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Black,
                                            letterSpacing = 1.sp
                                        )
                                    }
                                }

                                // The instruction text below is shown in every case, even when no
                                // QR is displayed.
                                Spacer(Modifier.height(14.dp))

                                // Instrucciones para el cliente
                                Text(
                                    "Muestre este código al cliente. Al escanearlo con la cámara de su teléfono, la Torre de Zion le muestra si el colaborador está autorizado y activo hoy.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 16.sp,
                                    modifier = Modifier.padding(horizontal = 8.dp)
                                )

                                Spacer(Modifier.height(14.dp))

                                HorizontalDivider(
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
                                    thickness = 1.dp
                                )
                                Spacer(Modifier.height(10.dp))

                                // Footer row: the shortened id on the left in a monospaced font,
                                // and a red test marker on the right. Alignment.Top keeps the two
                                // tops level if either one wraps.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Text(
                                        text = idTexto,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.Monospace
                                    )
                                    Text(
                                        text = "CARNET DE PRUEBA",
                                        color = ZionRed,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }

                        // Marca de agua de prueba sobre la tarjeta
                        Column(
                            modifier = Modifier
                                .matchParentSize()
                                .clip(RoundedCornerShape(20.dp)),
                            verticalArrangement = Arrangement.SpaceEvenly,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Five identical rows are spread by SpaceEvenly over the card's full
                            // height. matchParentSize takes the size of the card Surface without
                            // adding to the Box's own measurement. Clipping to the card's 20 dp
                            // corners keeps the rotated text inside the card.
                            repeat(5) {
                                // softWrap false and maxLines 1 keep each mark on a single line,
                                // which is then tilted 28 degrees counter-clockwise. Any part
                                // wider than the card is cut off by the clip on the parent column.
                                Text(
                                    "CARNET DE PRUEBA · SIN VALIDEZ",
                                    color = ZionRed.copy(alpha = 0.22f),
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Black,
                                    softWrap = false,
                                    maxLines = 1,
                                    modifier = Modifier.rotate(-28f)
                                )
                            }
                        }
                    }

                    // Bottom gap, so the end of the card is not flush with the edge of the scroll
                    // area when scrolled to the bottom.
                    Spacer(Modifier.height(12.dp))
                }

                // Botón de cierre
                Button(
                    onClick = onCerrar,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .height(50.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = acento)
                ) {
                    // The full-width close button sits outside the scrolling column, so it stays
                    // visible however long the card is. Its container takes the role accent
                    // colour, amber for supervisors and admins, cyan otherwise.
                    Icon(Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("CERRAR", fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
