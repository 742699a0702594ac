/*
 * Defines a severity scale with exactly two levels, ROJO and AMBAR.
 */
package com.bravirel.agent.data

enum class Gravedad { ROJO, AMBAR }
