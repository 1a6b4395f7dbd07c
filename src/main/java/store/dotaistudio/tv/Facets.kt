/*
 * Parses a facets JSON object into country and category lists plus the overall channel total.
 */
package store.dotaistudio.tv

import org.json.JSONObject

/** Country and category facets together with the total channel count. */
data class Facets(
    val countries: List<CountryFacet>,
    val categories: List<CategoryFacet>,
    val totalChannels: Int,
) {
    companion object {
        /**
         * getInt throws JSONException when a count or the total is missing or not numeric, so the
         * whole parse fails.
         */
        fun from(json: JSONObject): Facets = Facets(
            countries = json.getJSONArray("countries").objects()
                .map { CountryFacet(it.need("code"), it.need("name"), it.text("flag"), it.getInt("count")) },
            categories = json.getJSONArray("categories").objects()
                .map { CategoryFacet(it.need("id"), it.need("name"), it.getInt("count")) },
            totalChannels = json.getInt("totalChannels"),
        )
    }
}
