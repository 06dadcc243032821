/*
 * Two admin screens built on Compose, plus the filter enum and stat card they share.
 * ViewerAdminRequestsView merges the pending and recent request lists and counts them by status.
 * It filters them with a chip row and lays everything out in one lazy list that ends in a
 * load-more callback. OwnerAdminsManagementView normalizes and checks a typed email, passes it to
 * onApproveAdminEmail, lists the registry, and sends removals to onRemoveAdminEmail only after a
 * confirmation dialog. Neither screen changes data itself: its only local state is the selected
 * filter, the input text and the pending removal target, and every write goes through a caller
 * callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.model.AdminUser
import com.example.data.model.PaymentRequest
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.obsidianSurfaceVariant
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import java.util.Locale

@Composable
fun ViewerAdminRequestsView(
    pendingRequests: List<PaymentRequest>,
    recentRequests: List<PaymentRequest>,
    onLoadMoreRequests: () -> Unit
) {
    // The selected chip is held with remember and starts at ALL, so it lasts through
    // recompositions but resets when the composable leaves composition.
    var selectedFilter by remember { mutableStateOf(RequestStatusFilter.ALL) }
    // Pending and recent lists may overlap, so requests are de-duplicated by id.
    val allVisibleRequests = remember(pendingRequests, recentRequests) {
        (pendingRequests + recentRequests).distinctBy { it.id }
    }
    // distinctBy keeps the first copy of each id, and pending requests come first in the merged
    // list. So if id 7 is "pending" in pendingRequests and "approved" in recentRequests, it is
    // counted once, as pending. Statuses are matched as exact lowercase strings.
    val pendingCount = remember(allVisibleRequests) {
        allVisibleRequests.count { it.status == "pending" }
    }
    val approvedCount = remember(allVisibleRequests) {
        allVisibleRequests.count { it.status == "approved" }
    }
    val rejectedCount = remember(allVisibleRequests) {
        allVisibleRequests.count { it.status == "rejected" }
    }
    // Any status other than the three exact strings appears only under ALL, so ALL can show more
    // rows than the three stats add up to. For example, 3 pending, 2 approved and 1 "cancelled"
    // gives 6 rows under ALL but stats summing to 5. Adding an enum constant means adding a branch
    // here, because the when is used as a value.
    val filteredRequests = remember(allVisibleRequests, selectedFilter) {
        when (selectedFilter) {
            RequestStatusFilter.ALL -> allVisibleRequests
            RequestStatusFilter.PENDING -> allVisibleRequests.filter { it.status == "pending" }
            RequestStatusFilter.APPROVED -> allVisibleRequests.filter { it.status == "approved" }
            RequestStatusFilter.REJECTED -> allVisibleRequests.filter { it.status == "rejected" }
        }
    }

    // Every item has a fixed key and contentType, so rows keep their state and can be reused when
    // the filter or the lists change.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(vertical = 2.dp)
    ) {
        // onClick is empty, so the chip works only as a label.
        item(key = "viewer_banner", contentType = "viewer_banner") {
            SuggestionChip(
                onClick = {},
                label = {
                    Text(
                        text = "👁️ Read-Only Admin View",
                        style = MaterialTheme.typography.labelSmall
                    )
                },
                colors = SuggestionChipDefaults.suggestionChipColors(
                    containerColor = crimsonPrimary.copy(alpha = 0.2f),
                    labelColor = crimsonGlow
                )
            )
        }

        // All three counts come from the de-duplicated list, not from filteredRequests, so they
        // stay the same whichever chip is selected.
        item(key = "viewer_stats", contentType = "admin_stats") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Each stat gets weight 1f, so the three cards split the row width equally.
                MinimalAdminStat("Pending", pendingCount.toString(), crimsonGlow, Modifier.weight(1f))
                MinimalAdminStat("Approved", approvedCount.toString(), textPrimary, Modifier.weight(1f))
                MinimalAdminStat("Rejected", rejectedCount.toString(), textSecondary, Modifier.weight(1f))
            }
        }

        item(key = "viewer_filters", contentType = "filter_row") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Chips follow declaration order (All, Pending, Approved, Rejected), and each
                // takes an equal share of the row through weight(1f).
                RequestStatusFilter.entries.forEach { filter ->
                    val isSelected = selectedFilter == filter
                    // Clicking a chip writes selectedFilter, which re-runs the filteredRequests
                    // remember because it is keyed on the filter.
                    FilterChip(
                        selected = isSelected,
                        onClick = { selectedFilter = filter },
                        label = {
                            Text(
                                text = filter.label,
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelSmall
                            )
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .testTag("viewer_filter_${filter.id}"),
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = obsidianSurfaceVariant,
                            labelColor = textSecondary,
                            selectedContainerColor = crimsonPrimary,
                            selectedLabelColor = Color.White
                        ),
                        border = FilterChipDefaults.filterChipBorder(
                            enabled = true,
                            selected = isSelected,
                            borderColor = obsidianBorder,
                            selectedBorderColor = crimsonPrimary
                        )
                    )
                }
            }
        }

        // Only the filtered list is checked here. An empty filter shows this card even when other
        // statuses have rows, and the load-more item below still appears.
        if (filteredRequests.isEmpty()) {
            item(key = "viewer_empty", contentType = "empty_card") {
                Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = obsidianSurface), border = BorderStroke(1.dp, obsidianBorder)) {
                    // The label is lowercased with Locale.ROOT, so the Pending filter reads "No
                    // pending requests found." whatever the device locale is.
                    Text(
                        text = "No ${selectedFilter.label.lowercase(Locale.ROOT)} requests found.",
                        modifier = Modifier.padding(20.dp),
                        color = textMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // LazyColumn needs unique keys, and de-duplicating by id above provides them. The
            // "viewer_req_" prefix keeps these keys apart from the fixed keys of the other items.
            items(
                count = filteredRequests.size,
                key = { index -> "viewer_req_${filteredRequests[index].id}" },
                contentType = { "admin_request_row" }
            ) { index ->
                val req = filteredRequests[index]
                // The test tag reuses the same id as the item key, so tests can find a single
                // request row.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("viewer_req_${req.id}"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                    border = BorderStroke(1.dp, obsidianBorder)
                ) {
                    // The weighted Column fills the row, so long email and app text wraps instead
                    // of pushing past the card.
                    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A request carries no screenshot, so the row shows only text.
                        Column(modifier = Modifier.weight(1f)) {
                            // Email and UPI app go on one line; the status below is shown
                            // uppercased, so "approved" becomes "APPROVED".
                            Text("${req.userEmail} (${req.upiApp})", color = textPrimary, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                text = "Status: ${req.status.uppercase(Locale.ROOT)}",
                                color = textSecondary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }

        // The load-more button is always the last item. New data reaches this screen only through
        // the two list parameters, whose change re-runs the remember blocks above.
        item(key = "viewer_load_more", contentType = "load_more") {
            OutlinedButton(
                onClick = onLoadMoreRequests,
                modifier = Modifier.fillMaxWidth().height(48.dp).testTag("load_more_requests_button"),
                border = BorderStroke(1.dp, obsidianBorder)
            ) {
                // The button has no enabled or busy state, so repeated taps each call
                // onLoadMoreRequests.
                Text(
                    text = "Load More Requests",
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/**
 * Lets the owner add and remove emails in the read-only admin registry. The isBusy flag disables
 * the approve and remove buttons while an operation runs.
 */
@Composable
fun OwnerAdminsManagementView(
    adminRegistry: List<AdminUser>,
    isBusy: Boolean,
    onApproveAdminEmail: (String) -> Unit,
    onRemoveAdminEmail: (String) -> Unit
) {
    // Owner-only view to manage the read-only admin allowlist emails.
    var emailInput by remember { mutableStateOf("") }
    // A non-null value is the admin waiting for confirmation, and it is what makes the dialog
    // below appear.
    var removeTargetAdmin by remember { mutableStateOf<AdminUser?>(null) }
    val cleanEmail = emailInput.trim().lowercase(Locale.ROOT)
    // The comparison uses the normalized value, so case or spacing variants of the owner address
    // are also refused.
    val isOwnerSelf = cleanEmail == "owner@mail.example"
    val isValidEmail = cleanEmail.matches(Regex("^[a-zA-Z0-9._%+\\-]+@[a-zA-Z0-9.\\-]+\\.[a-zA-Z]{2,}$"))

    // A plain Column, not a lazy list, so the header card and every registry row are composed at
    // once.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. Add/Approve section header with Owner badge
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = obsidianSurface),
            border = BorderStroke(1.dp, crimsonPrimary.copy(alpha = 0.55f))
        ) {
            // The card groups the owner header, the explanatory text, the input and the approve
            // button.
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Filled.AdminPanelSettings,
                        contentDescription = "Owner privileges",
                        tint = crimsonGlow,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Owner Panel • Admin Access", color = textPrimary, style = MaterialTheme.typography.titleMedium)
                }
                Spacer(modifier = Modifier.height(6.dp))
                
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = crimsonPrimaryContainer
                ) {
                    Text(
                        text = "Owner-Only Admin Authorization",
                        color = crimsonGlow,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                }
                
                Spacer(modifier = Modifier.height(8.dp))
                // This text only describes the access rules; nothing in this composable enforces
                // them.
                Text(
                    "Add a Gmail below to approve them as Admin. Approved Admins can ONLY view Pending, " +
                    "Approved & Rejected requests. They cannot approve requests, grant Pro giveaways, or edit settings.",
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(12.dp))

                // isError and supportingText react only to the owner-address case; a malformed
                // email just leaves the button disabled without a message.
                OutlinedTextField(
                    value = emailInput,
                    onValueChange = { emailInput = it },
                    modifier = Modifier.fillMaxWidth().testTag("owner_add_admin_email_input"),
                    label = { Text("Enter Gmail Address") },
                    placeholder = { Text("e.g. someone@mail.example") },
                    isError = isOwnerSelf,
                    supportingText = if (isOwnerSelf) {
                        { Text("Owner account is inherently granted full access. No need to whitelist.", color = crimsonPrimary) }
                    } else null,
                    trailingIcon = {
                        if (emailInput.isNotEmpty()) {
                            // The clear icon appears only while there is text, and it resets the
                            // raw input, which also resets the derived checks.
                            IconButton(onClick = { emailInput = "" }) {
                                Icon(Icons.Filled.Close, contentDescription = "Clear", tint = textSecondary)
                            }
                        }
                    },
                    singleLine = true
                )
                Spacer(modifier = Modifier.height(10.dp))

                // The button sends the normalized email, not the raw text, and then clears the
                // field straight away, whatever the callback later does with it.
                Button(
                    onClick = {
                        onApproveAdminEmail(cleanEmail)
                        emailInput = ""
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp).testTag("owner_approve_admin_button"),
                    enabled = !isBusy && isValidEmail && !isOwnerSelf,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = crimsonPrimary,
                        contentColor = Color.White
                    )
                ) {
                    Icon(Icons.Filled.PersonAdd, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Approve as Read-Only Admin", color = Color.White, style = MaterialTheme.typography.labelLarge)
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // 2. Approved Admins Registry List
        Text("Approved Read-Only Admins (${adminRegistry.size})", color = textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))

        // The header count comes from adminRegistry.size, so it and this empty card always match
        // the list passed in.
        if (adminRegistry.isEmpty()) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                border = BorderStroke(1.dp, obsidianBorder)
            ) {
                Text(
                    "No read-only administrators are currently registered. Use the field above to approve admins.",
                    modifier = Modifier.padding(20.dp),
                    color = textMuted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // Rows are built in list order with no key, and a duplicate email in the registry
            // would show as two rows.
            adminRegistry.forEach { adminUser ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(containerColor = obsidianSurface),
                    border = BorderStroke(1.dp, obsidianBorder)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(adminUser.email, color = textPrimary, style = MaterialTheme.typography.titleMedium)
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                "VIEW-ONLY • Pending / Approved / Rejected",
                                color = crimsonGlow,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                        // Tapping Remove only sets the target; onRemoveAdminEmail runs from the
                        // dialog's confirm button.
                        OutlinedButton(
                            onClick = { removeTargetAdmin = adminUser },
                            modifier = Modifier.height(48.dp).testTag("owner_remove_admin_${adminUser.email}"),
                            enabled = !isBusy,
                            border = BorderStroke(1.dp, crimsonPrimary)
                        ) {
                            Icon(Icons.Filled.Delete, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Remove", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }

        // The dialog is part of this Column's composition and shows while a target is set,
        // whichever row set it.
        if (removeTargetAdmin != null) {
            // The delegated state property cannot be smart-cast, so it is copied into a local val.
            // The dialog lambdas then use that fixed value even after the state is cleared.
            val targetAdmin = removeTargetAdmin!!
            // Dismissing, Cancel and confirming all set the target back to null; only confirming
            // calls onRemoveAdminEmail. The confirm button does not check isBusy.
            AlertDialog(
                onDismissRequest = { removeTargetAdmin = null },
                containerColor = obsidianSurface,
                title = { Text("Remove Administrator?") },
                text = {
                    Text(
                        "${targetAdmin.email} will immediately lose access to view payment requests.",
                        color = textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                },
                confirmButton = {
                    Button(
                        onClick = {
                            onRemoveAdminEmail(targetAdmin.email)
                            removeTargetAdmin = null
                        },
                        modifier = Modifier.testTag("owner_confirm_remove_admin_button"),
                        colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                    ) {
                        Text("Remove")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { removeTargetAdmin = null }) {
                        Text("Cancel")
                    }
                }
            )
        }
    }
}

/** The id goes into the chip test tags (viewer_filter_all …); the label is the chip text. */
enum class RequestStatusFilter(val id: String, val label: String) {
    /**
     * The id is used only in the chip test tags; the when in ViewerAdminRequestsView filters on
     * the constant itself, not on id.
     */
    ALL("all", "All"),
    PENDING("pending", "Pending"),
    APPROVED("approved", "Approved"),
    REJECTED("rejected", "Rejected")
}

/** One figure over its label, in a small card; the caller sizes it through modifier. */
@Composable
fun MinimalAdminStat(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier goes on the Card, so weight or width set by the parent decides the
    // card's size.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = obsidianSurface),
        border = BorderStroke(1.dp, obsidianBorder)
    ) {
        // fillMaxWidth inside the card lets CenterHorizontally center the text within the width
        // the caller gave.
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only the figure takes the caller's color; the label always uses textSecondary.
            Text(value, color = color, style = MaterialTheme.typography.titleLarge)
            Text(label, color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
    }
}
