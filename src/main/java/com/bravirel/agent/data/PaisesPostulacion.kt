package com.bravirel.agent.data

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Qué país elige el aspirante al postularse, y por tanto qué documento se le
 * pide. Arma y filtra la lista de países y da los textos del documento.
 */
object PaisesPostulacion {

    /** Códigos de país por defecto para [opciones]. */
    val CODIGOS_RESPALDO = listOf("VE", "CO", "PE", "MX", "EC", "CL", "PA", "US")

    /**
     * Valida y normaliza una lista de países en JSON (arreglo de objetos con
     * "codigo", "nombre" y "documento"). Descarta códigos inválidos y repetidos.
     * Devuelve null si el JSON viene malformado o no queda ningún país.
     */
    fun desdeServidor(json: String?, idioma: Locale = Locale("es")): List<PaisPostulacion>? {
        json ?: return null
        val arr = try {
            JsonParser.parseString(json)
                .takeIf { it.isJsonArray }?.asJsonArray ?: return null
        } catch (e: Exception) {
            return null
        }

        val vistos = mutableListOf<PaisPostulacion>()
        for (el in arr) {
            if (!el.isJsonObject) continue
            val obj = el.asJsonObject
            // Uppercasing before the check accepts "ve" as VE; anything other than two ASCII
            // letters is skipped.
            val codigo = texto(obj.get("codigo"))?.uppercase()
                ?.takeIf { c -> c.length == 2 && c.all { it in 'A'..'Z' } } ?: continue
            // When a code repeats, the first entry seen is kept, with its name and document.
            if (vistos.any { it.codigo == codigo }) continue
            vistos.add(
                PaisPostulacion(
                    codigo  = codigo,
                    nombre  = texto(obj.get("nombre")) ?: nombre(codigo, idioma),
                    documento = texto(obj.get("documento")),
                    indicativo = texto(obj.get("indicativo")).orEmpty(),
                )
            )
        }
        // Collation orders accented names by the language's rules rather than by code point. A
        // list left empty after filtering yields null, the same as malformed JSON.
        return vistos
            .sortedWith(compareBy(Collator.getInstance(idioma)) { it.nombre })
            .ifEmpty { null }
    }

    /** Texto de un elemento, tratando null/"null"/vacío como ausente. */
    private fun texto(el: JsonElement?): String? {
        if (el == null || el.isJsonNull || !el.isJsonPrimitive) return null
        // Objects and arrays count as absent, as does the literal text "null".
        return el.asString.trim().takeIf { it.isNotEmpty() && it != "null" }
    }

    /**
     * Opciones a partir de una lista de códigos, ordenadas por nombre según el
     * idioma indicado.
     */
    fun opciones(
        codigos: List<String> = CODIGOS_RESPALDO,
        idioma: Locale = Locale("es"),
    ): List<PaisPostulacion> =
        codigos.map { PaisPostulacion(codigo = it.uppercase(), nombre = nombre(it, idioma), documento = null) }
            .sortedWith(compareBy(Collator.getInstance(idioma)) { p: PaisPostulacion -> p.nombre })

    /**
     * Resuelve el código de país que se enviará al servidor.
     * Orden de prioridad:
     *  1. El país de la franquicia, si es un código válido de dos letras.
     *  2. El país elegido por el usuario, si es un código válido.
     * No se coloca "US" como respaldo ciego — mejor ninguno.
     */
    fun paisElegido(paisDeLaFranquicia: String?, elegido: String?): String? {
        // A valid franchise country always wins over the user's choice.
        paisDeLaFranquicia?.trim()?.uppercase()
            ?.takeIf { c -> c.length == 2 && c.all { it in 'A'..'Z' } }?.let { return it }
        return elegido?.trim()?.uppercase()?.takeIf { c -> c.length == 2 && c.all { it in 'A'..'Z' } }
    }

    /**
     * Forma corta del documento para usarla en frases.
     *
     * Se usa el texto de los paréntesis si lo hay, p. ej.
     * "Cédula de Identidad (11 dígitos)" → "11 dígitos"; si empieza por
     * "Cédula" queda solo "Cédula"; si no, el documento tal cual.
     * Si no hay documento → la genérica.
     */
    fun documentoCorto(documento: String?): String {
        documento ?: return "Documento de identidad"
        val d = documento.trim()
        if (d.isEmpty()) return "Documento de identidad"
        // "Cédula de Identidad (11 dígitos)" → "11 dígitos"
        val i = d.indexOf('(')
        // With no '(' i is -1 and this search starts at 0, so only the i >= 0 check rejects that
        // case. The j > i + 1 check also rejects an empty "()".
        val j = d.indexOf(')', i + 1)
        if (i >= 0 && j > i + 1) {
            d.substring(i + 1, j).trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        // Sin paréntesis: la palabra "Cédula" sola → "Cédula".
        if (d.startsWith("Cédula", ignoreCase = true)) return "Cédula"
        return d
    }

    /**
     * "Número de tu X" para el campo del formulario:
     * "Número de tu cédula", "Número de tu Credencial de Elector",
     * "Número de tu 11 dígitos". Si no hay documento, "Número de tu documento".
     */
    fun numeroDe(documento: String?): String {
        val corto = documentoCorto(documento)
        // These labels must match the literal strings documentoCorto returns; if one changes
        // there, it falls to the generic branch here.
        return when (corto) {
            "Documento de identidad" -> "Número de tu documento"
            "Cédula"                 -> "Número de tu cédula"
            else                     -> "Número de tu $corto"
        }
    }

    /** Artículo + referencia neutra del documento, para frases ("la cédula"). */
    fun articuloDocumento(documento: String?): String {
        // Same dependency on the exact strings returned by documentoCorto as in numeroDe.
        val corto = documentoCorto(documento)
        return when {
            corto == "Documento de identidad" -> "el documento"
            corto == "Cédula"                 -> "la cédula"
            // Names starting with Credencial or Tarjeta take "la" and are lowercased whole, e.g.
            // "Credencial de Elector" becomes "la credencial de elector".
            corto.startsWith("Credencial", ignoreCase = true) ||
                corto.startsWith("Tarjeta", ignoreCase = true) -> "la ${corto.lowercase()}"
            else                              -> "el $corto"
        }
    }

    /**
     * Limpia lo que el usuario digita como número de documento.
     * Deja solo A-Z, 0-9, guión, punto y espacio; quita cualquier otro carácter
     * y junta los espacios repetidos.
     */
    fun limpiarNumero(texto: String): String =
        buildString {
            for (c in texto.uppercase()) {
                // Uppercasing first lets lowercase input survive. The code < 128 check drops
                // non-ASCII letters and digits such as 'Ñ'.
                if ((c.isLetterOrDigit() && c.code < 128) || c == '-' || c == '.' || c == ' ')
                    append(c)
            }
        }.trim().replace(Regex("\\s+"), " ")

    /**
     * `true` si el número es un documento plausible: entre 5 y 20 caracteres
     * alfanuméricos y al menos 4 dígitos.
     */
    fun numeroValido(texto: String): Boolean {
        // Separators do not count: "12.345.678" leaves 8 digits and passes, while "AB-12" has only
        // 2 digits and fails.
        val limpio = texto.filter { it.isLetterOrDigit() && it.code < 128 }
        return limpio.length in 5..20 && limpio.count { it.isDigit() } >= 4
    }

    /** Bandera emoji a partir del código de país ("US" → 🇺🇸). Vacío si el código no es válido. */
    fun bandera(codigo: String): String {
        val c = codigo.trim().uppercase()
        if (c.length != 2 || !c.all { it in 'A'..'Z' }) return ""
        // Regional indicator letters start at U+1F1E6 for A, so each letter is shifted by its
        // distance from 'A'. "US" becomes U+1F1FA U+1F1F8, which renders as one flag.
        return String(Character.toChars(0x1F1E6 - 'A'.code + c[0].code)) +
               String(Character.toChars(0x1F1E6 - 'A'.code + c[1].code))
    }

    /** Nombre del país en el idioma indicado. Cae al código en bruto si no se resuelve. */
    fun nombre(codigo: String, idioma: Locale = Locale("es")): String {
        val c = codigo.trim().uppercase()
        val nombre = Locale("", c).getDisplayCountry(idioma)
        return nombre.takeIf { it.isNotBlank() && !it.equals(codigo, ignoreCase = true) }
            ?: codigo.uppercase()
    }

    /** Minúsculas y sin tildes para que el filtro de búsqueda no dependa de acentos. */
    fun sinTildes(texto: String): String =
        Normalizer.normalize(texto, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .lowercase()
            .trim()

    /** Filtra por coincidencia en el nombre (insensible a tildes) o el código (p. ej. "us"). */
    fun filtrar(lista: List<PaisPostulacion>, texto: String): List<PaisPostulacion> {
        val q = sinTildes(texto)
        // A blank or accent-only query returns the list unchanged.
        if (q.isEmpty()) return lista
        return lista.filter {
            // Codes match only exactly, so a one-letter query does not select every code
            // containing that letter.
            sinTildes(it.nombre).contains(q) || it.codigo.lowercase() == q
        }
    }
}
