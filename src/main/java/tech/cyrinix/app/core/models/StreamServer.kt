/*
 * Serializable description of a streaming server, with a URL template, ranking fields and feature
 * flags.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.Serializable

@Serializable
data class StreamServer(
    val name: String,
    val urlTemplate: String,
    val tier: Int,
    val priority: Int,
    val quality: String,
    val badge: String,
    val isAdFree: Boolean,
    val isMultiAudio: Boolean,
    val supportsSub: Boolean,
    val supportsDub: Boolean,
    val displayAlias: String = name,
    val providerKey: String = "",
) {
    /**
     * The id comes from name, not displayAlias, so a different alias leaves the id unchanged.
     */
    val id: String get() = name
}
