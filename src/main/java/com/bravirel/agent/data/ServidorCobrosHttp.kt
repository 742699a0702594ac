package com.bravirel.agent.data

/** Implementación real: delega la llamada en [ApiClient.rpcCrudo]. */
class ServidorCobrosHttp(private val api: ApiClient) : ServidorCobros {
    /**
     * The null default for topeSeg comes from ServidorCobros, since overrides inherit defaults.
     */
    override suspend fun llamar(fn: String, payload: Any?, topeSeg: Long?): RespuestaRpc =
        api.rpcCrudo(fn, payload, topeSeg)
}
