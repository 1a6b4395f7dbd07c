package store.dotaistudio.tv

/** Catalog filters: search text, country and category. */
data class ChannelQuery(
    val search: String = "",
    val country: String? = null,
    val category: String? = null,
)
