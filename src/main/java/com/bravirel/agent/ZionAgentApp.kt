package com.bravirel.agent

import android.app.Application

import com.bravirel.agent.data.ColaCobros
import com.bravirel.agent.data.EnvioCobros
import com.bravirel.agent.data.SessionManager

class ZionAgentApp : Application() {
    lateinit var sessionManager: SessionManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Se instala antes que nada.
        FontScaleCap.instalar(this)
        // Must be assigned before the steps below read userId. Reading sessionManager earlier
        // throws UninitializedPropertyAccessException.
        sessionManager = SessionManager(this)
        // Recupera los cobros que quedaron en la cola en disco.
        ColaCobros.de(this).recuperarAlIniciar()
        // Programa el envío diferido si hay cobros pendientes.
        EnvioCobros.programarSiHay(this, sessionManager.userId)
    }
}
