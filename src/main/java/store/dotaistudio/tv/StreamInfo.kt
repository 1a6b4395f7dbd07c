/*
 * Holds one stream's address and playback hints, and converts them to and from a JSON object with
 * matching keys.
 */
package store.dotaistudio.tv

import org.json.JSONObject

data class StreamInfo(
    val streamId: String, val title: String?, val url: String,
    val quality: String?, val referrer: String?, val userAgent: String?,
) {
    /**
     * Nullable fields are passed to put as they are; org.json drops a key whose value is null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("streamId", streamId)
        .put("title", title)
        .put("url", url)
        .put("quality", quality)
        .put("referrer", referrer)
        .put("userAgent", userAgent)

    companion object {
        // Reads the same keys that toJson writes.
        fun from(json: JSONObject) = StreamInfo(
            json.need("streamId"), json.text("title"), json.need("url"),
            json.text("quality"), json.text("referrer"), json.text("userAgent"),
        )
    }
}
