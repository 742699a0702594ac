/*
 * Nested metadata on an alert; alertId maps the JSON key alert_id.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class AlertaMetadata(
    @SerializedName("alert_id") val alertId: String? = null,
)
