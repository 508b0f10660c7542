/*
 * Holds one telemetry event as a serializable record where only eventType is required and every
 * other field has a default.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization's default settings, fields still equal to their defaults are left
 * out when encoding.
 */
@Serializable
data class TelemetryEventPayload(
    val eventId: String? = null,
    val eventType: String,
    val category: String = "application",
    val deviceId: String? = null,
    val platform: String = "android",
    val appVersion: String = "4.0.0",
    val osVersion: String? = null,
    val mediaId: Int? = null,
    val mediaType: String? = null,
    val mediaTitle: String? = null,
    val providerKey: String? = null,
    val durationSeconds: Int? = null,
    val positionSeconds: Int? = null,
    val latencyMs: Int? = null,
    val errorCode: String? = null,
    val errorReason: String? = null
)
