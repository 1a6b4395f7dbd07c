/*
 * Builds the scrolling home screen of a channel catalog in Jetpack Compose. HomeView reads
 * catalog, fixture, library and player state and lays them out as one LazyColumn of keyed
 * sections: a brand header, an event banner, a rotating spotlight, continue-watching and favorites
 * rails, catalog rails, and a country grid, with a loading or error notice when no rails are
 * available. BoxWithConstraints measures the width once and derives compact mode, card width and
 * grid column count, which are passed down to the sections. Navigation leaves through onSelect as
 * Destination values, while playback and favorite toggles go straight to player and library.
 * Pull-to-refresh and the error retry both call store.load().
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Horizontal inset shared by every section; HomeView also subtracts it twice from the width before
 * computing grid columns, so the grid math matches the padded area MoreCountries actually draws
 * in.
 */
private val edge = 24.dp

/**
 * The scroll state is passed in rather than remembered here, so whoever owns it decides how long
 * the scroll position lasts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeView(
    store: CatalogStore,
    fixtures: FixtureStore,
    library: Library,
    player: PlayerModel,
    list: LazyListState,
    onSelect: (Destination) -> Unit,
) {
    val facets = store.facets
    val events = fixtures.upcoming
    // Rails with no channels are dropped here, so they never render an empty row and never count
    // toward the rails.isEmpty() check that shows the empty or error notice.
    val rails = store.rails.filter { it.channels.isNotEmpty() }
    // Before facets arrive this is an empty list, so the More Countries grid stays hidden and
    // destination() below resolves nothing.
    val countries = facets?.countries.orEmpty()
    // Exclude the priority countries; the grid only lists the remaining ones.
    val otherCountries = countries.filter { it.code !in Priority.countries }

    // Destination opened from the event banner — prefers the sports category
    // facet, falling back to the plain Browse grid.
    val sports: Destination = facets?.categories
        ?.firstOrNull { it.id == "sports" }
        ?.let { Destination.Category(it) }
        ?: Destination.Browse

    // Resolves a rail's query to the country or category it points at, if known.
    fun destination(query: ChannelQuery): Destination? =
        if (query.country != null) {
            // A set country takes precedence, and the category is consulted only when country is
            // null; when no loaded facet matches, the result is null and the rail gets no See all
            // button.
            facets?.countries?.firstOrNull { it.code == query.country }?.let { Destination.Country(it) }
        } else {
            facets?.categories?.firstOrNull { it.id == query.category }?.let { Destination.Category(it) }
        }

    // The pull-to-refresh indicator spins only when rails are already on screen; during a first
    // load with no rails, the "empty" item shows the inline Loading placeholder instead.
    val isLoading = store.isLoading && rails.isNotEmpty()

    PullToRefreshBox(
        isRefreshing = isLoading,
        onRefresh = { store.load() },
        modifier = Modifier.fillMaxSize(),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Width buckets: under 600dp is compact with 160dp cards, under 1000dp gives 200dp
            // cards, wider gives 230dp; for example 800dp wide is not compact and uses 200dp
            // cards.
            val compact = maxWidth < 600.dp
            val cardWidth = if (compact) 160.dp else if (maxWidth < 1000.dp) 200.dp else 230.dp
            // The inset width is divided by a 170dp tile budget, truncated and clamped: 400dp
            // gives 352/170 = 2.07, so 2 columns; 800dp gives 752/170 = 4.42, so 4; 1400dp gives
            // 7.95, which is clamped to 6.
            val columns = ((maxWidth - edge * 2) / 170.dp).toInt().coerceIn(1, 6)

            LazyColumn(
                state = list,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 16.dp, bottom = 150.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                // Brand head, above the event banner, inside the scrolling content.
                item(key = "brand") { StudioBrandLockup(Modifier.padding(horizontal = edge)) }

                // Event banner, above Spotlight.
                if (events.isNotEmpty()) {
                    // Stable keys let LazyColumn keep each section's remembered state, such as the
                    // spotlight's current slide, when other optional sections appear or disappear
                    // above it.
                    item(key = "events") {
                        // The trailing lambda sends any banner tap to the sports destination
                        // chosen above, whichever event was tapped.
                        EventBanner(
                            events, fixtures.now, compact,
                            Modifier.padding(horizontal = edge),
                        ) { onSelect(sports) }
                    }
                }
                if (store.heroes.isNotEmpty()) {
                    item(key = "heroes") {
                        Hero(store.heroes, compact, player, library, Modifier.padding(horizontal = edge))
                    }
                }
                if (library.recents.isNotEmpty()) {
                    item(key = "recents") {
                        // Continue Watching is capped at the first 12 recents; favorites are shown
                        // in full.
                        Rail("Continue Watching", library.recents.take(12), cardWidth, player, library)
                    }
                }
                if (library.favorites.isNotEmpty()) {
                    item(key = "favorites") {
                        Rail("Your Favorites", library.favorites, cardWidth, player, library)
                    }
                }
                // The "rail-" prefix keeps rail keys from colliding with the fixed section keys;
                // rail ids must still be unique among themselves, because LazyColumn rejects
                // duplicate keys.
                items(rails.size, key = { "rail-${rails[it].id}" }) { idx ->
                    val rail = rails[idx]
                    // onSeeAll is null when the rail's query resolves to no loaded facet, and Rail
                    // then omits the See all button.
                    Rail(
                        rail.title, rail.channels, cardWidth, player, library,
                        onSeeAll = destination(rail.query)?.let { target -> { onSelect(target) } },
                    )
                }

                // Below all rails: a "More Countries" tile grid of the
                // countries outside Priority.
                if (otherCountries.isNotEmpty()) {
                    item(key = "countries") {
                        MoreCountries(otherCountries, columns, onSelect)
                    }
                }

                if (rails.isEmpty()) {
                    item(key = "empty") {
                        // The error notice appears only when a message exists and no load is
                        // running; in every other case, including a finished load with no error
                        // and no rails, the Loading placeholder is shown. Try Again calls the same
                        // store.load() as pull-to-refresh.
                        store.errorMessage?.takeIf { !store.isLoading }?.let { msg ->
                            Notice(Icons.tv, "Couldn't load channels", msg, "Try Again") { store.load() }
                        } ?: Loading(Modifier.heightIn(min = 320.dp))
                    }
                }
            }
        }
    }
}

/** "More Countries": a grid of flag tiles for countries outside Priority.
 *  Selecting a tile opens that country's destination. */
@Composable
private fun MoreCountries(
    countries: List<CountryFacet>,
    columns: Int,
    onSelect: (Destination) -> Unit,
) {
    Column(
        Modifier.padding(horizontal = edge),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionTitle("🌍 More Countries")
        // Countries are split into rows of `columns`; for example, 7 countries in 3 columns give
        // rows of 3, 3 and 1, and the last row gets 2 spacers so its tile keeps a one-third width.
        countries.chunked(columns).forEach { rowItems ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each tile takes weight 1f, so all tiles in a row share its width equally.
                rowItems.forEach { facet ->
                    Row(
                        Modifier.weight(1f)
                            .heightIn(min = 60.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White.copy(alpha = 0.07f))
                            .pressable { onSelect(Destination.Country(facet)) }
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A missing flag falls back to a generic flag emoji, so the name column
                        // keeps the same alignment as in other tiles.
                        Text(facet.flag ?: "🏳️", fontSize = 22.sp)
                        Column(Modifier.weight(1f)) {
                            Text(
                                facet.name,
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Text(
                                "${countText(facet.count)} channels",
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
                // Pad short final rows so every tile keeps its column width.
                repeat(columns - rowItems.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Rotating spotlight carousel that shows one channel at a time with Watch Now, a favorite toggle
 * and page dots. channels must be non-empty, because coerceIn(0, lastIndex) throws when lastIndex
 * is -1; HomeView only calls Hero when heroes is non-empty.
 */
@Composable
private fun Hero(
    channels: List<Channel>,
    compact: Boolean,
    player: PlayerModel,
    library: Library,
    modifier: Modifier = Modifier,
) {
    // The remembered slide index can outlive a shrinking list, so it is read only through the
    // clamped idx below; with 5 slides at i = 4 and a new list of 2, idx becomes 1.
    var i by remember { mutableIntStateOf(0) }
    val still = prefersStillContent()
    val idx = i.coerceIn(0, channels.lastIndex)
    val c = channels[idx]
    val shape = RoundedCornerShape(28.dp)
    val minHeight = if (compact) 280.dp else 340.dp

    // Auto-advance after 8 s unless there is a single slide or still content
    // is preferred. Keyed on the index so a manual pick restarts the dwell.
    LaunchedEffect(idx, channels.size, still) {
        // Each run waits once and then advances. Writing i changes idx, which restarts this effect
        // for the next dwell, and tapping a dot changes idx too, cancelling the pending delay.
        val active = channels.size >= 2 && !still
        if (active) {
            delay(8_000)
            // Wraps to the first slide; with 3 slides, idx 2 advances to (2 + 1) % 3 = 0.
            i = (idx + 1) % channels.size
        }
    }

    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(shape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Theme.accentAlt.copy(alpha = 0.34f),
                        Theme.accent.copy(alpha = 0.16f),
                        Color.Black.copy(alpha = 0.5f),
                    ),
                ),
            )
            .border(1.dp, Color.White.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Text column on the left; the logo sits on the right unless compact.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(
                Modifier.weight(1f).padding(if (compact) 24.dp else 40.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Tag("SPOTLIGHT", highlighted = true)
                Text(
                    c.name,
                    color = Color.White,
                    fontSize = if (compact) 30.sp else 44.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = if (compact) 35.sp else 50.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = 460.dp),
                )
                // Null parts are skipped, so a channel without a flag or category still shows its
                // country with no stray separators.
                Text(
                    listOfNotNull(c.flag, c.countryName, c.categories.firstOrNull()?.titled())
                        .joinToString("  "),
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 16.sp,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The player is opened with the whole spotlight list as its context, and only
                    // then is expanded set.
                    Row(
                        Modifier.heightIn(min = 48.dp)
                            .clip(CircleShape)
                            .background(Color.White)
                            .pressable { player.open(c, channels); player.isExpanded = true }
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.play, null, Modifier.size(20.dp), tint = Color.Black)
                        Text("Watch Now", color = Color.Black, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }

                    // The icon and its accessibility label both follow this single read, so they
                    // always describe the same state.
                    val isFav = library.isFavorite(c)
                    IconAction(
                        if (isFav) Icons.heart else Icons.heartOutline,
                        if (isFav) "Remove from favorites" else "Add to favorites",
                        Modifier.glass(CircleShape),
                        onClick = { library.toggleFavorite(c) },
                    )
                }

                // Page dots, one per slide; tapping one jumps to it.
                if (channels.size > 1) {
                    // Each dot sits inside a padded Box, which makes the touch target 34dp tall
                    // around the 6dp bar; the current dot is drawn wider (22dp rather than 12dp)
                    // and brighter.
                    Row(verticalAlignment = Alignment.Top) {
                        channels.forEachIndexed { n, ch ->
                            Box(
                                Modifier.clip(CircleShape)
                                    .pressable { i = n }
                                    .semantics {
                                        contentDescription = "Show ${ch.name}"
                                    }
                                    .padding(horizontal = 4.dp, vertical = 14.dp),
                            ) {
                                Box(
                                    Modifier.size(if (n == idx) 22.dp else 12.dp, 6.dp)
                                        .background(
                                            Color.White.copy(alpha = if (n == idx) 0.95f else 0.35f),
                                            CircleShape,
                                        ),
                                )
                            }
                        }
                    }
                }
            }

            // The logo is shown only in wide layouts. weight(0.8f, fill = false) lets it take less
            // than its share, up to 320dp wide, at 16:9.
            if (!compact) {
                LogoView(
                    channel = c,
                    Modifier.padding(36.dp)
                        .widthIn(max = 320.dp)
                        .weight(0.8f, fill = false)
                        .aspectRatio(16f / 9f)
                        .shadow(24.dp, RoundedCornerShape(22.dp))
                        .clip(RoundedCornerShape(22.dp)),
                    padding = 28.dp,
                )
            }
        }
    }
}

/** Section heading (22sp bold), marked as a heading for accessibility. */
@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        title,
        color = Color.White,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.Bold,
        modifier = modifier.semantics { heading() },
    )
}

/**
 * Titled horizontal rail of channel cards with an optional See all action, used for recents,
 * favorites and catalog rails alike.
 */
@Composable
private fun Rail(
    title: String,
    channels: List<Channel>,
    cardWidth: Dp,
    player: PlayerModel,
    library: Library,
    onSeeAll: (() -> Unit)? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(Modifier.padding(horizontal = edge), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(title, Modifier.weight(1f))
            if (onSeeAll != null) {
                // The accessibility label includes the rail title, so the many See all buttons on
                // the screen can be told apart by a screen reader.
                TextButton(
                    onClick = onSeeAll,
                    modifier = Modifier.semantics { contentDescription = "See all, $title" },
                ) { Text("See all", color = Theme.accent) }
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = edge),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Cards are keyed by channel id, so a channel listed twice in one rail would give
            // duplicate keys, which LazyRow rejects.
            items(channels.size, key = { channels[it].id }) { n ->
                ChannelCard(channels[n], channels, player, library, Modifier.width(cardWidth))
            }
        }
    }
}
