package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Body of a telemetry post: the new event and the pending ones sent with it.
 */
@Serializable
data class TelemetryEventsBatchPayload(
    val events: List<TelemetryEventPayload>,
)
