package store.dotaistudio.tv

/** A country facet and the number of channels in it. */
data class CountryFacet(
    val code: String,
    val name: String,
    val flag: String?,
    val count: Int,
)
