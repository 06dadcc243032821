/*
 * Wraps a membership in UiResult.Success; no failure case is produced here.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserMembership

internal fun UserMembership.toSuccess(): UiResult<UserMembership> =
    UiResult.Success(this)
