/*
 * Shows a full-width pager of hero titles, 540dp tall, with one page for each item in the list.
 * Each page draws a backdrop, a bottom gradient, a logo or title, a metadata line and Play, My
 * List and Details actions. An inline trailer is mounted only on the current page, when autoplay
 * is on and that hero has a trailer key. The mute button changes the stored mute in the
 * repository, which flows back in as isGlobalMuted. Tapping a dot below the pager launches a
 * scroll to that page.
 */
package tech.cyrinix.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import tech.cyrinix.app.core.database.CyriNixRepository
import tech.cyrinix.app.core.designsystem.CyriNixColors
import tech.cyrinix.app.core.designsystem.CyriNixMediaImage
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.playback.HeroInlineTrailerSurface

/**
 * Paged hero: each page shows the backdrop (or, with autoplay trailers on, the muted trailer of
 * the current page, paused while a layer covers it), the title logo or title, and Play, My List
 * and Details. The dots below page to a hero; the speaker button flips the stored trailer mute.
 */
@Composable
fun HeroCarouselShowcaseView(
    heroes: List<MediaItem>,
    heroLogos: Map<Int, String?>,
    heroTrailers: Map<Int, String?>,
    isGlobalMuted: Boolean,
    autoplayTrailers: Boolean,
    isOverlayOpen: Boolean,
    watchlist: List<MediaItem>,
    onPlayMedia: (MediaItem) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
) {
    // With no heroes, nothing is composed, so the carousel takes no space in the feed.
    if (heroes.isEmpty()) return
    // Page count is read through a lambda, so the pager follows changes in the list's size.
    val pagerState = rememberPagerState { heroes.size }
    val scope = rememberCoroutineScope()
    // The repository is injected through Koin only to toggle mute. The mute value itself arrives
    // as the isGlobalMuted parameter.
    val repository: CyriNixRepository = koinInject()
    // getOrNull returns null instead of throwing when the current page lies past the end of a
    // shortened list. In that case no mute button shows.
    val currentTrailer = heroes.getOrNull(pagerState.currentPage)?.let { heroTrailers[it.id] }
    Box(modifier = Modifier.fillMaxWidth().height(540.dp)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val hero = heroes[page]
            // A hero without a trailer key shows only its backdrop.
            val trailerKey = heroTrailers[hero.id]
            Box(modifier = Modifier.fillMaxSize()) {
                // A missing hero backdrop falls back to the poster.
                CyriNixMediaImage(url = hero.heroBackdropURL ?: hero.posterURL, contentDescription = hero.displayTitle, modifier = Modifier.fillMaxSize())
                // Only the current page mounts the trailer surface, so at most one trailer exists
                // at a time and neighbouring pages show their image. An open layer pauses the
                // trailer without removing it.
                if (autoplayTrailers && trailerKey != null && page == pagerState.currentPage) {
                    HeroInlineTrailerSurface(youtubeKey = trailerKey, muted = isGlobalMuted, paused = isOverlayOpen, modifier = Modifier.fillMaxSize())
                }
                // The gradient fades to the app's background color, which blends the hero into the
                // feed and keeps the text readable.
                Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, CyriNixColors.Obsidian))))
                Column(
                    modifier = Modifier.align(Alignment.BottomStart).padding(start = 20.dp, end = 20.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    val logo = heroLogos[hero.id]
                    if (logo != null) {
                        // The logo fits within 72dp of height and at most 240dp of width, keeping
                        // its aspect ratio.
                        AsyncImage(model = logo, contentDescription = hero.displayTitle, contentScale = ContentScale.Fit, modifier = Modifier.height(72.dp).widthIn(max = 240.dp))
                    } else {
                        Text(hero.displayTitle, color = CyriNixColors.TextPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    }
                    // Missing parts are skipped before joining with " · ". For example, with no
                    // badge, a year and a genre, the line reads "year · genre".
                    Text(
                        text = listOfNotNull(hero.badgeText, hero.displayYear, hero.primaryGenreName).joinToString(" · "),
                        color = CyriNixColors.TextSecondary,
                        fontSize = 13.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Button(onClick = { onPlayMedia(hero) }, colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color.Black)) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null)
                            Text("Play", fontWeight = FontWeight.SemiBold)
                        }
                        // The saved state is matched by id, so the icon is correct even when the
                        // watchlist holds a different copy of the item.
                        val saved = watchlist.any { it.id == hero.id }
                        Button(onClick = { onToggleWatchlist(hero) }, colors = ButtonDefaults.buttonColors(containerColor = CyriNixColors.SurfaceElevated, contentColor = Color.White)) {
                            Icon(if (saved) Icons.Default.Check else Icons.Default.Add, contentDescription = null)
                            Text("My List")
                        }
                        IconButton(onClick = { onOpenDetails(hero) }) {
                            Icon(Icons.Default.Info, contentDescription = "Details", tint = Color.White)
                        }
                    }
                }
            }
        }
        // Shown only when autoplay is on and the current page has a trailer. The icon reflects the
        // mute value passed in.
        if (autoplayTrailers && currentTrailer != null) {
            IconButton(
                onClick = { repository.toggleHeroTrailerMute() },
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 40.dp),
            ) {
                Icon(
                    if (isGlobalMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = if (isGlobalMuted) "Unmute trailer" else "Mute trailer",
                    tint = Color.White,
                )
            }
        }
        // One dot is drawn per hero, centered below the page content.
        Row(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            heroes.forEachIndexed { index, item ->
                val selected = index == pagerState.currentPage
                // The selected dot is 18 by 6dp and the others are 6 by 6dp, each with 3dp of side
                // padding. The caption reads, for example, "2 of 5". The selected dot is disabled,
                // so only the other dots respond. Their tap launches the page scroll in the
                // composition's coroutine scope.
                HeroPageDotContent(
                    item, item.displayTitle, index, "${index + 1} of ${heroes.size}",
                    index == 0, index == heroes.lastIndex, selected, !selected,
                    { scope.launch { scrollToHeroPage(pagerState, index) } }, {}, {}, {},
                    if (selected) 18 else 6, 6, 3,
                )()
            }
        }
    }
}

/**
 * One hero page dot: wider and white when selected; tapping it hands its item to onSelect.
 */
@Composable
internal fun HeroPageDot(
    item: MediaItem,
    name: String,
    index: Int,
    caption: String,
    isFirst: Boolean,
    isLast: Boolean,
    isSelected: Boolean,
    isEnabled: Boolean,
    onSelect: (MediaItem) -> Unit,
    onLongPress: () -> Unit,
    onFocus: () -> Unit,
    onDismiss: () -> Unit,
    width: Int,
    height: Int,
    padding: Int,
) {
    // The click label joins the name and caption for accessibility services, for example "Title, 2
    // of 5". When isEnabled is false, the dot ignores taps.
    Box(
        modifier = Modifier
            .padding(horizontal = padding.dp)
            .size(width.dp, height.dp)
            .clip(CircleShape)
            .background(if (isSelected) Color.White else Color.White.copy(alpha = 0.35f))
            .clickable(enabled = isEnabled, onClickLabel = "$name, $caption") { onSelect(item) },
    )
}
