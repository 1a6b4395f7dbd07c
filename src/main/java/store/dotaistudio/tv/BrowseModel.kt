/*
 * Holds Compose state for a channel row and fills it from an ordered list of query stages, one
 * useful page per loadMore call. load resets all paging state and bumps generation, so a cancelled
 * older coroutine cannot clear isLoading or set an error for the newer query. reachedCard calls
 * loadMore once the user is within 18 cards of the end.
 */
package store.dotaistudio.tv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Streams a query into a growing channel list, walking its stages page by page.
 * Pages are fetched lazily as the user nears the end of the row.
 */
class BrowseModel(private val scope: CoroutineScope) {
    var channels by mutableStateOf<List<Channel>>(emptyList())
        private set
    var total by mutableStateOf(0)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    private var job: Job? = null
    private var generation = 0
    private var stages: List<ChannelQuery> = emptyList()
    private var stage = 0
    private var page = 0

    fun load(query: ChannelQuery) {
        // Incremented before cancelling so the old job's finally block sees a mismatch and leaves
        // isLoading alone.
        generation++
        job?.cancel()
        stages = Priority.stages(query)
        stage = 0
        page = 0
        channels = emptyList()
        total = 0
        // Cleared here because the cancelled job will not reset it, and loadMore would otherwise
        // return early.
        isLoading = false
        loadMore()
    }

    /** Call as cards render; pulls the next page while the user is still scrolling. */
    fun reachedCard(index: Int) {
        // With 40 channels, index 22 or later triggers; with fewer than 18, every index does.
        // Calls made while a fetch runs are ignored.
        if (index >= channels.size - 18) loadMore()
    }

    fun loadMore() {
        if (isLoading || stage >= stages.size) return
        isLoading = true
        errorMessage = null
        val myGeneration = generation
        job = scope.launch {
            try {
                // The complete count always reflects the final query, not the current tier.
                if (total == 0 && stages.size > 1) {
                    total = attempt { CatalogApi.channels(stages.last(), 1).total } ?: 0
                }
                // Built from the current list, so channels repeated across stages or pages are
                // dropped.
                val seen = channels.mapTo(HashSet()) { it.id }
                while (stage < stages.size) {
                    val result = CatalogApi.channels(stages[stage], page + 1)
                    // A narrower tier's total must not clobber the full query's total.
                    if (stage == stages.size - 1) total = result.total
                    page += 1
                    // With totalPages 3, pages 1 to 3 are fetched, then the next stage starts
                    // again at page 1.
                    if (page >= result.totalPages) {
                        stage += 1
                        page = 0
                    }
                    val fresh = result.channels.filter { !it.isNsfw && seen.add(it.id) }
                    channels = channels + fresh
                    // Pages that add nothing new are skipped, so one call may fetch several pages.
                    if (fresh.isNotEmpty()) break
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so a cancelled load is never reported as an error.
                throw cancellation
            } catch (error: Exception) {
                if (myGeneration == generation) errorMessage =
                    error.message ?: "Channels could not be loaded."
            } finally {
                if (myGeneration == generation) isLoading = false
            }
        }
    }
}
