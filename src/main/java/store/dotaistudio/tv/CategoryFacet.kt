/*
 * Pairs a category id and display name with an integer count.
 */
package store.dotaistudio.tv

data class CategoryFacet(val id: String, val name: String, val count: Int)
