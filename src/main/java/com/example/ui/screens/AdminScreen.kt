/*
 * Draws the admin control panel in Compose from values and callbacks handed in by the caller,
 * choosing a layout from StaffRole. For the owner, it builds one lazy list of keyed sections that
 * pass work to the private cards below and to other section composables. Each card keeps its
 * unsaved text in remembered state and hands parsed values to a callback only when its button is
 * pressed. NumberField and isNumberInput keep those buttons disabled until every numeric field
 * parses, so the toInt and toLong calls on click only see valid text. The reject dialog sits
 * outside the list and opens while rejectTarget is set.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.AdminUser
import com.example.data.model.AppSettingsConfig
import com.example.data.model.PaymentConfig
import com.example.data.model.PaymentRequest
import com.example.data.model.PlanTier
import com.example.data.model.RedeemCode
import com.example.data.model.StaffRole
import com.example.data.model.UserMembership
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.util.Locale

/**
 * The admin tab. A read-only admin gets ViewerAdminRequestsView; the owner gets every section in
 * one scrolling list. It takes plain values and callbacks only, and every action waits while
 * isBusy.
 */
@Composable
fun AdminScreen(
    staffRole: StaffRole,
    pendingRequests: List<PaymentRequest>,
    paymentRequests: List<PaymentRequest>,
    users: List<UserMembership>,
    adminRegistry: List<AdminUser>,
    searchedUser: UserMembership?,
    hasSearchedUser: Boolean,
    isSearchingUser: Boolean,
    paymentConfig: PaymentConfig?,
    viveXPresets: Map<ViveXPresetOption, ViveXPreset>,
    isBusy: Boolean,
    onApproveRequest: (PaymentRequest, String) -> Unit,
    onRejectRequest: (PaymentRequest, String) -> Unit,
    onDeleteRequest: (String) -> Unit,
    onGrantMembership: (UserMembership, Boolean, Int?, String) -> Unit,
    onRevokeUser: (UserMembership, String) -> Unit,
    onSearchUserByEmail: (String) -> Unit,
    onClearUserSearch: () -> Unit,
    onLoadMoreRequests: () -> Unit,
    onLoadMoreUsers: () -> Unit,
    onSavePaymentConfig: (String, String, Long, Long, String) -> Unit,
    onSaveViveXPreset: (ViveXPreset) -> Unit,
    onApproveViewerAdmin: (String) -> Unit,
    onRemoveViewerAdmin: (String) -> Unit,
    ownerRedeemCodes: List<RedeemCode>,
    isLoadingRedeemCodes: Boolean,
    appSettings: AppSettingsConfig?,
    onLoadRedeemCodes: (Boolean) -> Unit,
    onCreateRedeemCode: (String, Boolean, Int?, Int, String) -> Unit,
    onToggleRedeemCode: (String, Boolean) -> Unit,
    onDeleteRedeemCode: (String) -> Unit,
    onSaveAppSettings: (AppSettingsConfig) -> Unit
) {
    // Holds the request picked for rejection; non-null opens the reason dialog.
    var rejectTarget by remember { mutableStateOf<PaymentRequest?>(null) }
    // Text typed into the reject dialog. The Reject button on a card clears it before setting
    // rejectTarget, so a reason typed for one request never carries over to the next.
    var rejectReason by remember { mutableStateOf("") }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        // For ADMIN_VIEWER, only the two request lists and the load-more callback are used. Every
        // other parameter matters only in the OWNER branch, and only that branch can set
        // rejectTarget.
        when (staffRole) {
            StaffRole.ADMIN_VIEWER -> ViewerAdminRequestsView(
                pendingRequests = pendingRequests,
                recentRequests = paymentRequests,
                onLoadMoreRequests = onLoadMoreRequests
            )
            // NONE never reaches here through the tab bar; it is shown nothing.
            StaffRole.NONE -> Unit
            // One LazyColumn holds every owner section. Fixed items carry string keys so Compose
            // can match each item to its slot as the request and member lists above it grow or
            // shrink.
            StaffRole.OWNER -> LazyColumn(
                modifier = Modifier.fillMaxSize().testTag("admin_owner_list"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                contentPadding = PaddingValues(vertical = 2.dp)
            ) {
                // Each figure is just the size of the list passed in: for example, three pending
                // requests show Pending 3. weight(1f) on each stat splits the row into three equal
                // widths.
                item(key = "owner_stats") {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        MinimalAdminStat("Pending", pendingRequests.size.toString(), crimsonGlow, Modifier.weight(1f))
                        MinimalAdminStat("Members", users.size.toString(), textPrimary, Modifier.weight(1f))
                        MinimalAdminStat("Admins", adminRegistry.size.toString(), textSecondary, Modifier.weight(1f))
                    }
                }

                // ── Pending requests ──
                item(key = "pending_title") { AdminSectionTitle("Pending Requests (${pendingRequests.size})") }
                // The empty card is its own keyed item rather than an else branch. items() over an
                // empty list emits nothing, so exactly one of the empty card and the request cards
                // appears.
                if (pendingRequests.isEmpty()) {
                    item(key = "pending_empty") { AdminEmptyCard("No pending payment requests.") }
                }
                // The pending_ prefix keeps these keys apart from keys such as owner_stats, since
                // keys must be unique across the whole LazyColumn. Keying by id, together with
                // remember(req.id), lets each card keep its own typed note when rows above it are
                // removed.
                items(pendingRequests, key = { "pending_${it.id}" }) { req ->
                    var note by remember(req.id) { mutableStateOf("") }
                    AdminCard(Modifier.testTag("pending_request_${req.id}")) {
                        RequestSummary(req)
                        Spacer(modifier = Modifier.height(8.dp))
                        // The note is capped at 300 characters as it is typed and trimmed only
                        // when Approve sends it. Blank becomes an empty string.
                        OutlinedTextField(
                            value = note,
                            onValueChange = { note = it.take(300) },
                            modifier = Modifier.fillMaxWidth().testTag("approve_note_${req.id}"),
                            label = { Text("Approval note (optional)") },
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Approve calls the callback at once, with no confirmation step.
                            Button(
                                onClick = { onApproveRequest(req, note.trim()) },
                                modifier = Modifier.weight(1f).height(48.dp).testTag("approve_request_${req.id}"),
                                enabled = !isBusy,
                                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                            ) { Text("Approve", color = Color.White) }
                            // Reject does not reject anything yet. It clears the old reason and
                            // sets rejectTarget, which opens the dialog at the end of AdminScreen;
                            // the callback runs only when that dialog is confirmed.
                            OutlinedButton(
                                onClick = {
                                    rejectReason = ""
                                    rejectTarget = req
                                },
                                modifier = Modifier.weight(1f).height(48.dp).testTag("reject_request_${req.id}"),
                                enabled = !isBusy,
                                border = BorderStroke(1.dp, crimsonPrimary)
                            ) { Text("Reject") }
                        }
                    }
                }

                // ── Recent requests ──
                item(key = "recent_title") { AdminSectionTitle("Recent Requests (${paymentRequests.size})") }
                items(paymentRequests) { req ->
                    AdminCard(Modifier.testTag("recent_request_${req.id}")) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                RequestSummary(req)
                                // Locale.ROOT keeps the upper-cased status the same on every
                                // device locale, whatever its own casing rules.
                                Text("Status: ${req.status.uppercase(Locale.ROOT)}", color = crimsonGlow, style = MaterialTheme.typography.labelSmall)
                            }
                            // Delete sends only the request id and acts on the first tap, without
                            // a dialog.
                            IconButton(
                                onClick = { onDeleteRequest(req.id) },
                                enabled = !isBusy,
                                modifier = Modifier.testTag("delete_request_${req.id}")
                            ) {
                                Icon(Icons.Filled.Delete, contentDescription = "Delete request", tint = crimsonGlow)
                            }
                        }
                    }
                }
                // Sits after the last recent request and asks the caller for another page. The
                // list grows only when the caller recomposes this screen with a longer
                // paymentRequests.
                item(key = "recent_load_more") {
                    OutlinedButton(
                        onClick = onLoadMoreRequests,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("load_more_requests_button"),
                        border = BorderStroke(1.dp, obsidianBorder)
                    ) { Text("Load More Requests") }
                }

                // ── Members ──
                item(key = "members_title") { AdminSectionTitle("Members") }
                // Search, grant and revoke all live inside MemberSearchCard. This item only passes
                // the callbacks and flags through.
                item(key = "member_search") {
                    MemberSearchCard(
                        searchedUser = searchedUser,
                        hasSearchedUser = hasSearchedUser,
                        isSearchingUser = isSearchingUser,
                        isBusy = isBusy,
                        onSearch = onSearchUserByEmail,
                        onClear = onClearUserSearch,
                        onGrant = onGrantMembership,
                        onRevoke = onRevokeUser
                    )
                }
                // Member rows only show e-mail and status. To grant or revoke, the owner finds the
                // member with the search card above.
                items(users) { user ->
                    AdminCard(Modifier.testTag("member_row_${user.id}")) {
                        Text(user.email, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                        Text(memberStatusText(user), color = textSecondary, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Same paging pattern as the requests list, through onLoadMoreUsers.
                item(key = "members_load_more") {
                    OutlinedButton(
                        onClick = onLoadMoreUsers,
                        modifier = Modifier.fillMaxWidth().height(48.dp).testTag("load_more_users_button"),
                        border = BorderStroke(1.dp, obsidianBorder)
                    ) { Text("Load More Members") }
                }

                // ── Payment settings & presets ──
                item(key = "payment_title") { AdminSectionTitle("Payment Settings") }
                item(key = "payment_config") {
                    PaymentConfigCard(paymentConfig, isBusy, onSavePaymentConfig)
                }
                item(key = "presets_title") { AdminSectionTitle("ViveX Presets") }
                // One card per ViveXPresetOption entry, in declaration order. An option with no
                // entry in viveXPresets is shown with ViveXPreset.defaultFor values, so it can
                // still be edited and saved.
                ViveXPresetOption.entries.forEach { option ->
                    item(key = "preset_${option.id}") {
                        ViveXPresetCard(option, viveXPresets[option] ?: ViveXPreset.defaultFor(option), isBusy, onSaveViveXPreset)
                    }
                }

                // ── Admins, codes, app settings ──
                item(key = "admins") {
                    // This section and the two after it get the same shared isBusy flag as the
                    // cards in this file.
                    OwnerAdminsManagementView(
                        adminRegistry = adminRegistry,
                        isBusy = isBusy,
                        onApproveAdminEmail = onApproveViewerAdmin,
                        onRemoveAdminEmail = onRemoveViewerAdmin
                    )
                }
                item(key = "redeem_codes") {
                    // isLoadingRedeemCodes is passed separately from isBusy, so the codes section
                    // can show its own loading state.
                    OwnerRedeemCodesTab(
                        codes = ownerRedeemCodes,
                        isLoading = isLoadingRedeemCodes,
                        isBusy = isBusy,
                        onLoadCodes = onLoadRedeemCodes,
                        onCreateCode = onCreateRedeemCode,
                        onToggleCode = onToggleRedeemCode,
                        onDeleteCode = onDeleteRedeemCode
                    )
                }
                item(key = "app_settings") {
                    OwnerAppSettingsCard(appSettings = appSettings, isBusy = isBusy, onSaveAppSettings = onSaveAppSettings)
                }
            }
        }
    }

    // Drawn after the Box so the dialog appears above the list. Outside taps, back and Cancel all
    // just clear rejectTarget, which closes it without calling onRejectRequest.
    if (rejectTarget != null) {
        // Copied into a local so the dialog lambdas keep one fixed request.
        val target = rejectTarget!!
        // Confirm sends the trimmed reason, which may be empty, then clears rejectTarget. The
        // typed reason is cleared only when Reject is next pressed on a card.
        AlertDialog(
            onDismissRequest = { rejectTarget = null },
            containerColor = obsidianSurface,
            title = { Text("Reject request?") },
            text = {
                Column {
                    // Shows e-mail and UTR so the owner can see which payment the dialog is about.
                    Text("${target.userEmail} • UTR ${target.utrNumber}", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Capped at 300 characters as typed, the same limit as the approval note.
                    OutlinedTextField(
                        value = rejectReason,
                        onValueChange = { rejectReason = it.take(300) },
                        modifier = Modifier.fillMaxWidth().testTag("reject_reason_field"),
                        label = { Text("Reason (shown to the user)") }
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        onRejectRequest(target, rejectReason.trim())
                        rejectTarget = null
                    },
                    enabled = !isBusy,
                    modifier = Modifier.testTag("confirm_reject_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) { Text("Reject") }
            },
            dismissButton = {
                TextButton(onClick = { rejectTarget = null }) { Text("Cancel") }
            }
        )
    }
}

/**
 * The top padding adds space above each title on top of the list's 10 dp item spacing.
 */
@Composable
private fun AdminSectionTitle(text: String) {
    Text(text, color = textPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun AdminEmptyCard(text: String) {
    // Same card frame as the other sections, with muted text for the empty message.
    AdminCard {
        Text(text, color = textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The card appends fillMaxWidth to the caller's modifier, so a test tag passed in stays on the
 * card itself. Content goes in a padded Column, so several Text calls stack vertically.
 */
@Composable
private fun AdminCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        Column(modifier = Modifier.padding(14.dp)) { content() }
    }
}

/**
 * Emits three Text lines with no container of its own. It relies on its caller's Column, as in
 * AdminCard, to stack them.
 */
@Composable
private fun RequestSummary(req: PaymentRequest) {
    Text(req.userEmail, color = textPrimary, style = MaterialTheme.typography.bodyMedium)
    Text("${req.planLabel} • ₹${req.amountInr}", color = textSecondary, style = MaterialTheme.typography.labelSmall)
    Text("${req.upiApp} • UTR ${req.utrNumber}", color = textSecondary, style = MaterialTheme.typography.labelSmall)
}

/**
 * Order matters: an inactive member is FREE whatever plan id is stored, and only active members
 * are split into lifetime and timed. For example, an active member with 12 days remaining reads
 * PRO • 12 days left.
 */
private fun memberStatusText(user: UserMembership): String = when {
    !user.isCurrentlyActive() -> "FREE • ${user.membershipStatus}"
    user.activePlanId == PlanTier.LIFETIME_PRO.id -> "PRO • Lifetime"
    else -> "PRO • ${user.remainingDays()} days left"
}

/**
 * A text field that wants a whole number: anything else is marked as an error with a message, and
 * the caller keeps its save button disabled while [isNumberInput] is false.
 */
@Composable
private fun NumberField(value: String, onValueChange: (String) -> Unit, label: String, tag: String, modifier: Modifier = Modifier) {
    // Validity is worked out again from the current text on every recomposition, so the error and
    // its message appear and clear as the user types.
    val isNumber = isNumberInput(value)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.testTag(tag),
        label = { Text(label) },
        isError = !isNumber,
        supportingText = if (!isNumber) {
            { Text("Enter a number", color = crimsonPrimary) }
        } else null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
    )
}

/**
 * True only when the trimmed text parses as an Int. For example, " 45 " and "-5" pass, while "",
 * "4.5" and "3000000000" fail, the last because it overflows Int.
 */
private fun isNumberInput(value: String): Boolean = value.trim().toIntOrNull() != null

@Composable
private fun MemberSearchCard(
    searchedUser: UserMembership?,
    hasSearchedUser: Boolean,
    isSearchingUser: Boolean,
    isBusy: Boolean,
    onSearch: (String) -> Unit,
    onClear: () -> Unit,
    onGrant: (UserMembership, Boolean, Int?, String) -> Unit,
    onRevoke: (UserMembership, String) -> Unit
) {
    // Each input is remembered with no key, so it keeps its text when a different member is found
    // or after a grant or revoke.
    var emailInput by remember { mutableStateOf("") }
    // Days start at 30 and the lifetime switch starts off.
    var daysInput by remember { mutableStateOf("30") }
    var lifetime by remember { mutableStateOf(false) }
    var grantNote by remember { mutableStateOf("") }
    var revokeReason by remember { mutableStateOf("") }

    AdminCard {
        Text("Find a member by e-mail", color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        OutlinedTextField(
            value = emailInput,
            onValueChange = { emailInput = it },
            modifier = Modifier.fillMaxWidth().testTag("admin_search_email"),
            label = { Text("Member e-mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Search is blocked only while a search runs or the box is blank, not by isBusy. The
            // e-mail is trimmed before it is sent.
            Button(
                onClick = { onSearch(emailInput.trim()) },
                modifier = Modifier.weight(1f).height(48.dp).testTag("admin_search_button"),
                enabled = !isSearchingUser && emailInput.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
            ) { Text("Search", color = Color.White) }
            // Clear empties the box here and asks the caller to drop the result. It is enabled at
            // all times.
            OutlinedButton(
                onClick = {
                    emailInput = ""
                    onClear()
                },
                modifier = Modifier.weight(1f).height(48.dp).testTag("admin_clear_search"),
                border = BorderStroke(1.dp, obsidianBorder)
            ) { Text("Clear") }
        }

        // The branches are checked in order. A spinner shows while searching, and "not found"
        // shows only after a finished search with no member. The member panel shows whenever
        // searchedUser is set; before any search nothing shows.
        if (isSearchingUser) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 10.dp).size(24.dp), color = crimsonPrimary)
        } else if (hasSearchedUser && searchedUser == null) {
            Text("No member found for that e-mail.", color = textMuted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 10.dp))
        } else if (searchedUser != null) {
            val user = searchedUser
            Spacer(modifier = Modifier.height(12.dp))
            // The e-mail and status lines carry test tags so UI tests can check which member the
            // panel is acting on.
            Text(user.email, color = textPrimary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("searched_user_email"))
            Text(memberStatusText(user), color = crimsonGlow, style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("searched_user_status"))
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Lifetime", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                Switch(
                    checked = lifetime,
                    onCheckedChange = { lifetime = it },
                    modifier = Modifier.testTag("grant_lifetime_switch"),
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = crimsonPrimary)
                )
                // The days are not asked for a lifetime grant.
                if (!lifetime) {
                    // weight(1f) lets the days field take the row's remaining width after the
                    // label and switch.
                    NumberField(daysInput, { daysInput = it }, "Days", "grant_days_field", Modifier.weight(1f))
                }
            }
            OutlinedTextField(
                value = grantNote,
                onValueChange = { grantNote = it.take(300) },
                modifier = Modifier.fillMaxWidth().testTag("grant_note_field"),
                label = { Text("Note") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Days are parsed only when lifetime is off, and then the button is enabled only if
            // isNumberInput passes, so toInt cannot throw here. For example, lifetime on sends
            // (user, true, null, note), and lifetime off with " 45 " sends 45.
            Button(
                onClick = { onGrant(user, lifetime, if (lifetime) null else daysInput.trim().toInt(), grantNote.trim()) },
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("grant_button"),
                enabled = !isBusy && (lifetime || isNumberInput(daysInput)),
                colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
            ) { Text(if (lifetime) "Grant Lifetime Pro" else "Grant Pro", color = Color.White) }
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = revokeReason,
                onValueChange = { revokeReason = it.take(300) },
                modifier = Modifier.fillMaxWidth().testTag("revoke_reason_field"),
                label = { Text("Revoke reason") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Revoke does not require a reason; a blank field is sent as an empty string.
            OutlinedButton(
                onClick = { onRevoke(user, revokeReason.trim()) },
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("revoke_button"),
                enabled = !isBusy,
                border = BorderStroke(1.dp, crimsonPrimary)
            ) { Text("Revoke Pro") }
        }
    }
}

/** Prefilled from paymentConfig (defaults while it is null); edits reset when a new config arrives. */
@Composable
private fun PaymentConfigCard(
    paymentConfig: PaymentConfig?,
    isBusy: Boolean,
    onSave: (String, String, Long, Long, String) -> Unit
) {
    // Every input below is remembered with config as its key, so they are all refilled together
    // from whichever config object is current.
    val config = paymentConfig ?: PaymentConfig()
    var upiInput by remember(config) { mutableStateOf(config.upiId) }
    var merchantInput by remember(config) { mutableStateOf(config.merchantName) }
    var monthlyInput by remember(config) { mutableStateOf(config.monthlyPriceInr.toString()) }
    var lifetimeInput by remember(config) { mutableStateOf(config.lifetimePriceInr.toString()) }
    var noteInput by remember(config) { mutableStateOf(config.supportNote) }

    AdminCard(Modifier.testTag("payment_config_card")) {
        OutlinedTextField(
            value = upiInput,
            onValueChange = { upiInput = it },
            modifier = Modifier.fillMaxWidth().testTag("payment_upi_id"),
            label = { Text("UPI ID") },
            singleLine = true
        )
        OutlinedTextField(
            value = merchantInput,
            onValueChange = { merchantInput = it },
            modifier = Modifier.fillMaxWidth().testTag("payment_merchant_name"),
            label = { Text("Merchant name") },
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The two price fields share one row at equal widths and are checked with the same
            // isNumberInput as the save button.
            NumberField(monthlyInput, { monthlyInput = it }, "Monthly ₹", "payment_monthly_price", Modifier.weight(1f))
            NumberField(lifetimeInput, { lifetimeInput = it }, "Lifetime ₹", "payment_lifetime_price", Modifier.weight(1f))
        }
        OutlinedTextField(
            value = noteInput,
            onValueChange = { noteInput = it },
            modifier = Modifier.fillMaxWidth().testTag("payment_support_note"),
            label = { Text("Note") }
        )
        Spacer(modifier = Modifier.height(10.dp))
        // UPI ID, merchant and note are sent as typed, without trimming. The two prices are
        // trimmed and parsed as Long, which the enabled check guarantees, since any valid Int also
        // parses as Long.
        Button(
            onClick = {
                onSave(upiInput, merchantInput, monthlyInput.trim().toLong(), lifetimeInput.trim().toLong(), noteInput)
            },
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("save_payment_config"),
            enabled = !isBusy && isNumberInput(monthlyInput) && isNumberInput(lifetimeInput),
            colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
        ) { Text("Save Payment Settings", color = Color.White) }
    }
}

/** Every value of one preset as a number field; the save sends the edited copy under option's id. */
@Composable
private fun ViveXPresetCard(
    option: ViveXPresetOption,
    preset: ViveXPreset,
    isBusy: Boolean,
    onSave: (ViveXPreset) -> Unit
) {
    // Pairs of map key and label. Their order sets the on-screen order, and each key must also
    // exist in inputs, because getValue throws on a missing key.
    val fields = listOf(
        "general" to "General", "redDot" to "Red Dot", "scope2x" to "2x Scope", "scope4x" to "4x Scope",
        "sniperScope" to "Sniper", "freeLook" to "Free Look", "fireButtonPercent" to "Fire Button %", "recommendedDpi" to "DPI"
    )
    // All field text lives in one snapshot state map, so writing any entry recomposes the card.
    // Because it is remembered on preset, the whole map is rebuilt from the new values when a
    // different preset arrives.
    val inputs = remember(preset) {
        mutableStateMapOf(
            "general" to preset.general.toString(),
            "redDot" to preset.redDot.toString(),
            "scope2x" to preset.scope2x.toString(),
            "scope4x" to preset.scope4x.toString(),
            "sniperScope" to preset.sniperScope.toString(),
            "freeLook" to preset.freeLook.toString(),
            "fireButtonPercent" to preset.fireButtonPercent.toString(),
            "recommendedDpi" to preset.recommendedDpi.toString()
        )
    }
    // Reads one field back as a Long. It is called only from the save click, and that button is
    // enabled only when every entry passes isNumberInput.
    val value = { key: String -> inputs.getValue(key).trim().toLong() }

    AdminCard(Modifier.testTag("preset_card_${option.id}")) {
        Text(option.label, color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(option.subtitle, color = textSecondary, style = MaterialTheme.typography.labelSmall)
        // chunked(2) turns the eight fields into four rows of two, each field taking half a row
        // through weight(1f).
        fields.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { (key, label) ->
                    NumberField(inputs.getValue(key), { inputs[key] = it }, label, "preset_field_${option.id}_$key", Modifier.weight(1f))
                }
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        // copy keeps any preset fields not listed here unchanged. presetId is always overwritten
        // with option.id, whatever id the incoming preset carried.
        Button(
            onClick = {
                onSave(
                    preset.copy(
                        presetId = option.id,
                        general = value("general"),
                        redDot = value("redDot"),
                        scope2x = value("scope2x"),
                        scope4x = value("scope4x"),
                        sniperScope = value("sniperScope"),
                        freeLook = value("freeLook"),
                        fireButtonPercent = value("fireButtonPercent"),
                        recommendedDpi = value("recommendedDpi")
                    )
                )
            },
            modifier = Modifier.fillMaxWidth().height(48.dp).testTag("save_preset_${option.id}"),
            enabled = !isBusy && inputs.values.all(::isNumberInput),
            colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
        ) { Text("Save ${option.label}", color = Color.White) }
    }
}
