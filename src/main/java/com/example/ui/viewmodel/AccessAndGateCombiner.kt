/*
 * Pairs the access flag with the membership gate state for one downstream consumer.
 */
package com.example.ui.viewmodel

internal class AccessAndGateCombiner : suspend (Boolean, MembershipGateState) -> Pair<Boolean, MembershipGateState> {
    override suspend fun invoke(hasAccess: Boolean, gate: MembershipGateState): Pair<Boolean, MembershipGateState> =
        hasAccess to gate
}
