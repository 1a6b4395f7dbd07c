/*
 * Shows a swipeable carousel of sports fixtures in Compose. EventBanner owns the PagerState and
 * shares it with AutoAdvance for timed paging, with move for the arrow buttons, and with PageDots
 * for the position indicator, while EventCard draws each page. prefersStillContent is read once
 * per composition, and its flag both stops auto-advance and turns arrow moves into instant jumps.
 * The current time comes in as `now` instead of being read here, so each card's status wording
 * only changes when the caller supplies a new instant.
 */
package store.dotaistudio.tv

import android.content.Context
import android.provider.Settings
import android.text.format.DateUtils
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * True when motion should be avoided: system animations are switched off, or
 * touch exploration (a screen reader) is active. Follows touch exploration changes.
 */
@Composable
fun prefersStillContent(): Boolean {
    val context = LocalContext.current
    // getSystemService may return null, so every use below goes through a safe call and a missing
    // manager counts as touch exploration being off.
    val manager: AccessibilityManager? = remember { context.getSystemService(AccessibilityManager::class.java) }
    // Read only on first composition, so a later change to the animation scale is not seen until
    // this leaves composition; a missing setting defaults to 1, meaning animations are on.
    val animationsOff = remember {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
    }
    // Seeded from the current state so the first frame is already correct before the listener has
    // reported anything.
    var exploring by remember { mutableStateOf(manager?.isTouchExplorationEnabled == true) }
    // Keyed on the manager so a new instance gets its own listener, and onDispose unregisters it
    // so the callback does not outlive the composition.
    DisposableEffect(manager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { exploring = it }
        manager?.addTouchExplorationStateChangeListener(listener)
        TouchExplorationListenerRemover(manager, listener)
    }
    return animationsOff || exploring
}

/**
 * Moves the pager to the next page (wrapping) after [seconds], as long as there
 * are at least two pages, motion is allowed and the user isn't dragging.
 */
@Composable
fun AutoAdvance(pager: PagerState, count: Int, seconds: Int, still: Boolean) {
    val dragged by pager.interactionSource.collectIsDraggedAsState()
    // Any change to these keys cancels the pending delay and restarts it, so every settle, drag
    // start or end, or preference change resets the timer. For example, a manual swipe 4 seconds
    // in starts a fresh full wait on the new page.
    LaunchedEffect(pager.settledPage, dragged, still, count) {
        if (count < 2 || still || dragged) return@LaunchedEffect
        // With the banner's value of 7 this waits 7000 ms.
        delay(seconds * 1000L)
        // Uses settledPage so a half-finished scroll is never the base, and wraps at the end: with
        // 3 pages and page 2 settled, (2 + 1) % 3 gives 0.
        pager.animateScrollToPage((pager.settledPage + 1) % count, animationSpec = tween(500))
    }
}

/** Position indicator; the current page is a wider, brighter pill. Hidden from screen readers. */
@Composable
fun PageDots(current: Int, count: Int, modifier: Modifier = Modifier) {
    // The empty block removes the dots from the accessibility tree entirely.
    Row(
        modifier = modifier.clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With current 1 and count 3 the pills are 8, 22 and 8 dp wide.
        for (index in 0 until count) {
            Box(
                Modifier
                    .size(if (index == current) 22.dp else 8.dp, 6.dp)
                    .background(Color.White.copy(alpha = if (index == current) 0.95f else 0.35f), CircleShape),
            )
        }
    }
}

/**
 * A carousel of fixtures. Swipe (touch) or use the arrows (D-pad / mouse) to move
 * between them. With a single fixture the arrows and dots are omitted and the page
 * is a static card.
 */
@Composable
fun EventBanner(
    fixtures: List<Fixture>,
    now: Instant,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onSports: () -> Unit,
) {
    // pageCount is a lambda that the pager reads when it needs the count, so a changed list size
    // is picked up without recreating the state.
    val pager = rememberPagerState(pageCount = { fixtures.size })
    val scope = rememberCoroutineScope()
    // Computed once here and passed to both AutoAdvance and move, so timed and manual paging
    // follow the same preference.
    val still = prefersStillContent()
    val links = LocalUriHandler.current
    val shape = RoundedCornerShape(28.dp)

    AutoAdvance(pager, fixtures.size, 7, still)

    Column(
        modifier = modifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Top Events",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f).semantics { heading() },
            )
            // Arrows are only shown when there is somewhere else to go; one fixture leaves just
            // the heading.
            if (fixtures.size > 1) {
                IconAction(Icons.left, "Previous event") {
                    move(fixtures, pager, scope, still, -1)
                }
                IconAction(Icons.right, "Next event") {
                    move(fixtures, pager, scope, still, +1)
                }
            }
        }
        // Keys pages by fixture id so a page's state follows its fixture when the list is
        // reordered. getOrNull covers the pager briefly asking for an index the list no longer
        // has; that page then keys by its index and draws nothing.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxWidth().clip(shape).border(1.dp, Color.White.copy(alpha = 0.12f), shape),
            key = { fixtures.getOrNull(it)?.id ?: it },
        ) { page ->
            fixtures.getOrNull(page)?.let { fixture ->
                EventCard(fixture, now, compact, onSports)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // currentPage changes partway through a swipe, so the highlighted dot moves before the
            // page has settled, unlike AutoAdvance, which waits for settledPage.
            if (fixtures.size > 1) PageDots(pager.currentPage, fixtures.size)
            Spacer(Modifier.weight(1f))
            Text(
                text = "Fixtures: TheSportsDB",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .pressable(label = "Open website") {
                        // Anything thrown by openUri, such as when no app can handle the link, is
                        // caught, so the tap does nothing instead of crashing.
                        runCatching { links.openUri("https://www.thesportsdb.com") }
                    }
                    .padding(horizontal = 4.dp, vertical = 14.dp),
            )
        }
    }
}

/**
 * Step [offset] pages from where the pager is *now*, wrapping within the current
 * count so a stale end-of-list target can never throw. No-op with nothing to show.
 */
private fun move(
    fixtures: List<Fixture>,
    pager: PagerState,
    scope: CoroutineScope,
    still: Boolean,
    offset: Int,
) {
    // Returning here keeps the modulo below from dividing by zero.
    if (fixtures.isEmpty()) return
    // Adding the size and taking the modulo a second time keeps negative sums in range: page 0,
    // offset -1 and 4 fixtures give -1 % 4 = -1, then (-1 + 4) % 4 = 3. A currentPage left over
    // from a longer list is also wrapped back into range.
    val target = ((pager.currentPage + offset) % fixtures.size + fixtures.size) % fixtures.size
    // The scroll calls suspend, so they run in the composition's scope and are cancelled if the
    // banner leaves composition.
    scope.launch {
        if (still) pager.scrollToPage(target) else pager.animateScrollToPage(target, animationSpec = tween(500))
    }
}

@Composable
private fun EventCard(fixture: Fixture, now: Instant, compact: Boolean, onSports: () -> Unit) {
    val context = LocalContext.current
    val cricket = fixture.sport == Sport.CRICKET
    // Once the fixture has started, the status tag is drawn highlighted.
    val started = now >= fixture.start
    // Three cases follow. Before start the prefix reads "Starts ". Between start and expectedEnd
    // it reads "Live ". After expectedEnd it falls back to "Scheduled start ", so a 18:00–20:00
    // fixture viewed at 21:00 shows "Scheduled start" plus the date.
    val dateLabel = when {
        now < fixture.start -> "Starts "
        now < fixture.expectedEnd -> "Live "
        else -> "Scheduled start "
    }
    // The float constructor takes red, green and blue from 0 to 1 with full opacity, giving the
    // cricket pages a green-to-navy diagonal and all other sports a violet one.
    val gradient = if (cricket) {
        listOf(Color(0.02f, 0.45f, 0.36f), Color(0.03f, 0.14f, 0.22f))
    } else {
        listOf(Color(0.3f, 0.22f, 0.75f), Color(0.1f, 0.06f, 0.24f))
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 310.dp else 330.dp)
            .background(Brush.linearGradient(gradient)),
    ) {
        // Decorative ball, ignored by screen readers.
        Text(
            text = if (cricket) "🏏" else "⚽",
            fontSize = if (compact) 120.sp else 180.sp,
            modifier = Modifier.align(Alignment.BottomEnd).alpha(0.10f).clearAndSetSemantics { },
        )
        // Uses the same minimum height as the enclosing Box, so the centred arrangement spreads
        // the content over the whole card instead of packing it at the top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (compact) 310.dp else 330.dp)
                .padding(if (compact) 18.dp else 26.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Tag(if (cricket) "CRICKET" else "FOOTBALL")
                Tag(fixture.label(now), highlighted = started)
            }
            Text(
                text = fixture.league,
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 30.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // fill = false lets a short name take less than half the row, and Team caps each
                // side at 220 dp so long names wrap rather than push VS off-centre.
                Team(fixture.homeName, compact, Modifier.weight(1f, fill = false))
                Text(
                    text = "VS",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = if (compact) 18.sp else 26.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(top = if (compact) 14.dp else 20.dp),
                )
                Team(fixture.awayName, compact, Modifier.weight(1f, fill = false))
            }
            // Start time and channel listings, each line led by an icon.
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.calendar, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                    Text(
                        text = dateLabel + startText(context, fixture.start),
                        color = Color.White,
                        fontSize = if (compact) 15.sp else 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.tv, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.85f))
                    // minLines and maxLines are both 2, so the card keeps the same height whether
                    // the listings take one line or many, and pages don't jump in size while
                    // swiping.
                    Text(
                        text = channelText(fixture),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        minLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The 48 dp minimum keeps a usable touch target. Clipping comes before the background
            // so the white fill is drawn inside the circle.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .pressable(onClick = onSports)
                    .padding(horizontal = 18.dp, vertical = 9.dp),
            ) {
                Icon(Icons.tv, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Black)
                Text("Sports Channels", color = Color.Black, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
private fun Team(name: String, compact: Boolean, modifier: Modifier) {
    Column(
        modifier = modifier.widthIn(max = 220.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The initials avatar is hidden from screen readers because the full name is read from the
        // text below it.
        Box(
            modifier = Modifier
                .size(if (compact) 52.dp else 70.dp)
                .background(Color.White.copy(alpha = 0.14f), CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape)
                .clearAndSetSemantics { },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = initials(name),
                color = Color.White,
                fontSize = if (compact) 18.sp else 24.sp,
                fontWeight = FontWeight.Black,
            )
        }
        Text(
            text = name,
            color = Color.White,
            fontSize = if (compact) 15.sp else 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * DateUtils formats the instant in the device's locale and time zone, including the abbreviated
 * weekday and month, the year and the time.
 */
private fun startText(context: Context, start: Instant): String =
    DateUtils.formatDateTime(
        context, start.toEpochMilli(),
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or
            DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH,
    )

/**
 * A null list and an empty list read differently: null gives the checking message and empty gives
 * the not-listed message; otherwise the channels are joined with commas.
 */
private fun channelText(fixture: Fixture): String {
    val listings = fixture.listings ?: return "Checking channel listings…"
    if (listings.isEmpty()) return "Channel not listed yet"
    return listings.joinToString(", ") { listing ->
        val name = listing.channel
        // A null or empty country leaves just the channel name. Otherwise the country is added in
        // brackets, so channel A with country B and a second channel with no country give "A (B),
        // C".
        if (listing.country.isNullOrEmpty()) name else "$name (${listing.country})"
    }
}
