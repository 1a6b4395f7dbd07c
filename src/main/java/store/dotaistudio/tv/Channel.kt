/*
 * Models a catalog channel and converts it to and from org.json objects. toJson and from use the
 * same key names, so a new field has to be added to both for a round trip to keep it. directUrl
 * checks the channel's geo-block flag and one stream's header needs and scheme to decide whether
 * that stream can be played as it stands.
 */
package store.dotaistudio.tv

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One catalog channel, read from and written to JSON.
 */
data class Channel(
    val id: String,
    val name: String,
    val logo: String?,
    val country: String?,
    val countryName: String?,
    val flag: String?,
    val categories: List<String>,
    val languages: List<String>,
    val network: String?,
    val website: String?,
    val isNsfw: Boolean,
    val isGeoBlocked: Boolean,
    val streams: List<StreamInfo>,
) {
    /**
     * The direct-play URL of [stream], or null.
     *
     * Returns the URL only when all of these hold: the channel is not
     * geo-blocked, the stream needs no Referer, the stream needs no
     * User-Agent, and the URL uses https.
     */
    fun directUrl(stream: StreamInfo): String? = if (
        !isGeoBlocked &&
        stream.referrer.isNullOrEmpty() &&
        stream.userAgent.isNullOrEmpty() &&
        schemeOf(stream.url) == "https"
    ) stream.url else null

    /**
     * Writes every property under its own name. The two string lists become JSONArray values, and
     * each stream is serialized through StreamInfo.toJson. org.json drops a key when its value is
     * null, so optional fields that are null do not appear in the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("logo", logo)
        .put("country", country)
        .put("countryName", countryName)
        .put("flag", flag)
        .put("categories", JSONArray(categories))
        .put("languages", JSONArray(languages))
        .put("network", network)
        .put("website", website)
        .put("isNsfw", isNsfw)
        .put("isGeoBlocked", isGeoBlocked)
        .put("streams", JSONArray(streams.map { it.toJson() }))

    companion object {
        // getJSONArray and getBoolean throw JSONException when the key is missing or has the wrong
        // type. One malformed channel therefore fails the whole call instead of giving a partial
        // Channel. @Throws declares this checked exception to Java callers.
        @Throws(JSONException::class)
        fun from(json: JSONObject): Channel = Channel(
            id = json.need("id"),
            name = json.need("name"),
            logo = json.text("logo"),
            country = json.text("country"),
            countryName = json.text("countryName"),
            flag = json.text("flag"),
            categories = json.getJSONArray("categories").strings(),
            languages = json.getJSONArray("languages").strings(),
            network = json.text("network"),
            website = json.text("website"),
            isNsfw = json.getBoolean("isNsfw"),
            isGeoBlocked = json.getBoolean("isGeoBlocked"),
            streams = json.getJSONArray("streams").objects().map { StreamInfo.from(it) },
        )
    }
}
