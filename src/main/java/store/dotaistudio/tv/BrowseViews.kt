/*
 * Defines the shared browsing screens: channel cards, status notices, a spinner, a lazy channel
 * grid, the paged and filterable browse screen, dropdown filters and the saved-channels shelf.
 * BrowseView merges its fixed base query with the user's filter picks and hands the result to a
 * BrowseModel inside a LaunchedEffect. It then renders the model's channels through ChannelGrid,
 * whose cards report each shown index back to the model. The footer picks a spinner, an error
 * notice with retry, or an empty notice from the model's loading and error state. SavedView reuses
 * the same grid for a plain channel list with no paging.
 */
package store.dotaistudio.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.NumberFormat

// Shared building blocks for browsing: ChannelCard is the poster-style tile used
// by the channel grids; BrowseView owns the paged browse state.

/** Dimmed text color for metadata. */
private val faint: Color = Color.White.copy(alpha = 0.60f)

/** A count formatted with the current locale's digit grouping ("61,392"). */
fun countText(count: Int): String = NumberFormat.getIntegerInstance().format(count)

/** Capitalizes the first letter of a word ("news" -> "News"). */
fun String.titled(): String {
  // replaceFirstChar leaves an empty string unchanged, and Char.uppercase returns a String, so one
  // letter can become several ("ß" becomes "SS").
  return replaceFirstChar { it.uppercase() }
}

/**
 * One channel rendered as a card: logo poster, name, location and category.
 * Tapping plays it in the player. Long-pressing opens a menu to play it or to
 * add it to / remove it from the favorites.
 */
@Composable
fun ChannelCard(
  channel: Channel,
  lineup: List<Channel>,
  player: PlayerModel,
  library: Library,
  modifier: Modifier = Modifier
) {
  // Whether the long-press menu is open.
  var menuOpen by remember { mutableStateOf(false) }

  // Shared by the tap handler and the menu's Play item, so both open the channel with the whole
  // grid as its lineup and expand the player.
  fun play() {
    player.open(channel, lineup)
    player.isExpanded = true
  }

  val shape = RoundedCornerShape(16.dp)
  // False when the player has no channel, because a null id never equals this channel's id.
  val current = player.channel?.id == channel.id
  val favorite = library.isFavorite(channel)
  // A null flag or country name is dropped: flag null and country "France" gives "France", and
  // both null gives "".
  val location = listOfNotNull(channel.flag, channel.countryName).joinToString(" ")
  val category = channel.categories.firstOrNull()?.titled() ?: ""
  // Empty parts are filtered out first, so there is never a dangling separator: "France" plus
  // "News" gives "France · News", "" plus "News" gives "News", and both empty gives "".
  val subtitle = listOf(location, category).filter { it.isNotEmpty() }.joinToString(" \u00B7 ")

  // The outer Box wraps both the card and the DropdownMenu, so the menu anchors to the card.
  Box(modifier = modifier) {
    // Clipping comes before combinedClickable, so the press ripple and touch target follow the
    // rounded shape.
    Column(
      Modifier
        .fillMaxWidth()
        .clip(shape)
        .combinedClickable(
          onLongClickLabel = "More options",
          onLongClick = { menuOpen = true },
          onClick = { play() }
        ),
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      // The 16:9 poster gets a 2dp accent border while this channel is the one playing, otherwise
      // a faint 1dp outline.
      Box(
        Modifier
          .fillMaxWidth()
          .aspectRatio(16f / 9f)
          .shadow(4.dp, shape)
          .clip(shape)
          .border(
            width = if (current) 2.dp else 1.dp,
            color = if (current) Theme.accent else Color.White.copy(alpha = 0.08f),
            shape = shape
          )
      ) {
        LogoView(channel, Modifier.fillMaxSize())
        // The heart badge sits in the poster's top-right corner with 8dp of inset.
        if (favorite) {
          Box(
            Modifier
              .align(Alignment.TopEnd)
              .padding(8.dp)
              .background(Theme.accent, CircleShape)
              .padding(6.dp)
          ) {
            Icon(
              Icons.heart,
              contentDescription = "Favorite",
              modifier = Modifier.size(12.dp),
              tint = Theme.background
            )
          }
        }
      }

      Column(
        Modifier.padding(start = 2.dp, end = 2.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
      ) {
        Text(
          channel.name,
          color = Color.White,
          fontSize = 15.sp,
          fontWeight = FontWeight.SemiBold,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
        Text(
          subtitle,
          color = faint,
          fontSize = 12.sp,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis
        )
      }
    }

    // Opened by a long press; dismissing it or choosing either item resets menuOpen to false.
    DropdownMenu(
      expanded = menuOpen,
      onDismissRequest = { menuOpen = false },
      containerColor = Theme.surface
    ) {
      DropdownMenuItem(
        text = { Text("Play", color = Color.White) },
        onClick = {
          menuOpen = false
          play()
        }
      )
      // The label uses the favorite value read at this composition, so after toggling it flips on
      // the next recomposition.
      DropdownMenuItem(
        text = {
          Text(if (favorite) "Remove from Favorites" else "Add to Favorites", color = Color.White)
        },
        onClick = {
          menuOpen = false
          library.toggleFavorite(channel)
        }
      )
    }
  }
}

/** A centered status message (empty / error). An optional [action] adds a button that calls [onAction]. */
@Composable
fun Notice(
  icon: ImageVector,
  title: String,
  text: String,
  action: String? = null,
  onAction: () -> Unit = {}
) {
  // The 320dp minimum height keeps the notice prominent even when it is the only thing in an empty
  // grid.
  Column(
    Modifier
      .fillMaxWidth()
      .heightIn(min = 320.dp)
      .padding(24.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
  ) {
    Icon(
      icon,
      contentDescription = null,
      modifier = Modifier.size(44.dp),
      tint = faint
    )
    Text(
      title,
      color = Color.White,
      fontSize = 20.sp,
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center
    )
    Text(
      text,
      color = faint,
      fontSize = 15.sp,
      textAlign = TextAlign.Center
    )
    // The button is drawn only when action text is given; onAction alone never shows anything.
    if (action != null) {
      Button(
        onAction,
        colors = ButtonDefaults.buttonColors(
          containerColor = Theme.accent,
          contentColor = Theme.background
        )
      ) { Text(action) }
    }
  }
}

/** A centered progress spinner. */
@Composable
fun Loading(modifier: Modifier = Modifier) {
  Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
    CircularProgressIndicator(color = Theme.accent)
  }
}

/**
 * The shared channel grid: one header item (owned by the caller) spanning the full
 * width, then one [ChannelCard] per channel, then one footer item spanning the full
 * width. [onReached] is called with the index of each card shown.
 */
@Composable
private fun ChannelGrid(
  channels: List<Channel>,
  player: PlayerModel,
  library: Library,
  onReached: (index: Int) -> Unit = {},
  header: @Composable () -> Unit,
  footer: @Composable () -> Unit,
) {
  // Adaptive columns fit as many 150dp-minimum cells as the width allows. At 960dp wide, 48dp of
  // side padding leaves 912dp, and (912 + 20) / (150 + 20) gives 5 columns. The 150dp bottom
  // padding leaves scroll room below the footer.
  LazyVerticalGrid(
    columns = GridCells.Adaptive(minSize = 150.dp),
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = 24.dp, top = 16.dp, end = 24.dp, bottom = 150.dp),
    verticalArrangement = Arrangement.spacedBy(24.dp),
    horizontalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    // maxLineSpan makes the header take a whole row whatever the column count.
    item(span = { GridItemSpan(maxLineSpan) }) { header() }
    // Items are keyed by channel id, so ids must be unique within the list, because lazy grids
    // reject duplicate keys. The effect runs each time a card enters composition, including when
    // it scrolls back into view.
    itemsIndexed(channels, key = { _, ch -> ch.id }) { index, ch ->
      LaunchedEffect(index) { onReached(index) }
      // Each card gets the full list as its lineup, so playback can move across the whole grid.
      ChannelCard(
        channel = ch,
        lineup = channels,
        player = player,
        library = library,
        modifier = Modifier.fillMaxWidth(),
      )
    }
    // The footer also spans a full row, after the last card.
    item(span = { GridItemSpan(maxLineSpan) }) { footer() }
  }
}

/**
 * The shared browse surface: a full-width header (the section [title] plus, for
 * unscoped browses, All-category / All-country filter menus) above the paged
 * channel grid.
 */
@Composable
fun BrowseView(
  title: String,
  base: ChannelQuery,
  store: CatalogStore,
  player: PlayerModel,
  library: Library
) {
  // The coroutine scope lives as long as this composable, and the BrowseModel is created once with
  // it and kept across recompositions.
  val scope = rememberCoroutineScope()
  val model = remember { BrowseModel(scope) }
  // User-chosen refinements; null means "don't narrow on that axis".
  var country by remember { mutableStateOf<String?>(null) }
  var category by remember { mutableStateOf<String?>(null) }
  // Incrementing retry is a change in a LaunchedEffect key, so the load re-runs even when the
  // query is unchanged.
  var retry by remember { mutableIntStateOf(0) }
  // Stays false until the first load completes and is never reset, so the footer shows a spinner
  // rather than "No channels found" before any result arrives.
  var settled by remember { mutableStateOf(false) }

  // Merge the section's fixed scope with the user's filter picks.
  val query = ChannelQuery(
    search = base.search,
    country = base.country ?: country,
    category = base.category ?: category
  )

  // Re-runs whenever the resolved query changes or a retry is requested. A live
  // search waits out a pause as the user types (cancelled when they type again).
  LaunchedEffect(query, retry) {
    // A new query or retry cancels the running effect, so typing within 300ms drops the earlier
    // wait. A blank search loads at once.
    if (query.search.isNotEmpty()) delay(300)
    model.load(query)
    // Reached only if load returns without cancellation.
    settled = true
  }

  // Each card shown reports its index to model::reachedCard.
  ChannelGrid(
    channels = model.channels,
    player = player,
    library = library,
    onReached = model::reachedCard,
    header = {
      Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
          // A base query with search text replaces the section title with the quoted search.
          Text(
            if (base.search.isEmpty()) title else "Results for \u201C${base.search}\u201D",
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
            modifier = Modifier.semantics { heading() }
          )
          // The count line is hidden while the total is zero.
          if (model.total > 0) {
            Text(
              "${countText(model.total)} channels",
              color = faint,
              fontSize = 15.sp
            )
          }
        }
        Row(
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.Top
        ) {
          // A declared axis is locked; only offer pickers on axes left open. Each
          // takes an equal share of the row.
          if (base.category == null) {
            // Before facets arrive, the list is empty and the picker offers only its "All" entry.
            // One fixed category id is always left out of the options.
            val categories = store.facets?.categories.orEmpty().filter { it.id != "xxx" }
            // Options are (id, display name) pairs; the chosen id, or null for "All", feeds the
            // category state.
            Filter(
              label = "All categories",
              options = categories.map { it.id to it.name },
              selected = category,
              modifier = Modifier.weight(1f, fill = false),
              onSelect = { category = it }
            )
          }
          if (base.country == null) {
            val countries = store.facets?.countries.orEmpty()
            // trim removes the leading space when there is no flag: " France" becomes "France".
            Filter(
              label = "All countries",
              options = countries.map { it.code to "${it.flag.orEmpty()} ${it.name}".trim() },
              selected = country,
              modifier = Modifier.weight(1f, fill = false),
              onSelect = { country = it }
            )
          }
        }
      }
    },
    footer = {
      val message = model.errorMessage
      when {
        // Checked in order: spinner while loading or before the first load, then the error, then
        // the empty notice. A loaded, non-empty grid gets no footer.
        model.isLoading || !settled -> Loading()
        // With nothing loaded, retry restarts the whole query; otherwise loadMore is called and
        // pages already shown are kept.
        message != null -> Notice(
          Icons.tv,
          "Couldn't load channels",
          message,
          action = "Try Again",
          onAction = {
            // Re-run the same query; preserve loaded pages on a pagination error.
            if (model.channels.isEmpty()) retry++ else model.loadMore()
          }
        )
        model.channels.isEmpty() -> Notice(
          Icons.search,
          "No channels found",
          "Try a different search or filter."
        )
      }
    },
  )
}

/** A compact dropdown filter for the browse screens. [onSelect] gets null for the
  * clear ("All …") option. The menu anchors to the trigger. Pass [modifier]
  * (e.g. `weight`) to sit in a row. */
@Composable
private fun Filter(
  label: String,
  options: List<Pair<String, String>>,
  selected: String?,
  modifier: Modifier,
  onSelect: (String?) -> Unit
) {
  // Tracks whether the menu is open; it closes on dismiss or on any choice.
  var open by remember { mutableStateOf(false) }
  Box(modifier) {
    // A 48dp-tall pill trigger; the menu anchors beneath it.
    Row(
      Modifier
        .heightIn(min = 48.dp)
        .glass(CircleShape)
        .pressable(label = "Choose a filter") { open = true }
        .padding(start = 16.dp, end = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      // Shows the selected option's name. If the selected id is not among the options, as before
      // facets load, it falls back to the label.
      Text(
        options.firstOrNull { it.first == selected }?.second ?: label,
        color = Color.White,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f, fill = false)
      )
      Icon(Icons.down, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
    }
    // Long option lists scroll within a 420dp-tall menu.
    DropdownMenu(
      expanded = open,
      onDismissRequest = { open = false },
      containerColor = Theme.surface,
      modifier = Modifier.heightIn(max = 420.dp)
    ) {
      // A null-id entry named after the label comes first, so picking it clears the filter through
      // onSelect(null).
      for ((id, name) in listOf<Pair<String?, String>>(null to label) + options) {
        DropdownMenuItem(
          text = { Text(name, color = Color.White) },
          onClick = {
            open = false
            onSelect(id)
          },
          // Mark the current selection with a trailing check.
          trailingIcon = {
            if (id == selected) {
              // Only one entry gets the check, because ids are compared with the current
              // selection; the "All" entry is checked when nothing is selected.
              Icon(
                Icons.check,
                contentDescription = "Selected",
                modifier = Modifier.size(18.dp),
                tint = Theme.accent
              )
            }
          }
        )
      }
    }
  }
}

/** A saved-channels shelf: the shared grid plus an optional Clear action that shows
  * once it has entries. */
@Composable
fun SavedView(
  title: String,
  icon: ImageVector,
  channels: List<Channel>,
  hint: String,
  player: PlayerModel,
  library: Library,
  onClear: (() -> Unit)? = null
) {
  // No onReached is passed, so the grid's no-op default applies and nothing is paged.
  ChannelGrid(
    channels = channels,
    player = player,
    library = library,
    header = {
      // A plain text heading; the optional Clear action trails it.
      Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // weight(1f) lets the title take the free width and pushes Clear to the row's end.
        Text(
          title,
          color = Color.White,
          fontSize = 30.sp,
          fontWeight = FontWeight.Bold,
          lineHeight = 36.sp,
          modifier = Modifier.weight(1f).semantics { heading() }
        )
        // Clear appears only when a callback is supplied and there is at least one channel.
        if (onClear != null && channels.isNotEmpty()) {
          TextButton(onClear) { Text("Clear") }
        }
      }
    },
    footer = {
      if (channels.isEmpty()) {
        // With no channels, the footer explains the empty shelf using the caller's icon and hint.
        Notice(icon, "Nothing here yet", hint)
      }
    },
  )
}
