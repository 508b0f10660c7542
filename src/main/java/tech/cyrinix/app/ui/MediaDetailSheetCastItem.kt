/*
 * Draws a "Cast & Crew" heading over a horizontally scrolling row of cast badges inside a lazy
 * list item. The public CastRow extension wraps the cast list in a private holder and calls its
 * composable invoke with the receiver scope.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tech.cyrinix.app.core.models.CastMember

/** The cast row of the detail sheet. */
@Composable
fun LazyItemScope.CastRow(cast: List<CastMember>) = MediaDetailSheetCastItem(cast).invoke(this)

private class MediaDetailSheetCastItem(
    private val cast: List<CastMember>
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Cast & Crew",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.3).sp
            )
            // Padding sits in contentPadding, not on a modifier, so badges scroll to the edge
            // while the ends stay 16dp in, level with the heading.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Items are looked up by index. Each key is the member's id, so ids must be unique
                // within the list. Every item gets a null content type.
                items(
                    count = cast.size,
                    key = { index: Int -> cast[index].id },
                    contentType = { index: Int -> NullContentType.invoke(cast[index]) }
                ) { index: Int ->
                    CastMemberBadge(cast[index])
                }
            }
        }
    }
}
