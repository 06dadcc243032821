/*
 * Draws the member's membership page: account and gate status, the selectable plans with prices, a
 * UPI payment form, a promo code form and the user's own payment requests. Prices come from
 * paymentConfig, or from a default PaymentConfig until it arrives, and selectedPlan decides the
 * amount shown in the payment card. The typed UTR, UPI app and promo code stay in local state and
 * are passed to the callbacks exactly as typed, so any checks happen in those callbacks.
 * gateDescription turns the MembershipGateState into the status sentence, and MembershipCard gives
 * every section the same titled frame.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.PaymentConfig
import com.example.data.model.PaymentRequest
import com.example.data.model.PlanTier
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.viewmodel.MembershipGateState
import java.util.Locale

/**
 * Stateless apart from the typed fields: the caller owns the plan choice, the requests and what
 * submitting and redeeming do. Refusals come back as snackbar messages from the view model.
 */
@Composable
fun MembershipScreen(
    email: String,
    isEmailVerified: Boolean,
    membershipGate: MembershipGateState,
    selectedPlan: PlanTier,
    paymentConfig: PaymentConfig?,
    paymentRequests: List<PaymentRequest>,
    isSubmittingPayment: Boolean,
    isRedeemingPromo: Boolean,
    onSelectPlan: (PlanTier) -> Unit,
    onSubmitUpiPayment: (utr: String, upiApp: String) -> Unit,
    onRedeemPromoCode: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Same fallback as the view model uses when the remote config has not loaded.
    val prices = paymentConfig ?: PaymentConfig()
    // Remembered without keys, so typed text survives choosing another plan and is not cleared
    // after a submit or redeem.
    var utr by remember { mutableStateOf("") }
    // Free text that starts as GPay; whatever is typed is sent as the app name.
    var upiApp by remember { mutableStateOf("GPay") }
    var promoCode by remember { mutableStateOf("") }

    // TopCenter alignment plus the 680 dp width cap below centres the column on wide screens,
    // while on phones fillMaxWidth takes the whole width.
    Box(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // verticalScroll lets all five cards scroll as one column; the requests card grows with
        // every request passed in.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("membership_back_button")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = textPrimary)
                }
                Text("Membership", style = MaterialTheme.typography.titleMedium, color = textPrimary)
            }

            MembershipCard(title = "Your account", tag = "membership_status_card") {
                Text(email, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                Text(
                    if (isEmailVerified) "E-mail verified" else "E-mail not verified",
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecondary
                )
                Spacer(Modifier.height(8.dp))
                // The status colour stands out only for ActivePro; every other gate state uses the
                // secondary text colour.
                Text(
                    text = gateDescription(membershipGate, email),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (membershipGate is MembershipGateState.ActivePro) crimsonGlow else textSecondary,
                    modifier = Modifier.testTag("membership_status_text")
                )
            }

            MembershipCard(title = "Plans", tag = "membership_plans_card") {
                // Only PlanTier.selectablePlans are listed. A tap just reports the plan upward,
                // and the highlight moves once the caller passes the new selectedPlan back.
                PlanTier.selectablePlans.forEach { plan ->
                    val isSelected = plan == selectedPlan
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clickable { onSelectPlan(plan) }
                            .testTag("plan_option_${plan.id}"),
                        shape = MaterialTheme.shapes.medium,
                        colors = CardDefaults.cardColors(
                            containerColor = if (isSelected) crimsonPrimaryContainer else obsidianSurface
                        ),
                        border = BorderStroke(1.dp, if (isSelected) crimsonPrimary else obsidianBorder)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(plan.label, style = MaterialTheme.typography.bodyMedium, color = textPrimary)
                                Text(plan.badge, style = MaterialTheme.typography.labelSmall, color = crimsonGlow)
                            }
                            // The price comes from prices.priceFor, so it follows paymentConfig
                            // once loaded and the default config before that.
                            Text(
                                "₹${prices.priceFor(plan)}",
                                style = MaterialTheme.typography.titleMedium,
                                color = textPrimary,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            MembershipCard(title = "Pay with UPI", tag = "membership_payment_card") {
                // The amount shown follows selectedPlan, so choosing another plan changes it at
                // once.
                Text(
                    "Pay ₹${prices.priceFor(selectedPlan)} for ${selectedPlan.label}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textPrimary
                )
                // This reads paymentConfig directly rather than the fallback. "loading…" shows
                // while the config is null or its UPI ID is blank, instead of a default ID.
                Text(
                    "UPI ID: ${paymentConfig?.upiId?.ifBlank { null } ?: "loading…"}",
                    style = MaterialTheme.typography.bodyMedium,
                    color = textPrimary,
                    modifier = Modifier.testTag("membership_upi_id")
                )
                // Unlike the UPI ID line, this uses the fallback config, so a default merchant
                // name shows until the config loads.
                Text("Merchant: ${prices.merchantName}", style = MaterialTheme.typography.labelSmall, color = textSecondary)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = utr,
                    onValueChange = { utr = it },
                    modifier = Modifier.fillMaxWidth().testTag("utr_input"),
                    label = { Text("UTR / transaction reference") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = upiApp,
                    onValueChange = { upiApp = it },
                    modifier = Modifier.fillMaxWidth().testTag("upi_app_input"),
                    label = { Text("UPI app (GPay, PhonePe, Paytm…)") },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // Sends the UTR and app name untrimmed. Only isSubmittingPayment disables the
                // button, so a blank UTR still reaches the callback.
                Button(
                    onClick = { onSubmitUpiPayment(utr, upiApp) },
                    enabled = !isSubmittingPayment,
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("submit_payment_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Text(if (isSubmittingPayment) "Submitting…" else "Submit UTR", fontWeight = FontWeight.Bold)
                }
            }

            MembershipCard(title = "Promo code", tag = "membership_promo_card") {
                OutlinedTextField(
                    value = promoCode,
                    onValueChange = { promoCode = it },
                    modifier = Modifier.fillMaxWidth().testTag("promo_code_input"),
                    label = { Text("Code") },
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                // Same pattern as the payment button: the raw code goes to the callback, and only
                // isRedeemingPromo blocks a second tap.
                Button(
                    onClick = { onRedeemPromoCode(promoCode) },
                    enabled = !isRedeemingPromo,
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("redeem_code_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Text(if (isRedeemingPromo) "Redeeming…" else "Redeem", fontWeight = FontWeight.Bold)
                }
            }

            MembershipCard(title = "Your requests", tag = "membership_requests_card") {
                // With no requests, only this line shows; the loop below then draws nothing.
                if (paymentRequests.isEmpty()) {
                    Text("No payment requests yet.", style = MaterialTheme.typography.bodyMedium, color = textMuted)
                }
                // Shown in the order given; the repository already sorts them newest first.
                paymentRequests.forEach { request ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .testTag("payment_request_${request.id}")
                    ) {
                        Text(
                            "${request.planLabel} • ₹${request.amountInr}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = textPrimary
                        )
                        Text(
                            "UTR ${request.utrNumber} • ${request.upiApp}",
                            style = MaterialTheme.typography.labelSmall,
                            color = textSecondary
                        )
                        Text(
                            "Status: ${request.status.uppercase(Locale.ROOT)}",
                            style = MaterialTheme.typography.labelSmall,
                            color = textSecondary
                        )
                        // The note line appears only when adminNote has non-blank text.
                        if (request.adminNote.isNotBlank()) {
                            Text(
                                "Note: ${request.adminNote}",
                                style = MaterialTheme.typography.labelSmall,
                                color = textMuted
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so each MembershipGateState subtype needs its own sentence here for
 * this to compile.
 */
private fun gateDescription(gate: MembershipGateState, email: String): String = when (gate) {
    is MembershipGateState.Loading -> "Checking your membership…"
    is MembershipGateState.UnverifiedEmail ->
        "Verify your e-mail to buy or redeem Pro: open the link sent to $email, then sign in again."
    is MembershipGateState.Locked -> "No active Pro membership. Pick a plan below or redeem a code."
    is MembershipGateState.ActivePro -> {
        // A null from remainingDays() is read as a lifetime plan. For example, 12 days remaining
        // gives PRO active • plan label • 12 days left.
        val plan = PlanTier.fromId(gate.membership.activePlanId).label
        gate.membership.remainingDays()?.let { "PRO active • $plan • $it days left" }
            ?: "PRO active • $plan • Lifetime"
    }
    is MembershipGateState.PendingReview -> {
        // The pending request can be null; the message then omits plan, amount and UTR.
        val request = gate.request
        if (request == null) {
            "Payment under review. Pro unlocks once the owner approves it."
        } else {
            "Payment under review: ${request.planLabel} • ₹${request.amountInr} • UTR ${request.utrNumber}"
        }
    }
    is MembershipGateState.Rejected -> "Payment rejected: ${gate.reason}"
    is MembershipGateState.Revoked -> "Membership revoked: ${gate.reason}"
}

/**
 * content is a ColumnScope lambda so sections can use Column-scoped modifiers. It is placed below
 * the title after an 8 dp gap.
 */
@Composable
private fun MembershipCard(title: String, tag: String, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag(tag),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = textPrimary)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}
