package com.bravirel.agent.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Cola local de cobros por aprobar. Cada cobro se guarda aquí al instante y sigue en la cola
 * hasta que [podar] o [quitar] lo retiran.
 *
 * **Persistencia:** se escribe en el [AlmacenClaves] bajo la clave [CLAVE_ITEMS] serializada con
 * Gson, y se relee al construirse, así la cola sobrevive a que se cierre la App.
 *
 * Se inyecta [Reloj] para que la expiración de enviados y las marcas de tiempo sean
 * reproducibles en tests. En producción toma el reloj del sistema.
 *
 * Parte de la lógica pura (qué está sin enviar, cómo se leen los límites) vive en
 * [CobrosLogica]; aquí solo la persistencia, los flujos observables y el acceso por `llave`.
 */
class ColaCobros(
    private val almacen: AlmacenClaves,
    private val reloj: Reloj = RelojSistema,
) {

    private val lock = Any()
    private val gson = Gson()
    private val tipoLista = object : TypeToken<List<CobroEnCola>>() {}.type

    /**
     * gson and tipoLista must stay declared above this line. Property initializers run in order,
     * and leerDelAlmacen uses both, so moving them below would leave them null here.
     */
    private val _items = MutableStateFlow(leerDelAlmacen())

    /** Cobros de la cola, observables. */
    val items: StateFlow<List<CobroEnCola>> = _items

    /** Hay un envío de la cola en curso. */
    val enviando = MutableStateFlow(false)

    /** Últimos cobros enviados, o null si no hay. */
    val recienEnviados = MutableStateFlow<EnviadosRecientes?>(null)

    /** Lee la cola guardada al construir (restaura tras cerrar la App). */
    private fun leerDelAlmacen(): List<CobroEnCola> {
        val raw = almacen.leer(CLAVE_ITEMS) ?: return emptyList()
        return try {
            // The element type is nullable because Gson ignores Kotlin nullability and can yield
            // null entries or a null llave.
            val lista: List<CobroEnCola?>? = gson.fromJson(raw, tipoLista)
            // Gson puede dejar nulls; filtramos y exigimos `llave` (la identidad)
            // para no restaurar basura.
            (lista ?: emptyList()).filterNotNull().filter { !it.llave.isNullOrBlank() }
        } catch (e: Exception) {
            // Cola corrupta: no crasheamos; arrancamos vacía y guardamos el texto ilegible aparte.
            almacen.escribir(CLAVE_ITEMS_ILEGIBLES, raw)
            emptyList()
        }
    }

    /** Persiste la cola actual y notifica a los observadores. */
    private fun persistir(lista: List<CobroEnCola>) {
        // Every caller holds lock, so this needs no lock of its own. Storage is written before the
        // flow, so observers never see a list that was not saved.
        almacen.escribir(CLAVE_ITEMS, gson.toJson(lista))
        _items.value = lista
    }

    /** Un cobro por `llave`, o null si no está. */
    fun obtener(llave: String): CobroEnCola? = _items.value.firstOrNull { it.llave == llave }

    /** Cobros cuyo dueño es [userId], del más viejo al más nuevo; vacío si no hay usuario. */
    fun deUsuario(userId: String?): List<CobroEnCola> {
        if (userId.isNullOrBlank()) return emptyList()
        return _items.value
            .filter { it.dueno == userId }
            .sortedBy { it.cobradoAtMs }
    }

    /** Cobros de [userId] que siguen sin enviar según [CobrosLogica.estaSinEnviar]. */
    fun sinEnviarDe(userId: String?): List<CobroEnCola> =
        deUsuario(userId).filter { CobrosLogica.estaSinEnviar(it) }

    /**
     * Añade un cobro, salvo que ya haya uno con la misma `llave`.
     *
     * @return el [CobroEnCola] que queda en la cola (el existente si ya estaba).
     *
     * **`synchronized`:** la búsqueda del duplicado y la escritura deben ser atómicas entre sí.
     */
    fun agregar(c: CobroEnCola): CobroEnCola = synchronized(lock) {
        val actual = _items.value
        // The first writer wins. A duplicate llave returns the stored cobro unchanged and writes
        // nothing.
        actual.firstOrNull { it.llave == c.llave } ?: run {
            persistir(actual + c)
            c
        }
    }

    /**
     * Actualiza un cobro por `llave` aplicando [cambio] y persiste. Devuelve el cobro ya
     * actualizado (o `null` si no está).
     *
     * **`synchronized`:** buscar, cambiar y persistir es un check-then-act.
     */
    fun actualizar(llave: String, cambio: (CobroEnCola) -> CobroEnCola): CobroEnCola? = synchronized(lock) {
        val actual = _items.value
        val i = actual.indexOfFirst { it.llave == llave }
        // When llave is missing, cambio is never called.
        if (i < 0) null
        else {
            val nuevo = cambio(actual[i])
            // The position is kept, so the list order is unchanged.
            val siguiente = actual.toMutableList().also { it[i] = nuevo }
            persistir(siguiente)
            nuevo
        }
    }

    /**
     * Quita el cobro identificado por `llave`.
     *
     * **`synchronized`:** el filtrar-y-persistir es un check-then-act; igual que `agregar`/`actualizar`.
     */
    fun quitar(llave: String) = synchronized(lock) {
        val actual = _items.value
        // No write or emission when llave is absent.
        if (actual.any { it.llave == llave }) {
            persistir(actual.filterNot { it.llave == llave })
        }
    }

    /**
     * Recuperación al arranque de la App: un cobro que quedó en "enviando" (el proceso murió a
     * mitad del envío) vuelve a "pendiente" para que se pueda reintentar.
     */
    fun recuperarAlIniciar() = synchronized(lock) {
        val actual = _items.value
        // No write when nothing was left mid-send.
        if (actual.any { it.estado == "enviando" }) {
            persistir(
                actual.map { c ->
                    if (c.estado == "enviando") {
                        // terminadoMs is reset to 0. If this cobro later becomes "enviado" without
                        // a fresh terminadoMs, podar would treat it as finished more than a day
                        // ago and drop it on the next pass.
                        c.copy(estado = "pendiente", asentadoAvisado = true, terminadoMs = 0L)
                    } else c
                },
            )
        }
    }

    /**
     * Marca el cobro como visto. Un rechazado ya avisado (o no diferido) se quita de la cola
     * en vez de marcarse.
     */
    fun marcarVisto(llave: String) {
        // quitar and actualizar lock the same monitor again. JVM monitors are reentrant, so the
        // nested lock does not deadlock, and the read, the decision and the write happen as one
        // step.
        synchronized(lock) {
            val c = obtener(llave) ?: return
            if (c.estado == "rechazado" && (c.rechazoAvisado || !c.diferido)) {
                quitar(llave)
            } else {
                actualizar(llave) { it.copy(visto = true) }
            }
        }
    }

    /**
     * Retira lo ya cumplido: enviados terminados hace más de un día y ya avisados (o no
     * diferidos), y rechazados vistos y avisados (o no diferidos).
     */
    fun podar() = synchronized(lock) {
        // The time is read once so every cobro is judged against the same instant.
        val ahora = reloj.ahoraMs()
        val actual = _items.value
        val filtrado = actual.filterNot { c ->
            when (c.estado) {
                // Enviado ya avisado (o no diferido) y terminado hace más de un día.
                "enviado" -> (c.asentadoAvisado || !c.diferido) &&
                    (ahora - c.terminadoMs) > 86_400_000L
                // Rechazado ya visto y avisado (o no diferido).
                "rechazado" -> c.visto && (c.rechazoAvisado || !c.diferido)
                else -> false
            }
        }
        // Only writes and emits when something was removed, so observers see no change otherwise.
        if (filtrado.size != actual.size) persistir(filtrado)
    }

    /** Límites guardados, o los de por defecto si no hay o no se pueden leer. */
    fun limites(): LimitesCola =
        almacen.leer(CLAVE_LIMITES)?.let { CobrosLogica.leerLimites(it) } ?: LimitesCola()

    /** Guarda los límites en crudo solo si se pueden leer, y marca cuándo se pidieron.
     *  Un cuerpo ilegible no toca la caché buena. */
    fun guardarLimitesCrudos(cuerpo: String): Boolean {
        // Validation happens before writing, so a bad body keeps the cached limits and their
        // timestamp.
        if (CobrosLogica.leerLimites(cuerpo) == null) return false
        almacen.escribir(CLAVE_LIMITES, cuerpo)
        almacen.escribir(CLAVE_LIMITES_AT, reloj.ahoraMs().toString())
        return true
    }

    /** Marca los límites como pedidos ahora. */
    fun marcarLimitesPedidos() = almacen.escribir(CLAVE_LIMITES_AT, reloj.ahoraMs().toString())

    /** Milisegundos desde que se pidieron los límites, o null si nunca. */
    fun limitesPedidosHaceMs(): Long? =
        almacen.leer(CLAVE_LIMITES_AT)?.toLongOrNull()?.let { reloj.ahoraMs() - it }

    /** Marca que ahora el envío encontró al supervisor ausente. */
    fun marcarEnvioSupervisorAusente() =
        almacen.escribir(CLAVE_ENVIO_SUP_AUSENTE, reloj.ahoraMs().toString())

    /** Milisegundos desde el último "supervisor ausente", o null si nunca. */
    fun envioSupervisorAusenteHaceMs(): Long? =
        almacen.leer(CLAVE_ENVIO_SUP_AUSENTE)?.toLongOrNull()?.let { reloj.ahoraMs() - it }

    /** Última tasa vista para [moneda], o null si no hay una positiva. */
    fun tasaVista(moneda: String): Double? {
        val raw = almacen.leer(CLAVE_TASAS) ?: return null
        return try {
            val mapa: Map<String, Double>? = gson.fromJson(
                raw,
                object : TypeToken<Map<String, Double>>() {}.type,
            )
            // Keys are uppercased with Locale.ROOT so "usd" and "USD" match under any device
            // locale. A stored non-positive rate reads as null.
            mapa?.get(moneda.uppercase(Locale.ROOT))?.takeIf { it > 0 }
        } catch (e: Exception) {
            null
        }
    }

    /** Marca la tasa de [moneda] como consultada ahora. */
    fun marcarTasaConsultada(moneda: String) {
        if (moneda.isBlank()) return
        synchronized(lock) {
            // If the stored map is unreadable it is replaced, which drops every other currency's
            // timestamp on this write.
            val mapa: MutableMap<String, Long> = try {
                almacen.leer(CLAVE_TASAS_PEDIDAS)?.let { raw ->
                    gson.fromJson<Map<String, Long>>(
                        raw,
                        object : TypeToken<Map<String, Long>>() {}.type,
                    )
                }?.toMutableMap() ?: mutableMapOf()
            } catch (e: Exception) {
                mutableMapOf()
            }
            mapa[moneda.uppercase(Locale.ROOT)] = reloj.ahoraMs()
            almacen.escribir(CLAVE_TASAS_PEDIDAS, gson.toJson(mapa))
        }
    }

    /** Milisegundos desde que se consultó la tasa de [moneda] por última vez,
     *  o null si nunca. */
    fun tasaConsultadaHaceMs(moneda: String): Long? {
        val raw = almacen.leer(CLAVE_TASAS_PEDIDAS) ?: return null
        return try {
            val mapa: Map<String, Long>? = gson.fromJson(
                raw,
                object : TypeToken<Map<String, Long>>() {}.type,
            )
            mapa?.get(moneda.uppercase(Locale.ROOT))?.let { reloj.ahoraMs() - it }
        } catch (e: Exception) {
            null
        }
    }

    /** Recuerda la tasa vista de [moneda]; ignora tasas no positivas y monedas en blanco. */
    fun guardarTasaVista(moneda: String, tasa: Double) {
        if (tasa <= 0.0 || moneda.isBlank()) return
        synchronized(lock) {
            // As above, an unreadable map is replaced, losing the other currencies' rates.
            val mapa: MutableMap<String, Double> = try {
                almacen.leer(CLAVE_TASAS)?.let { raw ->
                    gson.fromJson<Map<String, Double>>(
                        raw,
                        object : TypeToken<Map<String, Double>>() {}.type,
                    )
                }?.toMutableMap() ?: mutableMapOf()
            } catch (e: Exception) {
                mutableMapOf()
            }
            mapa[moneda.uppercase(Locale.ROOT)] = tasa
            almacen.escribir(CLAVE_TASAS, gson.toJson(mapa))
        }
    }

    companion object {
        private const val CLAVE_ITEMS = "items"
        private const val CLAVE_ITEMS_ILEGIBLES = "items_ilegibles"

        /** Caché de los límites en crudo. */
        private const val CLAVE_LIMITES = "limites"

        /** Cuándo se pidieron los límites (epoch ms). */
        private const val CLAVE_LIMITES_AT = "limites_at"

        /** Último "supervisor ausente" (epoch ms). */
        private const val CLAVE_ENVIO_SUP_AUSENTE = "envio_supervisor_ausente"

        /** Mapa `{moneda → última tasa vista}`. */
        private const val CLAVE_TASAS = "tasas_vistas"

        /** Mapa `{moneda → cuándo se consultó}` (epoch ms). */
        private const val CLAVE_TASAS_PEDIDAS = "tasas_pedidas"


        /**
         * Volatile, together with the second null check inside synchronized, ensures that only one
         * instance is built and that other threads see it fully constructed.
         */
        @Volatile
        private var instancia: ColaCobros? = null

        /** Instancia única, creada con el contexto de la aplicación. */
        fun de(context: Context): ColaCobros =
            instancia ?: synchronized(this) {
                // applicationContext keeps the singleton from holding an Activity. reloj falls
                // back to RelojSistema.
                instancia ?: ColaCobros(
                    almacen = AlmacenColaPrefs(context.applicationContext),
                ).also { instancia = it }
            }
    }
}
