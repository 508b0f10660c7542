/*
 * Holds one platform announcement as a serializable model: its content, targeting by platform, app
 * version range and role, priority, publish and expiry times, and per-user viewed, read and
 * dismissed flags.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * On decoding, any property with a default may be missing from the input and gets that default,
 * while id, title and body are required and decoding fails without them.
 */
@Serializable
data class PlatformAnnouncementItem(
    val id: String,
    val title: String,
    val body: String,
    val imageUrl: String? = null,
    val severity: String = "info",
    val type: String? = null,
    val targetPlatform: String = "all",
    val minAppVersion: String? = null,
    val maxAppVersion: String? = null,
    val targetRole: String = "all",
    val actionLabel: String? = null,
    val actionUrl: String? = null,
    val priority: Int = 100,
    val publishAt: String = "",
    val expiresAt: String? = null,
    val isViewed: Boolean = false,
    val isRead: Boolean = false,
    val isDismissed: Boolean = false
)
