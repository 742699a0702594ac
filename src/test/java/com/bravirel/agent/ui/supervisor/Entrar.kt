package com.bravirel.agent.ui.supervisor

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.bravirel.agent.ServidorDePrueba
import com.bravirel.agent.esperarQue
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

internal fun AndroidComposeTestRule<*, *>.esperar(texto: String) =
    esperarQue { onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Waits until one of the vertical lists on screen can scroll to that text (a dialog's list first),
 * or, inside a tall list item, until the text can be scrolled into view.
 */
internal fun AndroidComposeTestRule<*, *>.verHasta(texto: String) = esperarQue {
    val listas = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    listas.fetchSemanticsNodes().indices.reversed().any { i ->
        runCatching { listas[i].performScrollToNode(hasText(texto, substring = true)) }.isSuccess
    } || runCatching { onAllNodes(hasText(texto, substring = true))[0].performScrollTo() }.isSuccess
}

/** Scrolls to the [i]th node with that text (from the end if negative), inside its list item too, and taps it. */
internal fun AndroidComposeTestRule<*, *>.tocar(texto: String, i: Int = 0) {
    verHasta(texto)
    val nodos = onAllNodes(hasText(texto, substring = true))
    nodos[if (i < 0) nodos.fetchSemanticsNodes().size + i else i].performScrollTo().performClick()
}
