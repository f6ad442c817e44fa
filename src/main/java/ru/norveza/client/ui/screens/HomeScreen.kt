/*
 * Builds the client home screen. HomeScreen loads the profile, dashboard summary, cameras and
 * notifications from ClientRepository into remembered state, then lays them out in a lazy list of
 * small private composables. One effect loads everything once. A second effect keeps polling
 * notifications for as long as the screen stays in composition. The private composables hold no
 * state: they render what they are passed and forward taps to the navigation callbacks.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.model.AppNotification
import ru.norveza.core.model.Camera
import ru.norveza.core.model.DashboardSummary
import ru.norveza.core.model.Profile
import ru.norveza.core.util.DateTimeUi
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdDarkCard
import ru.norveza.core.ui.VdScreen
import ru.norveza.core.ui.VdSectionTitle
import ru.norveza.core.ui.VdTopBar

@Composable
fun HomeScreen(repo: ClientRepository, onPay: () -> Unit, onNotifications: () -> Unit, onCameras: () -> Unit) {
    // Each value starts as null or an empty list, so the first frames render placeholders until
    // the loading effect fills them in; remember keeps the values across recompositions, but they
    // are lost once the screen leaves composition.
    var profile by remember { mutableStateOf<Profile?>(null) }
    var summary by remember { mutableStateOf<DashboardSummary?>(null) }
    var cameras by remember { mutableStateOf<List<Camera>>(emptyList()) }
    var notifications by remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // The calls run one after another, so if profile, dashboard or cameras throws, the later
    // assignments are skipped while earlier ones keep their values, and only the exception message
    // is shown.
    LaunchedEffect(Unit) {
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
        // The loop has no exit of its own; it ends only when the effect's coroutine is cancelled
        // as the screen leaves composition. Both effects start together and both write
        // notifications, so whichever request finishes last sets the list.
        while (true) {
            runCatching { notifications = repo.notifications().notifications }
            // The wait starts after each request completes, so the real period is five seconds
            // plus the request time.
            delay(5_000)
        }
    }
    VdScreen {
        // The top bar action opens the notifications screen, the same target as the section title
        // and each notification row.
        VdTopBar(title = "личный кабинет", onAction = onNotifications)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 18.dp)) {
            item { HomeHeader(onCameras, profile, summary, cameras, notifications) }
            item { CamerasCard(cameras) }
            item { NotificationsTitle(onNotifications) }
            if (notifications.isEmpty()) {
                item { EmptyNotifications() }
            } else {
                // Only the first three notifications get rows; with seven, three are shown. Keys
                // are notification ids, which lets rows keep their identity when polling replaces
                // the list, and they must be unique among the shown items.
                val recent = notifications.take(3)
                items(recent.size, key = { recent[it].id }) { index ->
                    NotificationRow(recent[index], onNotifications)
                }
            }
            item { PayButton(onPay, profile) }
            // The error row is added only after a load failure, and nothing here clears it again.
            error?.let { message -> item { ErrorText(message) } }
        }
    }
}

/** The client's cameras, each with its online state. */
@Composable
private fun CamerasCard(cameras: List<Camera>) {
    VdDarkCard(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        // On an empty list this placeholder is the only content, because forEach below draws
        // nothing.
        if (cameras.isEmpty()) Text("Камер пока нет", color = VdColors.muted)
        cameras.forEach { camera ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).background(if (camera.online) VdColors.green else VdColors.red, CircleShape))
                Spacer(Modifier.width(8.dp))
                // The weight gives the name all width left over by the dot and the status label,
                // so a long name is cut with an ellipsis instead of pushing the status off the
                // row.
                Text(camera.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(if (camera.online) "в сети" else "не в сети", color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun NotificationsTitle(onNotifications: () -> Unit) {
    VdSectionTitle("Уведомления", "Все", onNotifications)
}

@Composable
private fun EmptyNotifications() {
    Text("Новых уведомлений нет", color = VdColors.muted, modifier = Modifier.padding(vertical = 8.dp))
}

/** One recent notification; a tap opens the notifications tab. */
@Composable
private fun NotificationRow(item: AppNotification, onNotifications: () -> Unit) {
    VdDarkCard(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onNotifications)) {
        // A notification with no read_at counts as unread and is drawn in bold.
        Text(item.title, fontWeight = if (item.read_at == null) FontWeight.Bold else FontWeight.Normal)
        Text(item.body, color = VdColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(DateTimeUi.formatLocal(item.created_at), color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
    }
}

/** The balance, when the profile is loaded, and the button that opens the payment page. */
@Composable
private fun PayButton(onPay: () -> Unit, profile: Profile?) {
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        // The balance is kept in kopecks and shown in rubles with two decimals; 12345 becomes
        // 123.45. The format uses the default locale, so the separator may be a comma. Nothing is
        // shown until the profile has loaded.
        profile?.let { Text("Баланс: %.2f ₽".format(it.balance_kopecks / 100.0), color = VdColors.muted) }
        Button(
            onClick = onPay,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VdColors.clientBlue, contentColor = VdColors.text),
        ) { Text("Оплатить услуги", fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun ErrorText(message: String) {
    Text(message, color = VdColors.red, modifier = Modifier.padding(vertical = 6.dp))
}
