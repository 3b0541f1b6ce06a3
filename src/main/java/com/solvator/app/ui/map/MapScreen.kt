/*
 * Builds the app's only map screen from MapViewModel. Every state flow is collected into Compose
 * state, and the layout draws it as a fixed-height Mapbox map above a scrolling column of cards
 * for guidance, route, location and offline map, and the shared room. Data runs one way: buttons
 * and dialogs call view-model methods, and their results come back only through the collected
 * flows. Local flags open the create, join and server dialogs. The room-code and resume dialogs
 * appear whenever the view model holds a value for them, and they close when it clears that value.
 * A lifecycle observer passes start and stop to the view model.
 */
package com.solvator.app.ui.map

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.compose.MapboxMap
import com.mapbox.maps.extension.compose.animation.viewport.rememberMapViewportState
import com.mapbox.maps.extension.compose.annotation.generated.CircleAnnotation
import com.mapbox.maps.extension.compose.annotation.generated.PointAnnotation
import com.mapbox.maps.extension.compose.annotation.generated.PolylineAnnotation
import com.solvator.app.ui.theme.Danger
import com.solvator.app.ui.theme.Forest
import com.solvator.app.ui.theme.FollowMeTheme
import com.solvator.app.ui.theme.Success
import com.solvator.app.ui.theme.TextPrimary
import com.solvator.app.ui.theme.TextSecondary
import com.solvator.app.ui.theme.Trail
import com.solvator.app.ui.theme.Warning
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Fine and coarse location are requested together, and the launcher callback counts the grant of
 * either one as permission.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

@Composable
fun MapScreen(viewModel: MapViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, and any new value
    // recomposes the parts of the screen that read it.
    val locationState by viewModel.uiState.collectAsStateWithLifecycle()
    val routeState by viewModel.routeUiState.collectAsStateWithLifecycle()
    val sharedRouteState by viewModel.sharedRouteState.collectAsStateWithLifecycle()
    val offlineMapState by viewModel.offlineMapUiState.collectAsStateWithLifecycle()
    val guidance by viewModel.guidance.collectAsStateWithLifecycle()
    val roomState by viewModel.roomState.collectAsStateWithLifecycle()
    val participants by viewModel.participants.collectAsStateWithLifecycle()
    val serverEndpoint by viewModel.serverEndpoint.collectAsStateWithLifecycle()
    val roomResumeCandidate by viewModel.roomResumeCandidate.collectAsStateWithLifecycle()
    val savedRoomSession by viewModel.savedRoomSession.collectAsStateWithLifecycle()
    val roomCodeToShare by viewModel.roomCodeToShare.collectAsStateWithLifecycle()
    val isLocationSharing by viewModel.isLocationSharing.collectAsStateWithLifecycle()

    // These flags are held with remember, not rememberSaveable, so they reset to false if the
    // activity is recreated.
    var showCreateDialog by remember { mutableStateOf(false) }
    var showJoinDialog by remember { mutableStateOf(false) }
    var showServerDialog by remember { mutableStateOf(false) }

    // The per-permission result map is reduced to one Boolean that is true if any entry was
    // granted, so coarse location alone counts as granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result -> viewModel.onLocationPermissionResult(result.values.any { it }) }
    // OpenDocument returns null when the picker closes without a choice, and that case does
    // nothing.
    val gpxLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // The flag is read when the file comes back, so a GPX imported while the room's shared
            // route is active is reported as overriding it, and the view model then shows
            // SharedRouteState.Overridden.
            viewModel.importGpx(uri, overridingSharedRoute = sharedRouteState is SharedRouteState.Active)
        }
    }

    // Keyed on Unit, so the location check runs once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { viewModel.refreshLocationState() }
    // Both room dialogs close once the create or join has gone through.
    LaunchedEffect(roomState) {
        if (roomState is RoomUiState.Joined) {
            showCreateDialog = false
            showJoinDialog = false
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: if the owner changes, onDispose removes the old observer
    // before a new one is added, and leaving composition removes it so this screen makes no
    // further calls.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onAppForegrounded()
                Lifecycle.Event.ON_STOP -> viewModel.onAppBackgrounded()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    FollowMeTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // safeDrawing insets keep the map and the cards clear of system bars, display cutouts
            // and the keyboard.
            Column(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                // Only a Ready route state has a route to draw. Any other state passes null, which
                // RouteMap turns into an empty point list with no polyline.
                RouteMap(
                    route = (routeState as? RouteUiState.Ready)?.storedRoute?.route,
                    participants = participants,
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                )
                // weight(1f) gives this column all the height left below the 260 dp map, and that
                // bound lets verticalScroll scroll the cards inside it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The guidance card exists only while the view model supplies guidance, and
                    // when it is null the card takes no space.
                    guidance?.let { Section { GuidanceContent(it) } }
                    Section {
                        RouteContent(routeState, sharedRouteState)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { gpxLauncher.launch(arrayOf("*/*")) }) {
                                Text("GPX 가져오기")
                            }
                            OutlinedButton(onClick = viewModel::loadBundledRoute) { Text("기본 경로") }
                        }
                    }
                    Section {
                        // Location status and offline-map status share one card, and each gets
                        // only the callbacks its own states use.
                        LocationContent(
                            state = locationState,
                            onRequestPermission = { permissionLauncher.launch(LOCATION_PERMISSIONS) },
                            onRefresh = viewModel::refreshLocationState,
                        )
                        OfflineMapContent(
                            state = offlineMapState,
                            onDownload = viewModel::downloadOfflineMap,
                            onCancel = viewModel::cancelOfflineMapDownload,
                        )
                    }
                    Section {
                        // A Joined state switches this card from the create and join buttons to
                        // the joined-room controls.
                        val joined = roomState as? RoomUiState.Joined
                        if (joined != null) {
                            JoinedRoomContent(
                                room = joined,
                                isLocationSharing = isLocationSharing,
                                onToggleSharing = if (isLocationSharing) {
                                    viewModel::stopLocationSharing
                                } else {
                                    viewModel::startLocationSharing
                                },
                                onLeave = viewModel::leaveRoom,
                            )
                        } else if (!showCreateDialog && !showJoinDialog) {
                            // Hidden while a room dialog is open: the dialog shows the progress and
                            // errors, and its own "방 만들기" button would otherwise appear twice.
                            RoomActions(
                                state = roomState,
                                onCreate = { showCreateDialog = true },
                                onJoin = { showJoinDialog = true },
                                onDismissError = viewModel::resetRoomState,
                            )
                        }
                        // The address itself shows only in the dialog, so it is on screen once.
                        StatusRow("공유 서버", TextSecondary) {
                            // This only sets a local flag; ServerDialog takes the saved endpoint
                            // as its starting value when it opens.
                            TextButton(onClick = { showServerDialog = true }) { Text("서버 설정") }
                        }
                    }
                }
            }

            // The dialog gets roomState so it can show progress and errors itself. Closing it
            // without success calls resetRoomState, which returns the state to Idle so a leftover
            // error does not then appear in RoomActions.
            if (showCreateDialog) {
                CreateRoomDialog(
                    state = roomState,
                    onDismiss = {
                        showCreateDialog = false
                        viewModel.resetRoomState()
                    },
                    onCreate = { nickname, link, hours -> viewModel.createRoom(nickname, link, hours) },
                )
            }
            // Follows the same open, progress and reset pattern as the create dialog, and the
            // saved room session is passed in as well.
            if (showJoinDialog) {
                JoinRoomDialog(
                    state = roomState,
                    savedSession = savedRoomSession,
                    onDismiss = {
                        showJoinDialog = false
                        viewModel.resetRoomState()
                    },
                    onJoin = { code, nickname -> viewModel.joinRoom(code, nickname) },
                )
            }
            // onSave returns a Result, and ServerDialog closes itself only on success. onCheck
            // answers through a callback and never closes the dialog.
            if (showServerDialog) {
                ServerDialog(
                    initialValue = serverEndpoint,
                    onCheck = viewModel::checkServerEndpoint,
                    onSave = viewModel::updateServerEndpoint,
                    onDismiss = { showServerDialog = false },
                )
            }
            // Shown whenever the view model holds a code to share. The button and a tap outside
            // both call dismissRoomCodeDialog, so the dialog closes only when the view model
            // clears the value.
            roomCodeToShare?.let { code ->
                AlertDialog(
                    onDismissRequest = viewModel::dismissRoomCodeDialog,
                    confirmButton = {
                        TextButton(onClick = viewModel::dismissRoomCodeDialog) { Text("확인") }
                    },
                    title = { Text("방 코드") },
                    text = {
                        Column {
                            Text(code, style = MaterialTheme.typography.headlineMedium)
                            Spacer(Modifier.height(8.dp))
                            Text("함께 산행할 사람에게 코드를 공유해 주세요.")
                        }
                    },
                )
            }
            // The dialog offers three outcomes: resumeSavedRoom rejoins with the stored session,
            // discardSavedRoom ends it, and the last button calls dismissRoomResumeDialog, the
            // same call as tapping outside.
            roomResumeCandidate?.let { candidate ->
                AlertDialog(
                    onDismissRequest = viewModel::dismissRoomResumeDialog,
                    title = { Text("이전 방에 다시 참여할까요?") },
                    text = {
                        Column {
                            Text("방 코드 ${candidate.room.roomCode}")
                            Text("닉네임 ${candidate.room.nickname}")
                            Text("접속 중인 다른 멤버 ${candidate.activeOtherMembers}명")
                        }
                    },
                    confirmButton = {
                        TextButton(onClick = viewModel::resumeSavedRoom) { Text("다시 참여") }
                    },
                    dismissButton = {
                        Row {
                            TextButton(onClick = viewModel::discardSavedRoom) { Text("이전 방 종료") }
                            TextButton(onClick = viewModel::dismissRoomResumeDialog) { Text("나중에") }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Recentres the camera whenever the route changes, and redraws annotations from the current
 * participant list on each recomposition.
 */
@Composable
private fun RouteMap(route: GpxRoute?, participants: List<RoomParticipant>, modifier: Modifier) {
    val viewportState = rememberMapViewportState()
    // Points are converted only when the route object changes. Point.fromLngLat takes longitude
    // first, the reverse of GpxPoint's order.
    val routePoints = remember(route) {
        route?.points?.map { Point.fromLngLat(it.longitude, it.latitude) }.orEmpty()
    }
    LaunchedEffect(routePoints) {
        // The centre is the middle point by index, not the geometric middle: with 9 points it is
        // index 4, and with 2 it is index 1. An empty list returns early and leaves the camera
        // where it was, while each new non-empty route moves it to zoom 13.
        val center = routePoints.getOrNull(routePoints.size / 2) ?: return@LaunchedEffect
        viewportState.setCameraOptions {
            center(center)
            zoom(13.0)
        }
    }
    MapboxMap(modifier = modifier, mapViewportState = viewportState) {
        if (routePoints.isNotEmpty()) {
            PolylineAnnotation(points = routePoints) {
                lineColor = Forest
                lineWidth = 5.0
            }
        }
        participants.forEach { participant ->
            val latitude = participant.latitude
            val longitude = participant.longitude
            // A member with either coordinate null gets no marker.
            if (latitude != null && longitude != null) {
                // Keyed by member id, so each member's circle and label stay with the same
                // composition when members join, leave or change order.
                key(participant.memberId) {
                    val point = Point.fromLngLat(longitude, latitude)
                    CircleAnnotation(point = point) {
                        circleColor = Trail
                        circleRadius = 7.0
                    }
                    // The label is a separate annotation at the same point as the circle, and it
                    // carries only the nickname text.
                    PointAnnotation(point = point) {
                        textField = participant.nickname
                        textColor = TextPrimary
                    }
                }
            }
        }
    }
}

/**
 * Wraps each group of controls in a full-width card. Content runs in ColumnScope, so callers can
 * use column modifiers such as weight.
 */
@Composable
private fun Section(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = content,
        )
    }
}

/** One line of status text with an optional action at its end. */
@Composable
private fun StatusRow(text: String, color: Color = Color.Unspecified, action: @Composable () -> Unit = {}) {
    // The text takes weight(1f), so it fills the width and wraps, while the action keeps its
    // natural size at the right end.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = color, modifier = Modifier.weight(1f))
        action()
    }
}

/**
 * Maps each location state to one status row, and only the permission and location-off states
 * carry a button. A Ready state without an accuracy shows a plain confirmation.
 */
@Composable
private fun LocationContent(state: LocationUiState, onRequestPermission: () -> Unit, onRefresh: () -> Unit) {
    when (state) {
        LocationUiState.PermissionRequired -> StatusRow("위치 권한이 필요해요") {
            TextButton(onClick = onRequestPermission) { Text("위치 권한 허용") }
        }
        LocationUiState.Locating -> StatusRow("위치 찾는 중…", TextSecondary)
        LocationUiState.LocationDisabled -> StatusRow("위치가 꺼져 있어요", Warning) {
            TextButton(onClick = onRefresh) { Text("위치 다시 확인") }
        }
        is LocationUiState.Ready -> StatusRow(
            state.accuracyMeters?.let { "위치 정확도 ±$it m" } ?: "위치 확인됨",
        )
        is LocationUiState.Error -> StatusRow(state.reason, Danger)
    }
}

@Composable
private fun GuidanceContent(guidance: RouteGuidance) {
    // Each guidance status gets its own pair of text and colour.
    val (statusText, statusColor) = when (guidance.status) {
        RouteGuidanceStatus.ON_ROUTE -> "경로 위" to Success
        RouteGuidanceStatus.OFF_ROUTE -> "경로 이탈" to Danger
        RouteGuidanceStatus.LOW_ACCURACY -> "GPS 정확도 낮음" to Warning
    }
    Text(statusText, color = statusColor, style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Progress is treated as a fraction, so 0.456 shows as 46 %.
        Text("진행률 ${(guidance.match.progress * 100).roundToInt()}%")
        Text("남은 거리 ${formatDistance(guidance.match.remainingDistanceMeters)}")
    }
    guidance.nextDirectionChange?.let { change ->
        val turn = when (change.direction) {
            Direction.LEFT -> "좌회전"
            Direction.RIGHT -> "우회전"
        }
        Text("${formatDistance(change.distanceMeters)} 앞 $turn")
    }
    guidance.estimatedRemainingSeconds?.let { seconds ->
        // Rounded up, so the last partial minute still shows as 1분.
        val minutes = (seconds + 59) / 60
        // With minutes already rounded up, 3601 s gives (3601 + 59) / 60 = 61 minutes, which shows
        // as one hour and one minute; 59 s gives one minute.
        val text = if (minutes >= 60) "${minutes / 60}시간 ${minutes % 60}분" else "${minutes}분"
        Text("예상 남은 시간 $text", color = TextSecondary)
    }
}

/**
 * Shows the route's name and length, or its loading or error text, then one more line for the
 * shared-route status.
 */
@Composable
private fun RouteContent(state: RouteUiState, sharedRouteState: SharedRouteState) {
    when (state) {
        RouteUiState.Loading -> Text("경로 불러오는 중…", color = TextSecondary)
        is RouteUiState.Ready -> Row(verticalAlignment = Alignment.CenterVertically) {
            val route = state.storedRoute.route
            Text(route.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // Locale.ROOT keeps '.' as the decimal mark whatever the device locale, so 12345 m
            // shows as 12.3 km.
            Text(String.format(Locale.ROOT, "%.1f km", route.distanceMeters / 1000), color = TextSecondary)
        }
        is RouteUiState.Error -> Text(state.reason, color = Danger)
    }
    val sharedText = when (sharedRouteState) {
        // None adds no line, and only Failed is shown in the danger colour.
        SharedRouteState.None -> null
        SharedRouteState.Loading -> "공유 경로 불러오는 중"
        SharedRouteState.Active -> "공유방 경로 사용 중"
        SharedRouteState.Overridden -> "가져온 GPX가 공유 경로를 대신하고 있어요"
        SharedRouteState.Failed -> "공유 경로를 불러오지 못했어요"
    }
    sharedText?.let {
        Text(it, color = if (sharedRouteState == SharedRouteState.Failed) Danger else TextSecondary)
    }
}

/**
 * Download is offered when no map is saved and again after an error. While a download runs, the
 * row shows completed over required resources with a cancel button.
 */
@Composable
private fun OfflineMapContent(state: OfflineMapUiState, onDownload: () -> Unit, onCancel: () -> Unit) {
    when (state) {
        OfflineMapUiState.Checking -> StatusRow("오프라인 지도 확인 중", TextSecondary)
        OfflineMapUiState.NotDownloaded -> StatusRow("오프라인 지도 없음") {
            TextButton(onClick = onDownload) { Text("지도 저장") }
        }
        is OfflineMapUiState.Downloading -> StatusRow(
            "지도 저장 중 ${state.completedResourceCount}/${state.requiredResourceCount}",
        ) {
            TextButton(onClick = onCancel) { Text("취소") }
        }
        OfflineMapUiState.Ready -> StatusRow("오프라인 지도 저장됨", Success)
        is OfflineMapUiState.Error -> StatusRow(state.reason, Danger) {
            TextButton(onClick = onDownload) { Text("다시 시도") }
        }
    }
}

@Composable
private fun JoinedRoomContent(
    room: RoomUiState.Joined,
    isLocationSharing: Boolean,
    onToggleSharing: () -> Unit,
    onLeave: () -> Unit,
) {
    // Only CONNECTED is shown in the success colour; connecting and disconnected both use the
    // secondary colour.
    val connectionText = when (room.connectionState) {
        RoomConnectionState.CONNECTING -> "연결 중"
        RoomConnectionState.CONNECTED -> "연결됨"
        RoomConnectionState.DISCONNECTED -> "연결 끊김"
    }
    Text("방 코드 ${room.roomCode}", style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("닉네임 ${room.nickname}")
        Text("${room.memberCount}명")
        Text(
            connectionText,
            color = if (room.connectionState == RoomConnectionState.CONNECTED) Success else TextSecondary,
        )
    }
    // The whole row toggles, so the label "위치 공유" is the clickable control.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = isLocationSharing, role = Role.Switch, onValueChange = { onToggleSharing() }),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("위치 공유", modifier = Modifier.weight(1f))
        // onCheckedChange = null makes the switch display-only, so taps reach the row's toggleable
        // and the handler runs once.
        Switch(checked = isLocationSharing, onCheckedChange = null)
    }
    OutlinedButton(onClick = onLeave) { Text("방 나가기") }
}

/**
 * Both buttons are disabled while a create or join is running, and an error stays until its close
 * button calls onDismissError.
 */
@Composable
private fun RoomActions(
    state: RoomUiState,
    onCreate: () -> Unit,
    onJoin: () -> Unit,
    onDismissError: () -> Unit,
) {
    val isBusy = state is RoomUiState.Creating || state is RoomUiState.Joining
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = onCreate, enabled = !isBusy) { Text("방 만들기") }
        OutlinedButton(onClick = onJoin, enabled = !isBusy) { Text("방 입장") }
    }
    if (isBusy) Text("공유방 처리 중…", color = TextSecondary)
    if (state is RoomUiState.Error) {
        StatusRow(state.message, Danger) {
            TextButton(onClick = onDismissError) { Text("닫기") }
        }
    }
}

@Composable
private fun ServerDialog(
    initialValue: String,
    onCheck: (String, (Result<Unit>) -> Unit) -> Unit,
    onSave: (String) -> Result<Unit>,
    onDismiss: () -> Unit,
) {
    // The field is filled from initialValue only when the dialog enters composition, so later
    // endpoint changes do not overwrite what is being typed.
    var value by remember { mutableStateOf(initialValue) }
    var message by remember { mutableStateOf<String?>(null) }

    // Save is settled at once: onSave returns a Result, the dialog closes only on success, and a
    // failure keeps it open with the error text.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("서버 주소") },
        text = {
            Column {
                // Any edit clears the last check or save message.
                OutlinedTextField(
                    value = value,
                    onValueChange = {
                        value = it
                        message = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("서버 URL") },
                    singleLine = true,
                )
                // onCheck reports back through a callback, not a return value. A failure whose
                // exception has no message falls back to a general failure text.
                TextButton(
                    onClick = {
                        onCheck(value) { result ->
                            message = result.fold(
                                onSuccess = { "연결됐어요" },
                                onFailure = { it.message ?: "서버에 연결하지 못했어요" },
                            )
                        }
                    },
                ) { Text("연결 확인") }
                message?.let { Text(it) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(value)
                        .onSuccess { onDismiss() }
                        .onFailure { message = it.message ?: "서버 주소를 저장하지 못했어요" }
                },
            ) { Text("저장") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("닫기") }
        },
    )
}

/**
 * Distances below 1000 m show as whole metres, and from 1000 m they show as kilometres with one
 * decimal: 999.4 gives 999 m, and 1250 gives 1.3 km.
 */
private fun formatDistance(meters: Double): String =
    if (meters >= 1000) {
        String.format(Locale.ROOT, "%.1f km", meters / 1000)
    } else {
        "${meters.roundToInt()} m"
    }
