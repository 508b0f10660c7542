/*
 * Wraps a fixed query as a no-argument callback that passes it to the view model's search update.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class SearchQueryAction(
    private val viewModel: CyriNixAppViewModel,
    private val query: String
) : () -> Unit {
    override fun invoke() {
        viewModel.updateSearchQuery(query)
    }
}
