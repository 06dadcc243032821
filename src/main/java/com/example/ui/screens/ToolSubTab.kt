package com.example.ui.screens

/**
 * Visible only in this file; the label is the tab's display text.
 */
private enum class ToolSubTab(val label: String) {
    WEAPONS("Weapons"),
    DPI_CONVERTER("DPI Tool"),
    DRAG_TESTER("Drag Pad")
}
