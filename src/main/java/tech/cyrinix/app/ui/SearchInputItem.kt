/*
 * Draws a single-line search field row as one lazy list item. It reads the query from the given
 * State and sends every edit, clear and search action to the view model through updateSearchQuery.
 * The field is controlled: it only shows searchQuery.value, so typed text appears once that state
 * changes. The placeholder is shown only while the query is empty, and the clear button only while
 * it is not.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.designsystem.solidSurfaceCard
import tech.cyrinix.app.viewmodel.CyriNixAppViewModel

/**
 * Holds the view model that receives query updates and the State whose value is shown and checked
 * on each composition.
 */
internal class SearchInputItem(
    private val viewModel: CyriNixAppViewModel,
    private val searchQuery: State<String>,
) {

/**
 * The modifier chain pads 20dp from the list edges, then draws the card, then insets the content
 * by 14dp horizontally and 12dp vertically inside the card.
 */
@Composable
fun LazyItemScope.Content() {
            // Search field row with a placeholder and a clear button
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .solidSurfaceCard(12.dp)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription marks the search icon as decorative for accessibility
                // services.
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                    tint = Color.White.copy(alpha = 0.50f),
                    modifier = Modifier.size(18.dp),
                )

                // The controller may be null where no software keyboard can be controlled, so the
                // search action calls it with ?.
                val keyboardController = LocalSoftwareKeyboardController.current
                // Weight 1f gives this Box all the width left after the icon, the optional clear
                // button and the 10dp gaps.
                Box(
                    modifier = Modifier.weight(1f),
                ) {
                    // Box stacks its children, so the placeholder is drawn under the text field
                    // and stays visible only while the query is empty.
                    if (searchQuery.value.isEmpty()) {
                        Text(
                            text = "Movies, series, anime, cast...",
                            color = Color.White.copy(alpha = 0.42f),
                            fontSize = 15.sp,
                        )
                    }
                    // The search IME action hides the keyboard and re-sends the current value
                    // without changing it.
                    BasicTextField(
                        value = searchQuery.value,
                        onValueChange = { viewModel.updateSearchQuery(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("search_input_field"),
                        textStyle = TextStyle(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Normal),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = {
                                keyboardController?.hide()
                                viewModel.updateSearchQuery(searchQuery.value)
                            }
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(Color.White),
                    )
                }

                // Tapping the clear button sends an empty string, which hides this button and
                // brings back the placeholder on the next composition.
                if (searchQuery.value.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.16f))
                            .clickable { viewModel.updateSearchQuery("") },
                        contentAlignment = Alignment.Center,
                    ) {
                        // This description gives the clear button its accessibility label.
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Clear Search",
                            tint = Color.White.copy(alpha = 0.85f),
                            modifier = Modifier.size(13.dp),
                        )
                    }
                }
            }

        }
}
