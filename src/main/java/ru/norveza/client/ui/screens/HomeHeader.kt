/*
 * Renders the home screen header as a greeting, then two rows of two metric cards, then the
 * cameras section title. Every count is null-tolerant: each reads the dashboard summary first and
 * falls back to the profile, the local lists or 0, so the header still renders before the summary
 * or profile arrive.
 */
package ru.norveza.client.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HomeWork
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.norveza.core.model.AppNotification
import ru.norveza.core.model.Camera
import ru.norveza.core.model.DashboardSummary
import ru.norveza.core.model.Profile
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdMetricCard
import ru.norveza.core.ui.VdSectionTitle

/**
 * The top of the home tab: greeting, the four metric cards and the title of the cameras card.
 */
@Suppress("FunctionName", "LongMethod", "MagicNumber")
@Composable
internal fun HomeHeader(
    onCameras: () -> Unit,
    profile: Profile?,
    summary: DashboardSummary?,
    cameras: List<Camera>,
    notifications: List<AppNotification>,
) {
    Column {
        // Uses the profile name unless it is null or blank, then the username. For example, a name
        // of " " with username "ivan" greets "ivan".
        val name = profile?.name?.takeIf { it.isNotBlank() } ?: profile?.username.orEmpty()
        Text("Здравствуйте, $name!", style = MaterialTheme.typography.headlineSmall)
        Text("Всё под контролем сегодня", color = VdColors.muted)
        Spacer(Modifier.height(12.dp))
        // Both cards carry weight(1f), so they split the row's width equally after the 9dp gap.
        // The second row works the same way.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            VdMetricCard(
                "Объекты",
                (summary?.objects_count ?: 0).toString(),
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.HomeWork,
                iconTint = VdColors.clientBlue,
            )
            // Camera count prefers the summary's value, then the profile's camera_count, then 0.
            VdMetricCard(
                "Камеры",
                (summary?.cameras_count ?: profile?.camera_count ?: 0).toString(),
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.Visibility,
                iconTint = VdColors.clientCyan,
            )
        }
        Spacer(Modifier.height(9.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp)) {
            // Only when the summary or its online_count is null is the value recounted from the
            // passed cameras. For example, three cameras with two online show "2".
            VdMetricCard(
                "Онлайн",
                (summary?.online_count ?: cameras.count { it.online }).toString(),
                "камер в сети",
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.CheckCircle,
                iconTint = VdColors.green,
            )
            // Unread is computed locally from the passed notifications, counting those whose
            // read_at is null. It never comes from the summary.
            VdMetricCard(
                "Уведомления",
                notifications.count { it.read_at == null }.toString(),
                "непрочитанных",
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.NotificationsActive,
                iconTint = VdColors.orange,
            )
        }
        Spacer(Modifier.height(16.dp))
        // The "Все" action of the section title invokes onCameras.
        VdSectionTitle("Мои камеры", "Все", onCameras)
    }
}
