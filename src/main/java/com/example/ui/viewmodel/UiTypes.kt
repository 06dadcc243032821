/*
 * Plain state types shared by the view model and the screens. UiResult wraps a load in progress, a
 * failure message or a loaded value. MembershipGateState names each membership case a screen can
 * show. BotChatMessage is one line of the bot chat.
 */
package com.example.ui.viewmodel

import com.example.data.model.PaymentRequest
import com.example.data.model.UserMembership

/**
 * The state of a loaded value. Success may carry null, e.g. when no membership document exists yet.
 */
sealed class UiResult<out T> {
    object Loading : UiResult<Nothing>()
    data class Error(val message: String) : UiResult<Nothing>()
    data class Success<out T>(val data: T?) : UiResult<T>()
}

/**
 * Only ActivePro carries a membership. PendingReview's request may be null.
 */
sealed class MembershipGateState {
    object Loading : MembershipGateState()
    object UnverifiedEmail : MembershipGateState()
    object Locked : MembershipGateState()
    data class ActivePro(val membership: UserMembership) : MembershipGateState()
    data class PendingReview(val request: PaymentRequest?) : MembershipGateState()
    data class Rejected(val reason: String) : MembershipGateState()
    data class Revoked(val reason: String) : MembershipGateState()
}

data class BotChatMessage(
    val id: String,
    val isFromBot: Boolean,
    val text: String
)
