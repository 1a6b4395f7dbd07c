/*
 * The countries and categories the app puts first: the sidebar's Popular section, the Home rails
 * that feed Spotlight, and the order in which a browse walks the catalog.
 */
package store.dotaistudio.tv

object Priority {
    /** Country codes, in the order of the Home rails. */
    val countries = listOf("BD", "IN", "PK")

    /** Category ids, in the order of the Home rails. */
    val categories = listOf("movies", "sports")

    /**
     * The tiers a browse walks: with no country chosen, the priority countries one by one, then
     * the full query, which comes last so its total is the one shown. A chosen country is one
     * tier.
     */
    fun stages(query: ChannelQuery): List<ChannelQuery> =
        if (query.country != null) listOf(query)
        else countries.map { query.copy(country = it) } + query
}
