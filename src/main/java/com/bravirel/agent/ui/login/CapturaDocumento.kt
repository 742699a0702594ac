/*
 * Turns a camera or gallery photo into compressed JPEG bytes, and draws a Compose block for
 * capturing one photo of a KYC document. CapturaDocumento starts either the camera, which writes
 * into a cache file from archivoParaCamara, or a content picker. Both results go through its local
 * tomar, which calls comprimirImagenDerecha and then either hands the bytes to onFoto or shows an
 * error. Compression decodes in two passes: a bounds-only read picks a power-of-two sample size,
 * then a real decode follows, a fine scale to LADO_MAXIMO and JPEG at CALIDAD. The caller keeps
 * the bytes and passes them back as foto, and foto drives the thumbnail, colors and button labels.
 */
package com.bravirel.agent.ui.login

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.bravirel.agent.data.DocumentoKyc
import com.bravirel.agent.data.LimpiezaTemporales
import com.bravirel.agent.ui.theme.ZionAmber
import com.bravirel.agent.ui.theme.ZionCardBg
import com.bravirel.agent.ui.theme.ZionCardBorder
import com.bravirel.agent.ui.theme.ZionCyan
import com.bravirel.agent.ui.theme.ZionDarkBg
import com.bravirel.agent.ui.theme.ZionGreen
import com.bravirel.agent.ui.theme.ZionRed
import com.bravirel.agent.ui.theme.ZionTextMuted
import com.bravirel.agent.ui.theme.ZionTextPrimary
import com.bravirel.agent.ui.theme.ZionTextSecondary
import java.io.ByteArrayOutputStream
import java.io.File

/** Tope del lado mayor de la imagen y calidad JPEG tras comprimir. */
private const val LADO_MAXIMO = 1600
private const val CALIDAD = 82

/**
 * Decodifica la imagen reducida, la escala hasta el lado máximo y la comprime en JPEG.
 * -> ByteArray comprimido, o null si no se pudo decodificar.
 */
fun comprimirImagen(context: Context, uri: Uri): ByteArray? {
    // runCatching catches any Throwable, including an out-of-memory error while decoding, so every
    // failure ends as a null result instead of a crash.
    val bruto = runCatching {
        // Primero solo midiendo, para calcular cuánto reducir al decodificar.
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // With inJustDecodeBounds set, decodeStream only fills outWidth and outHeight and
        // allocates no pixels. That is why the stream has to be opened a second time for the real
        // decode.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opciones)
        }
        // Example: for a 6000x4000 source, 6000/1 is above 3200, so muestra becomes 2. Then 3000
        // and 2000 are both within 3200, and the loop stops at 2.
        var muestra = 1
        // The coarse decode only aims for twice LADO_MAXIMO. The exact size is reached later by
        // createScaledBitmap, which filters better than subsampling alone.
        while (opciones.outWidth / muestra > LADO_MAXIMO * 2 || opciones.outHeight / muestra > LADO_MAXIMO * 2) {
            muestra *= 2
        }
        // The decoder applies inSampleSize as a power of two, which is why muestra only ever
        // doubles.
        val reducido = BitmapFactory.Options().apply { inSampleSize = muestra }
        // If the stream cannot be opened, or the data is not an image, decodeStream yields null
        // and this labeled return makes the first runCatching produce null.
        val original = context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, reducido)
        } ?: return@runCatching null

        // Escalado fino hasta el lado máximo.
        val mayor = maxOf(original.width, original.height)
        // Continuing the example: a 3000x2000 decode gives mayor 3000 and factor 1600/3000, about
        // 0.533, so the result is 1600x1066 after truncation. Images with both sides at most 1600
        // pass through unscaled.
        val conEscala = if (mayor > LADO_MAXIMO) {
            val factor = LADO_MAXIMO.toFloat() / mayor
            Bitmap.createScaledBitmap(
                original,
                (original.width * factor).toInt(),
                (original.height * factor).toInt(),
                true
            )
        } else {
            original
        }
        // The scaled bitmap is the value of the lambda. getOrNull then turns both an exception and
        // the null case into an early return of null.
        conEscala
    }.getOrNull() ?: return null

    // Compression is wrapped on its own, so a failure here also yields null instead of throwing.
    return runCatching {
        ByteArrayOutputStream().use { salida ->
            bruto.compress(Bitmap.CompressFormat.JPEG, CALIDAD, salida)
            salida.toByteArray()
        }
    }.getOrNull()
}

/**
 * Igual que [comprimirImagen], pero antes endereza la imagen según su orientación EXIF.
 * -> ByteArray comprimido, o null si no se pudo decodificar.
 */
fun comprimirImagenDerecha(context: Context, uri: Uri): ByteArray? = runCatching {
    // Primero solo midiendo, para calcular cuánto reducir al decodificar.
    val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Same two-pass decode as comprimirImagen. Here the stream is opened three times: for bounds,
    // for pixels, and for EXIF.
    context.contentResolver.openInputStream(uri)?.use { stream ->
        BitmapFactory.decodeStream(stream, null, opciones)
    }
    var muestra = 1
    while (opciones.outWidth / muestra > LADO_MAXIMO * 2 || opciones.outHeight / muestra > LADO_MAXIMO * 2) {
        muestra *= 2
    }
    // A null here is only checked after the EXIF read. The return null below leaves the whole
    // function, because runCatching is inline.
    val original = context.contentResolver.openInputStream(uri)?.use { stream ->
        val reducido = BitmapFactory.Options().apply { inSampleSize = muestra }
        BitmapFactory.decodeStream(stream, null, reducido)
    }

    // Giro según la orientación EXIF; si no se puede leer, se deja sin girar.
    val grados = try {
        // ExifInterface reads the orientation tag from its own stream. A missing tag counts as
        // ORIENTATION_NORMAL, and any other value, including the mirrored orientations, maps to 0
        // degrees.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f
    } catch (e: Exception) {
        0f
    }

    // Reached when the stream could not be opened or decodeStream returned null. The function
    // returns null without compressing.
    if (original == null) return null

    // Rotation happens before scaling. A 90 or 270 degree turn swaps width and height, so a
    // 1200x3000 decode becomes 3000x1200 and then scales to 1600x640.
    val derecha = if (grados != 0f) {
        val giro = Matrix().apply { postRotate(grados) }
        // The filter flag smooths the rotated pixels. The matrix turns the image clockwise by the
        // EXIF angle.
        Bitmap.createBitmap(original, 0, 0, original.width, original.height, giro, true)
    } else {
        original
    }

    // Escalado fino hasta el lado máximo.
    val mayor = maxOf(derecha.width, derecha.height)
    val conEscala = if (mayor > LADO_MAXIMO) {
        val factor = LADO_MAXIMO.toFloat() / mayor
        Bitmap.createScaledBitmap(
            derecha,
            (derecha.width * factor).toInt(),
            (derecha.height * factor).toInt(),
            true
        )
    } else {
        derecha
    }

    // Any exception from compress is caught by the outer runCatching and becomes null.
    ByteArrayOutputStream().use { salida ->
        conEscala.compress(Bitmap.CompressFormat.JPEG, CALIDAD, salida)
        salida.toByteArray()
    }
}.getOrNull()

/** Crea un archivo nuevo en la caché propia y devuelve su Uri para la cámara. */
fun archivoParaCamara(context: Context): Pair<File, Uri> {
    // mkdirs makes the kyc folder on first use and has no effect when it already exists.
    val dir = File(context.cacheDir, "kyc").apply { mkdirs() }
    // The millisecond timestamp gives each press of the camera button a new file name.
    val archivo = File(dir, "captura_${System.currentTimeMillis()}.jpg")
    // getUriForFile throws IllegalArgumentException unless a FileProvider is registered with this
    // authority and a path covering this cache folder. The content Uri lets the camera app write a
    // file that only this app owns.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", archivo)
    return archivo to uri
}

/** La misma toma de [ActivityResultContracts.TakePicture], pidiéndole a la cámara la de adelante. */
class TomarFotoFrontal : ActivityResultContracts.TakePicture() {
    /**
     * These extras are hints that a camera app may honor or ignore. The result stays the Boolean
     * of TakePicture.
     */
    override fun createIntent(context: Context, input: Uri): Intent =
        super.createIntent(context, input)
            .putExtra("android.intent.extras.CAMERA_FACING", 1)
            .putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
            .putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
}

/**
 * Bloque de captura de una sola foto. Integra dos vías: cámara (siempre la principal)
 * y galería/archivo (solo donde el documento lo permite).
 * La foto se endereza y se comprime antes de entregarse.
 */
@Composable
fun CapturaDocumento(
    titulo: String,
    ayuda: String,
    foto: ByteArray?,
    onFoto: (ByteArray) -> Unit,
    documento: DocumentoKyc,
    modifier: Modifier = Modifier,
    mensaje: String? = null,
    esValida: Boolean = false,
    revisando: Boolean = false
) {
    val context = LocalContext.current
    // rememberSaveable keeps the target Uri across activity recreation while the camera app is in
    // front. Without it, the result callback could find null and lose the photo.
    val pendienteCamara = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Plain remember: the error text is dropped if the activity is recreated.
    val error = remember { mutableStateOf<String?>(null) }

    // Shared by the gallery and camera callbacks. A null Uri, such as a cancelled picker, does
    // nothing and keeps any earlier error visible.
    fun tomar(uri: Uri?) {
        if (uri == null) return
        val bytes = comprimirImagenDerecha(context, uri)
        // La foto ya pasó a ser bytes: el archivo temporal ya no aporta.
        if (bytes != null) {
            // Cleanup is called only after a successful compression, so a failed read leaves the
            // source Uri untouched.
            LimpiezaTemporales.borrarSiEsPropia(context, uri)
        }
        // On failure onFoto is not called, so the caller's existing foto and thumbnail stay as
        // they were.
        if (bytes == null) {
            error.value = "No se pudo leer esa imagen. Intenta con otra."
        } else {
            error.value = null
            onFoto(bytes)
        }
    }

    // Miniatura para mostrar lo ya capturado (foto en memoria, no archivo).
    val miniatura = remember(foto) { foto?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }

    // Galería / archivo.
    val lanzadorGaleria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        tomar(uri)
    }
    // Cámara: contrato frontal si el documento lo pide.
    val lanzadorCamara = rememberLauncherForActivityResult(
        remember(documento.camaraFrontal) {
            // Keyed on camaraFrontal, so the contract object is rebuilt only when that flag
            // changes, not on every recomposition.
            if (documento.camaraFrontal) TomarFotoFrontal() else ActivityResultContracts.TakePicture()
        }
    ) { ok ->
        if (ok) tomar(pendienteCamara.value) else LimpiezaTemporales.borrarSiEsPropia(context, pendienteCamara.value)
    }

    // The result callback above hands the pending Uri to tomar when the camera reports success,
    // and to cleanup otherwise.
    Column(modifier.fillMaxWidth()) {
        // Título + ayuda (más compactos).
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (foto != null) Icons.Filled.CheckCircle else Icons.Filled.PhotoCamera,
                null,
                Modifier.size(18.dp),
                tint = if (foto != null) ZionGreen else ZionTextSecondary
            )
            Spacer(Modifier.width(8.dp))
            Text(titulo, color = if (foto != null) ZionGreen else ZionTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        // The 26 dp start padding equals the 18 dp icon plus the 8 dp spacer, which lines the help
        // text up under the title text.
        Text(
            ayuda,
            modifier = Modifier.padding(start = 26.dp, top = 2.dp),
            color = ZionTextSecondary, fontSize = 12.sp
        )

        Spacer(Modifier.height(8.dp))

        // Miniatura + botones laterales para aprovechar el ancho.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The frame border turns green once a photo exists. The thumbnail is decoded from foto
            // only when the foto reference changes, and it shows a placeholder icon if decoding
            // fails.
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(ZionDarkBg)
                    .border(1.dp, if (foto != null) ZionGreen.copy(alpha = 0.6f) else ZionCardBorder, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (miniatura != null) {
                    Image(miniatura.asImageBitmap(), titulo, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Icons.Filled.Image, null, Modifier.size(26.dp), tint = ZionTextMuted)
                }
            }

            Spacer(Modifier.width(12.dp))

            // weight(1f) gives the buttons all the width left after the 84 dp thumbnail and the 12
            // dp spacer.
            Column(Modifier.weight(1f)) {
                // Cámara: ACCIÓN PRINCIPAL (más compacta).
                Button(
                    onClick = {
                        val (_, uri) = archivoParaCamara(context)
                        pendienteCamara.value = uri
                        lanzadorCamara.launch(uri)
                    },
                    modifier = Modifier.fillMaxWidth().height(40.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (foto != null) ZionCardBg else ZionCyan
                    ),
                    shape = RoundedCornerShape(9.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 0.dp)
                ) {
                    // Once a photo exists, the button colors invert: a card background with cyan
                    // content instead of a cyan fill, and the label switches to a retake.
                    Icon(Icons.Filled.PhotoCamera, null, Modifier.size(17.dp), tint = if (foto != null) ZionCyan else ZionDarkBg)
                    Spacer(Modifier.width(7.dp))
                    Text(
                        if (foto != null) "Repetir foto" else "Tomar foto",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (foto != null) ZionCyan else ZionDarkBg
                    )
                }

                Spacer(Modifier.height(5.dp))

                // Galería: acción secundaria (solo si el documento lo permite).
                if (documento.permiteGaleria) {
                    TextButton(
                        onClick = { lanzadorGaleria.launch("image/*") },
                        modifier = Modifier.height(26.dp),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                    ) {
                        Icon(Icons.Filled.Image, null, Modifier.size(14.dp), tint = ZionTextSecondary)
                        Spacer(Modifier.width(5.dp))
                        Text("Subir desde galería / archivo", fontSize = 11.sp, color = ZionTextSecondary)
                    }
                } else {
                    // Shown instead of the gallery action when permiteGaleria is false, leaving
                    // the camera as the only source.
                    Text(
                        "Solo con la cámara, en el momento",
                        modifier = Modifier.padding(start = 6.dp),
                        color = ZionTextMuted, fontSize = 12.sp
                    )
                }
            }
        }

        // The local read error is shown above the status line, and both can appear at once.
        error.value?.let {
            Spacer(Modifier.height(4.dp))
            Text(it, color = ZionRed, fontSize = 12.sp)
        }

        // Estado de la revisión / validación.
        when {
            // revisando takes priority, so the caller's mensaje is hidden while a check is in
            // progress.
            revisando -> {
                Spacer(Modifier.height(4.dp))
                Text("Revisando la foto…", color = ZionTextSecondary, fontSize = 12.sp)
            }
            // esValida only sets the message color, green when valid and amber otherwise, and has
            // no effect when mensaje is null.
            mensaje != null -> {
                Spacer(Modifier.height(4.dp))
                Text(
                    mensaje,
                    color = if (esValida) ZionGreen else ZionAmber,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
