/*
 * Holds the values Json.decodeHeader reads from a JSON reply; only dateFr and timeFr are non-null.
 */
package dev.eldeza.android.widget

data class Header(
    val dateFr: String,
    val timeFr: String,
    val departureDate: String?,
    val destinationLabel: String?,
    val coachNumber: String?,
    val seatNumber: String?,
    val spaceType: String?,
    val seatPosition: String?,
    val trainNumber: String?,
    val id: String?,
    val choiceNumber: Int?,
)
