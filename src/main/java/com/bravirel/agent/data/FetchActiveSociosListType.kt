package com.bravirel.agent.data

import com.google.gson.reflect.TypeToken

// Tipo de lista de socios para deserializar con Gson.
private class FetchActiveSociosListType : TypeToken<List<SocioOption>>()
