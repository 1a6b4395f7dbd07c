/*
 * Holds one page of catalog channels parsed from JSON, together with the paging counts.
 */
package store.dotaistudio.tv

import org.json.JSONObject

data class ChannelPage(
    val channels: List<Channel>,
    val total: Int,
    val page: Int,
    val totalPages: Int,
) {
    companion object {
        /**
         * getInt throws when a count is missing, and any bad channel entry fails the whole page.
         */
        fun from(json: JSONObject): ChannelPage = ChannelPage(
            channels = json.getJSONArray("channels").objects().map { Channel.from(it) },
            total = json.getInt("total"),
            page = json.getInt("page"),
            totalPages = json.getInt("totalPages"),
        )
    }
}
