/*
 * Exercises the sheets opened over MainActivity: media details with seasons, cast and related
 * titles, the watchlist, the account part of settings, and an opened announcement. Each test
 * starts with openHome, then works the UI through tags, visible text and field placeholders. It
 * checks results through the model's flows, the repository and, for preferences, a direct request
 * to the backend. The key-value store outlives each test, so tearDown wipes the session, the
 * synced library and both announcement id sets. The account test is one long sequence in which
 * every step relies on the account state left by the step before it.
 */
package tech.cyrinix.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.database.createPlatformKeyValueStore
import tech.cyrinix.app.core.network.PlatformApiResult

/** The detail, watchlist and settings sheets and the announcement view, from MainActivity against the stubs. */
@RunWith(RobolectricTestRunner::class)
class SheetsTest : AppUnderTest() {

    @After
    fun tearDown() {
        // The store outlives the test: leave no account, saved title or dismissed announcement behind.
        model.repository.clearCloudSession()
        // Reconciling with two empty lists at time 0 empties the synced library, so the next test
        // starts with nothing saved.
        model.repository.reconcileCloudSyncData(emptyList(), emptyList(), syncedAtEpochMs = 0L)
        // Removing both keys makes the next test find the announcement unread and not dismissed.
        createPlatformKeyValueStore().apply {
            remove(CyriNixRepository.DISMISSED_ANNOUNCEMENTS_KEY)
            remove(CyriNixRepository.READ_ANNOUNCEMENTS_KEY)
        }
    }

    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun openHome() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor { exists(hasTestTag("home_feed")) }
    }

    /** Opens a title's details the way a user does: search, then tap the result. */
    private fun openDetails(query: String, title: String) {
        compose.onNodeWithTag("tab_search").performClick()
        // Replacement rather than input, so any query left in the field from an earlier step is
        // overwritten.
        compose.onNodeWithTag("search_input_field").performTextReplacement(query)
        waitFor { exists(hasText(title)) && !model.isSearching.value }
        compose.onNodeWithText(title).performClick()
        // The sheet is drawn from the detail bundle, so callers may act only once it is set and
        // loading has stopped.
        waitFor { model.selectedDetailBundle.value != null && !model.isDetailLoading.value }
    }

    /**
     * Sheet content off screen is not composed, so a node must be scrolled into view before it can
     * be found or clicked.
     */
    private fun scrollSheet(tag: String, matcher: SemanticsMatcher) =
        compose.onNodeWithTag(tag).performScrollToNode(matcher)

    /**
     * Picks the editable field at this position in tree order, so indexes depend on the form
     * shown. In the create form, index 1 is the email; in the sign-in form, index 1 is the
     * password.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /**
     * The placeholder is a descendant only in the unmerged tree, and it is shown only while the
     * field is empty. This matcher therefore finds a field only before text is typed into it.
     */
    private fun emptyField(placeholder: String) =
        compose.onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)

    @Test
    fun seriesDetailsSeasonsEpisodesCastAndRelatedTitle() {
        openHome()
        openDetails("Saltwick", "The Saltwick Files")
        // Episode 1 of season 1 is listed before the season picker is touched.
        scrollSheet("media_detail_sheet", hasText("1. The Drowned Bell"))
        scrollSheet("media_detail_sheet", hasText("Season 1"))
        compose.onNodeWithText("Season 1").performClick()
        compose.onNodeWithText("Season 3").performClick()
        // Every episode must belong to season 3, so the season 1 list still on screen cannot
        // satisfy the wait.
        waitFor { model.seasonEpisodes.value.let { it.isNotEmpty() && it.all { ep -> ep.seasonNumber == 3 } } }
        compose.onNodeWithText("Season 3").assertExists()

        scrollSheet("media_detail_sheet", hasText("Fiona Bayliss"))
        scrollSheet("media_detail_sheet", hasText("Related Titles"))
        // The related title is read from the bundle, so the test does not depend on which titles
        // the backend recommends.
        val related = model.selectedDetailBundle.value!!.recommendations.first()
        compose.onNodeWithText(related.displayTitle).performClick()
        // Opening a related title replaces the selected item and loads a new bundle for it.
        waitFor { model.selectedMediaItem.value?.id == related.id && model.selectedDetailBundle.value != null }
    }

    @Test
    fun watchlistAddedFromDetailsListedAndRemovedInTheSheet() {
        openHome()
        openDetails("Orchard", "The Glass Orchard")
        compose.onNodeWithText("Add to Watchlist").performClick()
        // The button's label changes once the title is saved.
        waitFor { exists(hasText("In Watchlist")) }
        compose.onNodeWithContentDescription("Close").performClick()
        // Closing the sheet clears the selection; the watchlist is opened only after that.
        waitFor { model.selectedMediaItem.value == null }

        compose.onNodeWithTag("open_watchlist").performClick()
        // The heading's count confirms exactly one saved title.
        waitFor { exists(hasText("My Watchlist (1)")) }
        compose.onNodeWithTag("watchlist_sheet").assertExists()
        // The match is limited to the watchlist sheet so that a button with the same description
        // elsewhere is not clicked.
        compose.onNode(hasContentDescription("Remove from Watchlist") and hasAnyAncestor(hasTestTag("watchlist_sheet"))).performClick()
        waitFor { exists(hasText("Your Watchlist is empty")) }
        assertTrue(model.repository.watchlist.value.isEmpty())
    }

    /** Waits for an account action to finish with a new confirmation and no error. */
    private fun waitForConfirmation(action: () -> Unit) {
        // The message is taken before the action, so a confirmation left over from an earlier step
        // cannot end the wait.
        val before = model.cloudSyncStatusMessage.value
        action()
        waitFor { !model.isCloudSyncBusy.value && model.cloudSyncStatusMessage.value != before }
        // A changed message alone does not prove success, so the error must also be null.
        assertEquals(null, model.cloudSyncError.value)
    }

    @Test
    fun accountCreateSignOutResetWrongThenRightPasswordChangePasswordAPreferenceAndTwoStepDelete() {
        openHome()
        compose.onNodeWithTag("open_settings").performClick()
        waitFor { exists(hasTestTag("settings_sheet")) }

        compose.onNodeWithText("Create Account").performClick()
        // Fields of the create form in order: name, email, password.
        field(0).performTextInput("Sheet Tester")
        field(1).performTextInput("sheets@backend.example")
        field(2).performTextInput("first-password")
        compose.onNodeWithText("Create Account & Sync").performClick()
        waitFor { exists(hasText("Profile Information")) }

        compose.onNodeWithText("Sign Out").performClick()
        // Once the token is gone, the signed-out form offers Forgot Password.
        waitFor { model.repository.cloudAuthToken.value == null && exists(hasText("Forgot Password")) }
        compose.onNodeWithText("Forgot Password").performClick()
        // The reset request uses the email still held in the form.
        waitForConfirmation { compose.onNodeWithText("Request Password Reset").performClick() }

        // The email typed at sign-up is kept, so only the password field needs new text.
        compose.onNodeWithText("Sign In").performClick()
        field(1).performTextReplacement("wrong-password")
        compose.onNodeWithText("Sign In & Sync").performClick()
        waitFor { model.cloudSyncError.value != null }
        // The error is checked on screen by its own text, whatever the wording.
        compose.onNodeWithText(model.cloudSyncError.value!!).assertExists()
        field(1).performTextReplacement("first-password")
        compose.onNodeWithText("Sign In & Sync").performClick()
        waitFor { exists(hasText("Profile Information")) && !model.isCloudSyncBusy.value }

        scrollSheet("settings_sheet", hasText("Update Password"))
        // Placeholders locate the two password fields in the signed-in form, where positions are
        // less clear.
        emptyField("Current Password").performTextInput("first-password")
        emptyField("New Password (min 8 chars)").performTextInput("second-password")
        waitForConfirmation { compose.onNodeWithText("Update Password").performClick() }

        // A preference picked in the sheet is kept and sent to the backend.
        scrollSheet("settings_sheet", hasText("720p"))
        compose.onNodeWithText("720p").performClick()
        // The choice reaches the repository at once, before any network work.
        assertEquals("720p", model.repository.preferredQuality.value)
        val token = model.repository.cloudAuthToken.value!!
        // The upload happens later, so the backend's preferences are polled with the account's
        // bearer token until they contain 720p.
        waitFor {
            runBlocking {
                HttpClient().use { it.get("https://api.backend.example/api/v1/me/preferences") { header("Authorization", "Bearer $token") }.bodyAsText() }
            }.contains("720p")
        }

        // Deleting takes two taps: the first only asks for confirmation.
        scrollSheet("settings_sheet", hasText("Delete Account Permanently"))
        compose.onNodeWithText("Delete Account Permanently").performClick()
        // After the first tap the session still holds the same token.
        assertEquals(token, model.repository.cloudAuthToken.value)
        scrollSheet("settings_sheet", hasText("Confirm Permanent Delete"))
        waitForConfirmation { compose.onNodeWithText("Confirm Permanent Delete").performClick() }
        assertEquals(null, model.repository.cloudAuthToken.value)
        // After deletion, the old token is refused by the backend.
        assertTrue(runBlocking { model.platformApiClient.fetchProfileResult(token) } is PlatformApiResult.Failure)
        scrollSheet("settings_sheet", hasText("Sign In & Sync"))
        // Signing in with the newest password still fails because the account is gone, and no
        // token is stored.
        field(1).performTextReplacement("second-password")
        compose.onNodeWithText("Sign In & Sync").performClick()
        waitFor { model.cloudSyncError.value != null }
        scrollSheet("settings_sheet", hasText(model.cloudSyncError.value!!))
        compose.onNodeWithText(model.cloudSyncError.value!!).assertExists()
        assertEquals(null, model.repository.cloudAuthToken.value)
    }

    @Test
    fun announcementOpenedFromSettingsAndDismissed() {
        openHome()
        compose.onNodeWithTag("open_settings").performClick()
        waitFor { exists(hasTestTag("settings_sheet")) }
        // The announcement is taken from the model, so the test does not rely on its wording.
        val announcement = model.platformAnnouncements.value.first()
        scrollSheet("settings_sheet", hasText(announcement.body))
        compose.onNodeWithText(announcement.body).performClick()
        waitFor { model.selectedAnnouncement.value?.id == announcement.id && exists(hasText("Dismiss")) }
        // Opening the announcement records it as read in the repository.
        assertTrue(announcement.id in model.repository.readAnnouncementIds.value)

        compose.onNodeWithText("Dismiss").performClick()
        waitFor { model.selectedAnnouncement.value == null }
        // Dismissing it removes it from the model's list and records its id as dismissed.
        assertFalse(model.platformAnnouncements.value.any { it.id == announcement.id })
        assertTrue(announcement.id in model.repository.dismissedAnnouncementIds.value)
    }
}
