/*
 * Grants pro data access to the owner, or when the gate is ActivePro.
 */
package com.example.ui.viewmodel

internal class SensiViewModelHasProDataAccess {
    suspend operator fun invoke(gate: MembershipGateState, isOwner: Boolean): Boolean = isOwner || gate is MembershipGateState.ActivePro
}
