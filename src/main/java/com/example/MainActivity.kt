/*
 * Shows either a sign-in screen or the signed-in app, depending on the Firebase auth state; the
 * activity passes in a counter of admin-tab requests. The signed-in shell builds one
 * SensiViewModel per uid and collects its flows into State objects. It passes those State holders,
 * not plain values, down to the scaffold, top bar, tab bars and content area, so they all read and
 * write the shared currentTab and showMembershipScreen states. Effects in the shell start or stop
 * owner notification polling, mark admin requests seen, report the active tab to the view model
 * and show its messages as snackbars. Each route composable collects the flows its screen needs
 * and passes view model method references as callbacks.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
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
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.credentials.CredentialManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.auth.attemptAutoSignIn
import com.example.auth.authStateFlow
import com.example.auth.signOutUser
import com.example.data.local.DataStoreBotResultCache
import com.example.data.model.AdminUser
import com.example.data.model.AppSettingsConfig
import com.example.data.model.PaymentConfig
import com.example.data.model.PaymentRequest
import com.example.data.model.RedeemCode
import com.example.data.model.StaffRole
import com.example.data.model.UserMembership
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.example.data.repository.SensiRepository
import com.example.notifications.OwnerNotificationHelper
import com.example.ui.screens.AdminScreen
import com.example.ui.screens.MembershipScreen
import com.example.ui.screens.SavedProfilesScreen
import com.example.ui.screens.ScannerScreen
import com.example.ui.screens.SensiBotScreen
import com.example.ui.screens.SignInScreen
import com.example.ui.screens.ToolsScreen
import com.example.ui.theme.CrimsonGlow
import com.example.ui.theme.CrimsonPrimary
import com.example.ui.theme.CrimsonSensiTheme
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorder
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.crimsonGlow
import com.example.ui.theme.crimsonPrimary
import com.example.ui.theme.crimsonPrimaryContainer
import com.example.ui.theme.obsidianBackground
import com.example.ui.theme.obsidianBorder
import com.example.ui.theme.obsidianSurface
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import com.example.ui.viewmodel.MembershipGateState
import com.example.ui.viewmodel.SensiViewModel
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.auth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The app's one activity. openAdminSignal counts the intents that asked for the admin tab (the
 * owner's notification), at creation and on each new intent; each new value opens that tab.
 */
class MainActivity : ComponentActivity() {
    private var openAdminSignal by mutableIntStateOf(0)

    /**
     * The launch intent is counted before setContent, so when the app was opened from the owner's
     * notification the first composition already sees a nonzero signal.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        countOpenAdminIntent(intent)
        setContent { CrimsonSensiTheme { ViveXSensiApp(openAdminSignal) } }
    }

    /**
     * Runs when a new intent reaches the activity that already exists. Only the counter changes,
     * and because it is snapshot state the running composition picks up the new value without
     * rebuilding the content.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        countOpenAdminIntent(intent)
    }

    private fun countOpenAdminIntent(intent: Intent?) {
        // Only an explicit true extra counts; a missing extra or a null intent leaves the counter
        // as it is. Example: a launch from the notification gives 1 and a second tap while running
        // gives 2. Each new value restarts the shell's effect keyed on it.
        if (intent?.getBooleanExtra(OwnerNotificationHelper.EXTRA_OPEN_ADMIN_TAB, false) == true) openAdminSignal++
    }
}

// Signed-in header: app logo, app name and the account line.
@Composable
private fun AuthenticatedHeaderTitle(email: String, uid: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(R.drawable.vivex_logo),
            contentDescription = stringResource(R.string.cd_hero_banner),
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp))
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                text = stringResource(R.string.app_name),
                color = textPrimary,
                style = MaterialTheme.typography.titleLarge
            )
            // Falls back to the uid when the account has no e-mail.
            Text(
                text = email.ifBlank { uid },
                color = textSecondary,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

// Top-bar actions: the membership toggle button and the sign-out button.
@Composable
private fun RowScope.AuthenticatedTopBarActions(
    isHighlighted: Boolean,
    showMembershipScreen: MutableState<Boolean>,
    onSignOut: () -> Unit,
    plansBadgeText: String
) {
    // The fill here and the border below use the same test. The neutral look appears only when the
    // membership screen is closed and the badge is not highlighted; either flag alone switches to
    // the crimson look.
    val containerColor = if (!showMembershipScreen.value && !isHighlighted) {
        obsidianSurface
    } else {
        crimsonPrimaryContainer
    }
    // Tapping the badge flips the shared membership flag, so the same button both opens and closes
    // the membership screen. minimumInteractiveComponentSize enlarges the touch target before the
    // shape clip, and clip comes before clickable so the ripple stays inside the rounded shape.
    Surface(
        modifier = Modifier
            .padding(end = 4.dp)
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(8.dp))
            .clickable { showMembershipScreen.value = !showMembershipScreen.value }
            .testTag("top_membership_button"),
        shape = RoundedCornerShape(8.dp),
        color = containerColor,
        border = BorderStroke(
            1.dp,
            if (!showMembershipScreen.value && !isHighlighted) obsidianBorder else crimsonPrimary
        )
    ) {
        PlansBadge(isHighlighted, plansBadgeText, showMembershipScreen)
    }
    // Sign-out is left to the caller's lambda, which in ViveXSensiApp also cancels owner polling
    // before signing out.
    IconButton(
        onClick = onSignOut,
        modifier = Modifier.testTag("sign_out_button")
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = null
        )
    }
}

/**
 * Draws the icon and text of the plans badge. Both take the glow colour when the badge is
 * highlighted or the membership screen is open, and the primary text colour otherwise, which
 * matches the surface rule of the caller.
 */
@Composable
private fun PlansBadge(
    isHighlighted: Boolean,
    plansBadgeText: String,
    showMembershipScreen: MutableState<Boolean>
) {
    Row(
        Modifier
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start, // Align text and icon to the start
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.WorkspacePremium,
            contentDescription = "Open membership plans",
            modifier = Modifier.size(16.dp),
            tint = if (isHighlighted || showMembershipScreen.value) {
                CrimsonGlow
            } else {
                TextPrimary
            }
        )
        Spacer(Modifier.width(5.dp))
        Text(
            text = plansBadgeText,
            color = if (isHighlighted || showMembershipScreen.value) {
                CrimsonGlow
            } else {
                TextPrimary
            },
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Bottom slot of the scaffold. When useNavRail is true it emits nothing, because the rail is drawn
 * inside the content row instead; the scaffold then has no bottom bar content.
 */
@Composable
private fun TabBar(
    useNavRail: Boolean,
    visibleTabs: List<AppTab>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>
) {
    if (!useNavRail) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(
                color = ObsidianBorder
            )
            NavigationBar(
                containerColor = ObsidianBackground,
                contentColor = TextPrimary
            ) {
                NavigationTabs(
                    visibleTabs = visibleTabs,
                    showMembershipScreen = showMembershipScreen,
                    currentTab = currentTab,
                    isOwner = isOwner
                )
            }
        }
    }
}

@Composable
private fun RowScope.NavigationTabs(
    visibleTabs: List<AppTab>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>
) {
    // Adds one item per visible tab, in the order of visibleTabs. No item is selected while the
    // membership screen is open, but currentTab keeps its value, so closing the screen shows the
    // earlier selection again.
    visibleTabs.forEach { tab ->
        val selected = !showMembershipScreen.value && currentTab.value == tab
        // Only the owner sees the ADMIN tab labelled Owner; an admin who is not the owner sees the
        // tab's own label.
        val tabLabel = if (tab == AppTab.ADMIN && isOwner.value) "Owner" else tab.label
        // Test tags are built from the lower-case enum name; for example, SCANNER gives
        // nav_tab_scanner.
        NavigationBarItem(
            selected = selected,
            onClick = { selectTab(tab, showMembershipScreen, currentTab) },
            icon = { TabIcon(selected, tab, tabLabel) },
            modifier = Modifier.testTag("nav_tab_${tab.name.lowercase()}"),
            label = { TabLabelText(tabLabel) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = Color.White,
                selectedTextColor = CrimsonGlow,
                indicatorColor = CrimsonPrimary,
                unselectedIconColor = TextSecondary,
                unselectedTextColor = TextSecondary
            )
        )
    }
}

/**
 * Closes the membership screen before switching tab. Picking any tab, including the one already
 * selected, therefore reveals that tab's content.
 */
private fun selectTab(
    tab: AppTab,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>
) {
    showMembershipScreen.value = false
    currentTab.value = tab
}

/**
 * The icon's description is the shown label, so the owner's admin tab is announced as Owner.
 */
@Composable
private fun TabIcon(selected: Boolean, tab: AppTab, tabLabel: String) {
    Icon(
        imageVector = if (selected) tab.selectedIcon else tab.unselectedIcon,
        contentDescription = tabLabel
    )
}

@Composable
private fun TabLabelText(tabLabel: String) {
    Text(text = tabLabel, style = MaterialTheme.typography.labelSmall)
}

/**
 * Content area of the scaffold. The scaffold's innerPadding is applied to the whole row, so both
 * the rail and the tab content sit between the top bar and any bottom bar.
 */
@Composable
private fun AuthenticatedShellContent(
    useNavRail: Boolean,
    visibleTabs: List<AppTab>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    isOwner: State<Boolean>,
    email: String,
    isEmailVerified: Boolean,
    viewModel: SensiViewModel,
    membershipGate: State<MembershipGateState>,
    isAdmin: State<Boolean>,
    innerPadding: PaddingValues
) {
    Row(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Side navigation rail, shown only when useNavRail is set.
        if (useNavRail) {
            NavigationRail(modifier = Modifier.fillMaxHeight(), containerColor = obsidianBackground) {
                NavigationRailTabs(
                    visibleTabs = visibleTabs,
                    showMembershipScreenState = showMembershipScreen,
                    currentTabState = currentTab,
                    isOwnerState = isOwner
                )
            }
        }
        // weight(1f) gives the tab content all the width the rail leaves; without a rail it fills
        // the whole row.
        Box(modifier = Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Branch order matters: an open membership screen takes priority over every tab, and
            // only then is currentTab matched. A non-admin whose currentTab holds ADMIN gets an
            // empty box.
            when {
                showMembershipScreen.value -> {
                    val membershipState = membershipGate.value
                    // Back from the membership screen only clears its flag, which returns to
                    // whichever tab was current before it opened.
                    MembershipRoute(
                        email = email,
                        isEmailVerified = isEmailVerified,
                        membershipGate = membershipState,
                        viewModel = viewModel,
                        onBack = { closeMembershipScreen(showMembershipScreen) }
                    )
                }

                // Each tab branch reads the gate and the owner flag here and passes plain values
                // on, so the screens never receive State objects.
                currentTab.value == AppTab.SCANNER -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    ScannerRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromScanner(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.SENSI_BOT -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    SensiBotRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromSensiBot(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.TOOLS -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    ToolsRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromTools(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.PROFILES -> {
                    val membershipState = membershipGate.value
                    val ownerNow = isOwner.value
                    SavedProfilesRoute(
                        membershipGate = membershipState,
                        isOwner = ownerNow,
                        viewModel = viewModel,
                        onNavigateToMembership = { openMembershipFromProfiles(showMembershipScreen) }
                    )
                }

                currentTab.value == AppTab.ADMIN -> {
                    // The admin screen is shown only to admins.
                    if (isAdmin.value) AdminRoute(viewModel = viewModel)
                }
            }
        }
    }
}

// Each tab's locked card opens the membership screen over the current tab.
private fun openMembershipFromScanner(showMembershipScreen: MutableState<Boolean>) { showMembershipScreen.value = true }

private fun openMembershipFromSensiBot(showMembershipScreen: MutableState<Boolean>) { showMembershipScreen.value = true }

private fun openMembershipFromTools(showMembershipScreen: MutableState<Boolean>) { showMembershipScreen.value = true }

private fun openMembershipFromProfiles(showMembershipScreen: MutableState<Boolean>) { showMembershipScreen.value = true }

/**
 * Route for the scanner tab. It is composed only while the scanner tab is current and the
 * membership screen is closed, so its flows are collected only then.
 */
@Composable
private fun ScannerRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // Each collectAsStateWithLifecycle observes a separate view model flow.
    val diagnostics by viewModel.diagnostics.collectAsStateWithLifecycle()
    val isScanning by viewModel.isScanning.collectAsStateWithLifecycle()
    val selectedOption by viewModel.selectedViveXOption.collectAsStateWithLifecycle()
    val activePreset by viewModel.activeViveXPreset.collectAsStateWithLifecycle()
    val appConfig by viewModel.appSettings.collectAsStateWithLifecycle()
    val checklistDone by viewModel.manualChecklistDone.collectAsStateWithLifecycle()

    // remember(viewModel) keeps the same method references as long as the view model instance
    // stays the same, so no new function objects are created on every recomposition.
    val runHardwareScan = remember(viewModel) { viewModel::runHardwareScan }
    val selectViveXOption = remember(viewModel) { viewModel::selectViveXOption }
    val saveViveXPresetToVault = remember(viewModel) { viewModel::saveViveXPresetToVault }
    val togglePreGameCheck = remember(viewModel) { viewModel::togglePreGameCheck }

    // ScannerScreen receives the collected state together with its callbacks.
    ScannerScreen(
        diagnostics = diagnostics,
        isScanning = isScanning,
        selectedViveXOption = selectedOption,
        activeViveXPreset = activePreset,
        membershipGate = membershipGate,
        isOwnerDevice = isOwner,
        onRunHardwareScan = runHardwareScan,
        onSelectViveX = selectViveXOption,
        onNavigateToMembership = onNavigateToMembership,
        onSaveToVault = saveViveXPresetToVault,
        currentConfig = appConfig,
        manualChecklistDone = checklistDone,
        onToggleCheck = togglePreGameCheck
    )
}

@Composable
private fun ToolsRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // Values are collected the same way as the scanner route, then handed to the Tools screen.
    val diagnostics by viewModel.diagnostics.collectAsStateWithLifecycle()
    val activePreset by viewModel.activeViveXPreset.collectAsStateWithLifecycle()
    // Only the result's settings are taken from the bot state, but any change to botState still
    // recomposes this route.
    val botState by viewModel.botState.collectAsStateWithLifecycle()

    // ToolsScreen receives plain data plus the gate state; the bot settings are null until a result exists.
    ToolsScreen(
        diagnostics = diagnostics,
        activeViveXPreset = activePreset,
        calibratedSettings = botState.result?.settings,
        membershipGate = membershipGate,
        isOwnerDevice = isOwner,
        onNavigateToMembership = onNavigateToMembership
    )
}

// ---------------- ROUTES ----------------

@Composable
private fun SensiBotRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // Route for the bot tab. It collects the bot state and the diagnostics and connects each bot
    // action on the screen to the view model method of the same name.
    val botState by viewModel.botState.collectAsStateWithLifecycle()
    val diagnostics by viewModel.diagnostics.collectAsStateWithLifecycle()
    // The screen's isAdmin parameter receives the owner flag from the shell.
    SensiBotScreen(
        botState = botState,
        diagnostics = diagnostics,
        membershipGate = membershipGate,
        isAdmin = isOwner,
        onAnswerStart = viewModel::botAnswerStart,
        onRecoverOldSettings = viewModel::botRecoverOldSettings,
        onChooseIntensity = viewModel::botChooseIntensity,
        onChoosePlaystyle = viewModel::botChoosePlaystyle,
        onChooseClawStyle = viewModel::botChooseClawStyle,
        onConfirmScan = viewModel::botConfirmScanAndGenerate,
        onRestart = viewModel::botRestart,
        onSaveBotResult = viewModel::saveBotResultToVault,
        onNavigateToMembership = onNavigateToMembership
    )
}

@Composable
private fun SavedProfilesRoute(
    membershipGate: MembershipGateState,
    isOwner: Boolean,
    viewModel: SensiViewModel,
    onNavigateToMembership: () -> Unit
) {
    // The profile list comes straight from the view model flow, and deletion is a direct view
    // model call; the route keeps no copy of the list.
    val profiles by viewModel.savedProfiles.collectAsStateWithLifecycle()
    SavedProfilesScreen(
        membershipGate = membershipGate,
        isAdmin = isOwner,
        profiles = profiles,
        onDeleteProfile = viewModel::deleteSavedProfile,
        onNavigateToMembership = onNavigateToMembership
    )
}

@Composable
fun ViveXSensiApp(openAdminSignal: Int = 0) {
    // remember keeps one reference to the auth instance across recompositions.
    val auth = remember { Firebase.auth }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val credentialManager = remember(context) { CredentialManager.create(context) }
    // Starting from auth.currentUser lets the first frame show the right branch while the flow's
    // first value is still pending.
    val currentUser by auth.authStateFlow().collectAsStateWithLifecycle(initialValue = auth.currentUser)

    // Runs once when this composable enters composition, and tries the silent sign-in only when
    // nobody is signed in at that moment. Both callbacks are empty because the screen follows
    // currentUser instead.
    LaunchedEffect(Unit) {
        if (auth.currentUser == null) {
            attemptAutoSignIn(
                context = context,
                credentialManager = credentialManager,
                scope = coroutineScope,
                onSignedIn = {},
                onFailure = {}
            )
        }
    }

    // The value is copied into a local val so Kotlin can smart-cast it; currentUser is a delegated
    // property, and Kotlin cannot smart-cast those.
    val activeUser = currentUser
    if (activeUser == null) {
        // Cancels owner polling each time the signed-out branch enters composition, including a
        // cold start with no user.
        LaunchedEffect(Unit) {
            OwnerNotificationHelper.cancelOwnerPolling(context)
        }
        // The callback does nothing; the branch switches only when currentUser changes.
        SignInScreen(onSignInSuccess = {})
    } else {
        // Keying on the uid throws away everything remembered below it when a different account
        // signs in. Tab state, the view model lookup and all effects then start fresh for the new
        // user.
        key(activeUser.uid) {
            // The sign-out lambda is rebuilt only when the context, the credential manager or the
            // scope changes, since those are the objects it captures.
            val onSignOut = remember(context, credentialManager, coroutineScope) {
                {
                    // Stop owner polling before signing out.
                    OwnerNotificationHelper.cancelOwnerPolling(context)
                    signOutUser(
                        credentialManager = credentialManager,
                        scope = coroutineScope
                    )
                }
            }
            AuthenticatedShell(
                user = activeUser,
                openAdminSignal = openAdminSignal,
                onSignOut = onSignOut
            )
        }
    }
}

// Signed-in shell: sets up the view model, its state, side effects and the tab layout.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuthenticatedShell(
    user: FirebaseUser,
    openAdminSignal: Int,
    onSignOut: () -> Unit,
) {
    val uid = user.uid
    val email = user.email.orEmpty()
    val displayName = user.displayName.orEmpty()
    val isEmailVerified = user.isEmailVerified
    // The view model is stored under the uid as its key, so each account gets its own instance in
    // the activity's store, and that instance survives configuration changes. The factory runs
    // only when no instance exists yet under that key.
    val viewModel: SensiViewModel = viewModel(
        key = uid,
        factory = viewModelFactory {
            initializer {
                createSensiViewModel(uid, email, displayName, isEmailVerified)
            }
        }
    )

    // The layout helpers take the State objects; the delegates below read their current values.
    val isOwnerState = viewModel.isOwner.collectAsStateWithLifecycle()
    val isAdminState = viewModel.isAdmin.collectAsStateWithLifecycle()
    val membershipGateState = viewModel.membershipGate.collectAsStateWithLifecycle()
    val isOwner by isOwnerState
    val isAdmin by isAdminState
    val membershipGate by membershipGateState
    // These flows are only read inside this function, so plain delegates are enough.
    val actionMessage by viewModel.actionMessage.collectAsStateWithLifecycle()
    val isServerLimitReached by viewModel.isServerLimitReached.collectAsStateWithLifecycle()
    val adminPendingRequests by viewModel.adminPendingRequests.collectAsStateWithLifecycle()

    // The function returns here, before any saveable state or effect below it is created. While
    // the limit is reached, this shell schedules and cancels no polling. Tab state is created anew
    // once the shell composes past this point again.
    if (isServerLimitReached) {
        ServerLimitReachedBlocker()
        return
    }

    // rememberSaveable keeps the MutableState across configuration changes and process recreation;
    // enum and Boolean values can both be stored in a Bundle.
    val currentTabState = rememberSaveable { initialTabState() }
    val showMembershipScreenState = rememberSaveable { initialMembershipScreenState() }
    // These delegates read and write the states inside this function. The State objects themselves
    // go to the layout, so the children write to the very same states.
    var currentTab by currentTabState
    var showMembershipScreen by showMembershipScreenState
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Polling is scheduled from the result only when the permission was granted and the user is
    // the owner; after a denial nothing is scheduled here.
    val notifPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted && isOwner) {
                OwnerNotificationHelper.scheduleOwnerPolling(context)
            }
        }
    )

    // Keyed on both values: each new signal restarts the effect, and a signal that arrived before
    // the owner flag turned true is applied once it does. The initial 0 opens nothing. Example:
    // signal 1 with isOwner false does nothing; when isOwner turns true the effect runs again and
    // opens the admin tab.
    LaunchedEffect(openAdminSignal, isOwner) {
        if (openAdminSignal > 0 && isOwner) {
            showMembershipScreen = false
            currentTab = AppTab.ADMIN
        }
    }

    // Runs again whenever the owner flag changes. From API 33 (TIRAMISU) posting notifications
    // needs a runtime permission, so when it is missing polling waits for the launcher's result.
    // On older versions, or when the permission is already granted, polling is scheduled at once.
    // Losing owner status, including an initial false value, cancels polling.
    LaunchedEffect(isOwner) {
        if (isOwner) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !OwnerNotificationHelper.hasNotificationPermission(context)) {
                notifPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                OwnerNotificationHelper.scheduleOwnerPolling(context)
            }
        } else {
            OwnerNotificationHelper.cancelOwnerPolling(context)
        }
    }

    // Keyed on every flag the observer reads, because the lambda captures their values. A change
    // removes the old observer and adds a fresh one, so ON_RESUME never acts on stale flags.
    // Returning to the app with the admin tab in view marks the shown pending requests seen.
    DisposableEffect(lifecycleOwner, isOwner, currentTab, showMembershipScreen, adminPendingRequests) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isOwner && !showMembershipScreen && currentTab == AppTab.ADMIN) {
                // The launch uses the composition's scope, so the work is cancelled if the shell
                // leaves composition.
                scope.launch {
                    OwnerNotificationHelper.markRequestsSeenAndClear(context, adminPendingRequests.map { it.id })
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The owner's check for new requests on resume while away from the admin tab. It reads the
    // states when the event fires, so it needs no other keys.
    DisposableEffect(lifecycleOwner) {
        observeOwnerResumeCheck(lifecycleOwner, scope, isOwnerState, showMembershipScreenState, currentTabState, context)
    }

    // Covers changes while the app stays in the foreground. Opening the admin tab, closing the
    // membership screen over it, or new pending requests arriving all mark the shown requests as
    // seen. The resume observer above covers coming back from the background.
    LaunchedEffect(isOwner, currentTab, showMembershipScreen, adminPendingRequests) {
        if (isOwner && !showMembershipScreen && currentTab == AppTab.ADMIN) {
            OwnerNotificationHelper.markRequestsSeenAndClear(context, adminPendingRequests.map { it.id })
        }
    }

    // Tells the view model which screen is active; the saved and admin flags are false whenever
    // the membership screen is open. Example: membership open over PROFILES gives (true, false,
    // false), and PROFILES alone gives (false, true, false). The admin flag also needs isAdmin, so
    // a non-admin holding ADMIN reports false.
    LaunchedEffect(currentTab, showMembershipScreen, isAdmin) {
        viewModel.onActiveTabChanged(
            isMembershipOpen = showMembershipScreen,
            isSavedTab = !showMembershipScreen && currentTab == AppTab.PROFILES,
            isAdminTab = !showMembershipScreen && isAdmin && currentTab == AppTab.ADMIN,
        )
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. If actionMessage changes first, this coroutine is cancelled before
    // clearMessage and the new value is shown. A null message does nothing.
    LaunchedEffect(actionMessage) {
        actionMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    // Non-admins never see the ADMIN tab. currentTab can still hold ADMIN (restored state or a
    // signal), which is why the content area shows the admin route only to admins.
    val visibleTabs = remember(isAdmin) {
        // AppTab.entries keeps declaration order, so the filter drops the admin tab without
        // reordering the others.
        if (isAdmin) AppTab.entries else AppTab.entries.filterNot { it == AppTab.ADMIN }
    }

    // At most one back handler is active. An open membership screen is closed first; otherwise any
    // tab other than the scanner goes back to the scanner. On the scanner tab with the membership
    // screen closed, no handler is registered, so the system default handles back.
    if (showMembershipScreen) {
        BackHandler {
            showMembershipScreen = false
        }
    } else if (currentTab != AppTab.SCANNER) {
        BackHandler {
            currentTab = AppTab.SCANNER
        }
    }

    // The owner is checked first, so an owner with an active plan still sees OWNER. Example: 12
    // days left gives "PRO • 12d" with the badge highlighted, and a null day count shows ∞. A
    // pending review gives PENDING without the highlight; anything else shows PLANS.
    val (plansBadgeText, isPointerHighlighted) = when {
        isOwner -> "OWNER • PLANS" to true
        membershipGate is MembershipGateState.ActivePro -> {
            // The explicit cast is needed because membershipGate is a delegated property, which
            // Kotlin does not smart-cast after the is check.
            val days = (membershipGate as MembershipGateState.ActivePro).membership.remainingDays()
            val daysText = if (days != null) "${days}d" else "∞"
            "PRO • $daysText" to true
        }

        membershipGate is MembershipGateState.PendingReview -> "PENDING" to false
        else -> "PLANS" to false
    }

    // BoxWithConstraints supplies the available width, which the scaffold uses to choose between
    // the bottom bar and the rail.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(obsidianBackground)
    ) {
        AuthenticatedShellScaffold(
            email = email,
            uid = uid,
            isHighlighted = isPointerHighlighted,
            showMembershipScreen = showMembershipScreenState,
            onSignOut = onSignOut,
            plansBadgeText = plansBadgeText,
            visibleTabs = visibleTabs,
            currentTab = currentTabState,
            isOwner = isOwnerState,
            snackbarHostState = snackbarHostState,
            isEmailVerified = isEmailVerified,
            viewModel = viewModel,
            membershipGate = membershipGateState,
            isAdmin = isAdminState
        )
    }
}

/**
 * Builds the view model from the Application found in the creation extras; checkNotNull throws
 * IllegalStateException if the extras hold none. Firestore is opened on the database id read from
 * string resources. The repository gets the same default auth instance that the rest of the app
 * uses.
 */
fun CreationExtras.createSensiViewModel(
    uid: String,
    email: String,
    displayName: String,
    isEmailVerified: Boolean
): SensiViewModel {
            val app = checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
            val dbId = app.getString(R.string.firestore_database_id)
            val firestore = FirebaseFirestore.getInstance(dbId)
            val auth = Firebase.auth
            val repository = SensiRepository(firestore, auth)
            // The hardware scan is passed as a lambda capturing the Application, so the view model
            // can run it without holding this factory's extras.
            return SensiViewModel(repository, uid, email, displayName, isEmailVerified, { scanAppDevice(app) }, DataStoreBotResultCache(app))
        }

private fun isOwner(isOwner: State<Boolean>): Boolean {
    return isOwner.value
}

private fun isAdmin(isAdmin: State<Boolean>): Boolean {
    return isAdmin.value
}

private fun membershipGate(membershipGate: State<MembershipGateState>): MembershipGateState {
    return membershipGate.value
}

private fun actionMessage(actionMessage: State<String?>): String? {
    return actionMessage.value
}

private fun isServerLimitReached(isServerLimitReached: State<Boolean>): Boolean {
    return isServerLimitReached.value
}

/**
 * Sessions start on the scanner tab; rememberSaveable calls this only when no saved value was
 * restored.
 */
fun initialTabState(): MutableState<AppTab> = mutableStateOf(AppTab.SCANNER)

private fun currentTab(currentTab: MutableState<AppTab>): AppTab {
    return currentTab.value
}

private fun setCurrentTab(
    currentTab: MutableState<AppTab>,
    tab: AppTab
) {
currentTab.value = tab
}

/**
 * The membership screen starts closed.
 */
fun initialMembershipScreenState(): MutableState<Boolean> = mutableStateOf(false)

private fun showMembershipScreen(showMembershipScreen: MutableState<Boolean>): Boolean {
    return showMembershipScreen.value
}

private fun setShowMembershipScreen(
    showMembershipScreen: MutableState<Boolean>,
    show: Boolean
) {
showMembershipScreen.value = show
}

fun onNotificationPermissionResult(
    context: Context,
    isOwner: State<Boolean>,
    granted: Boolean
) {
if (granted && isOwner.value) {
        OwnerNotificationHelper.scheduleOwnerPolling(context)
    }
}

/**
 * Registers a resume observer that reads the current state values when the event fires, which is
 * why the caller keys its effect on the lifecycle owner alone. When the owner returns to the app
 * anywhere other than the visible admin tab, pending notifications are checked. The returned
 * result removes the observer when the effect leaves composition.
 */
fun DisposableEffectScope.observeOwnerResumeCheck(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    isOwner: State<Boolean>,
    showMembershipScreen: MutableState<Boolean>,
    currentTab: MutableState<AppTab>,
    context: Context
): DisposableEffectResult {
val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && isOwner.value) {
            // The admin tab counts as visible only while the membership screen is closed
            val isOnAdminTab = !showMembershipScreen.value && currentTab.value == AppTab.ADMIN

            if (!isOnAdminTab) {
                // Launched in the caller's composition scope, so the check is cancelled if the
                // shell leaves composition.
                scope.launch {
                    OwnerNotificationHelper.checkPendingNotificationsForOwner(context)
                }
            }
        }
    }
lifecycleOwner.lifecycle.addObserver(observer)
return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Only clears the flag; currentTab is left as it is, so the earlier tab shows again.
 */
fun closeMembershipScreen(
    showMembershipScreen: MutableState<Boolean>
) {
showMembershipScreen.value = false
}

fun returnToScannerTab(
    currentTab: MutableState<AppTab>
) {
currentTab.value = AppTab.SCANNER
}

/**
 * Lays out the signed-in screen: a top bar, a bottom bar that stays empty on wide layouts, the
 * snackbar host and the content. All of them share the same State objects, so a click in one of
 * them changes what the others show.
 */
@Composable
fun BoxWithConstraintsScope.AuthenticatedShellScaffold(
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
// maxWidth is the width of the enclosing BoxWithConstraints. Example: a 411dp phone gets the
// bottom bar and an 840dp tablet gets the rail; exactly 600dp counts as wide.
val useNavigationRail = maxWidth >= 600.dp  // Wide layouts use a navigation rail

    Scaffold(
        topBar = {
            AuthenticatedTopBar(
                email = email,
                uid = uid,
                isHighlighted = isHighlighted,
                showMembershipScreen = showMembershipScreen,
                onSignOut = onSignOut,
                plansBadgeText = plansBadgeText
            )
        },
        bottomBar = {
            TabBar(
                useNavRail = useNavigationRail,
                visibleTabs = visibleTabs,
                showMembershipScreen = showMembershipScreen,
                currentTab = currentTab,
                isOwner = isOwner
            )
        },
        snackbarHost = {
            AuthenticatedSnackbarHost(snackbarHostState = snackbarHostState)
        },
        containerColor = obsidianBackground,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { paddingValues ->
        AuthenticatedShellContent(
            useNavRail = useNavigationRail,
            visibleTabs = visibleTabs,
            showMembershipScreen = showMembershipScreen,
            currentTab = currentTab,
            isOwner = isOwner,
            email = email,
            isEmailVerified = isEmailVerified,
            viewModel = viewModel,
            membershipGate = membershipGate,
            isAdmin = isAdmin,
            innerPadding = paddingValues
        )
    }
}

/**
 * Shows the snackbars that the shell's message effect posts to this host state.
 */
@Composable
fun AuthenticatedSnackbarHost(
    snackbarHostState: SnackbarHostState
) {
SnackbarHost(hostState = snackbarHostState)
}

/**
 * Top app bar with a divider below it. The title shows the logo and the account line, and the
 * actions hold the plans badge and the sign-out button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthenticatedTopBar(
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
                AuthenticatedHeaderTitle(email, uid)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = obsidianBackground,
                titleContentColor = textPrimary
            ),
            actions = {
                AuthenticatedTopBarActions(
                    isHighlighted = isHighlighted,
                    showMembershipScreen = showMembershipScreen,
                    onSignOut = onSignOut,
                    plansBadgeText = plansBadgeText
                )
            }
        )
        HorizontalDivider(color = obsidianBorder)
    }
}

/**
 * Rail version of NavigationTabs, with the same selection rule, Owner label and click behaviour;
 * here the click clears the membership flag inline instead of calling selectTab. The 12dp spacer
 * moves the first item down from the top of the rail. The rail_tab_ tag prefix lets tests tell the
 * two bars apart.
 */
@Composable
private fun ColumnScope.NavigationRailTabs(
    visibleTabs: List<AppTab>,
    showMembershipScreenState: MutableState<Boolean>,
    currentTabState: MutableState<AppTab>,
    isOwnerState: State<Boolean>
) {
    Spacer(modifier = Modifier.size(12.dp))
    visibleTabs.forEach { tab ->
        val isSelected = !showMembershipScreenState.value && currentTabState.value == tab
        val label = if (tab == AppTab.ADMIN && isOwnerState.value) "Owner" else tab.label

        NavigationRailItem(
            selected = isSelected,
            onClick = {
                showMembershipScreenState.value = false
                currentTabState.value = tab
            },
            icon = {
                Icon(
                    imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                    contentDescription = label
                )
            },
            label = {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall
                )
            },
            modifier = Modifier.testTag("rail_tab_${tab.name.lowercase()}"),
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = Color.White,
                selectedTextColor = crimsonGlow,
                indicatorColor = crimsonPrimary,
                unselectedIconColor = textSecondary,
                unselectedTextColor = textSecondary
            )
        )
    }
}

/**
 * Collects the plan, payment and redemption flows and passes the view model's select, submit and
 * redeem methods as callbacks. onBack comes from the shell and only closes the membership screen.
 */
@Composable
private fun MembershipRoute(
    email: String,
    isEmailVerified: Boolean,
    membershipGate: MembershipGateState,
    viewModel: SensiViewModel,
    onBack: () -> Unit
) {
    val selectedPlan by viewModel.selectedPlan.collectAsStateWithLifecycle()
    val paymentConfig by viewModel.paymentConfig.collectAsStateWithLifecycle()
    val ownPaymentRequests by viewModel.ownPaymentRequests.collectAsStateWithLifecycle()
    val isSubmittingPayment by viewModel.isSubmittingPayment.collectAsStateWithLifecycle()
    val isRedeemingCode by viewModel.isRedeemingCode.collectAsStateWithLifecycle()

    MembershipScreen(
        email = email,
        isEmailVerified = isEmailVerified,
        membershipGate = membershipGate,
        selectedPlan = selectedPlan,
        paymentConfig = paymentConfig,
        paymentRequests = ownPaymentRequests,
        isSubmittingPayment = isSubmittingPayment,
        isRedeemingPromo = isRedeemingCode,
        onSelectPlan = viewModel::selectPlan,
        onSubmitUpiPayment = viewModel::submitUpiPayment,
        onRedeemPromoCode = viewModel::redeemPromoCode,
        onBack = onBack
    )
}

@Composable
private fun AdminRoute(viewModel: SensiViewModel) {
    // Composed only for admins. Each admin-related flow is collected inline and passed as its
    // current value, together with view model method references for approvals, membership changes,
    // searches, paging, settings and redeem codes. Every collect call runs on every composition,
    // in the same order, which Compose relies on to match remembered state.
    AdminScreen(
        staffRole = viewModel.staffRole.collectAsStateWithLifecycle().value,
        pendingRequests = viewModel.adminPendingRequests.collectAsStateWithLifecycle().value,
        paymentRequests = viewModel.adminPaymentRequests.collectAsStateWithLifecycle().value,
        users = viewModel.adminUsers.collectAsStateWithLifecycle().value,
        adminRegistry = viewModel.adminRegistry.collectAsStateWithLifecycle().value,
        searchedUser = viewModel.searchedUser.collectAsStateWithLifecycle().value,
        hasSearchedUser = viewModel.hasSearchedUser.collectAsStateWithLifecycle().value,
        isSearchingUser = viewModel.isSearchingUser.collectAsStateWithLifecycle().value,
        paymentConfig = viewModel.paymentConfig.collectAsStateWithLifecycle().value,
        viveXPresets = viewModel.viveXPresets.collectAsStateWithLifecycle().value,
        isBusy = viewModel.isAdminBusy.collectAsStateWithLifecycle().value,
        onApproveRequest = viewModel::adminApproveRequest,
        onRejectRequest = viewModel::adminRejectRequest,
        onDeleteRequest = viewModel::adminDeleteRequest,
        onGrantMembership = viewModel::adminGrantMembership,
        onRevokeUser = viewModel::adminRevokeUser,
        onSearchUserByEmail = viewModel::searchUserByEmail,
        onClearUserSearch = viewModel::clearUserSearch,
        onLoadMoreRequests = viewModel::loadMoreRequests,
        onLoadMoreUsers = viewModel::loadMoreUsers,
        onSavePaymentConfig = viewModel::adminSavePaymentConfig,
        onSaveViveXPreset = viewModel::adminSaveViveXPreset,
        onApproveViewerAdmin = viewModel::ownerApproveViewerAdmin,
        onRemoveViewerAdmin = viewModel::ownerRemoveViewerAdmin,
        ownerRedeemCodes = viewModel.ownerRedeemCodes.collectAsStateWithLifecycle().value,
        isLoadingRedeemCodes = viewModel.isLoadingRedeemCodes.collectAsStateWithLifecycle().value,
        appSettings = viewModel.appSettings.collectAsStateWithLifecycle().value,
        onLoadRedeemCodes = viewModel::loadRedeemCodesForOwner,
        onCreateRedeemCode = viewModel::ownerCreateRedeemCode,
        onToggleRedeemCode = viewModel::ownerToggleRedeemCode,
        onDeleteRedeemCode = viewModel::ownerDeleteRedeemCode,
        onSaveAppSettings = viewModel::ownerSaveAppSettings
    )
}

private fun staffRole(staffRole: State<StaffRole>): StaffRole {
    return staffRole.value
}

private fun adminPendingRequests(adminPendingRequests: State<List<PaymentRequest>>): List<PaymentRequest> {
    return adminPendingRequests.value
}

private fun adminRequests(adminRequests: State<List<PaymentRequest>>): List<PaymentRequest> {
    return adminRequests.value
}

private fun adminUsers(adminUsers: State<List<UserMembership>>): List<UserMembership> {
    return adminUsers.value
}

private fun adminRegistry(adminRegistry: State<List<AdminUser>>): List<AdminUser> {
    return adminRegistry.value
}

private fun searchedUser(searchedUser: State<UserMembership?>): UserMembership? {
    return searchedUser.value
}

private fun hasSearchedUser(hasSearchedUser: State<Boolean>): Boolean {
    return hasSearchedUser.value
}

private fun isSearchingUser(isSearchingUser: State<Boolean>): Boolean {
    return isSearchingUser.value
}

private fun paymentConfig(paymentConfig: State<PaymentConfig>): PaymentConfig {
    return paymentConfig.value
}

private fun viveXPresets(viveXPresets: State<Map<ViveXPresetOption, ViveXPreset>>): Map<ViveXPresetOption, ViveXPreset> {
    return viveXPresets.value
}

private fun isAdminBusy(isAdminBusy: State<Boolean>): Boolean {
    return isAdminBusy.value
}

private fun ownerRedeemCodes(ownerRedeemCodes: State<List<RedeemCode>>): List<RedeemCode> {
    return ownerRedeemCodes.value
}

private fun isLoadingRedeemCodes(isLoadingRedeemCodes: State<Boolean>): Boolean {
    return isLoadingRedeemCodes.value
}

private fun appSettings(appSettings: State<AppSettingsConfig>): AppSettingsConfig {
    return appSettings.value
}

/**
 * Full-screen blocker shown when the server limit is reached. The dialog cannot be dismissed;
 * both the back gesture and the exit button close the whole task.
 */
@Composable
private fun ServerLimitReachedBlocker() {
    val context = LocalContext.current
    // The exit action is remembered per context. It finishes this activity and the activities
    // below it in the task that share its affinity, and does nothing when the context is not an
    // Activity.
    val exitApp: () -> Unit = remember(context) {
        { (context as? Activity)?.finishAffinity() }
    }
    BackHandler(enabled = true, onBack = exitApp)
    // The dialog sits on a full-size backdrop in the app background colour, so nothing of the
    // shell shows behind it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(obsidianBackground)
            .testTag("server_limit_blocker_screen"),
        contentAlignment = Alignment.Center
    ) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Button(
                    onClick = exitApp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .testTag("server_limit_exit_button"),
                    colors = ButtonDefaults.buttonColors(containerColor = crimsonPrimary)
                ) {
                    Text("Exit")
                }
            },
            icon = {
                Icon(imageVector = Icons.Filled.Warning, contentDescription = null)
            },
            title = {
                Text("Server limit reached")
            },
            text = {
                Text("The server has reached its limit. Please try again later.")
            },
            containerColor = obsidianSurface,
            iconContentColor = crimsonGlow,
            titleContentColor = textPrimary,
            textContentColor = textSecondary,
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        )
    }
}
