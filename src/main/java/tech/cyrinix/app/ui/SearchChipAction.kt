/*
 * No-argument callback that sets the view model's search query to the chip text it was built with.
 */
package tech.cyrinix.app.ui

import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

private class SearchChipAction(
    private val viewModel: CyriNixAppViewModel,
    private val chip: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.updateSearchQuery(chip)
    }
}
