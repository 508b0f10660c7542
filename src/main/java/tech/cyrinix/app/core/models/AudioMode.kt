/*
 * Audio track choice that serializes as its raw string and carries a display label.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AudioMode(val rawValue: String, val label: String) {
    @SerialName("sub") SUB("sub", "SUB (Original)"),
    @SerialName("dub") DUB("dub", "DUB (English)");

    companion object {
        /**
         * Case-insensitive match on rawValue. Null or unknown text falls back to SUB, so "DUB"
         * gives DUB and "fr" gives SUB.
         */
        fun fromRaw(raw: String?): AudioMode =
            entries.firstOrNull { it.rawValue.equals(raw, ignoreCase = true) } ?: SUB
    }
}
