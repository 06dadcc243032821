package com.example

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.example.data.local.DataStoreBotResultCache
import com.example.data.model.PaymentRequest
import com.example.data.repository.SensiRepository
import com.example.notifications.OwnerNotificationHelper
import com.example.ui.theme.obsidianBackground
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.textPrimary
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CreationExtras.authenticatedShellLambda12Lambda11Lambda10(
    uid: String,
    email: String,
    displayName: String,
    isEmailVerified: Boolean
): SensiViewModel {
            // checkNotNull throws IllegalStateException when the extras carry no Application, so
            // this factory only works where the provider supplies APPLICATION_KEY.
            val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]) as Application
            val dbId = app.getString(R.string.firestore_database_id)
            // Opens the named Firestore database from resources rather than the default one, so
            // the repository reads the same database the build is configured for.
            val firestore = FirebaseFirestore.getInstance(dbId)
            val auth = Firebase.auth
            val repository = SensiRepository(firestore, auth)
            // The owner-notification check is passed as a lambda capturing the Application, so the
            // view model can trigger it without holding this factory's extras.
            return SensiViewModel(repository, uid, email, displayName, isEmailVerified, { OwnerNotificationHelper.checkPendingNotificationsForOwner(app) }, DataStoreBotResultCache(app))
        }

/**
 * Reading .value at call time returns the current state, so each call sees the latest value rather
 * than a captured copy.
 */
private fun authenticatedShellLambda13(
    isOwner: State<Boolean>
): Boolean {
val isOwner1 = isOwner.value
    return isOwner1
}

private fun authenticatedShellLambda14(
    isAdmin: State<Boolean>
): Boolean {
val isAdmin1 = isAdmin.value
    return isAdmin1
}

private fun authenticatedShellLambda15(
    membershipGate: State<MembershipGateState>
): MembershipGateState {
val membershipGateState = membershipGate.value
    return membershipGateState
}

private fun authenticatedShellLambda16(
    actionMessage: State<String?>
): String? {
val message = actionMessage.value
    return message
}

private fun authenticatedShellLambda17(
    isServerLimitReached: State<Boolean>
): Boolean {
val isServerLimitReached1 = isServerLimitReached.value
    return isServerLimitReached1
}

private fun authenticatedShellLambda18(
    adminPendingRequests: State<List<PaymentRequest>>
): List<PaymentRequest> {
val pendingRequests = adminPendingRequests.value
    return pendingRequests
}

/**
 * Every new shell starts on the scanner tab.
 */
fun authenticatedShellLambda21Lambda20(): MutableState<AppTab> = mutableStateOf(AppTab.SCANNER)

private fun authenticatedShellLambda22(
    currentTab: MutableState<AppTab>
): AppTab {
val tab = currentTab.value
    return tab
}

private fun authenticatedShellLambda23(
    currentTab: MutableState<AppTab>,
    tab: AppTab
) {
currentTab.value = tab
}

/**
 * The membership screen starts closed.
 */
fun authenticatedShellLambda25Lambda24(): MutableState<Boolean> = mutableStateOf(false)

private fun authenticatedShellLambda26(
    showMembershipScreen: MutableState<Boolean>
): Boolean {
val show = showMembershipScreen.value
    return show
}

private fun authenticatedShellLambda27(
    showMembershipScreen: MutableState<Boolean>,
    show: Boolean
) {
showMembershipScreen.value = show
}

fun authenticatedShellLambda30Lambda29(
    context: Context,
    isOwner: State<Boolean>,
    granted: Boolean
) {
// Polling needs both the granted permission and owner status at the moment of the result. A denial
// or non-owner does nothing, and nothing is scheduled later if ownership arrives afterwards.
if (granted && isOwner.value) {
        OwnerNotificationHelper.scheduleOwnerPolling(context)
    }
}

fun DisposableEffectScope.authenticatedShellLambda36Lambda35(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    isOwner: State<Boolean>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    context: Context
): DisposableEffectResult {
// Owner-only check on each resume. It is skipped while the admin tab is actually showing, because
// that screen already presents pending requests. The membership screen overlays the tabs, so an
// ADMIN tab behind it still triggers the check.
val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && isOwner.value) {
            // The admin tab counts as visible only while the membership screen is closed
            val isOnAdminTab = !showMembershipScreen.value && currentTab.value == AppTab.ADMIN

            if (!isOnAdminTab) {
                // The check runs in the composition's scope, so it is cancelled if the shell
                // leaves composition while the check is in progress.
                scope.launch {
                    OwnerNotificationHelper.checkPendingNotificationsForOwner(context)
                }
            }
        }
    }
lifecycleOwner.lifecycle.addObserver(observer)
// Removing the observer on dispose keeps it from firing against stale state after the effect
// leaves or restarts with new keys.
return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

fun authenticatedShellLambda43Lambda42(
    showMembershipScreen: MutableState<Boolean>
) {
showMembershipScreen.value = false
}

fun authenticatedShellLambda45Lambda44(
    currentTab: MutableState<AppTab>
) {
currentTab.value = AppTab.SCANNER
}

@Composable
fun BoxWithConstraintsScope.authenticatedShellLambda85(
    email: String,
    uid: String,
    isHighlighted: Boolean,
    showMembershipScreen: MutableState<Boolean>,
    onSignOut: () -> Unit,
    plansBadgeText: String,
    visibleTabs: List<AppTab>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    isEmailVerified: Boolean,
    viewModel: SensiViewModel,
    membershipGate: State<MembershipGateState>,
    isAdmin: State<Boolean>
) {
// Width is measured from the box constraints, not the screen. For example, 600dp or more gets the
// rail, while 599dp gets the bottom bar.
val useNavigationRail = maxWidth >= 600.dp  // Wide layouts use a navigation rail

    // safeDrawing insets go to the content padding, so the body must apply paddingValues to stay
    // clear of system bars and cutouts.
    Scaffold(
        topBar = {
            authenticatedShellLambda85Lambda56(
                email = email,
                uid = uid,
                isHighlighted = isHighlighted,
                showMembershipScreen = showMembershipScreen,
                onSignOut = onSignOut,
                plansBadgeText = plansBadgeText
            )
        },
        bottomBar = {
            authenticatedShellLambda85Lambda64(
                useNavigationRail = useNavigationRail,
                visibleTabs = visibleTabs,
                showMembershipScreen = showMembershipScreen,
                currentTab = currentTab,
                isOwner = isOwner
            )
        },
        snackbarHost = {
            authenticatedShellLambda85Lambda65(snackbarHostState = snackbarHostState)
        },
        containerColor = obsidianBackground,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { paddingValues ->
        authenticatedShellLambda85Lambda84(
            useNavigationRail = useNavigationRail,
            visibleTabs = visibleTabs,
            showMembershipScreen = showMembershipScreen,
            currentTab = currentTab,
            isOwner = isOwner,
            email = email,
            isEmailVerified = isEmailVerified,
            viewModel = viewModel,
            membershipGate = membershipGate,
            isAdmin = isAdmin,
            paddingValues = paddingValues
        )
    }
}

@Composable
fun authenticatedShellLambda85Lambda65(
    snackbarHostState: SnackbarHostState
) {
SnackbarHost(hostState = snackbarHostState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun authenticatedShellLambda85Lambda56(
    email: String,
    uid: String,
    isHighlighted: Boolean,
    showMembershipScreen: MutableState<Boolean>,
    onSignOut: () -> Unit,
    plansBadgeText: String
) {
Column {
        TopAppBar(
            title = {
                authenticatedShellLambda85Lambda56Lambda55Lambda49(email, uid)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = obsidianBackground,
                titleContentColor = textPrimary
            ),
            actions = {
                authenticatedShellLambda85Lambda56Lambda55Lambda54(
                    isHighlighted = isHighlighted,
                    showMembershipScreen = showMembershipScreen,
                    onSignOut = onSignOut,
                    plansBadgeText = plansBadgeText
                )
            }
        )
        // The divider sits inside the top bar slot, so its height counts toward the top padding
        // the content receives.
        HorizontalDivider(color = obsidianBorder)
    }
}
