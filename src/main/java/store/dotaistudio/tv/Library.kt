/*
 * Keeps favourite and recent channels as Compose state, persisted in SharedPreferences as JSON
 * arrays. Each change assigns a new list, so observers recompose, then rewrites the whole key.
 */
package store.dotaistudio.tv

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import org.json.JSONArray

class Library(private val prefs: SharedPreferences) {
    var favorites by mutableStateOf(read("favorites"))
        private set
    var recents by mutableStateOf(read("recents"))
        private set

    fun isFavorite(channel: Channel): Boolean = favorites.any { it.id == channel.id }

    fun toggleFavorite(channel: Channel) {
        // Removes by id if already present, otherwise puts the channel first.
        favorites = if (isFavorite(channel)) favorites.filterNot { it.id == channel.id }
        else listOf(channel) + favorites
        write(favorites, "favorites")
    }

    fun record(channel: Channel) {
        // Moves a repeat to the front without duplicating it; at 40 entries a new channel drops
        // the oldest.
        recents = (listOf(channel) + recents.filterNot { it.id == channel.id }).take(40)
        write(recents, "recents")
    }

    fun clearRecents() {
        recents = emptyList()
        write(recents, "recents")
    }

    /**
     * A missing key reads as an empty array; any parse failure yields an empty list.
     */
    private fun read(key: String): List<Channel> = runCatching {
        (prefs.getString(key, null) ?: "[]")
            .let { JSONArray(it).objects().map(Channel::from) }
    }.getOrDefault(emptyList())

    private fun write(channels: List<Channel>, key: String) {
        prefs.edit { putString(key, JSONArray(channels.map(Channel::toJson)).toString()) }
    }
}
