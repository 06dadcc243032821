/*
 * Returns the active flag and limit unchanged as a pair, as a suspending two-value combiner.
 */
package com.example.ui.viewmodel

internal class SensiViewModelAdminUsersTransform {
    suspend operator fun invoke(active: Boolean, limit: Long): Pair<Boolean, Long> = active to limit
}
