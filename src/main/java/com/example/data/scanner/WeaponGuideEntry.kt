package com.example.data.scanner

/**
 * One weapon entry in the weapon guide.
 */
data class WeaponGuideEntry(
    val id: String,
    val shortTabName: String,
    val weaponName: String,
    val category: String,
    val primaryLabel: String,
    val primaryValue: String,
    val secondaryLabel: String,
    val secondaryValue: String,
    val fireButtonValue: String,
    val rangeLabel: String,
    val dragMove: String,
    val proTip: String
)
