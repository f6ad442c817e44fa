/*
 * Registers this installation for push delivery with the server as a background job that runs only
 * on a connected network. enqueue schedules it under one unique name. doWork reads the push
 * setting, session token and installation id at run time, and only non-auth failures are retried.
 */
package ru.norveza.core.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import retrofit2.HttpException
import ru.norveza.core.auth.SessionStore
import ru.norveza.core.model.PushRegisterRequest
import ru.norveza.core.network.ApiClient

class PushRegistrationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // Each early exit returns success rather than failure, so a missing prerequisite ends the
        // job without WorkManager running it again.
        if (!PushRegistrationManager.isEnabled(app)) return Result.success()

        val token = SessionStore(app).token()
        if (token.isNullOrBlank()) return Result.success()

        val installationId = PushRegistrationManager.currentInstallationId(app)
            ?: return Result.success()
        if (installationId.isBlank()) return Result.success()

        return try {
            ApiClient(app).api.registerPush(
                PushRegisterRequest(
                    installationId,
                    PushRegistrationManager.deviceId(app),
                    "android",
                )
            )
            Result.success()
        } catch (error: HttpException) {
            // Auth failures are not retried: the session is no longer valid
            if (error.code() in setOf(401, 403)) {
                Result.success()
            } else {
                // Other HTTP statuses, such as 500 or 429, ask WorkManager to rerun the job later
                // under its backoff policy.
                Result.retry()
            }
        } catch (error: Exception) {
            // Network and parsing errors are treated as transient and retried too.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "vd_fcm_registration_sync"

        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<PushRegistrationWorker>()
                .setConstraints(constraints)
                .build()
            // REPLACE cancels any pending run under the same name, so repeated calls leave a
            // single queued registration.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
