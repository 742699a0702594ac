package com.bravirel.agent.ui.agenda

import androidx.compose.runtime.MutableState

import com.bravirel.agent.data.AgendaItem

/** Abre la confirmacion de anular sobre este compromiso. */
internal class AnularAgendaItemAction(
    private val item: AgendaItem,
    private val anularA: MutableState<AgendaItem?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null value opens the confirmation; a successful cancel clears it.
        anularA.value = item
    }

}
