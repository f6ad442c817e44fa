package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.model.AppNotification
import ru.norveza.core.model.Camera
import ru.norveza.core.model.DashboardSummary
import ru.norveza.core.model.Profile
import ru.norveza.core.ui.VdScreen
import ru.norveza.core.ui.VdTopBar

@Composable
fun HomeScreen(repo: ClientRepository, onPay: () -> Unit, onNotifications: () -> Unit, onCameras: () -> Unit) {
    var profile by remember { mutableStateOf<Profile?>(null) }
    var summary by remember { mutableStateOf<DashboardSummary?>(null) }
    var cameras by remember { mutableStateOf<List<Camera>>(emptyList()) }
    var notifications by remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // The first call that throws ends the block: a later value stays at its default. If
        // profile() fails, summary and cameras stay null and empty.
        runCatching {
            profile = repo.profile()
            summary = repo.dashboard()
            cameras = repo.cameras()
            // A failed notifications request does not count as a screen error
            notifications = runCatching { repo.notifications().notifications }.getOrDefault(emptyList())
        }.onFailure { error = it.message }
    }
    // Refresh notifications every 5 seconds, keeping the old list on failure
    LaunchedEffect(Unit) {
        while (true) {
            // Any failure here is swallowed, so the loop keeps polling after network errors; it
            // stops only when the composable leaves composition and cancels the effect.
            runCatching { notifications = repo.notifications().notifications }
            delay(5_000)
        }
    }
    VdScreen {
        VdTopBar(title = "личный кабинет", onAction = onNotifications)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 18.dp)) {
            item { HomeHeader(onCameras, profile, summary, cameras, notifications) }
            item { CamerasCard(cameras) }
            item { NotificationsTitle(onNotifications) }
            if (notifications.isEmpty()) {
                item { EmptyNotifications() }
            } else {
                // At most three notifications are shown here; the full list is reached through
                // onNotifications.
                val recent = notifications.take(3)
                // Keys use the notification id, so a refresh that reorders the list keeps row
                // state attached to the right item. Duplicate ids in one response would throw.
                items(recent.size, key = { recent[it].id }) { index ->
                    NotificationRow(recent[index], onNotifications)
                }
            }
            item { PayButton(onPay, profile) }
            // The error row goes last, below the pay button, and only after the initial load has
            // failed.
            error?.let { message -> item { ErrorText(message) } }
        }
    }
}
