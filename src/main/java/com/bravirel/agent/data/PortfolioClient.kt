/*
 * One portfolio row per client with loan and instalment data; only full_name has an explicit JSON
 * key, so other properties must match their JSON names exactly.
 */
package com.bravirel.agent.data

import com.google.gson.annotations.SerializedName

data class PortfolioClient(
    val id: String,
    @SerializedName("full_name") val fullName: String,
    val phone: String?,
    val address: String?,
    val nationalId: String?,
    val loanId: String?,
    val installmentId: String?,
    val installmentNumber: Int,
    val totalInstallments: Int,
    val amountDueUsd: Double,
    val amountPaidUsd: Double,
    val dueDate: String?,
    val status: String,
    val daysLate: Int = 0
)
