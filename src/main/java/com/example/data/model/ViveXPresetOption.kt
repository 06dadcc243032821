/*
 * Lists the two built-in presets, each with the id that gets stored, a display label and a
 * subtitle.
 */
package com.example.data.model

enum class ViveXPresetOption(
    val id: String,
    val label: String,
    val subtitle: String
) {
    FREESTYLE(
        id = "freestyle",
        label = "Freestyle",
        subtitle = "Fast movement, quick gloo & flick drag settings"
    ),
    DEFAULT(
        id = "default",
        label = "Default",
        subtitle = "Clean, steady all-round settings used by ViveX"
    );

    companion object {
        /**
         * The match is exact and case-sensitive; an id matching no entry falls back to FREESTYLE.
         */
        fun fromId(id: String): ViveXPresetOption {
            return entries.firstOrNull { it.id == id } ?: FREESTYLE
        }
    }
}
