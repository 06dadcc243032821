package com.example.ui.theme

// Lower-case names that the screens import. They sit in their own file because each would
// otherwise compile to the same JVM getter as its capitalised twin in Color.kt.
val crimsonPrimary = CrimsonPrimary
val crimsonPrimaryContainer = CrimsonPrimaryContainer
val crimsonGlow = CrimsonGlow
val obsidianBackground = ObsidianBackground
val obsidianBorder = ObsidianBorder
val obsidianSurface = ObsidianSurface
val obsidianSurfaceVariant = ObsidianSurfaceVariant
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
