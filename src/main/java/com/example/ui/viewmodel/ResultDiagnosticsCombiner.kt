/*
 * Pairs the membership load result with the device diagnostics, in the pair shape that
 * UserSyncCollector consumes.
 */
package com.example.ui.viewmodel

import com.example.data.model.UserMembership
import com.example.data.scanner.DeviceDiagnostics

internal class ResultDiagnosticsCombiner : suspend (UiResult<UserMembership?>, DeviceDiagnostics?) -> Pair<UiResult<UserMembership?>, DeviceDiagnostics?> {
    override suspend fun invoke(result: UiResult<UserMembership?>, diagnostics: DeviceDiagnostics?): Pair<UiResult<UserMembership?>, DeviceDiagnostics?> =
        result to diagnostics
}
