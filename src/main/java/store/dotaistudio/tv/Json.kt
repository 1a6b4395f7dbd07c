/*
 * Small readers over org.json shared by the models: a required string, an optional one, and the
 * elements of an array as objects or strings.
 */
package store.dotaistudio.tv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** The string at [key]; a missing key or a JSON null throws [JSONException]. */
fun JSONObject.need(key: String): String = text(key) ?: throw JSONException("No value for $key")

/** The string at [key], or null when the key is missing or holds JSON null. */
fun JSONObject.text(key: String): String? = if (isNull(key)) null else getString(key)

/** Every element as an object; an element of another type throws [JSONException]. */
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }

fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
