/*
 * A full-height modal bottom sheet lists the settings cards in a LazyColumn, each fed by
 * view-model and repository StateFlows collected as Compose State. Form inputs are created here
 * with `remember` and passed down as MutableState, so the cards read and write shared values.
 * Closing through a swipe, the header button or the last card calls `setShowSettingsSheet(false)`.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * The settings sheet: account, password, playback, content, theme and about cards in one list.
 * The form inputs the cards edit are held here, so they survive the cards scrolling away. The app
 * shell shows it while `showSettingsSheet` is true.
 */
@Composable
fun SettingsSheet(viewModel: CyriNixAppViewModel) {
    val repository = viewModel.repository
    val keyboardController = LocalSoftwareKeyboardController.current
    // This is kept as a State object rather than a delegated value because it is passed to both
    // the account and the password cards. The same applies to `isCloudBusy`.
    val cloudAuthToken = repository.cloudAuthToken.collectAsState()
    val isCloudBusy = viewModel.isCloudSyncBusy.collectAsState()
    // These two are read only by the header below, so `by` unwraps them and they recompose only
    // this function.
    val statusMessage by viewModel.cloudSyncStatusMessage.collectAsState()
    val syncError by viewModel.cloudSyncError.collectAsState()
    // The three account values also serve as `remember` keys for the profile edit fields below.
    val accountName by repository.cloudAccountName.collectAsState()
    val accountEmail by repository.cloudAccountEmail.collectAsState()
    val accountAvatar by repository.cloudAccountAvatar.collectAsState()

    // The profile fields start from the stored account and follow it when it changes.
    val editName = remember(accountName) { mutableStateOf(accountName.orEmpty()) }
    // When the stored value changes, for example after a sign-in or a saved profile, the key
    // changes and any unsaved typing is replaced. A null value becomes an empty string.
    val editEmail = remember(accountEmail) { mutableStateOf(accountEmail.orEmpty()) }
    val editAvatar = remember(accountAvatar) { mutableStateOf(accountAvatar.orEmpty()) }
    // Starts unconfirmed each time the sheet enters composition.
    val confirmDeleteAccount = remember { mutableStateOf(false) }
    // The initial mode string is handed to the account card as shared state.
    val authMode = remember { mutableStateOf("signin") }
    // The sign-in inputs are not keyed, so they keep what was typed while the sheet stays
    // composed, even across account changes.
    val nameInput = remember { mutableStateOf("") }
    val emailInput = remember { mutableStateOf("") }
    val passwordInput = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val currentPasswordInput = remember { mutableStateOf("") }
    val newPasswordInput = remember { mutableStateOf("") }
    // Revoking other sessions on a password change is on unless the user turns it off.
    val revokeOthersOnPassChange = remember { mutableStateOf(true) }

    // The same lambda serves the swipe dismiss, the header close button and the last card's
    // `onDismiss`, so every close path updates the view model the same way.
    val close = { viewModel.setShowSettingsSheet(false) }
    // `skipPartiallyExpanded` opens the sheet straight to full height, with no half-open stop.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = CyriNixColors.Obsidian,
        contentColor = Color.White,
    ) {
        // The 44dp bottom padding keeps the last card clear of the sheet's bottom edge when
        // scrolled to the end.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("settings_sheet"),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("Settings", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        IconButton(onClick = close) {
                            Icon(Icons.Default.Close, contentDescription = "Close Settings", tint = Color.White)
                        }
                    }
                    // The outcome of the last account action: an error, else its confirmation.
                    syncError?.let { Text(it, color = Color(0xFFF87171), fontSize = 12.5.sp) }
                        ?: statusMessage?.let { Text(it, color = CyriNixColors.Emerald, fontSize = 12.5.sp) }
                }
            }
            // The verified flag and the creation time are collected inside this item, so only this
            // card composes them.
            item {
                SettingsAccountCard(
                    editNameState = editName,
                    editEmailState = editEmail,
                    editAvatarState = editAvatar,
                    settingsKeyboardController = keyboardController,
                    viewModel = viewModel,
                    cloudAuthTokenState = cloudAuthToken,
                    cloudAccountEmailVerifiedState = repository.cloudAccountEmailVerified.collectAsState(),
                    cloudAccountCreatedAtState = repository.cloudAccountCreatedAt.collectAsState(),
                    isCloudBusyState = isCloudBusy,
                    confirmDeleteAccountState = confirmDeleteAccount,
                    authModeState = authMode,
                    nameInputState = nameInput,
                    emailInputState = emailInput,
                    passwordInputState = passwordInput,
                    showPasswordState = showPassword,
                )
            }
            // The call returns something that is then invoked with this item's LazyItemScope as
            // `this`. Its arguments are positional, so their order must match the declaration.
            item {
                SettingsSheetModalPasswordItem(
                    keyboardController,
                    viewModel,
                    cloudAuthToken,
                    currentPasswordInput,
                    newPasswordInput,
                    revokeOthersOnPassChange,
                    isCloudBusy,
                ).invoke(this)
            }
            // Each playback preference flow is collected inside this item and handed over as
            // State, so the card reads the current values without this function recomposing.
            item {
                SettingsSheetModalItemContent(
                    model = viewModel,
                    preferredSubtitleLanguage = repository.preferredSubtitleLanguage.collectAsState(),
                    subtitleAppearance = repository.subtitleAppearance.collectAsState(),
                    preferredServer = repository.preferredServerName.collectAsState(),
                    preferredQuality = repository.preferredQuality.collectAsState(),
                    preferredAudio = repository.preferredAudioMode.collectAsState(),
                    defaultSubtitleEnabled = repository.defaultSubtitleEnabled.collectAsState(),
                    subtitleSize = repository.subtitleSize.collectAsState(),
                    continueWatching = repository.continueWatching.collectAsState(),
                ).invoke(this)
            }
            // Positional arguments: the content language, the view model, the poster density, then
            // the adult-verified flag.
            item {
                SettingsSheetLanguageDensityItem(
                    repository.preferredContentLanguage.collectAsState(),
                    viewModel,
                    repository.posterDensity.collectAsState(),
                    repository.isAdultVerified.collectAsState(),
                ).invoke(this)
            }
            item {
                ThemeSettingsContent(
                    themePreference = repository.themePreference.collectAsState(),
                    amoledTrueBlack = repository.amoledTrueBlack.collectAsState(),
                    uiAnimationsEnabled = repository.uiAnimationsEnabled.collectAsState(),
                    appViewModel = viewModel,
                )
            }
            // `onDismiss = close` lets this last card close the whole sheet through the same
            // view-model call.
            item {
                SettingsSheetItemContent(
                    viewModel,
                    viewModel.diagnostics.collectAsState(),
                    viewModel.platformAnnouncements.collectAsState(),
                    onDismiss = close,
                ).invoke(this)
            }
        }
    }
}
