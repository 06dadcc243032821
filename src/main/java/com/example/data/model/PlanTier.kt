/*
 * Defines three plan tiers, each with a stable id, display label, optional day count and badge
 * text; LIFETIME_PRO is the only tier with a null duration.
 */
package com.example.data.model

/**
 * Enum describing the subscription plan tiers.
 */
enum class PlanTier(
    val id: String,
    val label: String,
    val durationDays: Int?,
    val badge: String
) {
    MONTHLY_PRO(
        id = "monthly_pro",
        label = "Monthly Pro (30 Days)",
        durationDays = 30,
        badge = "30 DAYS"
    ),
    QUARTERLY_PRO(
        id = "quarterly_pro",
        label = "Quarterly Pro (90 Days)",
        durationDays = 90,
        badge = "LEGACY"
    ),
    LIFETIME_PRO(
        id = "lifetime_pro",
        label = "Lifetime Elite",
        durationDays = null,
        badge = "BEST VALUE"
    );

    companion object {
        /**
         * Unknown or empty ids fall back to MONTHLY_PRO instead of failing, so fromId("weekly")
         * returns MONTHLY_PRO.
         */
        fun fromId(id: String): PlanTier {
            return entries.firstOrNull { it.id == id } ?: MONTHLY_PRO
        }

        /**
         * QUARTERLY_PRO is left out, so it can still be resolved by id but is not offered in this
         * list.
         */
        val selectablePlans: List<PlanTier> = listOf(MONTHLY_PRO, LIFETIME_PRO)
    }
}
