/*
 * On process start, calls the notification worker's schedule, then checkNow, then push
 * registration's startup hook, each with this application as context.
 */
package ru.norveza.client

import android.app.Application
import ru.norveza.client.worker.ClientNotificationWorker
import ru.norveza.core.push.PushRegistrationManager

class VdClientApp : Application() {

    override fun onCreate() {
        super.onCreate()
        ClientNotificationWorker.schedule(this)
        ClientNotificationWorker.checkNow(this)
        PushRegistrationManager.onAppStart(this)
    }
}
