package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.trackTouchDrag(
    onDragStateChanged: (Boolean) -> Unit,
    trailPoints: SnapshotStateList<Offset>,
    pathLabel: MutableState<String>,
    rating: MutableState<DragRating>,
    dragTip: MutableState<String>
) {
    // Reruns the block for each new gesture once all pointers lift, so this call suspends until
    // the pointer input is cancelled.
    awaitEachGesture {
        touchDragGesture(
            onDragStateChanged = onDragStateChanged,
            trailPoints = trailPoints,
            pathLabel = pathLabel,
            rating = rating,
            dragTip = dragTip
        )
    }
}
