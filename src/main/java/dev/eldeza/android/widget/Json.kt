/*
 * Turns a JSON string into a Header, giving null unless the object's status is "ok" or when
 * parsing fails.
 */
package dev.eldeza.android.widget

import org.json.JSONObject

object Json {
    fun decodeHeader(json: String): Header? {
        return try {
            val o = JSONObject(json)
            // A missing status makes optString return an empty string, so it also yields null;
            // dateFr and timeFr fall back to empty text instead of failing.
            if (o.optString("status") != "ok") null else Header(
                dateFr = o.optString("dateFr", ""),
                timeFr = o.optString("timeFr", ""),
                departureDate = if (o.has("departureDate")) o.getString("departureDate") else null,
                destinationLabel = if (o.has("destinationLabel")) o.getString("destinationLabel") else null,
                coachNumber = if (o.has("coachNumber")) o.getString("coachNumber") else null,
                seatNumber = if (o.has("seatNumber")) o.getString("seatNumber") else null,
                spaceType = if (o.has("spaceType")) o.getString("spaceType") else null,
                seatPosition = if (o.has("seatPosition")) o.getString("seatPosition") else null,
                trainNumber = if (o.has("trainNumber")) o.getString("trainNumber") else null,
                id = if (o.has("id")) o.getString("id") else null,
                choiceNumber = if (o.has("choiceNumber")) o.getInt("choiceNumber") else null,
            )
        } catch (_: Exception) {
            // Any exception, such as malformed JSON or a non-numeric choiceNumber, ends decoding
            // with null rather than a partial Header.
            null
        }
    }
}
