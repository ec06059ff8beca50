/*
 * Holds a network status and subscription id, which are either defaulted to "unknown" and -1 or
 * read from a JSON object.
 */
package no.norsavik.app.widget.models

import org.json.JSONException
import org.json.JSONObject

data class NetworkDetails(
    val networkStatus: String,
    val subscriptionId: Long
) {
    constructor() : this("unknown", -1)

    @Throws(JSONException::class)
    constructor(networkDetails: JSONObject) : this(
        networkDetails.getString("networkStatus") ?: "unknown",
        networkDetails.getLong("subscriptionId")
    )
}
