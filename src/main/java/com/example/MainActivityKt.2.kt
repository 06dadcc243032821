package com.example

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.notifications.OwnerNotificationHelper
import com.example.ui.theme.obsidianBackground
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.launch

// Signed-in shell: sets up the view model, its state, side effects and the tab layout.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedShell(
    user: FirebaseUser,
    openAdminSignal: Int,
    onSignOut: () -> Unit,
) {
    // The user fields are read once here. Null email or display name become empty strings before
    // reaching the view model.
    val uid = user.uid
    val email = user.email.orEmpty()
    val displayName = user.displayName.orEmpty()
    val isEmailVerified = user.isEmailVerified
    // Keyed by uid so a different signed-in user gets a fresh SensiViewModel. The factory runs
    // only when no view model exists for that key. Later changes to email, name or verification
    // for the same uid are not passed in.
    val viewModel: SensiViewModel = viewModel(
        key = uid,
        factory = viewModelFactory {
            initializer {
                SensiViewModel(
                    uid = uid,
                    email = email,
                    displayName = displayName,
                    isEmailVerified = isEmailVerified,
                )
            }
        }
    )

    val isOwner by viewModel.isOwner.collectAsStateWithLifecycle()
    val isAdmin by viewModel.isAdmin.collectAsStateWithLifecycle()
    val membershipGate by viewModel.membershipGate.collectAsStateWithLifecycle()
    val actionMessage by viewModel.actionMessage.collectAsStateWithLifecycle()
    val isServerLimitReached by viewModel.isServerLimitReached.collectAsStateWithLifecycle()
    val adminPendingRequests by viewModel.adminPendingRequests.collectAsStateWithLifecycle()

    // Returning here skips all state and effects below while the blocker shows. Once the flag
    // clears, currentTab and showMembershipScreen start again from their defaults, and no polling
    // is scheduled or cancelled in the meantime.
    if (isServerLimitReached) {
        ServerLimitReachedBlocker()
        return
    }

    var currentTab by rememberSaveable { mutableStateOf(AppTab.SCANNER) }
    var showMembershipScreen by rememberSaveable { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Polling starts from here only if the user grants the permission and is still owner when the
    // result arrives. A denial leaves polling unscheduled.
    val notifPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted && isOwner) {
                OwnerNotificationHelper.scheduleOwnerPolling(context)
            }
        }
    )

    // openAdminSignal works as a counter. Zero means no request, and each new value re-runs the
    // effect. Keying on isOwner too means a signal that comes before ownership is known is applied
    // once isOwner turns true.
    LaunchedEffect(openAdminSignal, isOwner) {
        if (openAdminSignal > 0 && isOwner) {
            showMembershipScreen = false
            currentTab = AppTab.ADMIN
        }
    }

    LaunchedEffect(isOwner) {
        if (isOwner) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or when it
            // is already granted, polling is scheduled directly. Otherwise the launcher result
            // decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !com.example.notifications.OwnerNotificationHelper.hasNotificationPermission(context)) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                com.example.notifications.OwnerNotificationHelper.scheduleOwnerPolling(context)
            }
        } else {
            // Runs on first composition and on every change, so a non-owner always has polling
            // cancelled.
            com.example.notifications.OwnerNotificationHelper.cancelOwnerPolling(context)
        }
    }

    // Keyed on every flag the observer reads, because the lambda captures their values. A change
    // removes the old observer and adds a fresh one, so ON_RESUME never acts on stale flags.
    // Returning to the app with the admin tab in view passes no request ids.
    DisposableEffect(lifecycleOwner, isOwner, currentTab, showMembershipScreen) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isOwner && !showMembershipScreen && currentTab == AppTab.ADMIN) {
                scope.launch {
                    OwnerNotificationHelper.markRequestsSeenAndClear(context, emptyList())
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Re-runs whenever the pending list changes, so requests that arrive while the admin tab is in
    // view are marked seen and cleared at once.
    LaunchedEffect(isOwner, currentTab, showMembershipScreen, adminPendingRequests) {
        if (isOwner && !showMembershipScreen && currentTab == AppTab.ADMIN) {
            com.example.notifications.OwnerNotificationHelper.markRequestsSeenAndClear(context, adminPendingRequests.map { it.id })
        }
    }

    // The membership screen covers the tabs, so while it shows neither profiles nor admin counts
    // as visible. Admin also needs isAdmin.
    LaunchedEffect(currentTab, showMembershipScreen, isAdmin) {
        viewModel.onActiveTabChanged(
            isMembershipVisible = showMembershipScreen,
            isProfilesVisible = !showMembershipScreen && currentTab == AppTab.PROFILES,
            isAdminVisible = !showMembershipScreen && isAdmin && currentTab == AppTab.ADMIN,
        )
    }

    // showSnackbar suspends until the snackbar is dismissed, so the message is cleared only
    // afterwards. If a new message arrives first, the effect restarts and the old snackbar is
    // cancelled without clearing.
    LaunchedEffect(actionMessage) {
        actionMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // Non-admins never see the ADMIN tab. currentTab can still hold ADMIN (restored state or a
    // signal), which is why the tab row coerces the index and the ADMIN branch has a placeholder.
    val visibleTabs = remember(isAdmin) {
        if (isAdmin) AppTab.entries else AppTab.entries.filterNot { it == AppTab.ADMIN }
    }

    // Back closes the membership screen first, then returns any other tab to SCANNER. On SCANNER
    // with no overlay, back is not intercepted.
    if (showMembershipScreen) {
        BackHandler {
            showMembershipScreen = false
        }
    } else if (currentTab != AppTab.SCANNER) {
        BackHandler {
            currentTab = AppTab.SCANNER
        }
    }

    // Owner takes precedence over any membership state. Only owner and active pro fill the pill.
    val (plansBadgeText, isPointerHighlighted) = when {
        isOwner -> "OWNER • PLANS" to true
        membershipGate is MembershipGateState.ActivePro -> {
            // An explicit cast is needed because a delegated property cannot be smart-cast. A null
            // remainingDays shows as "∞", and 12 shows as "PRO • 12d".
            val days = (membershipGate as MembershipGateState.ActivePro).membership.remainingDays()
            val daysText = if (days != null) "${days}d" else "∞"
            "PRO • $daysText" to true
        }

        membershipGate is MembershipGateState.PendingReview -> "PENDING" to false
        else -> "PLANS" to false
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(obsidianBackground)
    ) {
        val maxWidth = maxWidth
        // Width breakpoints: below 600dp is compact with the bottom tab bar. 600–840dp, both ends
        // included, is medium with a 72dp rail. Wider gets an 80dp rail. For example, 700dp is
        // medium.
        val isCompact = maxWidth < 600.dp
        val isMedium = maxWidth in 600.dp..840.dp

        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = {
                        Text(
                            text = "Sensi",
                            fontSize = if (isCompact) 22.sp else 24.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = (-1.2).sp,
                            modifier = Modifier.clickable { showMembershipScreen = true }
                        )
                    },
                    actions = {
                        val pillShape = RoundedCornerShape(999.dp)
                        Surface(
                            modifier = Modifier.clickable { showMembershipScreen = true },
                            shape = pillShape,
                            color = if (isPointerHighlighted) MaterialTheme.colorScheme.primary else Color.Transparent,
                            border = if (isPointerHighlighted) {
                                // A filled pill needs no outline. The unfilled one gets a thin
                                // outline so it stays visible on a transparent background.
                                null
                            } else {
                                androidx.compose.foundation.BorderStroke(
                                    1.dp,
                                    MaterialTheme.colorScheme.outlineVariant
                                )
                            }
                        ) {
                            Text(
                                text = plansBadgeText,
                                color = if (isPointerHighlighted) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(
                                    horizontal = if (isCompact) 10.dp else 11.dp,
                                    vertical = if (isCompact) 5.dp else 6.dp
                                )
                            )
                        }
                        TextButton(onClick = onSignOut) {
                            Text(
                                text = if (isCompact) "Out" else "Sign out",
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent,
                        titleContentColor = MaterialTheme.colorScheme.onBackground,
                    )
                )
            },
            containerColor = Color.Transparent,
            snackbarHost = { SnackbarHost(snackbarHostState) },
            modifier = Modifier.fillMaxSize()
        ) { padding ->
            Row(modifier = Modifier.padding(padding).fillMaxSize()) {
                if (!isCompact) {
                    NavigationRail(
                        modifier = Modifier
                            .fillMaxHeight()
                            .width(if (isMedium) 72.dp else 80.dp)
                            .padding(top = 8.dp, bottom = 8.dp, start = 8.dp),
                        containerColor = Color(0xFF05070B),
                        contentColor = Color.White,
                        header = {
                            FloatingActionButton(
                                onClick = {},
                                containerColor = Color(0xFF131313),
                                contentColor = Color.White,
                                modifier = Modifier.padding(bottom = 24.dp).padding(top = 8.dp),
                                elevation = FloatingActionButtonDefaults.elevation(0.dp)
                            ) {
                                Icon(Icons.Default.Add, contentDescription = "Add")
                            }
                        }
                    ) {
                        Column(
                            modifier = Modifier.fillMaxHeight(),
                            verticalArrangement = Arrangement.SpaceBetween,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                visibleTabs.forEach { tab ->
                                    val isSelected = !showMembershipScreen && currentTab == tab
                                    NavigationRailItem(
                                        selected = isSelected,
                                        onClick = {
                                            currentTab = tab
                                            showMembershipScreen = false
                                        },
                                        icon = { Icon(tab.icon, contentDescription = null) },
                                        label = {
                                            Text(
                                                text = tab.label.uppercase(),
                                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                                fontSize = 9.sp,
                                                letterSpacing = 0.5.sp,
                                                color = if (isSelected) Color.White else Color(0xFF666666)
                                            )
                                        },
                                        alwaysShowLabel = true,
                                        colors = NavigationRailItemDefaults.colors(
                                            selectedIconColor = Color(0xFF050505),
                                            selectedTextColor = Color.White,
                                            indicatorColor = Color.White,
                                            unselectedIconColor = Color(0xFF666666),
                                            unselectedTextColor = Color(0xFF666666)
                                        ),
                                        modifier = Modifier
                                            .padding(vertical = 6.dp)
                                            .size(if (isMedium) 56.dp else 60.dp)
                                    )
                                }
                            }

                            // Tapping the avatar switches to PROFILES without changing
                            // showMembershipScreen.
                            Box(
                                modifier = Modifier
                                    .padding(bottom = 16.dp)
                                    .size(if (isMedium) 48.dp else 52.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF1E2229))
                                    .border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape)
                                    .clickable {
                                        currentTab = AppTab.PROFILES
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Shows up to the first two characters of the email, so a shorter
                                // email gives fewer letters and an empty one an empty circle.
                                Text(
                                    text = email.take(2).uppercase(),
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color.White,
                                    fontSize = if (isMedium) 16.sp else 18.sp
                                )
                            }
                        }
                    }
                }

                Box(
                    modifier = Modifier.weight(1f)
                ) {
                    // Only currentTab drives the animation. Opening or closing the membership
                    // screen swaps content without a slide. A higher ordinal slides in from the
                    // right by a fixed 50 pixels and a lower one from the left. The width argument
                    // is not used.
                    AnimatedContent(
                        targetState = currentTab,
                        transitionSpec = {
                            val targetIndex = targetState.ordinal
                            val initialIndex = initialState.ordinal
                            if (targetIndex > initialIndex) {
                                (slideInHorizontally { width -> 50 } + fadeIn()) togetherWith
                                        (slideOutHorizontally { width -> -50 } + fadeOut())
                            } else {
                                (slideInHorizontally { width -> -50 } + fadeIn()) togetherWith
                                        (slideOutHorizontally { width -> 50 } + fadeOut())
                            }
                        },
                        label = "tab_transition",
                        modifier = Modifier
                            .fillMaxSize()
                    ) { animatedTab ->
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The membership screen is drawn inside each animated tab slot, so it
                            // replaces whichever tab is current.
                            if (showMembershipScreen) {
                                MembershipScreen(
                                    currentEmail = email,
                                    membershipGate = membershipGate,
                                    onSubmit = viewModel::submitPaymentRequest,
                                    onBack = { showMembershipScreen = false },
                                )
                            } else {
                                when (animatedTab) {
                                    AppTab.SCANNER -> ScannerScreen(
                                        viewModel = viewModel,
                                        membershipGate = membershipGate,
                                        onOpenMembership = { showMembershipScreen = true },
                                        onOpenTab = { currentTab = it },
                                    )

                                    AppTab.HISTORY -> HistoryScreen(viewModel = viewModel)
                                    AppTab.ADMIN -> {
                                        // A non-admin can still land on ADMIN through restored
                                        // state, so a placeholder is shown instead of AdminScreen.
                                        if (!isAdmin) {
                                            UnavailableScreen(
                                                title = "Admin only",
                                                body = "This section appears only for the master admin account.",
                                            )
                                        } else {
                                            AdminScreen(viewModel = viewModel)
                                        }
                                    }

                                    AppTab.PROFILES -> ProfilesScreen(
                                        viewModel = viewModel,
                                        membershipGate = membershipGate,
                                        currentEmail = email,
                                        isAdmin = isAdmin,
                                        onSignOut = onSignOut,
                                        onOpenMembership = { showMembershipScreen = true },
                                    )

                                    AppTab.FLOW_DETECT -> FlowManagerScreen()
                                }
                            }
                        }
                    }
                }
            }
        }

        // The mode label appears only in rail layouts. Owner takes precedence over admin.
        if (!isCompact && !showMembershipScreen) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                shape = RoundedCornerShape(999.dp),
                color = Color(0xFF1E2229),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
            ) {
                Text(
                    text = if (isOwner) "OWNER MODE" else if (isAdmin) "ADMIN MODE" else "SENSI",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.2.sp,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                    color = Color.White.copy(alpha = 0.85f)
                )
            }
        }
        // The 24dp bottom padding and the 15dp downward offset leave the bar about 9dp above the
        // bottom edge. It is hidden while the membership screen shows.
        if (isCompact && !showMembershipScreen) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
                    .offset(y = 15.dp),
                shape = RoundedCornerShape(32.dp),
                color = Color(0xFF0F1115),
                border = androidx.compose.foundation.BorderStroke(1.dp, Color.White.copy(alpha = 0.1f)),
                shadowElevation = 20.dp
            ) {
                // indexOf gives -1 when currentTab is not among visibleTabs (ADMIN for a
                // non-admin). Coercing to 0 highlights the first tab instead of failing.
                TabRow(
                    selectedTabIndex = visibleTabs.indexOf(currentTab).coerceAtLeast(0),
                    containerColor = Color.Transparent,
                    divider = {},
                    indicator = { tabPositions ->
                        val index = visibleTabs.indexOf(currentTab).coerceAtLeast(0)
                        if (index < tabPositions.size) {
                            // The size check keeps tabPositions from being indexed out of range if
                            // the positions list is shorter than the index.
                            TabRowDefaults.SecondaryIndicator(
                                modifier = Modifier.tabIndicatorOffset(tabPositions[index]),
                                color = MaterialTheme.colorScheme.primary,
                                height = 4.dp
                            )
                        }
                    }
                ) {
                    // These tabs do not reset showMembershipScreen as the rail items do. The bar
                    // is not shown while that screen is open.
                    visibleTabs.forEachIndexed { index, tab ->
                        Tab(
                            selected = currentTab == tab,
                            onClick = { currentTab = tab },
                            text = {
                                Text(
                                    text = tab.label,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1
                                )
                            },
                            icon = {
                                Icon(
                                    imageVector = tab.icon,
                                    contentDescription = tab.label,
                                    modifier = Modifier.size(18.dp)
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}
