/*
 * Plays one channel at a time by turning its streams into a queue of attempts and falling back
 * through them. open builds the queue, with a direct then a proxy route for each http(s) stream,
 * and calls startNext. startNext resets the observable state, loads the head attempt and starts
 * watch. watch polls the player every 400 ms, mirrors it into Compose state through refresh, and
 * moves to the next attempt on an unrecoverable error or after 25 seconds without progress. A
 * forwarding player gives the media session next/previous commands that step through the lineup.
 */
package store.dotaistudio.tv

import android.content.ComponentName
import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

import java.util.Locale

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(UnstableApi::class)
class PlayerModel(private val context: Context, private val scope: CoroutineScope) {

    /**
     * One stream reached through one route; url is the URI actually loaded, which for the proxy
     * route differs from stream.url.
     */
    private class Attempt(val stream: StreamInfo, val route: Route, val url: String)

    /**
     * Passing true makes ExoPlayer manage audio focus itself; it also pauses when audio becomes
     * noisy and holds a network wake lock while playing.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            true, // handle audio focus
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()

    /**
     * Non-null once connectSession has run, so the session connection is built only once per
     * open/close cycle; close releases it.
     */
    private var controller: ListenableFuture<MediaController>? = null

    // The player the media session drives: it advertises next/previous commands
    // and maps them to stepping through the lineup instead of the timeline.
    val sessionPlayer: Player = object : ForwardingSimpleBasePlayer(player) {
        // Adds the two seek commands to whatever the wrapped player reports, so session clients
        // offer next/previous even when the timeline holds a single item.
        override fun getState(): SimpleBasePlayer.State {
            val state = super.getState()
            val available = state.availableCommands
                .buildUpon()
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .build()
            return state.buildUpon().setAvailableCommands(available).build()
        }

        override fun handleSeek(
            mediaItemIndex: Int,
            positionMs: Long,
            seekCommand: Int,
        ): ListenableFuture<*> {
            // Next maps to +1 and previous to -1; every other seek command goes unchanged to the
            // wrapped player.
            val direction = when (seekCommand) {
                Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> 1
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> -1
                else -> return super.handleSeek(mediaItemIndex, positionMs, seekCommand)
            }
            // The step runs later in scope and an already-completed future is returned, so the
            // session treats the command as done at once.
            scope.launch { step(direction) }
            return Futures.immediateVoidFuture()
        }
    }

    // Observable state
    var channel by mutableStateOf<Channel?>(null)
        private set
    var phase by mutableStateOf(Phase.IDLE)
        private set
    var route by mutableStateOf(Route.DIRECT)
        private set
    var currentStream by mutableStateOf<StreamInfo?>(null)
        private set
    var videoWidth by mutableStateOf(0); private set
    var videoHeight by mutableStateOf(0); private set
    var isLive by mutableStateOf(true); private set
    var currentTime by mutableStateOf(0.0); private set // seconds
    var duration by mutableStateOf<Double?>(null); private set // seconds
    /**
     * Default position of the current window in seconds, where seekToDefaultPosition lands;
     * isAtLiveEdge compares against it.
     */
    private var livePosition by mutableStateOf(0.0) // seconds
    var lineup by mutableStateOf<List<Channel>>(emptyList()); private set
    var subtitles by mutableStateOf<List<TrackChoice>>(emptyList()); private set
    var audioTracks by mutableStateOf<List<TrackChoice>>(emptyList()); private set
    var volume by mutableFloatStateOf(1f); private set // 0f…1f
    /**
     * A mute leaves volume untouched, so unmuting restores the previous level.
     */
    var isMuted by mutableStateOf(false); private set // tracked apart from volume so unmuting restores it
    var quality by mutableStateOf(Quality.AUTO); private set
    var isExpanded by mutableStateOf(false)
    var inPip by mutableStateOf(false) // picture-in-picture mode

    /** Seeking needs a known duration; live streams also need a window longer than 30 seconds. */
    val canSeek: Boolean
        get() {
            // Examples: a live stream with a 120 s window can seek, one with 20 s cannot; a
            // non-live stream can seek whenever its duration is known.
            val d = duration ?: return false
            return !isLive || d > 30.0
        }

    /**
     * With a 10 s tolerance, for a livePosition of 100 s a currentTime of 92 counts as live and 89
     * does not.
     */
    val isAtLiveEdge: Boolean get() = isLive && currentTime >= livePosition - 10.0

    /** Index of the playing channel in the lineup, or -1 with none; "Try another source" steps it. */
    val sourceIndex: Int get() = lineup.indexOfFirst { it.id == channel?.id }

    /** Called after a channel has been opened. */
    var onOpen: ((Channel) -> Unit)? = null

    /**
     * Remaining attempts for the current channel, taken from the front by startNext and replaced
     * whole on every open.
     */
    private var queue = ArrayDeque<Attempt>()
    /**
     * The running watch loop; it is cancelled before each new attempt and on close so only one
     * loop polls at a time.
     */
    private var monitor: Job? = null
    /**
     * Reused by refresh on every poll instead of allocating a new window.
     */
    private val window = Timeline.Window()

    fun updateVolume(value: Float) {
        // Stored even while muted; applyVolume decides what reaches the player.
        volume = value.coerceIn(0f, 1f)
        applyVolume()
    }

    fun toggleMute() {
        isMuted = !isMuted
        applyVolume()
    }

    private fun applyVolume() {
        player.volume = if (isMuted) 0f else volume
    }

    fun updateQuality(value: Quality) {
        quality = value
        applyQuality()
    }

    /** Steps through the lineup, wrapping at both ends. */
    fun step(offset: Int) {
        // Kotlin mod keeps the index non-negative: with 5 channels at index 0, offset -1 gives 4,
        // the last channel. Nothing happens with fewer than two channels or when the current
        // channel is missing, as after close.
        val i = lineup.indexOfFirst { it.id == channel?.id }
        if (lineup.size < 2 || i < 0) return
        open(lineup[(i + offset).mod(lineup.size)])
    }

    /**
     * A null choice turns text tracks off.
     */
    fun selectSubtitle(choice: TrackChoice?) = select(C.TRACK_TYPE_TEXT, choice)

    fun selectAudio(choice: TrackChoice) = select(C.TRACK_TYPE_AUDIO, choice)

    fun open(channel: Channel, lineup: List<Channel>? = null, preferring: StreamInfo? = null) {
        lineup?.let { this.lineup = it }
        // If the channel is not in the lineup, the lineup shrinks to that channel alone so step
        // can still find an index.
        if (this.lineup.none { it.id == channel.id }) this.lineup = listOf(channel)
        this.channel = channel

        val ordered = channel.streams.toMutableList()
        // The preferred stream moves to the front only if it equals one of channel.streams;
        // otherwise the order is left as is.
        if (preferring != null && ordered.remove(preferring)) ordered.add(0, preferring)
        // A channel whose streams are all non-http yields an empty queue, so startNext goes
        // straight to FAILED.
        queue = ArrayDeque(ordered.flatMap { attempts(it, channel) })
        connectSession()
        startNext()
        // Fires even when every attempt was skipped and the phase is already FAILED.
        onOpen?.invoke(channel)
    }

    /** Opens the lineup's channel at [index]; an index outside the lineup does nothing. */
    fun switchSource(index: Int) {
        lineup.getOrNull(index)?.let { open(it) }
    }

    /** Leaves the full-screen player for the mini player; playback goes on. */
    fun minimize() {
        isExpanded = false
    }

    fun retry() {
        // Rebuilds the full queue with the last tried stream first, so both of its routes are
        // tried again.
        val c = channel ?: return
        open(c, preferring = currentStream)
    }

    fun close() {
        // The monitor is cancelled first so a pending poll cannot call startNext after the queue
        // is cleared.
        monitor?.cancel()
        queue.clear()
        player.stop()
        player.clearMediaItems()
        controller?.let { MediaController.releaseFuture(it) }
        controller = null
        channel = null
        currentStream = null
        lineup = emptyList()
        isExpanded = false
        phase = Phase.IDLE
    }

    fun togglePlay() {
        when {
            // FAILED restarts the whole channel, and ENDED restarts from the default position.
            // BUFFERING is set straight away and the next refresh replaces it.
            phase == Phase.FAILED -> retry()
            player.playbackState == Player.STATE_ENDED -> {
                player.seekToDefaultPosition()
                player.play()
                phase = Phase.BUFFERING
            }
            player.playWhenReady -> {
                player.pause()
                phase = Phase.PAUSED
            }
            else -> {
                player.play()
                phase = Phase.BUFFERING
            }
        }
    }

    fun seek(seconds: Double) {
        // Ignored while the duration is unknown. Example: with a 600 s duration, seek(650) clamps
        // to 600 and calls seekTo(600000). currentTime is set at once so the UI does not jump back
        // before the next poll.
        val d = duration ?: return
        currentTime = seconds.coerceIn(0.0, d)
        player.seekTo((currentTime * 1000).toLong())
    }

    fun skip(seconds: Double) {
        // Does nothing when canSeek is false, for example on a live window of 30 s or less.
        if (canSeek) seek(currentTime + seconds)
    }

    fun goLive() {
        player.seekToDefaultPosition()
        player.play()
    }

    private fun attempts(stream: StreamInfo, channel: Channel): List<Attempt> {
        // Only http(s) streams are tried; the direct route comes before the proxy.
        if (schemeOf(stream.url) !in listOf("http", "https")) return emptyList()
        // directUrl may return null, and listOfNotNull then leaves only the proxy attempt.
        return listOfNotNull(
            channel.directUrl(stream)?.let { Attempt(stream, Route.DIRECT, it) },
            Attempt(stream, Route.PROXY, CatalogApi.proxyUrl(stream)),
        )
    }

    private fun startNext() {
        // The old loop is cancelled and the player cleared before loading, and the fields are
        // reset so the UI shows nothing from the previous attempt.
        monitor?.cancel()
        player.stop()
        player.clearMediaItems()
        videoWidth = 0; videoHeight = 0; currentTime = 0.0; isLive = true; duration = null
        livePosition = 0.0; subtitles = emptyList(); audioTracks = emptyList()

        val next = queue.removeFirstOrNull()
        // With an empty queue, playback stays stopped and no monitor runs until open or retry.
        if (next == null) {
            phase = Phase.FAILED
            return
        }
        route = next.route
        currentStream = next.stream
        phase = Phase.LOADING

        // The artist falls back to the country name, then to a fixed label.
        val item = MediaItem.Builder()
            .setUri(next.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(channel?.name)
                    .setArtist(channel?.countryName ?: "SAMPLECAST")
                    .build(),
            )
        // The check uses the stream's own URL, case-insensitively, so a match forces HLS whatever
        // next.url looks like.
        if (next.stream.url.lowercase().let { "m3u8" in it || "mpegurl" in it })
            item.setMimeType(MimeTypes.APPLICATION_M3U8)

        // Reset track overrides and re-enable text tracks.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
            .build()
        player.setMediaItem(item.build())
        // Volume and quality are applied again so the user's choices carry across every attempt.
        applyVolume()
        applyQuality()
        player.prepare()
        player.play()
        watch()
    }

    private fun applyQuality() {
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .apply {
                // AUTO removes the size cap; any other quality limits video to its width and
                // height.
                if (quality == Quality.AUTO) clearVideoSizeConstraints()
                else setMaxVideoSize(quality.width, quality.height)
            }
            .build()
    }

    private fun watch() {
        monitor = scope.launch {
            // lastPosition starts at -1 so the first tick spent playing counts as progress.
            var lastPosition = -1L
            var lastProgress = System.nanoTime()
            while (isActive) {
                delay(400)
                val error = player.playerError
                // Falling behind the live window is recovered on the same attempt by jumping to
                // the default position and re-preparing; any other error moves to the next
                // attempt.
                if (error?.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    player.seekToDefaultPosition()
                    player.prepare()
                } else if (error != null) {
                    startNext()
                    // startNext has already cancelled this job and started a new loop, so this one
                    // must stop here.
                    return@launch
                }

                refresh()
                val position = player.currentPosition
                val waiting = isWaiting()
                // Progress means playing with the position moved more than 50 ms since the last
                // recorded one; waiting also resets the timer, so a user pause never counts as a
                // stall.
                if (waiting || (player.isPlaying && abs(position - lastPosition) > 50)) {
                    lastPosition = position
                    lastProgress = System.nanoTime()
                } else if (System.nanoTime() - lastProgress > STALL_NANOS) {
                    startNext()
                    return@launch
                }
            }
        }
    }

    /**
     * Suppression reason 0 is none, so any nonzero reason counts as waiting.
     */
    private fun isWaiting(): Boolean =
        !player.playWhenReady ||
            player.playbackState == Player.STATE_ENDED ||
            player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE

    private fun refresh() {
        currentTime = player.currentPosition / 1000.0
        videoWidth = player.videoSize.width
        videoHeight = player.videoSize.height
        val total = player.duration
        // A stream with no known duration is treated as live.
        isLive = player.isCurrentMediaItemLive || total == C.TIME_UNSET
        // Duration is kept only when it is known, positive and seekable; otherwise canSeek is
        // false.
        duration = if (total != C.TIME_UNSET && total > 0 && player.isCurrentMediaItemSeekable)
            total / 1000.0
        else null
        val timeline = player.currentTimeline
        livePosition = if (timeline.isEmpty) 0.0
        else timeline.getWindow(player.currentMediaItemIndex, window)
            .defaultPositionMs / 1000.0
        subtitles = choices(C.TRACK_TYPE_TEXT)
        audioTracks = choices(C.TRACK_TYPE_AUDIO)

        // Order matters: waiting beats playing, and LOADING persists until a frame size is known.
        // An audio-only stream leaves it once it is playing.
        phase = when {
            isWaiting() -> Phase.PAUSED
            player.isPlaying -> Phase.PLAYING
            phase == Phase.LOADING && videoHeight == 0 -> Phase.LOADING
            else -> Phase.BUFFERING
        }
    }

    private fun choices(type: Int): List<TrackChoice> {
        val result = mutableListOf<TrackChoice>()
        for (group in player.currentTracks.groups) {
            if (group.type != type) continue
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                if (!group.isTrackSupported(index) || isPlaceholder(format)) continue
                // Name fallback is label, then the language's display name (empty becomes null),
                // then a number counting the kept tracks of this type, so the third kept unnamed
                // track is "Track 3".
                val name = format.label
                    ?: format.language?.let { tag ->
                        Locale.forLanguageTag(tag).displayLanguage.ifEmpty { null }
                    }
                    ?: "Track ${result.size + 1}"
                result += TrackChoice(group.mediaTrackGroup, index, name, group.isTrackSelected(index))
            }
        }
        return result
    }

    // Unlabelled CEA-608 caption tracks carry no usable information.
    private fun isPlaceholder(format: Format): Boolean =
        format.sampleMimeType == MimeTypes.APPLICATION_CEA608 && format.label == null && format.language == null

    private fun select(type: Int, choice: TrackChoice?) {
        // Only overrides of this type are cleared; a choice pins one track by group and index.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(type)
            .setTrackTypeDisabled(type, choice == null)
            .apply {
                choice?.let { setOverrideForType(TrackSelectionOverride(it.group, it.index)) }
            }
            .build()
        // The lists are read again right away so the selection flags update before the next poll.
        subtitles = choices(C.TRACK_TYPE_TEXT)
        audioTracks = choices(C.TRACK_TYPE_AUDIO)
    }

    private fun connectSession() {
        if (controller != null) return
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        controller = MediaController.Builder(context, token).buildAsync()
    }

    private companion object {
        /**
         * 25 seconds without progress before the next attempt.
         */
        const val STALL_NANOS = 25_000_000_000L
    }
}

/** Where playback stands, as the player screens show it. */
enum class Phase { IDLE, LOADING, BUFFERING, PLAYING, PAUSED, FAILED }

/** How a stream is reached: straight from its URL, or through the catalog's stream proxy. */
enum class Route { DIRECT, PROXY }

/** The video size cap the settings menu offers; AUTO sets none. */
enum class Quality(val label: String, val width: Int, val height: Int) {
    AUTO("Auto", Int.MAX_VALUE, Int.MAX_VALUE),
    FULL_HD("1080p", 1920, 1080),
    HD("720p", 1280, 720),
    SD("480p", 854, 480),
    LOW("360p", 640, 360),
}
