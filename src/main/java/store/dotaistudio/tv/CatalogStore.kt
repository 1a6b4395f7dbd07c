/*
 * Holds the Compose-observable catalog state: channel rails, hero picks, facets, a loading flag
 * and the last error. load fetches facets concurrently while filling each rail in turn, then
 * launches checkRails to narrow each rail to answering channels and recompute heroes. Every rail
 * change goes through updateRail, so observers always receive a new list.
 */
package store.dotaistudio.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Builds the channel rows: country and genre rails, the facets, and a
 * probe that prunes rails to answering channels without blocking the first paint.
 */
class CatalogStore(private val scope: CoroutineScope) {
    /**
     * Rail ids are the keys updateRail matches on and the values checked against
     * Priority.countries.
     */
    var rails by mutableStateOf(
        listOf(
            ChannelRail("BD", "🇧🇩 Bangladeshi Channels", ChannelQuery(country = "BD")),
            ChannelRail("IN", "🇮🇳 Indian Channels", ChannelQuery(country = "IN")),
            ChannelRail("PK", "🇵🇰 Pakistani Channels", ChannelQuery(country = "PK")),
            ChannelRail("movies", "🎬 Movies", ChannelQuery(category = "movies")),
            ChannelRail("sports", "🏆 Sports", ChannelQuery(category = "sports"))
        )
    )
        private set

    var heroes by mutableStateOf<List<Channel>>(emptyList())
        private set

    var facets by mutableStateOf<Facets?>(null)
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** The running probe; cancelled when the catalog loads again. */
    private var checking: Job? = null

    fun load() {
        // A load already in flight makes this call a no-op.
        if (isLoading) return
        isLoading = true
        errorMessage = null
        // Stops the previous probe so it cannot filter or mark rails that are being refilled.
        checking?.cancel()
        scope.launch {
            try {
                val facetTask = async { attempt { CatalogApi.facets() } }
                // A dead region must not erase the rest of the catalog.
                for (rail in rails) {
                    try {
                        val page = CatalogApi.channels(rail.query, 1)
                        updateRail(rail.id) { current ->
                            // NSFW channels never reach a row.
                            val channels = page.channels.filterNot { it.isNsfw }.distinctBy { it.id }
                            // For example, 55 channels with 3 NSFW and 2 repeated ids leave 50, of
                            // which the first 40 are kept; checked resets until the probe runs
                            // again.
                            current.copy(channels = channels.take(40), checked = false)
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so cancellation ends the loop rather than becoming an error
                        // message.
                        throw error
                    } catch (error: Exception) {
                        // Later rails still load, and only the last failure's message is kept.
                        errorMessage = error.message ?: "The channel catalog could not be loaded."
                    }
                }
                // A null result leaves the previous facets in place.
                facetTask.await()?.let { facets = it }
            } finally {
                isLoading = false
            }
            // Reached only if the loading block finishes without throwing; the job is kept in
            // checking so the next load can cancel it.
            checking = scope.launch { checkRails() }
        }
    }

    private suspend fun checkRails() {
        // Iterates over the rails as they were when the probe started and skips empty ones.
        for (rail in rails.filter { it.channels.isNotEmpty() }) {
            val answering = CatalogApi.answering(rail.channels)
            updateRail(rail.id) { current ->
                // When nothing answers, keep the rail's channels and leave it unchecked.
                if (answering.isEmpty()) current.copy(checked = false)
                else current.copy(
                    channels = current.channels.filter { it.id in answering },
                    checked = true
                )
            }
            // Heroes: the first two channels of each checked priority country.
            heroes = rails.filter { it.checked && it.id in Priority.countries }
                .flatMap { it.channels.take(2) }
                .distinctBy { it.id }
        }
    }

    /**
     * An id that matches no rail leaves the list unchanged but still assigns a new list.
     */
    private fun updateRail(id: String, change: (ChannelRail) -> ChannelRail) {
        rails = rails.map { if (it.id == id) change(it) else it }
    }
}
