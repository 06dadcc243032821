/*
 * Pairs the active flag with the request limit for one consumer.
 */
package com.example.ui.viewmodel

private class AdminRequestsLimitCombiner : suspend (Boolean, Long) -> Pair<Boolean, Long> {
    override suspend fun invoke(active: Boolean, limit: Long): Pair<Boolean, Long> = active to limit
}
