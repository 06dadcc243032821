/*
 * Holds the screen state for a sensitivity-settings app as StateFlows: staff role, device scan
 * results, preset values, a step-by-step bot chat, membership gating, payment requests and
 * owner/admin tools. onActiveTabChanged records which tabs are open, and combine/flatMapLatest
 * chains use those flags to open or close the repository's Firestore listeners, turning listener
 * errors into an empty list plus actionMessage. The membership listener feeds membershipGate,
 * which together with the owner flag gives hasProDataAccess; that flag gates presets, saved
 * profiles and the bot's scan step. One-shot loads use has-loaded flags that are set before
 * launching and cleared on failure, so a later call retries. Most user actions launch in
 * viewModelScope, wrap a repository call in a busy flag and report the outcome through
 * actionMessage.
 */
package com.example.ui.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.BotResultCache
import com.example.data.local.NoOpBotResultCache
import com.example.data.model.AdminUser
import com.example.data.model.AppSettingsConfig
import com.example.data.model.BotClawStyle
import com.example.data.model.BotIntensity
import com.example.data.model.BotPlaystyle
import com.example.data.model.PaymentConfig
import com.example.data.model.PaymentRequest
import com.example.data.model.PlanTier
import com.example.data.model.RedeemCode
import com.example.data.model.SavedSensitivityProfile
import com.example.data.model.StaffRole
import com.example.data.model.UserMembership
import com.example.data.model.ViveXPreset
import com.example.data.model.ViveXPresetOption
import com.example.data.repository.SensiRepository
import com.example.data.scanner.DeviceDiagnostics
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes the signed-in user's identity as plain constructor values, the device scanner as a suspend
 * function, and a bot result cache that defaults to NoOpBotResultCache when none is supplied.
 */
class SensiViewModel(
    internal val repository: SensiRepository,
    val currentUserId: String,
    val userEmail: String,
    val displayName: String,
    val isEmailVerified: Boolean,
    internal val scanDeviceHardware: suspend () -> DeviceDiagnostics,
    internal val botCache: BotResultCache = NoOpBotResultCache
) : ViewModel() {

    // ── Admin roles ─────────────────────────────────────────────────────────
    private val _staffRole = MutableStateFlow(
        if (userEmail.trim().lowercase() == "owner@mail.example") StaffRole.OWNER else StaffRole.NONE
    )
    /**
     * The backing flow starts as OWNER only when the trimmed, lowercased email equals the fixed
     * owner address, and NONE otherwise; init then replaces it with the role from
     * repository.getStaffRole. isOwner and isAdmin use Eagerly sharing with an initial value
     * computed from this flow, so their .value is usable before anything collects them.
     */
    val staffRole: StateFlow<StaffRole> = _staffRole.asStateFlow()
    /** True when the current user is the owner. */
    val isOwner: StateFlow<Boolean> = staffRole
        .map { it == StaffRole.OWNER }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _staffRole.value == StaffRole.OWNER)

    /** Owner or viewer-admin — can open admin dashboard (read-only for admins). */
    val isAdmin: StateFlow<Boolean> = staffRole
        .map { it != StaffRole.NONE }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _staffRole.value != StaffRole.NONE)

    // ── Scanner ─────────────────────────────────────────────────────────────
    internal val _diagnostics = MutableStateFlow<DeviceDiagnostics?>(null)
    /**
     * Stays null until the first runHardwareScan finishes. bindProAccess, payment submission,
     * vault saving and the user-sync combine in init all read it.
     */
    val diagnostics: StateFlow<DeviceDiagnostics?> = _diagnostics.asStateFlow()

    /**
     * Starts true because init calls runHardwareScan immediately, so the first frame already shows
     * a scan in progress.
     */
    private val _isScanning = MutableStateFlow(true)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _selectedViveXOption = MutableStateFlow(ViveXPresetOption.FREESTYLE)
    val selectedViveXOption: StateFlow<ViveXPresetOption> = _selectedViveXOption.asStateFlow()
    /**
     * Seeded with the two built-in defaults so activeViveXPreset has values before
     * getViveXPresetsOnce returns; a successful load replaces the whole map, and
     * adminSaveViveXPreset replaces single entries.
     */
    private val _viveXPresets = MutableStateFlow<Map<ViveXPresetOption, ViveXPreset>>(
        mapOf(
            ViveXPresetOption.FREESTYLE to ViveXPreset.defaultFor(ViveXPresetOption.FREESTYLE),
            ViveXPresetOption.DEFAULT to ViveXPreset.defaultFor(ViveXPresetOption.DEFAULT)
        )
    )
    val viveXPresets: StateFlow<Map<ViveXPresetOption, ViveXPreset>> = _viveXPresets.asStateFlow()

    private val _selectedPlan = MutableStateFlow(PlanTier.MONTHLY_PRO)
    val selectedPlan: StateFlow<PlanTier> = _selectedPlan.asStateFlow()

    // ── Sensi BOT (chat-style guided flow) ───────────────────────────────
    internal val _botState = MutableStateFlow(SensiBotUiState())
    /**
     * Each bot method checks the current step, returns early if it does not match, and otherwise
     * appends messages and moves to the next step.
     */
    val botState: StateFlow<SensiBotUiState> = _botState.asStateFlow()

    /**
     * A single message slot shared by every action and listener, so the most recent writer wins
     * until clearMessage sets it back to null.
     */
    private val _actionMessage = MutableStateFlow<String?>(null)
    val actionMessage: StateFlow<String?> = _actionMessage.asStateFlow()

    private val _isSubmittingPayment = MutableStateFlow(false)
    val isSubmittingPayment: StateFlow<Boolean> = _isSubmittingPayment.asStateFlow()

    /**
     * Set true before and false after each admin or owner repository call, so the dashboard can
     * disable its controls during the call.
     */
    private val _isAdminBusy = MutableStateFlow(false)
    val isAdminBusy: StateFlow<Boolean> = _isAdminBusy.asStateFlow()

    /**
     * These three flags are written by onActiveTabChanged; bindProAccess also sets the saved-tab
     * flag to true.
     */
    private val _isAdminTabActive = MutableStateFlow(false)
    private val _isMembershipTabActive = MutableStateFlow(false)
    private val _isSavedTabActive = MutableStateFlow(false)

    /**
     * Page sizes for the owner's user list and the staff request list. loadMoreUsers adds 30 and
     * loadMoreRequests adds 20, so after two loadMoreUsers calls the user listener reopens with a
     * limit of 90.
     */
    private val _usersLimit = MutableStateFlow(30L)
    private val _requestsLimit = MutableStateFlow(20L)

    /**
     * Stays null until the first successful getPaymentConfigOnce; submitUpiPayment falls back to
     * PaymentConfig() defaults to price a plan when it is null.
     */
    private val _paymentConfig = MutableStateFlow<PaymentConfig?>(null)
    val paymentConfig: StateFlow<PaymentConfig?> = _paymentConfig.asStateFlow()

    private val _appSettings = MutableStateFlow<AppSettingsConfig?>(null)
    val appSettings: StateFlow<AppSettingsConfig?> = _appSettings.asStateFlow()

    /**
     * Ensures the user sync is attempted at most once per ViewModel, even if that attempt fails.
     */
    internal var hasAttemptedUserSync = false

    /**
     * Set before the fetch is launched, so a second call made while the first is still running
     * does not start a duplicate; failure clears it so the next call retries.
     */
    private var hasLoadedPaymentConfig = false

    private var hasLoadedAppSettings = false

    internal var hasLoadedViveXPresets = false

    /**
     * Unlike the other has-loaded flags, this one is never cleared, so seeding is attempted at
     * most once per ViewModel even if it fails.
     */
    private var hasSeededDefaults = false

    private val _isRedeemingCode = MutableStateFlow(false)
    val isRedeemingCode: StateFlow<Boolean> = _isRedeemingCode.asStateFlow()

    private val _ownerRedeemCodes = MutableStateFlow<List<RedeemCode>>(emptyList())
    val ownerRedeemCodes: StateFlow<List<RedeemCode>> = _ownerRedeemCodes.asStateFlow()

    private val _isLoadingRedeemCodes = MutableStateFlow(false)
    val isLoadingRedeemCodes: StateFlow<Boolean> = _isLoadingRedeemCodes.asStateFlow()

    /**
     * Same load-once rule as the other flags: set before the fetch, cleared only on failure, and
     * bypassed by forceRefresh.
     */
    private var hasLoadedRedeemCodes = false

    /**
     * Holds the ids of pre-game checks the user has ticked. It is kept only in memory and is not
     * written to the repository.
     */
    private val _manualChecklistDone = MutableStateFlow<Set<String>>(emptySet())
    val manualChecklistDone: StateFlow<Set<String>> = _manualChecklistDone.asStateFlow()

    // ── Auth & Memberships ──────────────────────────────────────────────────
    // Set once Firestore reports a quota (RESOURCE_EXHAUSTED) error.
    private val _isServerLimitReached = MutableStateFlow(false)
    /**
     * Once set to true, nothing in this class sets it back to false.
     */
    val isServerLimitReached: StateFlow<Boolean> = _isServerLimitReached.asStateFlow()

    /**
     * Only ever raises the flag and never lowers it; a null error is passed on to
     * isQuotaExceededError, which returns false for it.
     */
    internal fun markServerLimitIfQuotaExceeded(error: Throwable?) {
        if (isQuotaExceededError(error)) {
            _isServerLimitReached.value = true
        }
    }

    /**
     * Walks the cause chain for the first FirebaseFirestoreException and prefers its message. For
     * example, a RuntimeException wrapping a Firestore permission error yields the Firestore
     * message; with no Firestore error the outer message is used, and then the fallback. It also
     * raises the quota flag as a side effect.
     */
    internal fun unwrapFirestoreErrorMessage(error: Throwable, fallback: String): String {
        val firestoreError = generateSequence(error) { it.cause }
            .filterIsInstance<FirebaseFirestoreException>()
            .firstOrNull()
        // Cancellation propagates unless it wraps a Firestore error.
        if (firestoreError == null && error is CancellationException) throw error
        markServerLimitIfQuotaExceeded(error)
        return firestoreError?.localizedMessage ?: error.localizedMessage ?: fallback
    }

    /** Tracks the visible tab so Firestore listeners only run while they are needed. */
    fun onActiveTabChanged(isMembershipOpen: Boolean, isSavedTab: Boolean, isAdminTab: Boolean) {
        // Reads the role at call time. Before getStaffRole has returned, this is still the guess
        // based on the email.
        val listenAsOwner = staffRole.value == StaffRole.OWNER
        _isMembershipTabActive.value = isMembershipOpen
        _isSavedTabActive.value = isSavedTab
        _isAdminTabActive.value = isAdminTab
        // Payment settings are needed both by the membership tab and by the owner's admin tab,
        // where they are edited.
        if (isMembershipOpen || (isAdminTab && listenAsOwner)) {
            ensurePaymentConfigLoaded()
        }
        if (isAdminTab && listenAsOwner) {
            ensureAppSettingsLoaded()
        }
        // Reading hasProDataAccess.value is live here because init keeps a collector on it;
        // without that collector, WhileSubscribed would leave it at its initial false.
        if (hasProDataAccess.value) {
            ensureViveXPresetsLoaded()
        }
        // The flag is flipped before the launch so fast tab switching cannot seed twice. After
        // seeding, the three forced reloads pick up whatever the seed wrote, even if earlier loads
        // had already succeeded.
        if (isAdminTab && listenAsOwner && !hasSeededDefaults) {
            hasSeededDefaults = true
            viewModelScope.launch {
                repository.seedDefaultsIfAdmin()
                ensurePaymentConfigLoaded(forceRefresh = true)
                ensureAppSettingsLoaded(forceRefresh = true)
                ensureViveXPresetsLoaded(forceRefresh = true)
            }
        }
    }

    /** One-time app settings fetch. */
    fun ensureAppSettingsLoaded(forceRefresh: Boolean = false) {
        if (hasLoadedAppSettings && !forceRefresh) return
        hasLoadedAppSettings = true
        // A null config leaves the previous value in place. A failure clears the flag so a later
        // call retries, and it raises the quota flag when that applies.
        viewModelScope.launch {
            repository.getAppSettingsOnce()
                .onSuccess { config -> config?.let { _appSettings.value = it } }
                .onFailure { e ->
                    hasLoadedAppSettings = false
                    markServerLimitIfQuotaExceeded(e)
                }
        }
    }

    /**
     * Each call flips one id: if "wifi" is in the set, it is removed; if not, it is added.
     */
    fun togglePreGameCheck(checkId: String) {
        val current = _manualChecklistDone.value
        _manualChecklistDone.value = if (current.contains(checkId)) current - checkId else current + checkId
    }

    internal var hasCheckedBotCache = false
    /**
     * A missing membership document arrives as Success(null), which init uses to create the user
     * document.
     * After an error, the catch emits one Error and the upstream listener ends, so the state stays
     * Error.
     */
    val membershipResult: StateFlow<UiResult<UserMembership>> = repository
        .observeUserMembership(currentUserId)
        .map<UserMembership?, UiResult<UserMembership>> { UiResult.Success(it) }
        .catch { error ->
            val message = unwrapFirestoreErrorMessage(error, "Failed to sync membership status")
            Log.w(TAG, "Membership listener error", error)
            emit(UiResult.Error(message))
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), UiResult.Loading)

    /**
     * Decides whether the user's own payment requests are listened to. For example, status
     * "active" with the tab closed gives false, and the list drops to empty; "pending" or
     * "rejected" gives true even with the tab closed, so the gate can show the latest request.
     * Loading and Error also give true.
     */
    private val shouldObserveOwnRequests = combine(_isMembershipTabActive, membershipResult) { tabActive, membership ->
        val s = (membership as? UiResult.Success)?.data?.membershipStatus.orEmpty()
        tabActive ||
            membership is UiResult.Loading ||
            membership is UiResult.Error ||
            s == "pending" ||
            s == "rejected"
    }.distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /**
     * flatMapLatest cancels the previous listener whenever the flag changes, so turning it off
     * closes the Firestore listener and emits an empty list.
     */
    val ownPaymentRequests: StateFlow<List<PaymentRequest>> = shouldObserveOwnRequests
        .flatMapLatest { shouldObserve ->
            if (!shouldObserve) {
                flowOf(emptyList())
            } else {
                repository.observeOwnPaymentRequests(currentUserId)
                    .catch { error ->
                        val message = unwrapFirestoreErrorMessage(error, "Failed to sync payment history")
                        Log.w(TAG, "User requests listener error", error)
                        emit(emptyList())
                        // The message is set after the empty list is emitted. The listener has
                        // ended at this point and is reopened only when shouldObserveOwnRequests
                        // changes again.
                        _actionMessage.value = message
                    }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Branch order matters: email verification is checked first, and isCurrentlyActive is checked
     * before the status strings. A membership whose status is "active" but is no longer current
     * therefore skips ActivePro and lands in the expired-plan case. PendingReview carries the
     * first request in the list as the repository ordered it, or null.
     */
    val membershipGate: StateFlow<MembershipGateState> = combine(membershipResult, ownPaymentRequests) { result, requests ->
        if (!isEmailVerified) {
            return@combine MembershipGateState.UnverifiedEmail
        }
        when (result) {
            is UiResult.Loading -> MembershipGateState.Loading
            is UiResult.Error -> MembershipGateState.Locked
            is UiResult.Success -> {
                val membership = result.data
                when {
                    membership == null -> MembershipGateState.Locked
                    membership.isCurrentlyActive() -> MembershipGateState.ActivePro(membership)
                    membership.membershipStatus == "pending" -> MembershipGateState.PendingReview(requests.firstOrNull())
                    membership.membershipStatus == "rejected" -> MembershipGateState.Rejected(
                        membership.adminNote.ifBlank { "Payment verification was rejected. Please submit a valid UTR." }
                    )
                    membership.membershipStatus == "revoked" -> MembershipGateState.Revoked(
                        membership.adminNote.ifBlank { "Membership access was revoked by admin." }
                    )
                    membership.membershipStatus == "active" && !membership.isCurrentlyActive() -> {
                        MembershipGateState.Rejected("Your plan has expired. Renew below to restore Pro access.")
                    }
                    else -> MembershipGateState.Locked
                }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), MembershipGateState.Loading)

    /**
     * The owner always has access, whatever the membership gate says; everyone else needs an
     * ActivePro gate.
     */
    private val hasProDataAccess: StateFlow<Boolean> = combine(membershipGate, isOwner) { gate, owner ->
        owner || gate is MembershipGateState.ActivePro
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /**
     * Same load-once pattern as the other ensure methods: the flag is set before launching,
     * cleared on failure, and bypassed by forceRefresh.
     */
    fun ensureViveXPresetsLoaded(forceRefresh: Boolean = false) {
        if (hasLoadedViveXPresets && !forceRefresh) return
        hasLoadedViveXPresets = true
        viewModelScope.launch {
            repository.getViveXPresetsOnce()
                .onSuccess { _viveXPresets.value = it }
                .onFailure { e ->
                    hasLoadedViveXPresets = false
                    markServerLimitIfQuotaExceeded(e)
                }
        }
    }

    /**
     * Null without access, which makes saveViveXPresetToVault return early. A selected option
     * missing from the loaded map falls back to ViveXPreset.defaultFor, so a map that holds only
     * FREESTYLE still gives a value for DEFAULT.
     */
    val activeViveXPreset: StateFlow<ViveXPreset?> = combine(hasProDataAccess, _viveXPresets, _selectedViveXOption) { hasAccess, presets, option ->
        if (!hasAccess) null else presets[option] ?: ViveXPreset.defaultFor(option)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /**
     * Listens only while access and the saved tab are both true; the pair plus
     * distinctUntilChanged keeps an unchanged pair from reopening the listener.
     */
    val savedProfiles: StateFlow<List<SavedSensitivityProfile>> = combine(hasProDataAccess, _isSavedTabActive) { hasAccess, isSavedTab ->
        hasAccess to isSavedTab
    }.distinctUntilChanged().flatMapLatest { (hasAccess, isSavedTab) ->
        if (hasAccess && isSavedTab) {
            // If the listener fails, it is opened once more. Only a failure of that second
            // listener shows a message, and the list is then empty.
            repository.observeSavedProfiles(currentUserId).catch { error ->
                repository.observeSavedProfiles(currentUserId).catch { ownError ->
                    val message = unwrapFirestoreErrorMessage(ownError, "Failed to sync saved presets")
                    Log.w(TAG, "Presets listener error", ownError)
                    emit(emptyList())
                    _actionMessage.value = message
                }.collect { emit(it) }
            }
        } else {
            flowOf(emptyList())
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Any staff role other than NONE counts here, so viewer-admins also get the pending and recent
     * request lists.
     */
    private val isStaffDashboardActive: StateFlow<Boolean> = combine(isAdmin, _isAdminTabActive) { admin, tabActive ->
        admin && tabActive
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /** True while the owner has the admin tab open. */
    private val isOwnerDashboardActive: StateFlow<Boolean> = combine(isOwner, _isAdminTabActive) { owner, tabActive ->
        owner && tabActive
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), false)

    /**
     * Closing the admin tab or losing the admin role switches to an empty list and ends the
     * listener.
     */
    val adminPendingRequests: StateFlow<List<PaymentRequest>> = isStaffDashboardActive
        .flatMapLatest { active ->
            if (!active) flowOf(emptyList())
            else repository.observePendingPaymentRequests(currentUserId).catch { error ->
                val message = unwrapFirestoreErrorMessage(error, "Failed to sync pending requests")
                Log.w(TAG, "Pending requests listener error", error)
                emit(emptyList())
                _actionMessage.value = message
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Any change to either the tab state or the page size reopens the listener, so
     * loadMoreRequests fetches again with the larger limit rather than appending.
     */
    val adminPaymentRequests: StateFlow<List<PaymentRequest>> = combine(isStaffDashboardActive, _requestsLimit) { active, limitVal ->
        active to limitVal
    }.flatMapLatest { (active, limitVal) ->
        if (!active) flowOf(emptyList())
        else repository.observeAllPaymentRequests(currentUserId, limitCount = limitVal).catch { error ->
            val message = unwrapFirestoreErrorMessage(error, "Failed to sync payment requests")
            Log.w(TAG, "Recent requests listener error", error)
            emit(emptyList())
            _actionMessage.value = message
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Only the owner gets the member list; viewer-admins see an empty list even with the admin tab
     * open.
     */
    val adminUsers: StateFlow<List<UserMembership>> = combine(isOwnerDashboardActive, _usersLimit) { active, limitVal ->
        active to limitVal
    }.flatMapLatest { (active, limitVal) ->
        if (!active) flowOf(emptyList())
        else repository.observeAllUsers(currentUserId, limitCount = limitVal).catch { error ->
            val message = unwrapFirestoreErrorMessage(error, "Failed to sync members list")
            Log.w(TAG, "User list listener error", error)
            emit(emptyList())
            _actionMessage.value = message
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Together with hasSearchedUser, a null value here with hasSearchedUser true means a lookup
     * succeeded but returned no user; both false means no search has run.
     */
    private val _searchedUser = MutableStateFlow<UserMembership?>(null)
    val searchedUser: StateFlow<UserMembership?> = _searchedUser.asStateFlow()

    private val _hasSearchedUser = MutableStateFlow(false)
    val hasSearchedUser: StateFlow<Boolean> = _hasSearchedUser.asStateFlow()

    private val _isSearchingUser = MutableStateFlow(false)
    val isSearchingUser: StateFlow<Boolean> = _isSearchingUser.asStateFlow()

    /**
     * Owner only. Errors are handed to SensiViewModelAdminRegistryCatch together with the flow
     * collector, so whatever is emitted after a failure comes from that class.
     */
    val adminRegistry: StateFlow<List<AdminUser>> = isOwnerDashboardActive
        .flatMapLatest { active ->
            if (!active) flowOf(emptyList())
            else repository.observeAdmins(currentUserId)
                .catch { error -> SensiViewModelAdminRegistryCatch(this@SensiViewModel).handle(this, error) }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /**
     * Starts the role fetch and three long-lived collectors first, then the first scan and the
     * app-settings load, all in viewModelScope, so they end when the ViewModel is cleared.
     */
    init {
        viewModelScope.launch {
            _staffRole.value = repository.getStaffRole(userEmail)
        }

        viewModelScope.launch {
            // Each new access and gate pair runs bindProAccess, which is where Pro-only loads
            // start and where missing scans are repeated.
            combine(hasProDataAccess, membershipGate, AccessAndGateCombiner())
                .collect { (hasProAccess, gate) ->
                    bindProAccess(hasProAccess, gate)
                }
        }

        // With access, restores the last bot result from botCache; once the gate resolves without
        // access, clears it. Access is worked out from the gate itself here: hasProDataAccess
        // follows the gate one emission late, and a new ActivePro gate paired with the old false
        // would clear the cache.
        viewModelScope.launch {
            combine(membershipGate, isOwner) { gate, owner ->
                AccessAndGateCombiner()(SensiViewModelHasProDataAccess()(gate, owner), gate)
            }.collect(BotCacheSyncCollector(this@SensiViewModel))
        }

        // Creates the user document when the membership read confirmed none, or refreshes its
        // device and name, once a scan has produced diagnostics.
        viewModelScope.launch {
            combine(membershipResult, _diagnostics, ResultDiagnosticsCombiner())
                .collect(UserSyncCollector(this@SensiViewModel))
        }

        // bindProAccess also starts a scan whenever it sees null diagnostics, so more than one
        // scan can be in flight while the app starts; each writes its own result when it finishes.
        runHardwareScan()
        ensureAppSettingsLoaded()
    }

    /**
     * Called for every access and gate pair. Without access it only handles the scan state and the
     * bot hint; with access it loads Pro data and may rescan.
     */
    private suspend fun bindProAccess(hasProDataAccess: Boolean, gate: MembershipGateState) {
        if (!hasProDataAccess) {
            // Keep scanned device diagnostics when Pro access is lost.
            if (_diagnostics.value != null) {
                // A scan already produced diagnostics, so the spinner is turned off instead of
                // running a new scan.
                _isScanning.value = false
            } else {
                // Rescans whenever access is absent and diagnostics are missing.
                runHardwareScan()
            }
            // Keep Sensi BOT results & chat; only the scan→generate step is blocked.
            if (_botState.value.step == SensiBotStep.CONFIRM_SCAN) {
                // Only the CONFIRM_SCAN step changes, so the user sees why generating is blocked,
                // while the messages and any cached result stay as they were.
                _botState.update {
                    it.copy(scanStatusText = "ViveX Pro is required. You can still tap Recover old settings.")
                }
            }
            return
        }
        // Both loads are no-ops after their first success, so repeated emissions cost nothing
        // here.
        ensurePaymentConfigLoaded()
        ensureViveXPresetsLoaded()
        // Turns the saved-tab flag on once access is granted, so savedProfiles starts listening
        // even if the saved tab has not been opened.
        _isSavedTabActive.value = true
        // With active Pro, a missing scan is repeated.
        if (gate is MembershipGateState.ActivePro && _diagnostics.value == null) {
            runHardwareScan()
        }
    }

    fun ensurePaymentConfigLoaded(forceRefresh: Boolean = false) {
        if (hasLoadedPaymentConfig && !forceRefresh) return
        hasLoadedPaymentConfig = true
        viewModelScope.launch {
            repository.getPaymentConfigOnce()
                .onSuccess { config -> config?.let { _paymentConfig.value = it } }
                .onFailure { e ->
                    hasLoadedPaymentConfig = false
                    markServerLimitIfQuotaExceeded(e)
                }
        }
    }

    fun loadMoreUsers() {
        _usersLimit.value += 30L
    }

    fun loadMoreRequests() {
        _requestsLimit.value += 20L
    }

    /**
     * Sets scanning, awaits the supplied scanner, then waits a further 700 ms before publishing,
     * so every scan takes at least that long. Calls are not deduplicated, and the last one to
     * finish sets the final diagnostics.
     */
    fun runHardwareScan() {
        viewModelScope.launch {
            _isScanning.value = true
            val diag = scanDeviceHardware()
            delay(700)
            _diagnostics.value = diag
            _isScanning.value = false
        }
    }

    fun selectViveXOption(option: ViveXPresetOption) {
        _selectedViveXOption.value = option
    }

    fun selectPlan(plan: PlanTier) {
        _selectedPlan.value = plan
    }

    fun clearMessage() {
        _actionMessage.value = null
    }

    // ── Sensi BOT flow ──────────────────────────────────────────────────────

    fun botAnswerStart(accepted: Boolean) {
        // Message ids come from the list size. With 2 messages the user reply gets "u_start_2" and
        // the bot reply "b_declined_3" or "b_intensity_3", matching their positions in the list.
        val state = _botState.value
        if (state.step != SensiBotStep.CONFIRM_START) return
        val userMsg = BotChatMessage(
            id = "u_start_${state.messages.size}",
            isFromBot = false,
            text = if (accepted) "Yes" else "No"
        )
        if (!accepted) {
            val botMsg = BotChatMessage(
                id = "b_declined_${state.messages.size + 1}",
                isFromBot = true,
                text = "No worries! Tap Start Again whenever you want me to scan your phone."
            )
            _botState.value = state.copy(
                messages = state.messages + userMsg + botMsg,
                step = SensiBotStep.DECLINED
            )
            return
        }
        val botMsg = BotChatMessage(
            id = "b_intensity_${state.messages.size + 1}",
            isFromBot = true,
            text = "Which setting intensity do you prefer?"
        )
        // Starting a new run clears recoverableResult, so "Recover old settings" is no longer
        // offered once the user has said yes.
        _botState.value = state.copy(
            messages = state.messages + userMsg + botMsg,
            step = SensiBotStep.CHOOSE_INTENSITY,
            recoverableResult = null
        )
    }

    /**
     * Only valid at CHOOSE_INTENSITY; it records the choice and moves on to the playstyle
     * question.
     */
    fun botChooseIntensity(intensity: BotIntensity) {
        val state = _botState.value
        if (state.step != SensiBotStep.CHOOSE_INTENSITY) return
        val userMsg = BotChatMessage(
            id = "u_int_${state.messages.size}",
            isFromBot = false,
            text = intensity.label
        )
        val botMsg = BotChatMessage(
            id = "b_style_${state.messages.size + 1}",
            isFromBot = true,
            text = "What is your Free Fire playstyle?"
        )
        _botState.value = state.copy(
            messages = state.messages + userMsg + botMsg,
            step = SensiBotStep.CHOOSE_PLAYSTYLE,
            selectedIntensity = intensity
        )
    }

    /**
     * Only valid at CHOOSE_PLAYSTYLE; it records the choice and asks for the claw style.
     */
    fun botChoosePlaystyle(playstyle: BotPlaystyle) {
        val state = _botState.value
        if (state.step != SensiBotStep.CHOOSE_PLAYSTYLE) return
        val userMsg = BotChatMessage(
            id = "u_style_${state.messages.size}",
            isFromBot = false,
            text = playstyle.label
        )
        val botMsg = BotChatMessage(
            id = "b_claw_${state.messages.size + 1}",
            isFromBot = true,
            text = "How many fingers do you play with?"
        )
        _botState.value = state.copy(
            messages = state.messages + userMsg + botMsg,
            step = SensiBotStep.CHOOSE_CLAW,
            selectedPlaystyle = playstyle
        )
    }

    /**
     * Only valid at CHOOSE_CLAW; it records the claw style and moves to CONFIRM_SCAN, where
     * bindProAccess may rewrite the status text for users without access.
     */
    fun botChooseClawStyle(clawStyle: BotClawStyle) {
        val state = _botState.value
        if (state.step != SensiBotStep.CHOOSE_CLAW) return
        val userMsg = BotChatMessage(
            id = "u_claw_${state.messages.size}",
            isFromBot = false,
            text = clawStyle.label
        )
        val botMsg = BotChatMessage(
            id = "b_confirm_${state.messages.size + 1}",
            isFromBot = true,
            text = "Ready to scan your device and build your settings?"
        )
        _botState.value = state.copy(
            messages = state.messages + userMsg + botMsg,
            step = SensiBotStep.CONFIRM_SCAN,
            selectedClawStyle = clawStyle
        )
    }

    fun botConfirmScanAndGenerate() {
        val state = _botState.value
        // Also refuses without Pro access. Any choice left null falls back to BALANCED, ONE_TAP
        // and TWO_FINGER.
        if (state.step != SensiBotStep.CONFIRM_SCAN || !hasProDataAccess.value) return
        val intensity = state.selectedIntensity ?: BotIntensity.BALANCED
        val playstyle = state.selectedPlaystyle ?: BotPlaystyle.ONE_TAP
        val claw = state.selectedClawStyle ?: BotClawStyle.TWO_FINGER

        val userMsg = BotChatMessage(
            id = "u_go_${state.messages.size}",
            isFromBot = false,
            text = "Yes"
        )
        // The step moves to SCANNING before the coroutine starts, so a second tap hits the step
        // check and returns early.
        _botState.value = state.copy(
            messages = state.messages + userMsg,
            step = SensiBotStep.SCANNING,
            scanProgress = 0.03f,
            scanStatusText = "Scanning device model, RAM & storage..."
        )
        viewModelScope.launch {
            // The work runs in SensiViewModelBotConfirmScanAndGenerate, which gets the chosen
            // options, this ViewModel, viewModelScope and the message list that already includes
            // the "Yes" reply.
            SensiViewModelBotConfirmScanAndGenerate(intensity, playstyle, claw, this@SensiViewModel, state.messages + userMsg)
                .run(viewModelScope)
        }
    }

    fun botRecoverOldSettings() {
        val state = _botState.value
        // Returns silently when nothing can be recovered or when access is missing.
        val cached = state.recoverableResult ?: return
        if (!hasProDataAccess.value) return
        val userMsg = BotChatMessage(
            id = "u_recover_${state.messages.size}",
            isFromBot = false,
            text = "Recover old settings"
        )
        val botMsg = BotChatMessage(
            id = "b_restored_${state.messages.size + 1}",
            isFromBot = true,
            text = "Recovered your old settings for ${cached.diagnostics.model} " +
                "(${cached.intensity.label} • ${cached.playstyle.label} • ${cached.clawStyle.label})."
        )
        // The recovered run's choices are copied back into the selection fields, and
        // isRestoredFromCache marks the result as restored rather than newly generated.
        _botState.value = state.copy(
            messages = state.messages + userMsg + botMsg,
            step = SensiBotStep.RESULT,
            result = cached,
            recoverableResult = null,
            selectedIntensity = cached.intensity,
            selectedPlaystyle = cached.playstyle,
            selectedClawStyle = cached.clawStyle,
            isRestoredFromCache = true
        )
    }

    fun botRestart() {
        val prev = _botState.value
        // Everything resets except the recoverable result: the last finished result is kept if
        // there is one, otherwise any result that was still waiting to be recovered. A restart
        // right after RESULT therefore offers that result for recovery.
        _botState.value = SensiBotUiState(recoverableResult = prev.result ?: prev.recoverableResult)
    }

    fun submitUpiPayment(utrNumber: String, upiApp: String) {
        if (!isEmailVerified) {
            _actionMessage.value = "Only verified Google accounts can purchase Pro access."
            return
        }
        // Reads "none" while the membership is still loading or has failed, and that value is also
        // sent to the repository.
        val membershipStatus = (membershipResult.value as? UiResult.Success)?.data?.membershipStatus ?: "none"
        // Only one pending request per account at a time
        if (membershipGate.value is MembershipGateState.PendingReview ||
            membershipStatus == "pending" ||
            ownPaymentRequests.value.any { it.status == "pending" }
        ) {
            _actionMessage.value = "Your previous UTR is already pending review. Wait for admin approval before sending another."
            return
        }
        val diag = _diagnostics.value
        val planTier = _selectedPlan.value
        // The price is taken when the method is called, from the loaded config or from
        // PaymentConfig() defaults.
        val price = (_paymentConfig.value ?: PaymentConfig()).priceFor(planTier)

        viewModelScope.launch {
            _isSubmittingPayment.value = true
            val deviceId = diag?.fullDeviceName ?: "Android Device"
            // RAM is formatted to one decimal, so 5.73 becomes "5.7 GB"; the device name and RAM
            // fall back to fixed strings when no scan exists.
            val ram = diag?.let { "${"%.1f".format(it.totalRamGb)} GB" } ?: "N/A"
            repository.submitPaymentRequest(
                plan = planTier,
                amountInr = price,
                utrNumber = utrNumber,
                upiApp = upiApp,
                deviceModel = deviceId,
                ramGb = ram,
                currentMembershipStatus = membershipStatus
            ).onSuccess {
                _actionMessage.value = "UTR submitted for $userEmail. Waiting for admin approval."
            }.onFailure { err ->
                _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to submit payment request")
            }
            // Reached after either outcome, because the repository result is handled with
            // onSuccess and onFailure instead of a thrown error.
            _isSubmittingPayment.value = false
        }
    }

    /**
     * Returns without a message when no scan exists or when activeViveXPreset is null, which
     * includes every user without Pro access.
     */
    fun saveViveXPresetToVault(profileName: String) {
        val diag = _diagnostics.value ?: return
        val activePreset = activeViveXPreset.value ?: return
        val option = _selectedViveXOption.value

        viewModelScope.launch {
            val vaultProfile = SavedSensitivityProfile(
                userId = currentUserId,
                profileName = profileName.ifBlank { "ViveX ${option.label}" },
                playstyle = option.id,
                sourceLabel = "Sensi Used By ViveX",
                intensityLabel = "",
                deviceModel = diag.fullDeviceName,
                hardwareScore = diag.conditionScore.toLong(),
                generalSensi = activePreset.general,
                redDotSensi = activePreset.redDot,
                scope2xSensi = activePreset.scope2x,
                scope4xSensi = activePreset.scope4x,
                sniperSensi = activePreset.sniperScope,
                freeLookSensi = activePreset.freeLook,
                fireButtonSize = activePreset.fireButtonPercent,
                recommendedDpi = activePreset.recommendedDpi
            )

            repository.saveSensitivityProfile(vaultProfile)
                .onSuccess {
                    _actionMessage.value = "Saved to your Saved Presets tab."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Could not save preset")
                }
        }
    }

    fun saveBotResultToVault(profileName: String) {
        // Only a finished or recovered bot result can be saved; otherwise the call does nothing.
        val botResult = _botState.value.result ?: return
        val diag = botResult.diagnostics
        val settings = botResult.settings

        viewModelScope.launch {
            // A blank name becomes playstyle • claw style • model, and intensityLabel is cut to 30
            // characters.
            val vaultProfile = SavedSensitivityProfile(
                userId = currentUserId,
                profileName = profileName.ifBlank {
                    "${botResult.playstyle.label} • ${botResult.clawStyle.label} • ${diag.model}"
                },
                playstyle = botResult.playstyle.id,
                sourceLabel = "Sensi BOT",
                deviceModel = diag.fullDeviceName,
                hardwareScore = diag.conditionScore.toLong(),
                generalSensi = settings.general.toLong(),
                redDotSensi = settings.redDot.toLong(),
                scope2xSensi = settings.scope2x.toLong(),
                scope4xSensi = settings.scope4x.toLong(),
                sniperSensi = settings.sniperScope.toLong(),
                freeLookSensi = settings.freeLook.toLong(),
                fireButtonSize = settings.fireButtonPercent.toLong(),
                recommendedDpi = settings.recommendedDpi.toLong(),
                intensityLabel = "${botResult.intensity.label} • ${botResult.clawStyle.label}".take(30)
            )

            repository.saveSensitivityProfile(vaultProfile)
                .onSuccess {
                    _actionMessage.value = "Sensi BOT preset saved!"
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Could not save preset")
                }
        }
    }

    fun deleteSavedProfile(profileId: String) {
        viewModelScope.launch {
            repository.deleteSavedProfile(profileId).onSuccess {
                _actionMessage.value = "Preset removed."
            }.onFailure { err ->
                _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to delete preset")
            }
        }
    }

    // ── Admin Actions ────────────────────────────────────────────────────────

    fun adminApproveRequest(request: PaymentRequest, note: String) {
        // The busy flag is cleared only after the message has been set, so the dashboard stays
        // disabled until the outcome is shown.
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.approvePaymentRequest(request, note)
                .onSuccess {
                    _actionMessage.value = "Approved ${request.userEmail} (${request.planLabel}). Access unlocked!"
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Approval failed")
                }
            _isAdminBusy.value = false
        }
    }

    fun adminRejectRequest(request: PaymentRequest, reason: String) {
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.rejectPaymentRequest(request, reason)
                .onSuccess {
                    _actionMessage.value = "Rejected request for ${request.userEmail}."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Rejection failed")
                }
            _isAdminBusy.value = false
        }
    }

    fun adminGrantMembership(targetUser: UserMembership, isLifetime: Boolean, durationDays: Int?, note: String) {
        val planId = if (isLifetime) PlanTier.LIFETIME_PRO.id else PlanTier.MONTHLY_PRO.id
        // Lifetime grants send null days. Otherwise a null value becomes 30 and the result is
        // clamped to 1..3650, so 0 becomes 1 and 5000 becomes 3650.
        val days = if (isLifetime) null else (durationDays ?: 30).coerceIn(1, 3650)
        viewModelScope.launch {
            _isAdminBusy.value = true
            val result = repository.grantUserMembership(targetUser, planId, days, note)
            // Busy is cleared before the result is handled, so the follow-up lookup below runs
            // without the busy flag.
            _isAdminBusy.value = false
            result
                .onSuccess {
                    val label = if (isLifetime) "Lifetime Pro" else "$days-Day Pro"
                    _actionMessage.value = "Granted $label to ${targetUser.email}!"
                    val currentSearch = _searchedUser.value
                    // Reloads the search result only when it shows the same user, so the owner
                    // sees the new plan without searching again; a failed reload leaves the old
                    // value.
                    if (currentSearch?.userId == targetUser.userId && targetUser.email.isNotBlank()) {
                        repository.findUserByEmail(targetUser.email).onSuccess {
                            _searchedUser.value = it
                        }
                    }
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to grant Pro membership")
                }
        }
    }

    fun adminRevokeUser(user: UserMembership, reason: String) {
        viewModelScope.launch {
            _isAdminBusy.value = true
            // Same flow as granting: busy is cleared before the result is handled, and the shown
            // search result is refreshed only for the same user.
            val result = repository.revokeUserMembership(user.userId, reason)
            _isAdminBusy.value = false
            result
                .onSuccess {
                    _actionMessage.value = "Revoked membership for ${user.email}."
                    val currentSearch = _searchedUser.value
                    if (currentSearch?.userId == user.userId && user.email.isNotBlank()) {
                        repository.findUserByEmail(user.email).onSuccess {
                            _searchedUser.value = it
                        }
                    }
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Revoke failed")
                }
        }
    }

    fun adminSavePaymentConfig(
        upiId: String,
        merchantName: String,
        monthlyPrice: Long,
        lifetimePrice: Long,
        supportNote: String
    ) {
        // The quarterly price is not part of this form; the loaded value, or 249 when no config is
        // loaded, is sent back unchanged.
        val quarterly = _paymentConfig.value?.quarterlyPriceInr ?: 249L
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.updatePaymentConfig(upiId, merchantName, monthlyPrice, quarterly, lifetimePrice, supportNote)
                .onSuccess {
                    // After a successful write the local copy mirrors the inputs, with the text
                    // fields trimmed, so the screen updates without another fetch.
                    _paymentConfig.value = PaymentConfig(
                        upiId = upiId.trim(),
                        merchantName = merchantName.trim(),
                        monthlyPriceInr = monthlyPrice,
                        quarterlyPriceInr = quarterly,
                        lifetimePriceInr = lifetimePrice,
                        supportNote = supportNote.trim()
                    )
                    _actionMessage.value = "UPI ID and plan prices updated."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to update payment config")
                }
            _isAdminBusy.value = false
        }
    }

    fun adminSaveViveXPreset(preset: ViveXPreset) {
        // The option is resolved from presetId, and the stored entry is rewritten to carry that
        // option's id and label, so the map key and the entry's fields always agree.
        val option = ViveXPresetOption.fromId(preset.presetId)
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.saveViveXPreset(preset).onSuccess {
                val updated = _viveXPresets.value.toMutableMap()
                updated[option] = preset.copy(id = option.id, presetId = option.id, label = option.label)
                _viveXPresets.value = updated
                _actionMessage.value = "Updated ${option.label} values for all Pro users."
            }.onFailure { err ->
                _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to update ${option.label}")
            }
            _isAdminBusy.value = false
        }
    }

    fun ownerApproveViewerAdmin(email: String) {
        // The role is checked here before any repository call, and the user is told why nothing
        // happened.
        if (_staffRole.value != StaffRole.OWNER) {
            _actionMessage.value = "Only Owner can add admins."
            return
        }
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.approveAdminEmail(email).onSuccess {
                val normalized = email.trim().lowercase()
                _actionMessage.value = "$normalized approved as read-only Admin."
            }.onFailure { err ->
                _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to approve admin")
            }
            _isAdminBusy.value = false
        }
    }

    fun ownerRemoveViewerAdmin(email: String) {
        if (_staffRole.value != StaffRole.OWNER) {
            _actionMessage.value = "Only Owner can remove admins."
            return
        }
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.removeAdminEmail(email).onSuccess {
                val normalized = email.trim().lowercase()
                _actionMessage.value = "Removed admin access for $normalized."
            }.onFailure { err ->
                _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to remove admin")
            }
            _isAdminBusy.value = false
        }
    }

    fun searchUserByEmail(email: String) {
        // Non-owners are ignored without a message; a failed lookup leaves the earlier
        // searchedUser and hasSearchedUser as they were.
        if (_staffRole.value != StaffRole.OWNER) return
        viewModelScope.launch {
            _isSearchingUser.value = true
            repository.findUserByEmail(email)
                .onSuccess {
                    _searchedUser.value = it
                    _hasSearchedUser.value = true
                }
                .onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Email lookup failed")
                }
            _isSearchingUser.value = false
        }
    }

    fun clearUserSearch() {
        _searchedUser.value = null
        _hasSearchedUser.value = false
    }

    /**
     * Owner only; the deleted request drops out of the request lists through their listeners, not
     * through this method.
     */
    fun adminDeleteRequest(requestId: String) {
        if (_staffRole.value != StaffRole.OWNER) {
            _actionMessage.value = "Only Owner can delete payment requests."
            return
        }
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.deletePaymentRequest(requestId)
                .onSuccess {
                    _actionMessage.value = "Old payment request deleted."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Delete failed")
                }
            _isAdminBusy.value = false
        }
    }

    fun redeemPromoCode(rawCode: String) {
        if (!isEmailVerified) {
            _actionMessage.value = "Verify your Google account before redeeming codes."
            return
        }
        // Null while the membership is still loading or has failed, and it is passed to the
        // repository as it is.
        val membership = (membershipResult.value as? UiResult.Success)?.data
        viewModelScope.launch {
            _isRedeemingCode.value = true
            repository.redeemPromoCode(rawCode, membership)
                .onSuccess { code ->
                    val label = if (code.planId == PlanTier.LIFETIME_PRO.id) "Lifetime Pro" else "${code.durationDays ?: 7L}-Day Pro"
                    _actionMessage.value = "Code ${code.code} redeemed! $label unlocked."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Could not redeem code")
                }
            _isRedeemingCode.value = false
        }
    }

    fun loadRedeemCodesForOwner(forceRefresh: Boolean = false) {
        // Non-owners are ignored. Only the first 30 codes are fetched, and later create, toggle
        // and delete calls edit this local list instead of reloading it.
        if (_staffRole.value != StaffRole.OWNER) return
        if (hasLoadedRedeemCodes && !forceRefresh) return
        hasLoadedRedeemCodes = true
        viewModelScope.launch {
            _isLoadingRedeemCodes.value = true
            repository.listRedeemCodesOnce(limitCount = 30)
                .onSuccess { _ownerRedeemCodes.value = it }
                .onFailure { err ->
                    hasLoadedRedeemCodes = false
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to load promo codes")
                }
            _isLoadingRedeemCodes.value = false
        }
    }

    fun ownerCreateRedeemCode(
        rawCode: String,
        isLifetime: Boolean,
        durationDays: Int?,
        maxUses: Int,
        note: String
    ) {
        if (_staffRole.value != StaffRole.OWNER) return
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.createRedeemCode(rawCode, isLifetime, durationDays, maxUses, note)
                .onSuccess { code ->
                    _ownerRedeemCodes.value = listOf(code) + _ownerRedeemCodes.value.filterNot { it.code == code.code }
                    _actionMessage.value = "Created code ${code.code}!"
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Could not create promo code")
                }
            _isAdminBusy.value = false
        }
    }

    fun ownerToggleRedeemCode(code: String, active: Boolean) {
        if (_staffRole.value != StaffRole.OWNER) return
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.setRedeemCodeActive(code, active)
                .onSuccess {
                    // Only the local entry with a matching code has its active flag changed; the
                    // other entries are copied as they are.
                    _ownerRedeemCodes.value = _ownerRedeemCodes.value.map {
                        if (it.code == code) it.copy(active = active) else it
                    }
                    _actionMessage.value = if (active) "Code $code enabled." else "Code $code paused."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Update failed")
                }
            _isAdminBusy.value = false
        }
    }

    fun ownerDeleteRedeemCode(code: String) {
        if (_staffRole.value != StaffRole.OWNER) return
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.deleteRedeemCode(code)
                .onSuccess {
                    _ownerRedeemCodes.value = _ownerRedeemCodes.value.filterNot { it.code == code }
                    _actionMessage.value = "Deleted code $code."
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Delete failed")
                }
            _isAdminBusy.value = false
        }
    }

    fun ownerSaveAppSettings(config: AppSettingsConfig) {
        if (_staffRole.value != StaffRole.OWNER) return
        viewModelScope.launch {
            _isAdminBusy.value = true
            repository.updateAppSettings(config)
                .onSuccess {
                    // The saved config becomes the local value directly, without another read.
                    _appSettings.value = config
                    _actionMessage.value = "App update, banner & social links saved!"
                }.onFailure { err ->
                    _actionMessage.value = unwrapFirestoreErrorMessage(err, "Failed to save app settings")
                }
            _isAdminBusy.value = false
        }
    }

    companion object {
        private const val TAG = "SensiViewModel"
        /**
         * WhileSubscribed keeps each upstream listener open for 5 seconds after its last collector
         * stops, so short pauses such as a configuration change do not reopen Firestore listeners.
         */
        private const val STOP_TIMEOUT_MS = 5_000L

        /**
         * Walks the whole cause chain and matches either a Firestore RESOURCE_EXHAUSTED code or a
         * message containing one of three quota phrases, ignoring case. For example, an
         * IllegalStateException whose message is "Quota exceeded for reads" counts, and a null
         * error returns false.
         */
        fun isQuotaExceededError(error: Throwable?): Boolean {
            val throwable = error ?: return false
            return generateSequence(throwable) { it.cause }.any { cause ->
                (cause is FirebaseFirestoreException && cause.code == FirebaseFirestoreException.Code.RESOURCE_EXHAUSTED) ||
                    cause.message?.lowercase()?.let { msg ->
                        msg.contains("quota exceeded") ||
                            msg.contains("resource_exhausted") ||
                            msg.contains("resource-exhausted")
                    } == true
            }
        }
    }
}
