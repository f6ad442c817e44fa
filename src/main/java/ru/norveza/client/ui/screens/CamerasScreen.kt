/*
 * Shows a client's cameras as a filterable list that polls the repository, and opens either a live
 * view or a day's recording archive for one camera. CamerasScreen holds the camera list, the
 * selected camera and the current page, and swaps between CameraList, LiveCamera and
 * CameraArchive. The callbacks passed down only change that page and selection state. LiveCamera
 * tries a low-latency TS stream first and switches to an HLS player if that stream errors or has
 * not started playing within 10 seconds. CameraArchive loads one day's segments into a single
 * playlist player and ties it to a 24-hour timeline through mergeArchiveIntervals, seekToDaySecond
 * and secondOfDayLabel.
 */
package ru.norveza.client.ui.screens

import android.view.ViewGroup
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import ru.norveza.client.data.ArchiveDay
import ru.norveza.client.data.ArchiveItem
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.config.ApiConfig
import ru.norveza.core.media.PlayerFactory
import ru.norveza.core.model.Camera
import ru.norveza.core.ui.VdBackHeader
import ru.norveza.core.ui.VdButton
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdDarkCard
import ru.norveza.core.ui.VdEmpty
import ru.norveza.core.ui.VdLoading
import ru.norveza.core.ui.VdScreen
import ru.norveza.core.ui.VdTopBar

/**
 * Root of the camera section; all navigation is local state, so leaving this composable resets the
 * page to LIST and drops the selection.
 */
@Composable
fun CamerasScreen(repo: ClientRepository) {
    var cameras by remember { mutableStateOf<List<Camera>>(emptyList()) }
    var selected by remember { mutableStateOf<Camera?>(null) }
    var page by remember { mutableStateOf(CameraPage.LIST) }
    // Filter key is one of "all", "online" or "offline"; any other value makes CameraList show no
    // rows.
    var filter by remember { mutableStateOf("all") }
    // Holds the message of the last failed poll and is cleared by the next successful one, so a
    // transient failure disappears on its own.
    var error by remember { mutableStateOf<String?>(null) }
    // Refresh the camera list every 8 seconds, keeping the selection pointed at the fresh instance.
    LaunchedEffect(Unit) {
        // The loop runs for as long as the screen stays composed and ends when the effect's
        // coroutine is cancelled at delay.
        while (true) {
            runCatching { repo.cameras() }.onSuccess {
                cameras = it
                // Re-finding the selection by id lets LIVE and ARCHIVE pages receive updated
                // stream fields; if the camera vanished from the new list, the old instance is
                // kept so the open page does not close.
                selected = selected?.let { current -> cameras.firstOrNull { camera -> camera.id == current.id } ?: current }
                error = null
            }.onFailure {
                error = it.message
            }
            delay(8_000L)
        }
    }
    when (page) {
        // Both row buttons store the tapped camera before switching pages, so LIVE and ARCHIVE
        // always have a non-null selection when reached from here.
        CameraPage.LIST -> CameraList(cameras, filter, error, { filter = it }, { selected = it; page = CameraPage.LIVE }, { selected = it; page = CameraPage.ARCHIVE })
        // If the selection were null this branch renders nothing rather than falling back to the
        // list.
        CameraPage.LIVE -> selected?.let { LiveCamera(repo, it, { page = CameraPage.LIST }, { page = CameraPage.ARCHIVE }) }
        // Back from the archive returns to the live page, not to the list.
        CameraPage.ARCHIVE -> selected?.let { CameraArchive(repo, it, { page = CameraPage.LIVE }) }
    }
}

/**
 * Stateless list view: the filter chips report choices upward through onFilter, and the rows
 * report the chosen camera through onLive or onArchive.
 */
@Composable
private fun CameraList(
    cameras: List<Camera>,
    filter: String,
    error: String?,
    onFilter: (String) -> Unit,
    onLive: (Camera) -> Unit,
    onArchive: (Camera) -> Unit
) {
    VdScreen {
        VdTopBar(title = "\u0420\u045a\u0420\u0455\u0420\u0451 \u0420\u0454\u0420\u00b0\u0420\u0458\u0420\u00b5\u0421\u0402\u0421\u2039")
        Row(
            Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // Chip counts are taken over the full list, so they stay the same whichever filter is
            // active.
            VdCameraFilter("", cameras.size, filter == "all") { onFilter("all") }
            VdCameraFilter("", cameras.count { it.online }, filter == "online") { onFilter("online") }
            VdCameraFilter("", cameras.count { !it.online }, filter == "offline") { onFilter("offline") }
        }
        if (error != null) Text(error, color = VdColors.red, modifier = Modifier.padding(bottom = 8.dp))
        // Filtering happens on every recomposition; with the polled list refreshed every 8
        // seconds, the visible rows follow the latest online status.
        val visible = cameras.filter {
            filter == "all" || (filter == "online" && it.online) || (filter == "offline" && !it.online)
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Camera ids serve as item keys, so they must be unique; LazyColumn rejects duplicate
            // keys.
            items(items = visible, key = { it.id }) { camera ->
                VdDarkCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                            Text(
                                camera.name,
                                color = Color.White,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1
                            )
                            // Blank descriptions are treated like missing ones, so the row shows
                            // only the name line.
                            val description = camera.description?.takeIf { it.isNotBlank() }
                            if (description != null) {
                                Text(
                                    description,
                                    color = VdColors.muted,
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            VdButton(
                                text = "Смотреть",
                                icon = Icons.Filled.PlayArrow,
                                onClick = { onLive(camera) },
                                modifier = Modifier.width(104.dp).height(44.dp),
                                containerColor = Color.White,
                                contentColor = Color.Black,
                                horizontalPadding = 9.dp,
                                iconSize = 18.dp
                            )
                            Spacer(Modifier.width(6.dp))
                            VdButton(
                                text = "Архив",
                                icon = Icons.Filled.History,
                                onClick = { onArchive(camera) },
                                containerColor = VdColors.cardDeep,
                                contentColor = Color.White
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The chip label joins the given label and the count with a space; selection colours come from the
 * caller's selected flag.
 */
@Composable
private fun VdCameraFilter(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text("$label $count") },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = VdColors.cardDeep,
            labelColor = VdColors.muted,
            selectedContainerColor = VdColors.clientBlue,
            selectedLabelColor = Color.White
        )
    )
}

/**
 * Picks between the go2rtc TS player and the HLS fallback; once go2rtcFailed is set for a camera
 * it stays set until the camera id or stream URL changes.
 */
@Composable
private fun LiveCamera(repo: ClientRepository, camera: Camera, back: () -> Unit, archive: () -> Unit) {
    val context = LocalContext.current
    // Takes the first non-blank of the three path fields and strips a leading "stream/"; for
    // example "stream/cam7" becomes "cam7".
    val streamName = remember(camera.id, camera.rtmp_path, camera.rtmpPath, camera.path) {
        listOf(camera.rtmp_path, camera.rtmpPath, camera.path)
            .firstOrNull { !it.isNullOrBlank() }
            ?.trim()
            ?.trim(*charArrayOf())
            ?.removePrefix("stream/")
            ?.trim(*charArrayOf())
            ?.takeIf { it.isNotBlank() }
    }
    // With stream name "cam7" this yields LIVE_BASE followed by "live/cam7/stream.ts"; with no
    // usable path it is null.
    val go2rtcUrl = remember(streamName) {
        streamName?.let { "${ApiConfig.LIVE_BASE}live/$it/stream.ts" }
    }
    // These flags are keyed on the camera id, so opening another camera starts with fresh state.
    var primaryStarted by remember(camera.id) { mutableStateOf(false) }
    var go2rtcFailed by remember(camera.id) { mutableStateOf(false) }
    var primaryPlaybackError by remember(camera.id) { mutableStateOf<String?>(null) }

    // Resets the attempt whenever the camera or URL changes; with no URL the stream is marked
    // failed at once, so the HLS player is used immediately.
    LaunchedEffect(camera.id, go2rtcUrl) {
        primaryStarted = false
        go2rtcFailed = go2rtcUrl.isNullOrBlank()
        primaryPlaybackError = if (go2rtcUrl.isNullOrBlank()) "" else null
    }

    // Once go2rtcFailed flips, this yields null and the DisposableEffect below disposes and
    // releases the previous TS player.
    val primaryPlayer = remember(go2rtcUrl, go2rtcFailed) {
        if (go2rtcFailed || go2rtcUrl.isNullOrBlank()) null else PlayerFactory.lowLatencyTs(context, go2rtcUrl)
    }
    DisposableEffect(primaryPlayer) {
        val listener = object : Player.Listener {
            // Only the first real playback counts as started; this is what the 10-second timeout
            // checks.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    primaryStarted = true
                    primaryPlaybackError = null
                }
            }

            // A playback error sets go2rtcFailed, which removes the TS player and creates the HLS
            // fallback.
            override fun onPlayerError(error: PlaybackException) {
                primaryStarted = false
                primaryPlaybackError = "Прямой поток go2rtc: ${error.errorCodeName}"
                go2rtcFailed = true
            }
        }
        primaryPlayer?.addListener(listener)
        // Removing the listener before release stops a released player from writing into this
        // screen's state.
        onDispose {
            primaryPlayer?.removeListener(listener)
            primaryPlayer?.release()
        }
    }
    // Switch to the HLS fallback if the low-latency stream has not started within 10 seconds.
    LaunchedEffect(camera.id, go2rtcUrl, go2rtcFailed) {
        // Nothing to time out when the stream already failed or has no URL; a change of
        // go2rtcFailed cancels a pending wait.
        if (go2rtcFailed || go2rtcUrl.isNullOrBlank()) return@LaunchedEffect
        delay(10_000)
        // Covers a stream that connects but never plays, where no error callback would fire.
        if (!primaryStarted) {
            primaryPlaybackError = ""
            go2rtcFailed = true
        }
    }

    // Prefers the default HLS URL, then the 420p one, then the 1080p one.
    val hlsUrl = camera.hls_url ?: camera.hls_420p_url ?: camera.hls_1080p_url
    // The fallback player exists only after the primary attempt failed, so both players are never
    // built together.
    val fallbackPlayer = remember(hlsUrl, go2rtcFailed) {
        if (go2rtcFailed && hlsUrl != null) PlayerFactory.hls(context, hlsUrl) else null
    }
    DisposableEffect(fallbackPlayer) {
        onDispose { fallbackPlayer?.release() }
    }
    VdScreen {
        VdBackHeader(camera.name, camera.description.orEmpty(), onBack = back) {
            VdButton("Архив", Icons.Filled.History, onClick = archive, containerColor = VdColors.cardDeep, contentColor = Color.White)
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(15.dp),
            colors = CardDefaults.cardColors(containerColor = Color.Black)
        ) {
            when {
                // The primary view is shown only while the attempt is still live; afterwards the
                // fallback takes its place, or the unavailable message when there is no HLS URL.
                !go2rtcFailed && primaryPlayer != null -> AndroidView(
                    factory = {
                        PlayerView(it).apply {
                            player = primaryPlayer
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }
                    },
                    update = { it.player = primaryPlayer },
                    modifier = Modifier.fillMaxWidth().padding(12.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(13.dp)),
                    onRelease = { it.player = null }
                )
                fallbackPlayer != null -> AndroidView(
                    factory = {
                        PlayerView(it).apply {
                            player = fallbackPlayer
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }
                    },
                    update = { it.player = fallbackPlayer },
                    modifier = Modifier.fillMaxWidth().padding(12.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(13.dp)),
                    onRelease = { it.player = null }
                )
                else -> Box(Modifier.fillMaxWidth().padding(18.dp).aspectRatio(16f / 9f), contentAlignment = Alignment.Center) {
                    Text("Поток недоступен в мобильном приложении", color = Color.White, textAlign = TextAlign.Center)
                }
            }
            // The reason is shown only after the switch to the fallback and only when a non-blank
            // message was recorded.
            if (go2rtcFailed && !primaryPlaybackError.isNullOrBlank()) {
                Text(
                    primaryPlaybackError.orEmpty(),
                    color = Color(0xFFFFE2A8),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
                )
            }
        }
        if (go2rtcFailed && !primaryPlaybackError.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("", color = VdColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(12.dp))
        VdDarkCard(Modifier.fillMaxWidth()) {
            Button(
                onClick = archive,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White)
            ) { Text("Открыть архив камеры") }
        }
    }
}

/**
 * Day archive viewer: one date at a time, one playlist player built from that day's segments, and
 * a timeline slider that both follows and drives playback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CameraArchive(repo: ClientRepository, camera: Camera, back: () -> Unit) {
    val context = LocalContext.current
    // Zone and today are fixed when the screen first composes, so the date cap does not move while
    // the screen stays open.
    val deviceZone = remember { ZoneId.systemDefault() }
    val today = remember { LocalDate.now(deviceZone) }
    var selectedDate by remember { mutableStateOf(today) }
    var archiveDay by remember { mutableStateOf(ArchiveDay()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showDatePicker by remember { mutableStateOf(false) }
    // The raw state objects are kept next to their delegates so that seekToDaySecond, a plain
    // function, can write them outside composition.
    val cursorState = remember { mutableFloatStateOf(0f) }
    var cursorSeconds by cursorState
    var dragging by remember { mutableStateOf(false) }
    val noArchiveState = remember { mutableStateOf(false) }
    var noArchiveAtCursor by noArchiveState
    // LocalDate.toString gives the ISO yyyy-MM-dd form sent to the repository.
    val apiDate = selectedDate.toString()
    val displayDate = selectedDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    val segments = archiveDay.items

    // Reloads whenever the camera or the date changes; the cursor starts at the first segment's
    // start, or midnight when the day is empty or failed.
    LaunchedEffect(camera.id, apiDate) {
        loading = true
        error = null
        noArchiveAtCursor = false
        runCatching { repo.archive(camera.id, apiDate) }
            .onSuccess {
                archiveDay = it
                val first = it.items.firstOrNull()
                cursorSeconds = first?.secondOfDay?.toFloat() ?: 0f
            }
            .onFailure {
                // A failed load replaces the previous day with an empty one, so stale segments and
                // their player are dropped.
                archiveDay = ArchiveDay()
                error = it.message
            }
        loading = false
    }

    // Playlist items follow the order of segments, so a segment's list index equals its media item
    // index in this player.
    val player = remember(segments) {
        if (segments.isNotEmpty()) PlayerFactory.authenticatedPlaylist(context, segments.map { it.url }) else null
    }
    DisposableEffect(player) {
        onDispose { player?.release() }
    }
    // Each new playlist starts from the beginning of its first item.
    LaunchedEffect(player, segments) {
        if (player != null && segments.isNotEmpty()) {
            player.seekTo(0, 0L)
            player.play()
        }
    }
    // Keep the timeline cursor in sync with playback while the user is not dragging it.
    LaunchedEffect(player, segments, dragging) {
        // Cursor equals the current item's start plus the playback position; for an item starting
        // at 36000 s with position 90500 ms it becomes 36090.5.
        while (player != null && segments.isNotEmpty()) {
            // While dragging, the loop leaves the cursor alone so the thumb follows the finger;
            // the change of dragging also restarts this effect.
            if (!dragging) {
                // Clamping guards against an item index outside the segment list.
                val index = player.currentMediaItemIndex.coerceIn(0, segments.lastIndex)
                val base = segments[index].secondOfDay.toFloat()
                cursorSeconds = (base + player.currentPosition / 1000f).coerceIn(0f, 86399f)
            }
            delay(250)
        }
    }

    VdScreen {
        VdBackHeader(camera.name, displayDate, onBack = back) {
            VdButton(
                text = "Дата",
                icon = Icons.Filled.DateRange,
                onClick = { showDatePicker = true },
                containerColor = VdColors.cardDeep,
                contentColor = Color.White
            )
        }
        VdDarkCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.CalendarMonth, contentDescription = null, tint = VdColors.green)
                Spacer(Modifier.width(6.dp))
                Text(displayDate, color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
        when {
            loading -> VdLoading()
            error != null -> VdEmpty("Архив не загрузился", error.orEmpty())
            segments.isEmpty() -> VdEmpty("За выбранную дату архив пуст", "Выберите другой день")
            else -> VdDarkCard(Modifier.fillMaxWidth()) {
                AndroidView(
                    factory = {
                        PlayerView(it).apply {
                            this.player = player
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        }
                    },
                    update = { it.player = player },
                    modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(13.dp)),
                    onRelease = { it.player = null }
                )
                Spacer(Modifier.height(10.dp))
                // During a drag only the cursor moves; the seek happens once, when the drag
                // finishes.
                ArchiveTimeline(segments, cursorSeconds, { cursorSeconds = it; dragging = true }) {
                    dragging = false
                    seekToDaySecond(segments, player, cursorState, noArchiveState, cursorSeconds.roundToInt())
                }
                Text(secondOfDayLabel(cursorSeconds.roundToInt()), color = Color.White)
                Text(
                    "Перемещайте курсор по зеленой полосе, чтобы быстро перейти к записи",
                    color = VdColors.muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // Set by seekToDaySecond when the released cursor lands on a gap between
                // recordings.
                if (noArchiveAtCursor) {
                    Text("В этой точке времени записи нет", color = VdColors.red, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    if (showDatePicker) {
        // Material3 DatePicker works in UTC midnight millis, so converting with UTC both ways
        // keeps the picked day from shifting in the device zone.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = selectedDate.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        val picked = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()
                        // Future dates are clamped to today, since no recordings exist for them.
                        selectedDate = if (picked > today) today else picked
                    }
                    showDatePicker = false
                }) { Text("Показать") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Отмена") }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Draws covered ranges as green bars under a transparent-track slider spanning 0 to 86399 seconds,
 * so the bars show through behind the thumb.
 */
@Composable
internal fun ArchiveTimeline(segments: List<ArchiveItem>, value: Float, onValueChange: (Float) -> Unit, onValueChangeFinished: () -> Unit) {
    // Merged ranges are recomputed only when the segment list changes.
    val intervals = remember(segments) { mergeArchiveIntervals(segments) }
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().height(42.dp)) {
            Canvas(Modifier.fillMaxWidth().height(14.dp).align(Alignment.Center).clip(RoundedCornerShape(20.dp))) {
                drawRoundRect(color = Color(0xFF556170), size = size, cornerRadius = CornerRadius(size.height / 2f))
                intervals.forEach { (startSecond, endSecond) ->
                    val left = size.width * (startSecond.toFloat() / 86400f)
                    val right = size.width * (endSecond.toFloat() / 86400f)
                    drawRoundRect(
                        color = VdColors.green,
                        topLeft = Offset(left, 0f),
                        size = Size((right - left).coerceAtLeast(1f), size.height),
                        cornerRadius = CornerRadius(size.height / 2f)
                    )
                }
            }
            Slider(
                value = value.coerceIn(0f, 86399f),
                onValueChange = onValueChange,
                onValueChangeFinished = onValueChangeFinished,
                valueRange = 0f..86399f,
                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = Color.Transparent,
                    inactiveTrackColor = Color.Transparent
                )
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // SpaceBetween spreads the five labels evenly, so they line up with quarter-day points
            // on the bar.
            listOf("00:00", "06:00", "12:00", "18:00", "24:00").forEach { label ->
                Text(label, color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Merges recording segments into covered [start, end) second ranges, bridging gaps of up to 2 seconds.
internal fun mergeArchiveIntervals(items: List<ArchiveItem>): List<Pair<Int, Int>> {
    // Segments may arrive in any order and may overlap; each end is clipped to 86400, the end of
    // the day.
    if (items.isEmpty()) return emptyList()
    val sorted = items
        .map { it.secondOfDay to (it.secondOfDay + it.durationSeconds).coerceAtMost(86400) }
        .sortedBy { it.first }
    val result = mutableListOf<Pair<Int, Int>>()
    var currentStart = sorted.first().first
    var currentEnd = sorted.first().second
    for (index in 1 until sorted.size) {
        val (start, end) = sorted[index]
        // Example: (0,60), (61,120), (200,260) gives (0,120) and (200,260), since 61 is within 2
        // of 60 but 200 is past 122.
        if (start <= currentEnd + 2) {
            // maxOf keeps the wider end when a segment lies fully inside the current range.
            currentEnd = maxOf(currentEnd, end)
        } else {
            result.add(currentStart to currentEnd)
            currentStart = start
            currentEnd = end
        }
    }
    // The last open range is added after the loop, since it is never closed inside it.
    result.add(currentStart to currentEnd)
    return result
}

// Seeks to the segment covering the given second of the day, or pauses when no recording covers it.
internal fun seekToDaySecond(
    segments: List<ArchiveItem>,
    player: ExoPlayer?,
    cursorSeconds: MutableFloatState,
    noArchiveAtCursor: MutableState<Boolean>,
    seconds: Int,
) {
    // Clamping keeps the cursor on the slider's range even for an out-of-range request.
    val target = seconds.coerceIn(0, 86399)
    cursorSeconds.value = target.toFloat()
    // Segments are searched in list order, matching the playlist order, so the found index can be
    // passed straight to seekTo; ranges are half-open, so a segment's end second belongs to the
    // next one.
    val coveredIndex = segments.indexOfFirst { item ->
        target >= item.secondOfDay && target < item.secondOfDay + item.durationSeconds
    }
    if (coveredIndex >= 0 && player != null) {
        // For a segment starting at 3600 with target 3700 the offset is 100000 ms into that item.
        val offsetMs = ((target - segments[coveredIndex].secondOfDay) * 1000L).coerceAtLeast(0L)
        noArchiveAtCursor.value = false
        player.seekTo(coveredIndex, offsetMs)
        player.play()
    } else {
        // With no player the cursor is also reported as a gap, even if a segment covers it.
        noArchiveAtCursor.value = true
        player?.pause()
    }
}

/**
 * Clamps to one day and splits it into hours, minutes and seconds before formatting.
 */
internal fun secondOfDayLabel(seconds: Int): String {
    val safe = seconds.coerceIn(0, 86399)
    // For example 3725 gives 1 hour, 2 minutes and 5 seconds.
    val hours = safe / 3600
    val minutes = (safe % 3600) / 60
    val secs = safe % 60
    return "".format(hours, minutes, secs)
}
