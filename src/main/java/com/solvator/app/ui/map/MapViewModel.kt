/*
 * Backs the map screen by combining four flows of work: location fixes that drive route guidance,
 * GPX route loading with an offline-map check, offline map downloads, and membership in a shared
 * room over a REST client plus a socket client that reconnects with backoff. Every outcome is
 * published through StateFlows that the UI observes. The room state is the hub: socket callbacks,
 * reconnects, location sharing and shared-route loading all act only while it is Joined. The
 * isInForeground flag stops location updates and reconnects while backgrounded. The REST client,
 * the socket client and serverUrl are replaced together, and only while not joined.
 */
package com.solvator.app.ui.map

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MapViewModel(application: Application) : AndroidViewModel(application) {
    private val locationManager =
        application.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val gpxRepository = GpxRepository(application)
    private val roomSessionStore = RoomSessionStore(application)
    private val deviceIdentityStore = DeviceIdentityStore(application)
    private val locationShareStore = LocationShareStore(application)
    private val offlineMapRepository = OfflineMapRepository(application)
    /**
     * serverUrl is read from the store once at construction; later changes go through
     * updateServerEndpoint, which replaces it and both clients together.
     */
    private val serverEndpointStore = ServerEndpointStore(application, "https://followme.routes.example")
    private var serverUrl = serverEndpointStore.get()
    private var roomApiClient = RoomApiClient(serverUrl)
    /**
     * The socket client is bound to this view model's connect and disconnect handlers and writes
     * participant lists straight into _participants.
     */
    private var roomSocketClient = newRoomSocketClient(serverUrl)
    private val _uiState = MutableStateFlow<LocationUiState>(LocationUiState.PermissionRequired)
    val uiState: StateFlow<LocationUiState> = _uiState.asStateFlow()
    private val _routeUiState = MutableStateFlow<RouteUiState>(RouteUiState.Loading)
    val routeUiState: StateFlow<RouteUiState> = _routeUiState.asStateFlow()
    private val _sharedRouteState = MutableStateFlow<SharedRouteState>(SharedRouteState.None)
    val sharedRouteState: StateFlow<SharedRouteState> = _sharedRouteState.asStateFlow()
    private val _offlineMapUiState = MutableStateFlow<OfflineMapUiState>(OfflineMapUiState.NotDownloaded)
    val offlineMapUiState: StateFlow<OfflineMapUiState> = _offlineMapUiState.asStateFlow()
    private val _guidance = MutableStateFlow<RouteGuidance?>(null)
    val guidance: StateFlow<RouteGuidance?> = _guidance.asStateFlow()
    private val _roomState = MutableStateFlow<RoomUiState>(RoomUiState.Idle)
    val roomState: StateFlow<RoomUiState> = _roomState.asStateFlow()
    private val _participants = MutableStateFlow<List<RoomParticipant>>(emptyList())
    val participants: StateFlow<List<RoomParticipant>> = _participants.asStateFlow()
    private val _serverEndpoint = MutableStateFlow(serverUrl)
    val serverEndpoint: StateFlow<String> = _serverEndpoint.asStateFlow()
    private val _roomResumeCandidate = MutableStateFlow<RoomResumeResponse?>(null)
    val roomResumeCandidate: StateFlow<RoomResumeResponse?> = _roomResumeCandidate.asStateFlow()
    /**
     * Seeded from the store at construction and re-read after every save or clear, so it mirrors
     * what the store actually holds.
     */
    private val _savedRoomSession = MutableStateFlow(roomSessionStore.read())
    val savedRoomSession: StateFlow<SavedRoomSession?> = _savedRoomSession.asStateFlow()
    private val _roomCodeToShare = MutableStateFlow<String?>(null)
    val roomCodeToShare: StateFlow<String?> = _roomCodeToShare.asStateFlow()
    private val _isLocationSharing = MutableStateFlow(false)
    val isLocationSharing: StateFlow<Boolean> = _isLocationSharing.asStateFlow()
    /**
     * Null until a route is applied; while null, each location fix publishes null guidance.
     */
    private var routeTracker: RouteGuidanceTracker? = null
    private var roomReconnectJob: Job? = null
    /**
     * Backoff exponent for reconnects; reset to 0 on each join and each successful socket connect.
     */
    private var roomReconnectAttempt = 0
    /**
     * Starts true; refreshLocationState and reconnect scheduling do nothing while it is false.
     */
    private var isInForeground = true

    /**
     * Each fix from the system goes to updateLocation, which refreshes accuracy and guidance.
     */
    private val locationListener = LocationListener(::updateLocation)

    /**
     * Both start coroutines in viewModelScope, so the route load and the server resume lookup run
     * concurrently.
     */
    init {
        loadInitialRoute()
        findRoomResumeCandidate()
    }

    /**
     * A grant does not set Ready directly; refreshLocationState re-checks permission and provider
     * state itself.
     */
    fun onLocationPermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            _uiState.value = LocationUiState.PermissionRequired
            return
        }
        refreshLocationState()
    }

    fun refreshLocationState() {
        // While backgrounded no updates are requested; onAppForegrounded calls this again.
        if (!isInForeground) return
        viewModelScope.launch {
            if (!hasLocationPermission()) {
                _uiState.value = LocationUiState.PermissionRequired
                return@launch
            }

            // Either provider counts as enabled. Updates below come from GPS, or from the network
            // provider while GPS is off.
            val isLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!isLocationEnabled) {
                _uiState.value = LocationUiState.LocationDisabled
                return@launch
            }

            _uiState.value = LocationUiState.Locating
            // A provider error, such as a missing permission, is swallowed and treated as no last
            // fix.
            val lastLocation = runCatching {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }.getOrNull()

            // Updates are limited to one every 2000 ms and only after at least 5 m of movement; a
            // failure to register is swallowed, leaving state driven by the last fix alone.
            runCatching {
                locationManager.requestLocationUpdates(
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        LocationManager.GPS_PROVIDER
                    } else {
                        LocationManager.NETWORK_PROVIDER
                    },
                    2000L,
                    5f,
                    locationListener,
                    Looper.getMainLooper(),
                )
            }

            // For example, a last fix with accuracy 12.7 m gives Ready(12); without a last fix the
            // state stays Locating until the listener delivers one.
            if (lastLocation != null) updateLocation(lastLocation)
            _uiState.value = lastLocation?.accuracy
                ?.let { LocationUiState.Ready(it.toInt()) }
                ?: LocationUiState.Locating
        }
    }

    /**
     * Repeated calls do nothing. The flag is set before the socket is closed, so any disconnect
     * callback that arrives afterwards finds isInForeground false and schedules no reconnect. The
     * room stays Joined so foregrounding can reconnect.
     */
    fun onAppBackgrounded() {
        if (!isInForeground) return
        isInForeground = false
        locationManager.removeUpdates(locationListener)
        roomReconnectJob?.cancel()
        roomSocketClient.close()
    }

    fun onAppForegrounded() {
        if (isInForeground) return
        isInForeground = true
        refreshLocationState()
        // Only a Joined room is reconnected, reusing its stored session token.
        val joined = _roomState.value as? RoomUiState.Joined ?: return
        _roomState.value = joined.copy(connectionState = RoomConnectionState.CONNECTING)
        roomSocketClient.connect(joined.roomCode, joined.sessionToken)
    }

    fun loadBundledRoute() {
        // Replaces the current route with the bundled one through the same loading and error path
        // as an import.
        viewModelScope.launch { loadRoute { gpxRepository.loadBundledRoute() } }
    }

    private fun loadInitialRoute() {
        viewModelScope.launch {
            loadRoute {
                // The last imported or shared route is preferred. The bundled route is used when
                // none is stored or it no longer parses. Any repository exception reaches loadRoute.
                gpxRepository.loadInitialRoute()
            }
        }
    }

    fun importGpx(uri: Uri, overridingSharedRoute: Boolean = false) {
        viewModelScope.launch {
            // Import errors are not caught by the repository; loadRoute turns them into the route error.
            loadRoute { gpxRepository.importFromUri(uri) }
            // The shared route is marked Overridden only when the import actually produced a Ready
            // route; a failed import leaves the shared state as it was.
            if (overridingSharedRoute && _routeUiState.value is RouteUiState.Ready) {
                _sharedRouteState.value = SharedRouteState.Overridden
            }
        }
    }

    fun downloadOfflineMap() {
        // Needs a Ready route; otherwise the call does nothing. Progress starts at 0 of 0 until
        // the repository reports real counts.
        val storedRoute = (routeUiState.value as? RouteUiState.Ready)?.storedRoute ?: return
        _offlineMapUiState.value = OfflineMapUiState.Downloading(0, 0)
        offlineMapRepository.download(
            route = storedRoute.route,
            regionId = offlineRegionId(storedRoute),
            onProgress = { completed, required ->
                _offlineMapUiState.value = OfflineMapUiState.Downloading(completed, required)
            },
            onSuccess = { _offlineMapUiState.value = OfflineMapUiState.Ready },
            onError = { _offlineMapUiState.value = OfflineMapUiState.Error("지도를 저장하지 못했어요: $it") },
        )
    }

    /**
     * The state is reset to NotDownloaded unconditionally, whatever the repository had saved
     * before cancelling.
     */
    fun cancelOfflineMapDownload() {
        offlineMapRepository.cancelDownload()
        _offlineMapUiState.value = OfflineMapUiState.NotDownloaded
    }

    fun joinRoom(roomCode: String, nickname: String) {
        // Blocks a second join while one is in flight.
        if (_roomState.value is RoomUiState.Joining) return
        _roomState.value = RoomUiState.Joining
        viewModelScope.launch {
            val existingSession = roomSessionStore.read()
            // Compares the saved room code with the trimmed input, ignoring case; for example a
            // saved code "ab12" matches input " AB12 ". Without a saved session the result is
            // false.
            val sameSavedRoom = existingSession?.roomCode.equals(
                roomCode.trim(),
                ignoreCase = true,
            )
            // The same saved room with a different trimmed nickname fails locally with no network
            // call. The same room with a matching nickname resumes the saved session. Any other
            // case joins fresh with this device's id.
            val result = when {
                sameSavedRoom && nickname.trim() != existingSession?.nickname -> Result.failure(
                    IllegalStateException(
                        "이 기기는 이미 '${existingSession?.nickname}'으로 참여 중이에요. " +
                            "닉네임을 바꾸려면 먼저 방에서 나가 주세요.",
                    ),
                )
                sameSavedRoom && existingSession != null ->
                    runCatching { roomApiClient.resume(existingSession).room }
                else -> runCatching {
                    roomApiClient.join(
                        roomCode = roomCode,
                        nickname = nickname,
                        deviceId = deviceIdentityStore.id(),
                    )
                }
            }
            result
                .onSuccess {
                    // Sharing is restored only when rejoining the saved room; setJoinedRoom then
                    // keeps it if the share store is still active for that room.
                    setJoinedRoom(it, createdByMe = false, restoreLocationSharing = sameSavedRoom)
                }
                .onFailure {
                    _roomState.value = RoomUiState.Error(
                        it.message ?: "공유방에 참여하지 못했어요",
                    )
                }
        }
    }

    /**
     * Blocks a second create while one is in flight.
     */
    fun createRoom(nickname: String, publicGpxLink: String, expiresInHours: Int) {
        if (_roomState.value is RoomUiState.Creating) return
        _roomState.value = RoomUiState.Creating
        viewModelScope.launch {
            runCatching {
                val trimmedLink = publicGpxLink.trim()
                // An empty link yields neither a slug nor an external URL, so createRoom receives
                // null for both.
                val slug = trimmedLink.takeIf { it.isNotEmpty() }?.let { gpxSlugFromPublicLink(it) }
                // A non-empty link that is not a public GPX link is treated as a direct external GPX URL
                val externalUrl = trimmedLink.takeIf { it.isNotEmpty() && slug == null }
                // An external URL must parse with an http or https protocol before any network
                // call is made.
                if (externalUrl != null && !isExternalGpxUrl(externalUrl)) {
                    error("GPX 파일을 직접 열 수 있는 http 또는 https 링크를 확인해 주세요")
                }
                // Creation and the creator's join run in one runCatching, so a failure in either
                // call ends in the Error state.
                val created = roomApiClient.createRoom(slug, externalUrl, expiresInHours)
                roomApiClient.join(
                    roomCode = created.roomCode,
                    nickname = nickname,
                    deviceId = deviceIdentityStore.id(),
                )
            }.onSuccess { joined -> setJoinedRoom(joined, createdByMe = true) }
                .onFailure { error ->
                    Log.e("FollowMeRoom", "Failed to create and join a room", error)
                    _roomState.value = RoomUiState.Error(error.message ?: "공유방을 만들지 못했어요")
                }
        }
    }

    /**
     * Only a Joined room can be left.
     */
    fun leaveRoom() {
        val joined = _roomState.value as? RoomUiState.Joined ?: return
        roomReconnectJob?.cancel()
        // Leaving Joined before closing the socket makes the disconnect handler ignore the close,
        // so no reconnect is scheduled.
        _roomState.value = RoomUiState.Joining
        roomSocketClient.close()
        stopLocationSharing()
        viewModelScope.launch {
            val result = runCatching {
                roomApiClient.leave(joined.roomCode, joined.sessionToken)
            }
            // Only a confirmed leave clears the saved session and the shared route. On failure the
            // session stays saved for a later resume or discard.
            if (result.isSuccess) {
                clearSavedRoomSession()
                _sharedRouteState.value = SharedRouteState.None
                _roomState.value = RoomUiState.Idle
            }
            if (result.isFailure) {
                _roomState.value = RoomUiState.Error("방에서 나가지 못했어요. 네트워크를 확인하고 다시 시도해 주세요")
            }
        }
    }

    /**
     * Local reset only: no leave request is sent and the saved session is kept.
     */
    fun resetRoomState() {
        roomReconnectJob?.cancel()
        _roomState.value = RoomUiState.Idle
        roomSocketClient.close()
    }

    /**
     * Uses the resume response already fetched at startup, so no network call is made here.
     * setJoinedRoom then reloads any shared route from that response.
     */
    fun resumeSavedRoom() {
        val resume = _roomResumeCandidate.value ?: return
        _roomResumeCandidate.value = null
        _sharedRouteState.value = SharedRouteState.None
        setJoinedRoom(resume.room, createdByMe = false, restoreLocationSharing = true)
    }

    fun discardSavedRoom() {
        // Without a saved session there is nothing to leave, so only the dialog is dismissed.
        val session = roomSessionStore.read() ?: run {
            _roomResumeCandidate.value = null
            return
        }
        _roomState.value = RoomUiState.Joining
        viewModelScope.launch {
            runCatching { roomApiClient.leave(session.roomCode, session.sessionToken) }
                .onSuccess {
                    clearSavedRoomSession()
                    _roomResumeCandidate.value = null
                    _roomState.value = RoomUiState.Idle
                }
                .onFailure {
                    _roomState.value = RoomUiState.Error("이전 방을 종료하지 못했어요. 네트워크를 확인하고 다시 시도해 주세요")
                }
        }
    }

    fun dismissRoomResumeDialog() {
        _roomResumeCandidate.value = null
    }

    fun dismissRoomCodeDialog() {
        // The code is recorded as shown in the session store before the dialog state is cleared.
        _roomCodeToShare.value?.let(roomSessionStore::markRoomCodeShown)
        _roomCodeToShare.value = null
    }

    /**
     * Needs a Joined room and a location permission. The room code is recorded in the share store
     * before the foreground service starts.
     */
    fun startLocationSharing() {
        val joined = _roomState.value as? RoomUiState.Joined ?: return
        if (!hasLocationPermission()) return
        locationShareStore.start(joined.roomCode)
        _isLocationSharing.value = true
        ContextCompat.startForegroundService(
            getApplication(),
            Intent(getApplication(), LocationShareService::class.java),
        )
    }

    /**
     * Runs unconditionally, including from leaveRoom, so it must tolerate sharing that is already
     * stopped.
     */
    fun stopLocationSharing() {
        locationShareStore.stop()
        _isLocationSharing.value = false
        getApplication<Application>().stopService(
            Intent(getApplication(), LocationShareService::class.java).apply {
                action = LocationShareService.ACTION_STOP
            },
        )
    }

    fun updateServerEndpoint(value: String): Result<Unit> {
        return runCatching {
            // Refused while Joined, because the live socket and session token belong to the
            // current server.
            if (_roomState.value is RoomUiState.Joined) {
                throw IllegalStateException("공유방에서 나간 뒤 서버 주소를 바꿔 주세요")
            }
            // The old socket is closed before saving. If save throws on an invalid value, the
            // clients and serverUrl stay unchanged and the failure is returned in the Result.
            roomSocketClient.close()
            serverUrl = serverEndpointStore.save(value)
            roomApiClient = RoomApiClient(serverUrl)
            roomSocketClient = newRoomSocketClient(serverUrl)
            _serverEndpoint.value = serverUrl
        }
    }

    fun checkServerEndpoint(value: String, onResult: (Result<Unit>) -> Unit) {
        viewModelScope.launch {
            onResult(
                runCatching {
                    // This check uses a one-off client, so the stored endpoint and the active
                    // clients do not change. Normalization and health-check failures both reach
                    // onResult as failures, never thrown.
                    RoomApiClient(serverEndpointStore.normalize(value)).healthCheck()
                },
            )
        }
    }

    private fun newRoomSocketClient(baseUrl: String): RoomSocketClient {
        return RoomSocketClient(
            baseUrl,
            ::onRoomSocketConnected,
            ::onRoomSocketDisconnected,
            { participants -> _participants.value = participants },
        )
    }

    private fun setJoinedRoom(
        result: RoomJoinResponse,
        createdByMe: Boolean,
        restoreLocationSharing: Boolean = false,
    ) {
        _roomResumeCandidate.value = null
        // Sharing continues only when restoring and the share store is active for this exact room.
        // For example, a fresh join of room Y while sharing for room X stops the share store and
        // the service.
        val continuesCurrentRoomSharing = restoreLocationSharing &&
            locationShareStore.isActiveFor(result.roomCode)
        if (!continuesCurrentRoomSharing) {
            locationShareStore.stop()
            getApplication<Application>().stopService(
                Intent(getApplication(), LocationShareService::class.java).apply {
                    action = LocationShareService.ACTION_STOP
                },
            )
        }
        _isLocationSharing.value = continuesCurrentRoomSharing
        // Starts as CONNECTING; the socket callbacks later move it to CONNECTED or DISCONNECTED.
        _roomState.value = RoomUiState.Joined(
            roomCode = result.roomCode,
            nickname = result.nickname,
            memberCount = result.memberCount,
            sessionToken = result.sessionToken,
            connectionState = RoomConnectionState.CONNECTING,
            createdByMe = createdByMe,
        )
        roomReconnectAttempt = 0
        roomSessionStore.save(result)
        _savedRoomSession.value = roomSessionStore.read()
        // The code dialog appears only for the creator, and only while the session store says the
        // code should still be shown.
        if (createdByMe && roomSessionStore.shouldShowRoomCode(result.roomCode)) {
            _roomCodeToShare.value = result.roomCode
        }
        roomSocketClient.connect(result.roomCode, result.sessionToken)
        // Without a route in the response, the tracker and guidance are cleared, but the displayed
        // route state is left as it is.
        result.route?.let { applySharedRoute(result.roomCode, it) } ?: clearRoomRouteGuidance()
    }

    private fun findRoomResumeCandidate() {
        val session = roomSessionStore.read() ?: return
        viewModelScope.launch {
            // A successful lookup only offers a resume candidate; joining waits for
            // resumeSavedRoom.
            runCatching { roomApiClient.resume(session) }
                .onSuccess { _roomResumeCandidate.value = it }
                // Only the server's refusal clears the session; a network failure keeps it for the
                // next start.
                .onFailure { if (it is RoomApiException) clearSavedRoomSession() }
        }
    }

    private fun onRoomSocketConnected(memberCount: Int?) {
        // Ignored unless Joined, so late callbacks after leaving or resetting change nothing.
        val joined = _roomState.value as? RoomUiState.Joined ?: return
        roomReconnectJob?.cancel()
        roomReconnectAttempt = 0
        _roomState.value = joined.copy(
            memberCount = memberCount ?: joined.memberCount,
            connectionState = RoomConnectionState.CONNECTED,
        )
    }

    private fun onRoomSocketDisconnected() {
        val joined = _roomState.value as? RoomUiState.Joined ?: return
        _roomState.value = joined.copy(connectionState = RoomConnectionState.DISCONNECTED)
        roomReconnectJob?.cancel()
        if (!isInForeground) return
        // Worked delays: attempt 0 waits 1000 ms plus 0 to 499 ms of jitter, attempt 1 waits 2000
        // ms, and attempt 5 or any later one waits 32000 ms. The counter grows with each scheduled
        // reconnect until a connect resets it.
        roomReconnectJob = viewModelScope.launch {
            // Exponential backoff capped at 32 seconds, plus random jitter.
            val baseDelay = 1000L * (1L shl roomReconnectAttempt.coerceAtMost(5))
            val jitter = Random.nextLong(0, 500)
            roomReconnectAttempt += 1
            delay(baseDelay + jitter)
            // The room is checked again after the delay because the user may have left or reset
            // during the wait.
            val currentRoom = _roomState.value as? RoomUiState.Joined ?: return@launch
            _roomState.value = currentRoom.copy(connectionState = RoomConnectionState.CONNECTING)
            roomSocketClient.connect(currentRoom.roomCode, currentRoom.sessionToken)
        }
    }

    private fun checkOfflineMap(storedRoute: StoredGpxRoute) {
        // Checking stays visible until the repository calls back with whether the region is
        // already stored.
        _offlineMapUiState.value = OfflineMapUiState.Checking
        offlineMapRepository.isDownloaded(
            route = storedRoute.route,
            regionId = offlineRegionId(storedRoute),
        ) { ready ->
            _offlineMapUiState.value = if (ready) {
                OfflineMapUiState.Ready
            } else {
                OfflineMapUiState.NotDownloaded
            }
        }
    }

    private fun applySharedRoute(roomCode: String, route: RoomRouteDescriptor) {
        _sharedRouteState.value = SharedRouteState.Loading
        viewModelScope.launch {
            runCatching { gpxRepository.loadSharedRoute(route.id, route.downloadUrl) }
                .onSuccess { storedRoute ->
                    val joined = _roomState.value as? RoomUiState.Joined
                    // The download may finish after leaving or switching rooms; a result for
                    // another room is dropped.
                    if (joined?.roomCode != roomCode) return@onSuccess
                    applyStoredRoute(storedRoute)
                    _sharedRouteState.value = SharedRouteState.Active
                }
                .onFailure { error ->
                    Log.w("FollowMeRoom", "Failed to load the shared GPX", error)
                    val joined = _roomState.value as? RoomUiState.Joined
                    // The same room check keeps a stale failure from overwriting the state of a
                    // newer room.
                    if (joined?.roomCode != roomCode) return@onFailure
                    _sharedRouteState.value = SharedRouteState.Failed
                    _routeUiState.value = RouteUiState.Error(
                        "공유 GPX를 열지 못했어요. 파일 형식과 링크를 확인해 주세요.",
                    )
                }
        }
    }

    private fun clearRoomRouteGuidance() {
        _sharedRouteState.value = SharedRouteState.None
        routeTracker = null
        _guidance.value = null
    }

    private suspend fun loadRoute(loader: suspend () -> StoredGpxRoute) {
        // Marks the offline state as Checking while loading; on a Ready route applyStoredRoute
        // starts the actual check.
        _routeUiState.value = RouteUiState.Loading
        _offlineMapUiState.value = OfflineMapUiState.Checking
        // Any loader exception collapses into one generic route error; only Ready results reach
        // applyStoredRoute.
        val routeState = runCatching { loader() }
            .map(RouteUiState::Ready)
            .getOrElse { RouteUiState.Error("GPX를 불러오지 못했어요.") }
        _routeUiState.value = routeState
        if (routeState is RouteUiState.Ready) applyStoredRoute(routeState.storedRoute)
    }

    private fun applyStoredRoute(storedRoute: StoredGpxRoute) {
        _routeUiState.value = RouteUiState.Ready(storedRoute)
        // Each applied route gets a fresh tracker, and guidance resets until the next location
        // fix.
        routeTracker = RouteGuidanceTracker(RouteMatcher(storedRoute.route))
        _guidance.value = null
        checkOfflineMap(storedRoute)
    }

    private fun clearSavedRoomSession() {
        roomSessionStore.clear()
        _savedRoomSession.value = null
    }

    private fun gpxSlugFromPublicLink(value: String): String? {
        // The whole string must match: an https link on one of the listed hosts, a path of /gpx/
        // followed by exactly 12 lowercase hex characters, and an optional trailing slash. For
        // example ".../gpx/0123456789ab/" yields "0123456789ab"; uppercase hex or a query string
        // yields null.
        val match = Regex(
            """https://(?:(?:control\.)?routes\.example|followme-control\.example)/gpx/([a-f0-9]{12})/?""",
        ).matchEntire(value)
        return match?.groupValues?.get(1)
    }

    private fun isExternalGpxUrl(value: String): Boolean {
        return runCatching { URL(value).protocol in setOf("http", "https") }.getOrDefault(false)
    }

    private fun offlineRegionId(storedRoute: StoredGpxRoute): String {
        // For example a file "ridge.gpx" gives "gpx-ridge", so routes stored under the same file
        // name share one offline region.
        return "gpx-${storedRoute.file.nameWithoutExtension}"
    }

    private fun updateLocation(location: Location) {
        // Accuracy is truncated to whole meters; a fix accurate to 8.9 m shows as 8.
        _uiState.value = LocationUiState.Ready(location.accuracy.toInt())
        _guidance.value = routeTracker?.update(
            point = GpxPoint(location.latitude, location.longitude),
            accuracyMeters = location.accuracy,
            elapsedMillis = SystemClock.elapsedRealtime(),
        )
    }

    /**
     * Releases the location listener, any pending reconnect and the socket before the scope is
     * cancelled.
     */
    override fun onCleared() {
        locationManager.removeUpdates(locationListener)
        roomReconnectJob?.cancel()
        roomSocketClient.close()
        super.onCleared()
    }

    private fun hasLocationPermission(): Boolean {
        val context = getApplication<Application>()
        // Either the fine or the coarse permission is enough for location features.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }
}
