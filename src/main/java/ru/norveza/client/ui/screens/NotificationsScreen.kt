package ru.norveza.client.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.model.AppNotification
import ru.norveza.core.util.DateTimeUi
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdDarkCard
import ru.norveza.core.ui.VdIconTile
import ru.norveza.core.ui.VdScreen
import ru.norveza.core.ui.VdTopBar

@Composable
fun NotificationsScreen(repo: ClientRepository) {
    var items by remember { mutableStateOf<List<AppNotification>>(emptyList()) }
    var onlyUnread by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    suspend fun reload() {
        runCatching { repo.notifications() }
            .onSuccess { response -> items = response.notifications; error = null }
            .onFailure { throwable -> error = throwable.message }
    }

    LaunchedEffect(Unit) {
        while (true) {
            reload()
            delay(5000)
        }
    }

    VdScreen {
        VdTopBar(title = "Уведомления")

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(
                selected = !onlyUnread,
                onClick = { onlyUnread = false },
                label = { Text("Все") },
                colors = notificationChipColors(),
            )
            FilterChip(
                selected = onlyUnread,
                onClick = { onlyUnread = true },
                label = { Text("Непрочитанные") },
                colors = notificationChipColors(),
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.End,
        ) {
            TextButton(
                onClick = {
                    scope.launch {
                        runCatching { repo.clearNotifications() }
                            .onSuccess {
                                val now = Instant.now().toString()
                                items = items.map { item ->
                                    if (item.read_at.isNullOrBlank()) item.copy(read_at = now) else item
                                }
                            }
                            .onFailure { throwable -> error = throwable.message }
                    }
                },
                enabled = items.isNotEmpty(),
            ) {
                Text("Прочитать все")
            }
        }

        error?.let {
            Text(it, color = VdColors.red, modifier = Modifier.padding(bottom = 8.dp))
        }

        val shown = items.filter { !onlyUnread || it.read_at == null }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            if (shown.isEmpty()) {
                item {
                    Text(
                        "Уведомлений нет",
                        color = VdColors.muted,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            items(shown, key = { it.id }) { item ->
                NotificationItem(item, scope, repo, onItem = { items = items.map { row -> if (row.id == it.id) it else row } }, onError = { error = it })
            }
        }
    }
}

@Composable
private fun notificationChipColors() = FilterChipDefaults.filterChipColors(
    containerColor = VdColors.cardDeep,
    labelColor = VdColors.muted,
    selectedContainerColor = VdColors.clientBlue,
    selectedLabelColor = Color.White,
)

private fun notificationColor(category: String): Color = when (category) {
    "finance" -> VdColors.green
    "support" -> VdColors.clientCyan
    "security" -> VdColors.red
    else -> VdColors.clientBlue
}

private fun notificationIcon(category: String) = when (category) {
    "finance" -> Icons.Outlined.AccountBalanceWallet
    "support" -> Icons.Outlined.SupportAgent
    "security" -> Icons.Outlined.Security
    else -> Icons.Outlined.Notifications
}

/** One notification; a tap on an unread one marks it read on the server, then in the list. */
@Composable
private fun NotificationItem(
    item: AppNotification,
    scope: CoroutineScope,
    repo: ClientRepository,
    onItem: (AppNotification) -> Unit,
    onError: (String?) -> Unit,
) {
    val unread = item.read_at == null
    VdDarkCard(
        Modifier.fillMaxWidth().clickable(enabled = unread) {
            scope.launch {
                runCatching { repo.readNotification(item.id) }
                    .onSuccess { onItem(item.copy(read_at = Instant.now().toString())) }
                    .onFailure { onError(it.message) }
            }
        },
    ) {
        Row {
            VdIconTile(notificationIcon(item.category), notificationColor(item.category))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = if (unread) FontWeight.Bold else FontWeight.Normal)
                Text(item.body, color = VdColors.muted, style = MaterialTheme.typography.bodySmall)
                Text(DateTimeUi.formatLocal(item.created_at), color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
