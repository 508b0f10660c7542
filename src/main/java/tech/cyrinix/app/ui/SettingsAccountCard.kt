/*
 * Renders the account card of a settings list, which switches between two layouts based solely on
 * whether the cloud auth token is blank. While signed out, a mode string picks one of three forms
 * (sign in, register, password reset), and one action button sends the typed fields to the
 * matching view-model call. While signed in, the card edits the name, email and avatar, and offers
 * sign-out and a two-tap permanent deletion. Every input, toggle and confirmation flag is a state
 * passed in by the caller, so the card holds no state of its own and its values outlive any single
 * branch being shown.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixFilterCapsule
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Account card of the settings sheet: a sign-in / register / password-reset form while signed out,
 * profile editing, sign-out and permanent account deletion while signed in.
 */
@Composable
fun LazyItemScope.SettingsAccountCard(
    editNameState: MutableState<String>,
    editEmailState: MutableState<String>,
    editAvatarState: MutableState<String>,
    settingsKeyboardController: SoftwareKeyboardController?,
    viewModel: CyriNixAppViewModel,
    cloudAuthTokenState: State<String?>,
    cloudAccountEmailVerifiedState: State<Boolean>,
    cloudAccountCreatedAtState: State<String?>,
    isCloudBusyState: State<Boolean>,
    confirmDeleteAccountState: MutableState<Boolean>,
    authModeState: MutableState<String>,
    nameInputState: MutableState<String>,
    emailInputState: MutableState<String>,
    passwordInputState: MutableState<String>,
    showPasswordState: MutableState<Boolean>,
) {
    // Each delegated variable reads and writes straight through to the caller's state holder, so
    // what is typed survives recomposition and switching modes. For example, an email typed under
    // sign-in is still present after tapping "Forgot Password".
    var editName by editNameState
    var editEmail by editEmailState
    var editAvatar by editAvatarState
    val cloudAuthToken by cloudAuthTokenState
    val cloudAccountEmailVerified by cloudAccountEmailVerifiedState
    val cloudAccountCreatedAt by cloudAccountCreatedAtState
    val isCloudBusy by isCloudBusyState
    var confirmDeleteAccount by confirmDeleteAccountState
    // One of "signin", "register" or "reset"
    var authMode by authModeState
    var nameInput by nameInputState
    var emailInput by emailInputState
    var passwordInput by passwordInputState
    var showPassword by showPasswordState

    Column(
        modifier = Modifier.fillMaxWidth().solidSurfaceCard(14.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null, empty or whitespace-only token all count as signed out and show the sign-in
        // form; any other token shows the profile layout.
        if (cloudAuthToken.isNullOrBlank()) {
            Text(
                "Sign In or Create Account",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // Each capsule only sets authMode, and its selection highlight compares against the
            // same string. A value other than the three literals highlights no capsule, but the
            // action button still treats it as sign-in.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CyriNixFilterCapsule(
                    title = "Sign In",
                    selected = authMode == "signin",
                    onClick = { authMode = "signin" },
                )
                CyriNixFilterCapsule(
                    title = "Create Account",
                    selected = authMode == "register",
                    onClick = { authMode = "register" },
                )
                CyriNixFilterCapsule(
                    title = "Forgot Password",
                    selected = authMode == "reset",
                    onClick = { authMode = "reset" },
                )
            }
            // The name field appears only when registering. Text typed here stays in nameInput
            // while hidden, but only the register call ever receives it.
            if (authMode == "register") {
                SettingsInputField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    placeholder = "Display Name",
                )
            }
            // The email field is shown in all three modes, because every action button branch
            // passes emailInput.
            SettingsInputField(
                value = emailInput,
                onValueChange = { emailInput = it },
                placeholder = "Email Address",
                keyboardType = KeyboardType.Email,
            )
            // Reset mode hides the password field. Any typed password is kept in passwordInput,
            // but the reset call passes only the email.
            if (authMode != "reset") {
                // The field is built inline so its decoration box can place a Show/Hide toggle on
                // the same row as the text.
                BasicTextField(
                    value = passwordInput,
                    onValueChange = { passwordInput = it },
                    textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                    singleLine = true,
                    visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                    cursorBrush = SolidColor(Color.White),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF111111))
                                .border(1.dp, Color(0xFF1D1D1D), RoundedCornerShape(10.dp))
                                .padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Weight 1f gives the text area all width left over after the toggle,
                            // so the toggle keeps its natural size at the right edge.
                            Box(modifier = Modifier.weight(1f)) {
                                // The placeholder is drawn first and only while the value is
                                // empty, so the real text field inside the Box sits on top of it.
                                if (passwordInput.isEmpty()) {
                                    Text("Password", color = Color(0xFF666666), fontSize = 13.sp)
                                }
                                innerTextField()
                            }
                            // Tapping flips showPassword. That single flag drives both this label
                            // and the visualTransformation above, so the masking and the label
                            // always change together.
                            Text(
                                text = if (showPassword) "Hide" else "Show",
                                color = CyriNixColors.Gold,
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { showPassword = !showPassword },
                            )
                        }
                    },
                )
            }
            // The title depends on both the mode and the busy flag. For example, authMode "reset"
            // with isCloudBusy true gives "Sending…", and with isCloudBusy false gives "Request
            // Password Reset". The flag only changes the label here; the click handler does not
            // read it.
            CyriNixFilterCapsule(
                title = when {
                    // Register is checked first, then reset; any other mode string falls through
                    // to the sign-in wording and the sign-in call.
                    authMode == "register" -> if (isCloudBusy) "Creating Account…" else "Create Account & Sync"
                    authMode == "reset" -> if (isCloudBusy) "Sending…" else "Request Password Reset"
                    else -> if (isCloudBusy) "Signing In…" else "Sign In & Sync"
                },
                selected = true,
                onClick = {
                    settingsKeyboardController?.hide()
                    when (authMode) {
                        "register" -> viewModel.registerCloudAccount(nameInput, emailInput, passwordInput)
                        "reset" -> viewModel.requestCloudPasswordReset(emailInput)
                        else -> viewModel.signInToCloudAccount(emailInput, passwordInput)
                    }
                },
            )
        } else {
            // Signed-in branch: the inputs are bound to the edit states rather than the sign-in
            // states, so the two sets of values never overwrite each other.
            Text(
                "Profile Information",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            // SpaceBetween pushes the verification text to the left edge and the join date to the
            // right.
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // Any value other than true shows the word "Standard".
                val verifiedText = if (cloudAccountEmailVerified == true) "Verified" else "Standard"
                Text(
                    "Email Verification: $verifiedText",
                    color = Color.White.copy(alpha = 0.65f),
                    fontSize = 11.5.sp,
                )
                // The join line is skipped for a null or blank creation string.
                if (!cloudAccountCreatedAt.isNullOrBlank()) {
                    // Keeps at most the first ten characters. For example, a 25-character
                    // timestamp string becomes its 10-character leading part, while a 7-character
                    // string is shown whole.
                    val shortDate = cloudAccountCreatedAt?.take(10)
                    Text(
                        "Joined $shortDate",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 11.5.sp,
                    )
                }
            }
            // These three fields show and edit the caller's edit states; the card itself never
            // fills them from the account.
            SettingsInputField(
                value = editName,
                onValueChange = { editName = it },
                placeholder = "Display Name",
            )
            SettingsInputField(
                value = editEmail,
                onValueChange = { editEmail = it },
                placeholder = "Email Address",
                keyboardType = KeyboardType.Email,
            )
            // The placeholder suggests a URL, but the field does not check the text. Whatever
            // string is typed is passed as the image argument.
            SettingsInputField(
                value = editAvatar,
                onValueChange = { editAvatar = it },
                placeholder = "Avatar Image URL (https://...)",
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Hides the keyboard when a controller exists, then sends all three current edit
                // values in a single update call, passed by parameter name.
                CyriNixFilterCapsule(
                    title = if (isCloudBusy) "Saving…" else "Save Profile Changes",
                    selected = true,
                    onClick = {
                        settingsKeyboardController?.hide()
                        viewModel.updateCloudProfile(
                            name = editName,
                            image = editAvatar,
                            email = editEmail
                        )
                    },
                )
                // Sign-out runs at once, with no confirmation step and no keyboard hiding.
                CyriNixFilterCapsule(
                    title = "Sign Out",
                    selected = false,
                    onClick = { viewModel.signOutCloudAccount() },
                )
            }
            // Adds a little extra space above the delete control, set apart from the rest of the
            // card's 12 dp spacing.
            Spacer(modifier = Modifier.height(4.dp))
            // Deletion takes two taps. The first tap only sets confirmDeleteAccount, which swaps
            // this link for the warning and the two buttons. Because the flag is caller-owned, the
            // prompt stays open until one of those buttons is tapped.
            if (!confirmDeleteAccount) {
                Text(
                    "Delete Account Permanently",
                    color = Color(0xFFF87171),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable { confirmDeleteAccount = true },
                )
            } else {
                // The confirmation layout lists what deletion removes and offers the confirm and
                // cancel buttons side by side.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "Permanently delete your account, Watchlist, watch progress, and preferences from the server?",
                        color = Color(0xFFF87171),
                        fontSize = 12.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The flag is cleared before the delete call, so the prompt closes on the
                        // same tap whatever the call then does.
                        CyriNixFilterCapsule(
                            title = "Confirm Permanent Delete",
                            selected = true,
                            onClick = {
                                confirmDeleteAccount = false
                                viewModel.deleteCloudAccountPermanently()
                            },
                        )
                        // Cancel only clears the flag, which brings back the single delete link
                        // without calling the view model.
                        CyriNixFilterCapsule(
                            title = "Cancel",
                            selected = false,
                            onClick = { confirmDeleteAccount = false },
                        )
                    }
                }
            }
        }
    }
}
