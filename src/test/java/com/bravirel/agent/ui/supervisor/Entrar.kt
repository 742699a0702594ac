package com.bravirel.agent.ui.supervisor

import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.data.ApiClient
import com.bravirel.agent.data.SessionManager
import com.bravirel.agent.data.login
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking

/** The app's own client, signed in as that seed user of the stand-in. */
internal fun entrarComo(email: String, clave: String): ApiClient {
    val api = ApiClient(SessionManager(ApplicationProvider.getApplicationContext()))
    runBlocking { api.login(email, clave).getOrThrow() }
    return api
}

internal fun supervisor() = entrarComo("supervisor@zion.test", "Super123!")

/** The row with that id of a table of the stand-in. */
internal fun fila(tabla: String, id: String): JsonObject =
    JsonParser.parseString(ServidorDePrueba.filas(tabla)).asJsonArray.map { it.asJsonObject }.first { it["id"].asString == id }
