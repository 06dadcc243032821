package com.example

import android.content.Context
import com.example.notifications.OwnerNotificationHelper

/**
 * Runs the owner notification check, subject to the helper's throttle.
 */
suspend fun immediateOwnerCheck(context: Context) {
    // This is a suspend call, so callers need a coroutine to run it.
    OwnerNotificationHelper.triggerThrottledImmediateCheck(context)
}
