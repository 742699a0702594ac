package com.bravirel.agent.data

import com.google.gson.reflect.TypeToken

// Tipo de lista de perfiles para deserializar con Gson.
internal class CompletarSesionListType : TypeToken<List<SystemUserProfile>>()
