/*
 * Picks the active preset: null without access, otherwise the stored preset for the option, or
 * that option's default when the map has none.
 */
package com.example.ui.viewmodel

import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption

private class ActivePresetSelector : suspend (Boolean, Map<ViveXPresetOption, ViveXPreset>, ViveXPresetOption) -> ViveXPreset? {
    override suspend fun invoke(hasAccess: Boolean, presetsMap: Map<ViveXPresetOption, ViveXPreset>, option: ViveXPresetOption): ViveXPreset? =
        if (!hasAccess) null else presetsMap[option] ?: ViveXPreset.defaultFor(option)
}
