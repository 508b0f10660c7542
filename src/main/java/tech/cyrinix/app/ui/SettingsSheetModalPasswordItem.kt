/*
 * Renders a settings card for changing the cloud account password, or a sign-in hint when no auth
 * token is present. The class holds Compose state handles that its creator owns. The two text
 * fields and the toggle write straight into those MutableStates, and the button reads them back to
 * call changeCloudPassword on the view model, then empties both password states. Because the state
 * lives outside the class, its values are kept and shared by whoever supplied the handles.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Password & Authentication Security — change password and revoke other sessions.
 * Only meaningful for signed-in cloud accounts; shows an info message for anonymous users.
 */
internal class SettingsSheetModalPasswordItem(
    private val settingsKeyboardController: SoftwareKeyboardController?,
    private val viewModel: CyriNixAppViewModel,
    private val cloudAuthTokenDelegate: State<String?>,
    private val currentPasswordInputDelegate: MutableState<String>,
    private val newPasswordInputDelegate: MutableState<String>,
    private val revokeOthersOnPassChangeDelegate: MutableState<Boolean>,
    private val isCloudBusyDelegate: State<Boolean>,
) {

    /**
     * Reading each value inside this composable subscribes to it, so a change to the token, the
     * inputs, the toggle or the busy flag recomposes the card.
     */
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .solidSurfaceCard(cornerRadius = 14.dp)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Password & Authentication Security",
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                color = Color.White,
            )
            // A null, empty or whitespace-only token counts as signed out. For example, a token of
            // "  " makes isNullOrBlank true, so the hint is shown instead of the form.
            val isSignedIn = !cloudAuthTokenDelegate.value.isNullOrBlank()
            if (isSignedIn) {
                // Each edit replaces the held string, so the field always shows exactly what the
                // state holds.
                SettingsInputField(
                    value = currentPasswordInputDelegate.value,
                    onValueChange = { currentPasswordInputDelegate.value = it },
                    placeholder = "Current Password",
                    isPassword = true,
                )
                // The minimum length appears only in the placeholder text; this card passes the
                // value on as typed.
                SettingsInputField(
                    value = newPasswordInputDelegate.value,
                    onValueChange = { newPasswordInputDelegate.value = it },
                    placeholder = "New Password (min 8 chars)",
                    isPassword = true,
                )
                // This choice is passed as revokeOthers when the password is submitted.
                SettingsToggleRow(
                    title = "Sign Out Other Devices on Password Change",
                    description = "Immediately revoke all other active tokens",
                    checked = revokeOthersOnPassChangeDelegate.value,
                    onCheckedChange = { revokeOthersOnPassChangeDelegate.value = it },
                )
                // The title switches to the progress text while the busy flag is true. On click,
                // the keyboard is hidden first. The three current values are then read into the
                // call before both password states are set to empty, so the view model receives
                // the typed text and the fields are blank afterwards. The toggle keeps its choice.
                CyriNixFilterCapsule(
                    title = if (isCloudBusyDelegate.value) "Updating…" else "Update Password",
                    selected = true,
                    onClick = {
                        settingsKeyboardController?.hide()
                        viewModel.changeCloudPassword(
                            currentPassword = currentPasswordInputDelegate.value,
                            newPassword = newPasswordInputDelegate.value,
                            revokeOthers = revokeOthersOnPassChangeDelegate.value,
                        )
                        // Clear password fields after submit
                        currentPasswordInputDelegate.value = ""
                        newPasswordInputDelegate.value = ""
                    },
                )
            } else {
                // Shown whenever the token is null or blank, in white at 65% alpha so it reads
                // dimmer than the heading.
                Text(
                    "Sign in to your CyriNix account to change your password or manage active sessions.",
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.65f),
                )
            }
        }
    }
}
