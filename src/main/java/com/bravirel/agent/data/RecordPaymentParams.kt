/*
 * Bundles the inputs for recording a payment against an installment; SerializedName renames each
 * field to a p_-prefixed JSON key, and reference is the only nullable field.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class RecordPaymentParams(
    @SerializedName("p_installment_id") val installmentId: String,
    @SerializedName("p_agent_id") val agentId: String,
    @SerializedName("p_amount_ves") val amountVes: Double,
    @SerializedName("p_exchange_rate") val exchangeRate: Double,
    @SerializedName("p_method") val method: String,
    @SerializedName("p_reference") val reference: String?,
    @SerializedName("p_idempotency_key") val idempotencyKey: String,
    @SerializedName("p_currency_code") val currencyCode: String
)
