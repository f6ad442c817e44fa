/*
 * Builds the client app's root UI: a login gate, then a bottom-navigation scaffold that switches
 * between four screens sharing one ClientRepository. Whether the user is logged in is first taken
 * from a stored session token. Logging in starts an immediate notification check, and logging out
 * cancels the notification worker and returns to login. Requests from outside, to open
 * notifications or a support ticket, arrive as parameters and change the selected tab.
 */
package ru.norveza.client.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.norveza.client.data.ClientRepository
import ru.norveza.client.ui.screens.CamerasScreen
import ru.norveza.client.ui.screens.HomeScreen
import ru.norveza.client.ui.screens.LoginScreen
import ru.norveza.client.ui.screens.NotificationsScreen
import ru.norveza.client.ui.screens.ProfileScreen
import ru.norveza.client.worker.ClientNotificationWorker
import ru.norveza.core.ui.VdColors

/**
 * Only positive parameter values act. Passing a new positive openNotificationsRequest restarts its
 * effect and jumps to Notifications again. A positive openSupportTicketId selects Profile and is
 * also handed to ProfileScreen.
 */
@Composable
fun ClientRoot(
    openNotificationsRequest: Int = 0,
    openSupportTicketId: Long = 0L,
) {
    val context = LocalContext.current
    val repo = remember { ClientRepository(context) }
    // The token is read synchronously, and only on first composition because of remember. Any
    // non-null token counts as logged in, without checking it against the server.
    var logged by remember { mutableStateOf(repo.session.tokenBlocking() != null) }
    // Everything below runs only after login. Its remembered tab and scope are created anew each
    // time the gate opens, so tab starts at HOME again after every login.
    if (!logged) { LoginScreen(repo) { logged = true; ClientNotificationWorker.checkNow(context) }; return }
    var tab by remember { mutableStateOf(Tab.HOME) }
    val scope = rememberCoroutineScope()

    // Fetches the web payment URL and opens it in a browser; failures are ignored.
    fun openPayment() {
        // The coroutine belongs to this composition's scope and is cancelled if ClientRoot leaves
        // composition. Any exception from webPaymentUrl is dropped, so nothing opens.
        scope.launch {
            runCatching { repo.webPaymentUrl() }
                .onSuccess { url -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }

    // The code only reaches this point when logged is true, so the check passes whenever the
    // request count is above zero.
    LaunchedEffect(openNotificationsRequest, logged) {
        if (logged && openNotificationsRequest > 0) tab = Tab.NOTIFICATIONS
    }
    LaunchedEffect(openSupportTicketId, logged) {
        if (logged && openSupportTicketId > 0L) tab = Tab.PROFILE
    }
    // Runs the first time composition gets past the gate, for example on a start with a stored
    // token, and asks the worker for an immediate check.
    LaunchedEffect(logged) {
        if (logged) ClientNotificationWorker.checkNow(context)
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            Box(Modifier.fillMaxWidth().background(VdColors.navy2.copy(alpha = .98f)), contentAlignment = Alignment.Center) {
                NavigationBar(Modifier.widthIn(max = 680.dp).fillMaxWidth(), containerColor = VdColors.navy2, tonalElevation = 0.dp) {
                    navigationBarItems(tab) { tab = it }
                }
            }
        },
        containerColor = VdColors.navy,
        contentWindowInsets = WindowInsets.safeDrawing,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // The callbacks from Home and Profile switch tabs in place through the same tab state
            // the bottom bar uses.
            when(tab) {
                Tab.HOME -> HomeScreen(repo, ::openPayment, onNotifications = { tab = Tab.NOTIFICATIONS }, onCameras = { tab = Tab.CAMERAS })
                Tab.CAMERAS -> CamerasScreen(repo)
                Tab.NOTIFICATIONS -> NotificationsScreen(repo)
                // Logout clears the session, cancels the worker, and only then flips logged, which
                // sends composition back to LoginScreen.
                Tab.PROFILE -> ProfileScreen(repo, ::openPayment, onNotifications = { tab = Tab.NOTIFICATIONS }, openSupportTicketId = openSupportTicketId, onLogout = { scope.launch { repo.logout(); ClientNotificationWorker.cancel(context); logged = false } })
            }
        }
    }
}

/** One item a tab, in the order of Tab. */
@Composable
private fun RowScope.navigationBarItems(tab: Tab, onTab: (Tab) -> Unit) {
    // The bar shows items in Tab's declared order. Because this when is used as an expression,
    // adding a Tab constant needs a label and icon here before the code compiles.
    Tab.values().forEach { item ->
        val (label, icon) = when (item) {
            Tab.HOME -> "Главная" to Icons.Outlined.Home
            Tab.CAMERAS -> "Камеры" to Icons.Outlined.Videocam
            Tab.NOTIFICATIONS -> "Уведомления" to Icons.Outlined.Notifications
            Tab.PROFILE -> "Профиль" to Icons.Outlined.Person
        }
        // The icon has no content description because the text label next to it names the item.
        NavigationBarItem(
            selected = tab == item,
            onClick = { onTab(item) },
            icon = { Icon(icon, null) },
            label = { Text(label) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = VdColors.clientBlue,
                selectedTextColor = VdColors.clientBlue,
                indicatorColor = VdColors.navy3,
                unselectedIconColor = VdColors.muted,
                unselectedTextColor = VdColors.muted,
            ),
        )
    }
}
