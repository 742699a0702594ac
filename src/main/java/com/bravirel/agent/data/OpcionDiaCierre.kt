/*
 * A closing-day option: the day's text and whether it is today.
 */
package com.bravirel.agent.data

data class OpcionDiaCierre(val dia: String, val esHoy: Boolean)
