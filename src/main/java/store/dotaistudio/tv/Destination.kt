/*
 * Lists every screen the app can reach; country and category destinations carry the facet that
 * opened them.
 */
package store.dotaistudio.tv

/** Places the app can navigate to. */
sealed interface Destination {
    data object Home : Destination
    data object Browse : Destination
    data object Favorites : Destination
    data object Recents : Destination
    data class Country(val facet: CountryFacet) : Destination
    data class Category(val facet: CategoryFacet) : Destination
}
