package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

// Una alerta tal como la entrega el servicio. Salvo el id, los campos pueden
// no llegar.
data class AgentAlert(
    @SerializedName("id") val id: String,
    @SerializedName("titulo") val title: String?,
    @SerializedName("cuerpo") val message: String?,
    @SerializedName("severidad") val severity: String?,
    @SerializedName("creada") val createdAt: String?,
    // default false si no llega
    @SerializedName("leida") val leida: Boolean = false,
    @SerializedName("tipo") val tipo: String? = null,
    @SerializedName("client_id") val clientId: String? = null,
    @SerializedName("cliente") val cliente: String? = null,
    // celulares del cliente
    @SerializedName("telefono") val telefono: String? = null,
    @SerializedName("telefono_alterno") val telefonoAlterno: String? = null,
    @SerializedName("equipo") val equipo: String? = null,
    @SerializedName("cobrador") val cobrador: String? = null,
    @SerializedName("agent_id") val agentId: String? = null,
    // celular del cobrador
    @SerializedName("telefono_cobrador") val telefonoCobrador: String? = null,
    // null si no llega
    @SerializedName("atendida") val atendida: Boolean? = null,
    @SerializedName("metadata") val metadata: AlertaMetadata? = null,
)
