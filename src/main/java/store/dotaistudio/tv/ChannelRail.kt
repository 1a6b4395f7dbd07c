package store.dotaistudio.tv

/**
 * A row of channels, each rail backed by one [ChannelQuery].
 */
data class ChannelRail(
    val id: String,
    val title: String,
    val query: ChannelQuery,
    val channels: List<Channel> = emptyList(),
    val checked: Boolean = false,
)
