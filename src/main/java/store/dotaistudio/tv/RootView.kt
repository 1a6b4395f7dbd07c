/*
 * Builds the app's top-level screen: a themed root that shows either a persistent sidebar or a
 * modal drawer, depending on the available width, with one detail pane moved between the two
 * layouts. Root holds the navigation state (destination, search text, drawer state and Home scroll
 * state) and passes it down. Sidebar reports each choice through select, the one place that
 * changes section, clears search and closes the drawer. The detail pane shows search results
 * whenever the trimmed search text is non-empty, and otherwise the view for the current
 * destination. Player overlays are composed last in the outer Box, so they draw above the shell.
 */
package store.dotaistudio.tv

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Top-level shell.
 *
 * - Narrow screens: the sidebar lives in a modal navigation drawer over the detail.
 * - Wide screens (>= 840 dp): a persistent sidebar next to the detail.
 * - The mini player docks over whatever the user is browsing.
 * - An expanded player covers the whole screen.
 */
@Composable
fun RootView(app: DotStudioTvApp) {
    // Maps the shared Theme colours onto a dark Material scheme, so every Material component below
    // Root picks up the accent, surface and background colours.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Theme.accent,
            onPrimary = Color.White,
            secondary = Theme.accentAlt,
            background = Theme.background,
            onBackground = Color.White,
            surface = Theme.surface,
            onSurface = Color.White,
        ),
    ) {
        Root(app)
    }
}

@Composable
private fun Root(app: DotStudioTvApp) {
    // These locals are read again on every recomposition. The remembered values below survive
    // recomposition, and the layout switch at 840 dp does not reset them because they live above
    // the branch.
    val player = app.player
    val library = app.library
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Hoisted here, outside key(destination), so Home keeps its scroll position when the user
    // leaves it and comes back. The other views get fresh state on each visit.
    val homeListState = rememberLazyListState()
    var destination by remember { mutableStateOf<Destination>(Destination.Home) }
    var searchText by remember { mutableStateOf("") }

    // Switches the section, clears the search and closes the drawer.
    fun select(value: Destination) {
        destination = value
        searchText = ""
        // The close runs in a coroutine because DrawerState.close suspends while it animates. It
        // is also called in the wide layout, where the drawer is never shown.
        scope.launch { drawerState.close() }
    }

    // While the player is full screen, the shell underneath is hidden from accessibility services.
    val isPlayerFullScreen = player.channel != null && player.isExpanded

    // The detail pane, shared by the wide and the drawer layout; movable so its state survives a switch between them.
    val detailPane = remember {
        // The two parameters are the composable's inputs. wide hides the menu button, and modifier
        // carries the sizing of whichever layout hosts it. Because the lambda is remembered once,
        // moving it keeps the search field and the current view's state when the width crosses 840
        // dp.
        movableContentOf<Boolean, Modifier> { wide, modifier ->
            Column(
                modifier = modifier.windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The top bar: a menu button only in the drawer layout, then the search field,
                // which takes all remaining width through weight(1f).
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (!wide) {
                        IconAction(Icons.list, "Open menu", onClick = { scope.launch { drawerState.open() } })
                    }
                    SearchField(
                        text = searchText,
                        modifier = Modifier.weight(1f),
                        onChange = { searchText = it },
                    )
                }

                // weight(1f) gives the content every pixel the top bar leaves, so views that
                // scroll get a bounded height.
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    // Trimming means text made only of spaces shows the current section rather
                    // than a search, for example "   " gives an empty query.
                    val query = searchText.trim()
                    if (query.isNotEmpty()) {
                        BrowseView(
                            title = "Search",
                            base = ChannelQuery(search = query),
                            store = app.store,
                            player = player,
                            library = library,
                        )
                    } else {
                        // key(destination) throws away the previous view's remembered state when
                        // the section changes. Picking Category A and then Category B therefore
                        // starts B from a fresh BrowseView rather than reusing A's scroll and
                        // paging.
                        key(destination) {
                            when (val current = destination) {
                                // Home can navigate on its own, for example to a category, by
                                // going through select. That keeps search and drawer handling the
                                // same as a sidebar tap.
                                Destination.Home -> HomeView(app.store, app.fixtures, library, player, homeListState) { select(it) }
                                Destination.Browse -> BrowseView("All Channels", ChannelQuery(), app.store, player, library)
                                Destination.Favorites -> SavedView("Favorites", Icons.heartOutline, library.favorites, "Tap the heart on any channel to keep it here.", player, library)
                                // Only Recents receives a trailing clear action, which empties the
                                // recents list held by library.
                                Destination.Recents -> SavedView("Recently Watched", Icons.clock, library.recents, "Channels you watch show up here.", player, library) { library.clearRecents() }
                                is Destination.Category -> BrowseView(current.facet.name, ChannelQuery(category = current.facet.id), app.store, player, library)
                                is Destination.Country -> BrowseView(current.facet.name, ChannelQuery(country = current.facet.code), app.store, player, library)
                            }
                        }
                    }
                }
            }
        }
    }

    // Back closes the drawer, then clears the search, then returns to Home.
    BackHandler(enabled = destination != Destination.Home) { destination = Destination.Home }
    // A BackHandler declared later takes priority over earlier enabled ones. The declaration
    // order, Home then search then drawer, is what makes the drawer close first and Home the last
    // step; reordering these lines would change that order.
    BackHandler(enabled = searchText.isNotEmpty()) { searchText = "" }
    BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

    // backdrop is applied to the outer Box, so it stays behind both the shell and the player
    // overlays.
    Box(
        modifier = Modifier.fillMaxSize().backdrop(),
        contentAlignment = Alignment.TopStart,
    ) {
        // BoxWithConstraints supplies maxWidth for the layout choice below. The semantics switch
        // here hides only the shell and leaves the player overlays announced.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().then(if (isPlayerFullScreen) Modifier.clearAndSetSemantics {} else Modifier),
        ) {
            // For example, at 900 dp wide the sidebar takes 270 dp and the detail pane gets the
            // remaining 630 dp. At 839 dp the drawer layout is used instead.
            if (maxWidth >= 840.dp) {
                Row(
                    modifier = Modifier.fillMaxSize().windowInsetsPadding(
                        WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal),
                    ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The faint white background sets the sidebar apart from the detail. In the
                    // drawer layout the sheet's container colour plays that role.
                    Sidebar(
                        store = app.store,
                        selection = destination,
                        onSelect = { select(it) },
                        modifier = Modifier.width(270.dp).fillMaxHeight().background(Color.White.copy(alpha = 0.04f)),
                    )
                    // The Row has already applied the top and horizontal insets. Since
                    // windowInsetsPadding consumes what it applies, the detail pane's own inset
                    // padding adds nothing here but still pads in the drawer layout.
                    detailPane(true, Modifier.weight(1f).fillMaxHeight())
                }
            } else {
                // Swipe gestures are turned off under the full-screen player, so a swipe on the
                // player cannot pull the drawer open behind it.
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    gesturesEnabled = !isPlayerFullScreen,
                    drawerContent = {
                        ModalDrawerSheet(
                            drawerContainerColor = Theme.surface,
                            modifier = Modifier.width(300.dp),
                        ) {
                            Sidebar(
                                store = app.store,
                                selection = destination,
                                onSelect = { select(it) },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    },
                ) {
                    // The drawer layout passes wide = false, which adds the menu button that opens
                    // the drawer.
                    detailPane(false, Modifier.fillMaxSize())
                }
            }
        }

        // Player overlays: full screen when expanded, otherwise a mini player docked at the bottom.
        if (isPlayerFullScreen) {
            // Each branch creates its own Entrance. Switching between mini and full screen
            // therefore plays the entrance animation again for the new overlay, and nothing is
            // drawn while player.channel is null.
            Entrance(modifier = Modifier.fillMaxSize()) { PlayerScreen(player, library) }
        } else if (player.channel != null) {
            // Only the bottom and horizontal insets are applied, because the detail pane does not
            // pad the bottom edge. This keeps the mini player clear of the navigation bar.
            Entrance(
                modifier = Modifier.align(Alignment.BottomCenter)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                    .padding(16.dp),
            ) { MiniPlayer(player) }
        }
    }
}

/** Slides the content up from below and fades it in once, on first composition. */
@Composable
private fun Entrance(modifier: Modifier, content: @Composable () -> Unit) {
    // Starting at false with target true makes AnimatedVisibility animate in on the first frame.
    // Because the state is remembered, later recompositions do not replay the animation.
    val state = remember { MutableTransitionState(false).apply { targetState = true } }
    // The slide starts a third of the content's height below its final place. A 120 px mini
    // player, for example, begins 40 px lower while it fades in.
    AnimatedVisibility(
        visibleState = state,
        modifier = modifier,
        enter = slideInVertically { it / 3 } + fadeIn(),
    ) { content() }
}

@Composable
private fun SearchField(
    text: String,
    modifier: Modifier,
    onChange: (String) -> Unit,
) {
    // Read here, at composition time, so the IME search action can drop focus from the field.
    // Results already update on every keystroke, so there is nothing to submit.
    val focusManager = LocalFocusManager.current
    BasicTextField(
        value = text,
        onValueChange = onChange,
        modifier = modifier.semantics { contentDescription = "Search channels" },
        textStyle = TextStyle(color = Color.White, fontSize = 16.sp),
        cursorBrush = SolidColor(Theme.accent),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.heightIn(min = 48.dp)
                    .glass(RoundedCornerShape(50))
                    .padding(start = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the field's own semantics already
                // say "Search channels".
                Icon(Icons.search, null, Modifier.size(20.dp), tint = Color.White.copy(alpha = 0.6f))
                // The placeholder and the real text share this Box, so the hint sits exactly where
                // typed text will start. The placeholder is hidden from accessibility to avoid
                // announcing the label twice.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                    if (text.isEmpty()) {
                        Text(
                            "Search channels",
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 16.sp,
                            maxLines = 1,
                            modifier = Modifier.clearAndSetSemantics {},
                        )
                    }
                    inner()
                }
                if (text.isNotEmpty()) {
                    // The clear button goes through onChange, so Root's searchText becomes empty
                    // and the detail pane falls back to the current section.
                    IconAction(Icons.close, "Clear search", onClick = { onChange("") })
                }
            }
        },
    )
}

// ── Sidebar ────────────────────────────────────────────────────────

@Composable
private fun Sidebar(
    store: CatalogStore,
    selection: Destination,
    modifier: Modifier,
    onSelect: (Destination) -> Unit,
) {
    @Composable
    fun SidebarCategory(category: CategoryFacet) {
        // The row is highlighted when a Category destination built from this facet equals the
        // current selection, so the highlight depends on Destination's equality.
        val item = Destination.Category(category)
        SidebarRow(
            category.name,
            item == selection,
            Icons.tv,
            count = category.count,
        ) { onSelect(item) }
    }

    @Composable
    fun SidebarCountry(country: CountryFacet) {
        // Countries without a flag fall back to a white flag emoji, so every country row has a
        // leading glyph.
        val item = Destination.Country(country)
        SidebarRow(
            country.name,
            item == selection,
            flag = country.flag ?: "🏳️",
            count = country.count,
        ) { onSelect(item) }
    }

    // Until facets are loaded (null), only the fixed rows are listed. The facet sections appear
    // once the store provides them.
    val facets = store.facets
    val allCategories = facets?.categories.orEmpty()
    val allCountries = facets?.countries.orEmpty()
    // The 150 dp of bottom padding lets the last rows scroll well above the bottom edge, where the
    // mini player docks.
    LazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 16.dp, bottom = 150.dp),
    ) {
        item { SidebarHeader("IPTVX") }
        item { SidebarRow("Home", selection == Destination.Home, Icons.home) { onSelect(Destination.Home) } }
        item { SidebarRow("All Channels", selection == Destination.Browse, Icons.grid) { onSelect(Destination.Browse) } }
        item { SidebarRow("Favorites", selection == Destination.Favorites, Icons.heartOutline) { onSelect(Destination.Favorites) } }
        item { SidebarRow("Recently Watched", selection == Destination.Recents, Icons.clock) { onSelect(Destination.Recents) } }

        if (facets != null) {
            item { SidebarHeader("Popular") }
            // Walking Priority's codes keeps Priority's order and drops codes that have no facet.
            // If Priority lists two codes but only the second exists, for example, only that one
            // row appears.
            items(Priority.countries.mapNotNull { code -> allCountries.firstOrNull { it.code == code } }) { country ->
                SidebarCountry(country)
            }
            items(Priority.categories.mapNotNull { id -> allCategories.firstOrNull { it.id == id } }) { category ->
                SidebarCategory(category)
            }

            item { SidebarHeader("More Categories") }
            // Categories already shown under Popular are left out, as is the category with id
            // "xxx". A Priority category still appears under Popular even if its id is "xxx".
            items(allCategories.filter { it.id != "xxx" && it.id !in Priority.categories }) { category ->
                SidebarCategory(category)
            }
            item { SidebarHeader("More Countries") }
            // Countries in Priority are left out here, so no country appears twice in the list.
            items(allCountries.filter { it.code !in Priority.countries }) { country ->
                SidebarCountry(country)
            }
        }
    }
}

@Composable
fun SidebarHeader(text: String) {
    // Marked as a heading, so accessibility users can jump between the sidebar's sections.
    Text(
        text,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color.White.copy(alpha = 0.6f),
        modifier = Modifier.padding(start = 12.dp, top = 20.dp, bottom = 6.dp).semantics { heading() },
    )
}

@Composable
private fun SidebarRow(
    text: String,
    isSelected: Boolean,
    icon: ImageVector? = null,
    flag: String? = null,
    count: Int? = null,
    onClick: () -> Unit,
) {
    // Clip comes before background, so the selection tint follows the rounded corners. pressable
    // comes before the padding, so the padded edges lie inside its bounds.
    Row(
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (isSelected) Theme.accent.copy(alpha = 0.22f) else Color.Transparent)
            .semantics { selected = isSelected }
            .pressable(onClick = onClick)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A flag wins over an icon when both are given. With neither, the label starts the row
        // without a leading item.
        when {
            flag != null -> Text(flag, fontSize = 18.sp)
            icon != null -> Icon(icon, null, Modifier.size(20.dp), tint = if (isSelected) Theme.accent else Color.White)
        }
        Text(
            text,
            color = Color.White,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Only facet rows pass a count. The fixed navigation rows show no trailing number.
        if (count != null) {
            Text(countText(count), color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
        }
    }
}
