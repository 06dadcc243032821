/*
 * Maps device hardware tiers between stored ids and display names.
 */
package com.example.data.model

enum class HardwareTier(val id: String, val displayName: String) {
    BUDGET("budget", "Budget Phone"),
    MIDRANGE("midrange", "Mid-Range Phone"),
    FLAGSHIP("flagship", "Flagship Phone"),
    ESPORTS("esports", "Gaming / Esports");

    companion object {
        /**
         * An unrecognised id defaults to MIDRANGE rather than failing.
         */
        fun fromId(id: String): HardwareTier =
            entries.firstOrNull { it.id == id } ?: MIDRANGE
    }
}
