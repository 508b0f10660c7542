/*
 * Draws the eye icon beside a password field, choosing its image and spoken label from the
 * caller's showPassword state; it only reads that state and never changes it.
 */
package tech.cyrinix.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

@Composable
internal fun PasswordVisibilityToggleIcon(showPassword: MutableState<Boolean>) {
    // Reading showPassword.value makes this icon recompose when the caller flips it; true shows
    // VisibilityOff with "Hide password".
    Icon(
        imageVector = if (showPassword.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (showPassword.value) "Hide password" else "Show password",
        tint = Color.White.copy(alpha = 0.6f),
        modifier = Modifier.size(18.dp),
    )
}
