/*
 * Gson-mapped profile record whose snake_case JSON keys map to camelCase properties.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

/**
 * Only agentId is nullable, and no field has a default value.
 */
data class SystemUserProfile(
    val id: String,
    @SerializedName("auth_user_id") val authUserId: String,
    val email: String,
    @SerializedName("full_name") val fullName: String,
    val role: String,
    @SerializedName("agent_id") val agentId: String?,
    @SerializedName("is_active") val isActive: Boolean
)
