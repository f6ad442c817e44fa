/*
 * Declares the backend REST endpoints as Retrofit suspend functions, resolved against the base URL
 * and the authorizing client set up in ApiClient. User calls cover login, profile, cameras, live
 * tickets, archive segments, push registration, notifications and support tickets, while the
 * admin/ paths cover system actions, security attempts, clients, broadcast notifications, ticket
 * handling, presence and chat. Most calls are decoded by Gson into model types or a raw
 * JsonObject, so a non-2xx status throws HttpException from the suspend call. archiveSegments
 * instead returns the raw Response so its caller inspects status and body itself.
 */
package ru.norveza.core.network

import com.google.gson.JsonObject

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import ru.norveza.core.model.AdminChatList
import ru.norveza.core.model.AdminChatMessage
import ru.norveza.core.model.AdminChatSend
import ru.norveza.core.model.AdminClientsResponse
import ru.norveza.core.model.AdminPresenceList
import ru.norveza.core.model.Camera
import ru.norveza.core.model.DashboardSummary
import ru.norveza.core.model.LiveTicketResponse
import ru.norveza.core.model.LoginResponse
import ru.norveza.core.model.NotificationList
import ru.norveza.core.model.Profile
import ru.norveza.core.model.PushRegisterRequest
import ru.norveza.core.model.PushUnregisterRequest
import ru.norveza.core.model.SecurityEventList
import ru.norveza.core.model.SendNotificationRequest
import ru.norveza.core.model.StreamList
import ru.norveza.core.model.SupportMessage
import ru.norveza.core.model.SupportMessageCreate
import ru.norveza.core.model.SupportTicket
import ru.norveza.core.model.SupportTicketCreate
import ru.norveza.core.model.SystemActionRequest
import ru.norveza.core.model.SystemActionResponse
import ru.norveza.core.model.SystemOverview
import ru.norveza.core.model.TicketList
import ru.norveza.core.model.TicketStatusUpdate
import ru.norveza.core.model.WebAuthTicket

interface VdApi {
    /**
     * Sent as form fields rather than a JSON body; Retrofit writes remember as the string true or
     * false.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("remember") remember: Boolean
    ): LoginResponse

    @GET("profile") suspend fun profile(): Profile
    @GET("dashboard-summary") suspend fun dashboard(): DashboardSummary
    @GET("cameras") suspend fun cameras(): List<Camera>
    @GET("my/cameras") suspend fun myCameras(): List<Camera>
    @GET("admin/mediamtx/streams") suspend fun mediaStreams(): StreamList
    @POST("web-auth/ticket") suspend fun webAuthTicket(): WebAuthTicket
    /**
     * The camera id is substituted into the path, e.g. 7 gives streams/7/live-ticket.
     */
    @POST("streams/{camera_id}/live-ticket") suspend fun liveTicket(@Path("camera_id") cameraId: Long): LiveTicketResponse
    /**
     * A non-2xx status does not throw here; the caller must check the response code and read or
     * close the body. date and tz go out unchanged as query strings.
     */
    @GET("video-archive/segments") suspend fun archiveSegments(
        @Query("camera_id") cameraId: Long,
        @Query("date") date: String,
        @Query("tz") timezone: String
    ): Response<ResponseBody>
    @GET("mobile/push/status") suspend fun pushStatus(): JsonObject
    @POST("mobile/push/register") suspend fun registerPush(@Body body: PushRegisterRequest): JsonObject
    @POST("mobile/push/unregister") suspend fun unregisterPush(@Body body: PushUnregisterRequest): JsonObject
    @GET("notifications") suspend fun notifications(): NotificationList
    @PATCH("notifications/{id}/read") suspend fun readNotification(@Path("id") id: Long): JsonObject
    @DELETE("notifications") suspend fun clearNotifications(): JsonObject
    @GET("support/tickets") suspend fun tickets(): TicketList
    @GET("support/tickets/{id}") suspend fun ticket(@Path("id") id: Long): SupportTicket
    @POST("support/tickets") suspend fun createTicket(@Body body: SupportTicketCreate): SupportTicket
    @POST("support/tickets/{id}/messages") suspend fun sendTicketMessage(@Path("id") id: Long, @Body body: SupportMessageCreate): SupportMessage

    @GET("admin/system/overview") suspend fun systemOverview(): SystemOverview
    @POST("admin/system/actions") suspend fun systemAction(@Body body: SystemActionRequest): SystemActionResponse
    /**
     * With no argument the request carries limit=100.
     */
    @GET("admin/security/attempts") suspend fun securityAttempts(@Query("limit") limit: Int = 100): SecurityEventList
    @DELETE("admin/security/attempts") suspend fun clearSecurityAttempts(): JsonObject
    /**
     * The empty-string default is still sent as search= because Retrofit drops only null query
     * values.
     */
    @GET("admin/clients") suspend fun adminClients(@Query("search") search: String = ""): AdminClientsResponse
    @POST("admin/notifications") suspend fun sendNotification(@Body body: SendNotificationRequest): JsonObject
    @GET("admin/notifications") suspend fun adminNotifications(): NotificationList
    /**
     * The null default omits the status parameter from the URL entirely.
     */
    @GET("admin/support/tickets") suspend fun adminTickets(@Query("status") status: String? = null): TicketList
    @GET("admin/support/tickets/{id}") suspend fun adminTicket(@Path("id") id: Long): SupportTicket
    @POST("admin/support/tickets/{id}/messages") suspend fun adminReply(@Path("id") id: Long, @Body body: SupportMessageCreate): SupportMessage
    /**
     * Returns the ticket as decoded from the response body, not the object that was sent.
     */
    @PATCH("admin/support/tickets/{id}") suspend fun updateTicket(@Path("id") id: Long, @Body body: TicketStatusUpdate): SupportTicket
    @POST("admin/presence/heartbeat") suspend fun adminPresenceHeartbeat(): JsonObject
    @GET("admin/presence") suspend fun adminPresence(): AdminPresenceList
    /**
     * A null afterId leaves after_id out of the query; otherwise its value is sent as given.
     */
    @GET("admin/chat/messages") suspend fun adminChat(@Query("after_id") afterId: Long? = null): AdminChatList
    @POST("admin/chat/messages") suspend fun adminChatSend(@Body body: AdminChatSend): AdminChatMessage
}
