/*
 * Yields true only when the access and tab flags both hold.
 */
package com.example.ui.viewmodel

fun SensiViewModel.savedProfilesCombiner(hasAccess: Boolean, tabActive: Boolean) =
    hasAccess && tabActive
