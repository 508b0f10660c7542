/*
 * Drives the launched MainActivity through Compose semantics queries. Each test launches the
 * activity and polls until a tagged node appears. It then acts on nodes found by tag, text or
 * content description, and checks either the screen or the view model's state flows. The gate test
 * rebuilds the Koin graph before it launches, so the activity picks up that graph. The helpers
 * only poll and never assert, so checks wait for asynchronous loading instead of racing it.
 */
package tech.cyrinix.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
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
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.robolectric.RobolectricTestRunner
import tech.cyrinix.app.MainActivity
import tech.cyrinix.app.di.initCyriNixKoin
import tech.cyrinix.app.viewmodel.CatalogSortOption

/** The app as its users start it: MainActivity, the real Koin graph and the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class CyriNixAppTest : AppUnderTest() {

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * True when one or more nodes in the current tree match. Unlike onNode, it never throws on
     * zero or on several matches, so it can serve as a polling condition.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun openHome() {
        launch()
        // No test acts before the tagged home feed is in the tree.
        waitFor { exists(hasTestTag("home_feed")) }
    }

    @Test
    fun gateThenHomeWithItsRows() {
        openHome()
        // Rows of a lazy feed are composed only when scrolled near. Scrolling to each title
        // therefore fails the test if any of the eight row titles is missing.
        listOf(
            "New Releases", "Top 10 Movies Today", "Top 10 Series Today", "Trending Drama Series",
            "Critically Acclaimed Films", "Action & Sci-Fi Blockbusters", "Top 10 Anime Today", "Top Rated Anime",
        ).forEach { title ->
            compose.onNodeWithTag("home_feed").performScrollToNode(hasText(title))
        }
    }

    @Test
    fun gateFailureShowsDiagnosticsAndRetries() {
        // The graph is built before launch, so the activity resolves its dependencies against a
        // backend host that the gate cannot pass.
        initCyriNixKoin("", "https://down.backend.example", false, "android", "1.0.4") {
            androidContext(ApplicationProvider.getApplicationContext())
        }
        launch()
        waitFor { exists(hasTestTag("backend_gate_retry")) }
        compose.onNodeWithText("down.backend.example").assertExists()
        val inDiagnostics = hasAnyAncestor(hasTestTag("backend_gate_diagnostics"))
        // The ancestor matcher limits the match to the diagnostics panel, so a stray "1" elsewhere
        // on screen cannot satisfy it. After one Retry the panel is expected to show 2.
        compose.onNode(hasText("1") and inDiagnostics).assertExists()
        compose.onNodeWithTag("backend_gate_retry").performClick()
        // Both conditions must hold: the count moved to 2, and the gate still fails because the
        // host has not changed.
        waitFor { exists(hasText("2") and inDiagnostics) && exists(hasTestTag("backend_gate_retry")) }
    }

    @Test
    fun catalogTabLoadsMoreSortsAndFiltersByGenre() {
        openHome()
        compose.onNodeWithTag("tab_movies").performClick()
        // The first page holds 20 movies. Waiting for loading to stop keeps the scroll below from
        // racing the request.
        waitFor { model.moviesCatalog.value.size == 20 && !model.isMoviesLoading.value }
        val catalog = compose.onNodeWithTag("catalog_movies")

        catalog.performScrollToNode(hasTestTag("load_more_movies"))
        compose.onNodeWithTag("load_more_movies").performClick()
        // Loading more appends to the list, so its size grows past 20 rather than staying at 20.
        waitFor { model.moviesCatalog.value.size > 20 }

        catalog.performScrollToNode(hasText("Popular"))
        // Tapping the current sort label opens the choices, and Top Rated is picked from them.
        compose.onNodeWithText("Popular").performClick()
        compose.onNodeWithText("Top Rated").performClick()
        waitFor { model.moviesSortOrder.value == CatalogSortOption.TOP_RATED && !model.isMoviesLoading.value }
        // Missing ratings count as 0.0, so any unrated item must come last for the list to equal
        // its descending sort. For example, [8.1, 7.4, null] maps to [8.1, 7.4, 0.0] and passes.
        val ratings = model.moviesCatalog.value.map { it.voteAverage ?: 0.0 }
        assertEquals(ratings.sortedDescending(), ratings)

        compose.onNodeWithText("Action").performClick()
        // The view model holds the genre id as the string "28", while items carry it as the Int
        // 28.
        waitFor { model.moviesGenreId.value == "28" && !model.isMoviesLoading.value }
        assertTrue(model.moviesCatalog.value.all { 28 in it.genreIds.orEmpty() })
        compose.onNodeWithText("All").performClick()
        waitFor { model.moviesGenreId.value == null && !model.isMoviesLoading.value }
        // One or more items outside genre 28 shows that the catalog was reloaded without the
        // filter.
        assertTrue(model.moviesCatalog.value.any { 28 !in it.genreIds.orEmpty() })
    }

    @Test
    fun searchShowsResultsRepeatsARecentSearchAndTheEmptyState() {
        openHome()
        compose.onNodeWithTag("tab_search").performClick()
        compose.onNodeWithTag("search_input_field").performTextInput("Orchard")
        waitFor { exists(hasText("The Glass Orchard")) && !model.isSearching.value }

        compose.onNodeWithContentDescription("Clear Search").performClick()
        // Clearing the query brings back the recent list, where Orchard is now an entry that can
        // be tapped.
        waitFor { exists(hasText("Recent Searches")) }
        compose.onNodeWithText("Orchard").performClick()
        // Tapping the entry refills the query and runs the search again, so the results are
        // awaited a second time.
        waitFor { model.searchQuery.value == "Orchard" && !model.isSearching.value && model.searchResults.value.isNotEmpty() }
        compose.onNodeWithText("The Glass Orchard").assertExists()

        // Replacing the text rather than appending makes zzqx the whole query, and it matches
        // nothing.
        compose.onNodeWithTag("search_input_field").performTextReplacement("zzqx")
        waitFor { exists(hasText("No Results Found")) }
    }
}
