package ru.norveza.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityCompat
import ru.norveza.client.ui.ClientRoot
import ru.norveza.core.ui.VdColors

/**
 * Shows ClientRoot in the dark theme. A tap on one of the app's notifications brings the extras
 * vd_open_notifications or vd_open_support_ticket_id, at start or as a new intent.
 */
class MainActivity : ComponentActivity() {
    // Counted, so a second tap opens the notifications tab again after the user has left it.
    private var openNotificationsRequest by mutableIntStateOf(0)
    private var openSupportTicketId by mutableLongStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readExtras(intent)
        // The worker and the push service post nothing without this permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = VdColors.clientBlue, background = VdColors.navy, surface = VdColors.navy)) {
                ClientRoot(openNotificationsRequest, openSupportTicketId)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readExtras(intent)
    }

    private fun readExtras(intent: Intent?) {
        if (intent?.getBooleanExtra("vd_open_notifications", false) == true) openNotificationsRequest++
        val ticketId = intent?.getLongExtra("vd_open_support_ticket_id", 0L) ?: 0L
        if (ticketId > 0L) openSupportTicketId = ticketId
    }
}
