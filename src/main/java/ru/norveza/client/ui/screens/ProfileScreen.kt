/*
 * Renders a profile screen that switches among three pages held in one page state: profile details
 * with menu rows, a support ticket list with a create form, and a chat for one ticket. All state
 * lives in remembered values inside ProfileScreen. The repository is read on entry, when a ticket
 * id is passed in, after each create or send, and every 2.5 seconds while the chat page is open.
 * Later ticket refreshes go through reloadTickets, so the list and the open ticket update
 * together. Network calls are wrapped in runCatching, so a failure either keeps the old values,
 * leaves the profile unset, or shows a snackbar, instead of throwing.
 */
package ru.norveza.client.ui.screens

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.KeyboardHide
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.norveza.client.data.ClientRepository
import ru.norveza.core.model.Profile
import ru.norveza.core.model.SupportTicket
import ru.norveza.core.ui.VdColors
import ru.norveza.core.ui.VdBackHeader
import ru.norveza.core.ui.VdDarkCard
import ru.norveza.core.ui.VdIconTile
import ru.norveza.core.ui.VdScreen
import ru.norveza.core.ui.VdTopBar

/**
 * An openSupportTicketId of 0 or less opens nothing on entry. A positive id jumps to that ticket's
 * chat, or to the ticket list if it can't be loaded. The paying, notifications and logout
 * callbacks hand navigation back to the caller.
 */
@Composable
fun ProfileScreen(
    repo: ClientRepository,
    onPay: () -> Unit,
    onNotifications: () -> Unit,
    openSupportTicketId: Long = 0L,
    onLogout: () -> Unit
) {
    // Stays null until the first profile load succeeds. While it is null, the info card is left
    // out and only the menu rows show.
    val profile = remember { mutableStateOf<Profile?>(null) }
    val tickets = remember { mutableStateOf(emptyList<SupportTicket>()) }
    // The ticket drawn on the chat page. reloadTickets refetches it, and the chat's back action
    // clears it.
    val current = remember { mutableStateOf<SupportTicket?>(null) }
    // Selects which branch of the when block below is drawn. All navigation inside this screen is
    // done by assigning this value.
    val page = remember { mutableStateOf(ProfilePage.PROFILE) }
    val createForm = remember { mutableStateOf(false) }
    // Subject and message drafts survive hiding the create form. They are cleared only after a
    // ticket is created.
    val subject = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    // A single draft shared by every chat, so typed text remains when the user leaves one ticket
    // and opens another.
    val chatText = remember { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }
    // Runs the create and send calls started from click handlers. The scope is tied to this
    // composition, so its jobs are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // View and focus manager are captured here because hideKeyboard is a plain function called
    // from coroutines, where composition locals can't be read.
    val view = LocalView.current

    // On failure the previously loaded values are kept.
    suspend fun reloadTickets() {
        // The fetched list replaces the whole list rather than merging. For example, if the call
        // throws, a previously shown list of 3 tickets stays as it is.
        tickets.value = runCatching { repo.tickets().tickets }.getOrElse { tickets.value }
        // Runs only while a ticket is open; it refetches that ticket by id so new messages and
        // status changes reach the chat page.
        current.value?.let { t -> current.value = runCatching { repo.ticket(t.id) }.getOrElse { t } }
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. It loads the
    // profile, which stays null on failure, and then the tickets.
    LaunchedEffect(Unit) {
        profile.value = runCatching { repo.profile() }.getOrNull()
        reloadTickets()
    }

    // Keyed on the id, so a different id passed later opens that ticket. Ids of 0 or below do
    // nothing.
    LaunchedEffect(openSupportTicketId) {
        if (openSupportTicketId > 0L) {
            // If the fetch fails, the page still moves to the support list, so the user lands in
            // support rather than on the profile.
            runCatching { repo.ticket(openSupportTicketId) }
                .onSuccess {
                    current.value = it
                    page.value = ProfilePage.SUPPORT_CHAT
                }
                .onFailure { page.value = ProfilePage.SUPPORT_LIST }
        }
    }
    // Read into a local so the effect below can key on the ticket id. Opening a different ticket
    // cancels the running poll and restarts it for the new id.
    val active = current.value
    // Polls the open ticket while the chat page is shown.
    LaunchedEffect(page.value, active?.id) {
        // A change of page or ticket id cancels and relaunches this effect, which is what ends the
        // endless loop below. Leaving the chat or clearing the ticket therefore stops polling.
        if (page.value == ProfilePage.SUPPORT_CHAT && current.value != null) {
            // The first refresh runs at once, then one every 2_500 ms. For example, an admin reply
            // posted on the server appears within about 2.5 seconds.
            while (true) {
                reloadTickets()
                delay(2_500)
            }
        }
    }
    // The Box lets the snackbar host overlay whichever page is showing.
    Box(Modifier.fillMaxSize()) {
        when (page.value) {
            ProfilePage.PROFILE -> VdScreen {
                VdTopBar(title = "Профиль")
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // When no profile is loaded, this item is skipped and the list starts at the
                    // menu rows.
                    profile.value?.let { p ->
                        item {
                            VdDarkCard(Modifier.fillMaxWidth().padding(bottom = 9.dp)) {
                                // The name falls back from full_name to organization_name to name,
                                // and username is used only when all three are null.
                                ProfileInfoRow(Icons.Outlined.Person, "Клиент", p.full_name ?: p.organization_name ?: p.name ?: p.username)
                                p.account_number?.let { ProfileInfoRow(Icons.Outlined.Badge, "Лицевой счёт", it) }
                                // Balance is held in kopecks. For example, 12345 kopecks divides
                                // to 123.45 and prints as "123.45 ₽". format uses the default
                                // locale, so the separator may be a comma.
                                ProfileInfoRow(Icons.Outlined.AccountBalanceWallet, "Баланс", "%.2f ₽".format(p.balance_kopecks / 100.0))
                                p.phone?.let { ProfileInfoRow(Icons.Outlined.Phone, "Телефон", it) }
                                p.email?.let { ProfileInfoRow(Icons.Outlined.Email, "Email", it) }
                                p.install_address?.let { ProfileInfoRow(Icons.Outlined.Home, "Адрес", it) }
                            }
                        }
                    }
                    item {
                        // Opens the support list inside this screen. The other rows call back to
                        // the caller instead.
                        ProfileRow("", "", Icons.Outlined.ChevronRight) {
                            page.value = ProfilePage.SUPPORT_LIST
                        }
                        DividerLine()
                        ProfileRow("Оплата услуг", "Счета и способы оплаты", Icons.Outlined.CreditCard) { onPay() }
                        DividerLine()
                        ProfileRow("Уведомления", "Включить или отключить сообщения", Icons.Outlined.Notifications) { onNotifications() }
                        DividerLine()
                        ProfileRow("Выйти", "Sign out from this device", Icons.Outlined.Logout) { onLogout() }
                    }
                }
            }
            ProfilePage.SUPPORT_LIST -> VdScreen {
                VdBackHeader(
                    title = "Заявки в поддержку",
                    subtitle = "Ответы администратора появляются автоматически",
                    onBack = { page.value = ProfilePage.PROFILE }
                )
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                        AssistChip(onClick = {}, label = { Text("Всего: ${tickets.value.size}", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) })
                        // Every status other than "closed" counts as open, so unknown statuses are
                        // counted too. For example, the statuses new, closed and in_progress give
                        // "Открыто: 2".
                        AssistChip(onClick = {}, label = { Text("Открыто: ${tickets.value.count { it.status != "closed" }}", maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) })
                    }
                    // Toggles the create form. Hiding it does not clear the draft fields.
                    FilledTonalButton(onClick = { createForm.value = !createForm.value }) {
                        Text("+", fontWeight = FontWeight.Bold)
                    }
                }
                if (createForm.value) {
                    VdDarkCard(Modifier.fillMaxWidth().padding(bottom = 9.dp)) {
                        OutlinedTextField(subject.value, { subject.value = it }, Modifier.fillMaxWidth(), label = { Text("Тема") })
                        OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(), minLines = 3, label = { Text("Сообщение") })
                        FilledTonalButton(
                            onClick = {
                                scope.launch {
                                    // The button is enabled only when both fields are non-blank
                                    // after trim, but the untrimmed values are what get sent.
                                    runCatching { repo.createTicket(subject.value, message.value) }
                                        .onSuccess { created ->
                                            subject.value = ""
                                            message.value = ""
                                            createForm.value = false
                                            hideKeyboard(view, focusManager)
                                            // The list is reloaded first, then the returned ticket
                                            // becomes current and the page switches to chat, which
                                            // starts polling for its id.
                                            reloadTickets()
                                            current.value = created
                                            page.value = ProfilePage.SUPPORT_CHAT
                                        }
                                        .onFailure { snackbar.showSnackbar("Не удалось создать обращение: ${it.message ?: "ошибка"}") }
                                }
                            },
                            enabled = subject.value.trim().isNotEmpty() && message.value.trim().isNotEmpty(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Создать") }
                    }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // The placeholder shows only for an empty list, in which case items below
                    // emits nothing.
                    if (tickets.value.isEmpty()) item { Text("Пока нет обращений.") }
                    // Ticket ids are the item keys, so they must be unique within the list;
                    // Compose rejects duplicate keys in a lazy list.
                    items(tickets.value, key = { it.id }) { ticket ->
                        SupportTicketCard(
                            title = ticket.subject,
                            subtitle = statusText(ticket.status)
                        ) {
                            // Stores the list's copy of the ticket. The polling effect then
                            // refetches it by id, so the chat shows full, current data.
                            current.value = ticket
                            page.value = ProfilePage.SUPPORT_CHAT
                        }
                    }
                }
            }
            ProfilePage.SUPPORT_CHAT -> {
                // Copied to a local so the null check holds as a smart cast inside the lambdas
                // below.
                val ticket = current.value
                if (ticket == null) {
                    // With no ticket set, the page falls back to the list, and the state change
                    // recomposes into that branch.
                    page.value = ProfilePage.SUPPORT_LIST
                } else {
                    VdScreen {
                        // Going back clears current and returns to the list. Changing the page
                        // relaunches the polling effect, which then fails its check and stops.
                        VdBackHeader(
                            title = "Заявка #${ticket.id}",
                            subtitle = ticket.subject,
                            onBack = { current.value = null; page.value = ProfilePage.SUPPORT_LIST }
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
                            // Label and color both come from the raw status string. For example,
                            // "new" shows "Новая" in orange.
                            AssistChip(
                                onClick = {},
                                label = { Text(statusText(ticket.status), color = statusColor(ticket.status), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
                            )
                            // The assigned admin chip is drawn only when the ticket has an admin
                            // name.
                            ticket.assigned_admin_name?.let {
                                AssistChip(onClick = {}, label = { Text(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) })
                            }
                        }
                        // weight(1f) gives the message list the height left over after the header
                        // and input row, so the input stays at the bottom.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            // Message ids are the keys, so each bubble keeps its identity when
                            // polling replaces the ticket.
                            items(ticket.messages, key = { it.id }) { msg ->
                                SupportMessage(msg.body, msg.from_admin, msg.attachment_url)
                            }
                        }
                        // Only "closed" hides the input. Every other status, unknown ones
                        // included, still lets the client reply.
                        if (ticket.status != "closed") {
                            // imePadding raises the input row above the soft keyboard while it is
                            // open.
                            Row(Modifier.fillMaxWidth().imePadding().padding(bottom = 8.dp), Arrangement.Start, Alignment.Bottom) {
                                OutlinedTextField(
                                    value = chatText.value,
                                    onValueChange = { chatText.value = it },
                                    modifier = Modifier.weight(1f),
                                    placeholder = { Text("Сообщение") },
                                    trailingIcon = {
                                        IconButton(onClick = { hideKeyboard(view, focusManager) }) {
                                            // This trailing button only dismisses the keyboard and
                                            // never sends.
                                            Icon(Icons.Outlined.KeyboardHide, null)
                                        }
                                    },
                                    maxLines = 4,
                                    shape = RoundedCornerShape(14.dp)
                                )
                                Spacer(Modifier.width(6.dp))
                                FilledIconButton(
                                    onClick = {
                                        val text = chatText.value.trim()
                                        if (text.isNotEmpty()) scope.launch {
                                            // A blank or whitespace-only draft sends nothing, and
                                            // the trimmed text goes to this ticket's id. On
                                            // success the draft is cleared and reloadTickets shows
                                            // the new message at once instead of waiting for the
                                            // next poll.
                                            runCatching { repo.sendMessage(ticket.id, text) }
                                                .onSuccess {
                                                    chatText.value = ""
                                                    hideKeyboard(view, focusManager)
                                                    reloadTickets()
                                                }
                                                .onFailure { snackbar.showSnackbar("Не удалось отправить сообщение: ${it.message ?: "ошибка"}") }
                                        }
                                    },
                                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = VdColors.clientBlue)
                                ) { Icon(Icons.Outlined.ArrowForward, null) }
                            }
                        } else {
                            Text("Заявка закрыта", color = VdColors.muted, modifier = Modifier.padding(bottom = 12.dp))
                        }
                    }
                }
            }
        }
        // Placed after the pages, so it draws on top of them, anchored at the bottom center.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp))
    }
}

@Composable
private fun DividerLine() {
    HorizontalDivider(color = VdColors.hairline.copy(alpha = 0.55f))
}

@Composable
private fun ProfileRow(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // clickable is applied before padding, so the whole padded row reacts to taps, not only its
    // content.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 11.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        VdIconTile(icon, VdColors.clientBlue)
        Spacer(Modifier.width(10.dp))
        // The weighted column takes the free width, which pushes the chevron to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = VdColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Icon(Icons.Outlined.ChevronRight, null, tint = VdColors.muted)
    }
}

@Composable
private fun ProfileInfoRow(icon: ImageVector, title: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 7.dp),
        Arrangement.Start,
        Alignment.Top
    ) {
        Icon(icon, null, Modifier.size(19.dp), tint = VdColors.clientBlue)
        Spacer(Modifier.width(9.dp))
        Column {
            Text(title, color = VdColors.muted, style = MaterialTheme.typography.labelSmall)
            Text(value, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private fun hideKeyboard(view: View, focusManager: FocusManager) {
    // force = true clears focus even if the focused field would otherwise keep it. The input
    // method is then asked to hide for this view's window.
    focusManager.clearFocus(force = true)
    // The as? cast yields null if the service isn't an InputMethodManager, and the hide call is
    // then skipped.
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Known codes map to Russian labels. Any other status is shown as its raw string, so new server
 * statuses still display.
 */
private fun statusText(status: String): String = when (status) {
    "new" -> "Новая"
    "in_progress" -> "В работе"
    "waiting_client" -> "Ожидает вашего ответа"
    "closed" -> "Закрыта"
    else -> status
}

/**
 * "closed" and any unknown status share the muted color.
 */
private fun statusColor(status: String): Color = when (status) {
    "new" -> VdColors.orange
    "waiting_client" -> VdColors.green
    "in_progress" -> VdColors.clientBlue
    else -> VdColors.muted
}

/** A ticket in the support list; a tap opens its chat. */
@Composable
private fun SupportTicketCard(title: String, subtitle: String, onClick: () -> Unit) {
    // The whole card is the tap target, including its inner padding.
    VdDarkCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(subtitle, color = VdColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = VdColors.muted)
        }
    }
}

/** A chat bubble: the admin's on the left, the client's on the right; an attachment opens as a link. */
@Composable
private fun SupportMessage(text: String, fromAdmin: Boolean, attachmentUrl: String?) {
    val uriHandler = LocalUriHandler.current
    // The full-width Box lets a bubble sit at either edge according to who sent it.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (fromAdmin) Alignment.CenterStart else Alignment.CenterEnd) {
        // Bubbles are capped at 320 dp wide. The background comes before the padding, so the
        // colored shape includes the inner spacing.
        Column(
            Modifier.widthIn(max = 320.dp)
                .background(if (fromAdmin) VdColors.card2 else VdColors.clientBlue, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Text(text, color = VdColors.text)
            attachmentUrl?.let { url ->
                Text("Вложение", color = VdColors.clientCyan, modifier = Modifier.clickable { uriHandler.openUri(url) })
            }
        }
    }
}
