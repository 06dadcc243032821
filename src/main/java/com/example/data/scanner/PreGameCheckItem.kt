/*
 * One pre-match checklist row: a fixed id, label, detail text and pass flag.
 */
package com.example.data.scanner

data class PreGameCheckItem(
    val id: String,
    val label: String,
    val detail: String,
    val isPassed: Boolean
)
