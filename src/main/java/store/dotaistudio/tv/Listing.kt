/*
 * Holds a channel string with a country that may be null.
 */
package store.dotaistudio.tv

data class Listing(val channel: String, val country: String?)
