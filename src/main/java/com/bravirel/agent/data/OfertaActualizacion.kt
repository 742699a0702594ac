/*
 * An update offer with update and mandatory flags, target version, APK URL and SHA-256, notes,
 * minimum version and re-check hours; only notas may be null.
 */
package com.bravirel.agent.data

data class OfertaActualizacion(
    val actualizar:        Boolean,
    val obligatoria:       Boolean,
    val versionCode:       Int,
    val versionName:       String,
    val apkUrl:            String,
    val apkSha256:         String,
    val notas:             String?,
    val minVersionCode:    Int,
    val consultarEnHoras:  Double,
)
