// Stand-in for the service's HTTP API (README, "Stand-ins"), which cannot be had here: a small
// server on this machine that keeps its state in memory, starts from seed.json beside this file,
// and serves the calls that the app makes under /api/v1/.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import javax.imageio.ImageIO

class StubServer(port: Int, seed: File = File("stubs/server/seed.json")) {
    private val data = JsonParser.parseString(seed.readText()).asJsonObject
    private val tokens = mutableMapOf<String, Long>()
    private val installations = mutableMapOf<String, Long>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base = "http://127.0.0.1:$port/"

    init {
        server.createContext("/api/v1/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: JsonElement?, val type: String = "application/json", val bytes: ByteArray? = null)

    private fun handle(exchange: HttpExchange) {
        val reply = runCatching { route(exchange) }.getOrElse { Reply(400, message(it.message ?: "Ошибка запроса")) }
        val bytes = reply.bytes ?: (reply.body?.let { Gson().toJson(it) } ?: "").toByteArray()
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/v1/").trimEnd('/')
        val body = exchange.requestBody.readBytes().decodeToString()
        if (method == "POST" && path == "login") return login(form(body))
        val userId = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return Reply(401, message("Требуется вход"))
        val user = list("users").first { it["id"].asLong == userId }
        val query = form(exchange.requestURI.rawQuery.orEmpty())
        val parts = path.split('/')
        return when {
            method == "GET" && path == "profile" -> Reply(200, profile(user))
            method == "GET" && path == "dashboard-summary" -> Reply(200, summary(user))
            method == "GET" && path == "my/cameras" -> Reply(200, JsonArray().apply { cameras(userId).forEach { add(camera(it)) } })
            method == "POST" && path == "web-auth/ticket" -> Reply(200, ticket("web-auth"))
            method == "POST" && parts.size == 3 && parts[0] == "streams" && parts[2] == "live-ticket" -> liveTicket(userId, parts[1].toLong())
            method == "GET" && path == "video-archive/segments" -> archive(userId, query)
            method == "GET" && path == "notifications" -> Reply(200, notifications(userId))
            method == "PATCH" && parts.size == 3 && parts[0] == "notifications" && parts[2] == "read" -> readNotification(userId, parts[1].toLong())
            method == "DELETE" && path == "notifications" -> {
                notificationsOf(userId).filter { it["read_at"].isNullValue() }.forEach { it.addProperty("read_at", now()) }
                Reply(200, ok())
            }
            method == "GET" && path == "support/tickets" -> Reply(200, JsonObject().apply { add("tickets", array(ticketsOf(userId))) })
            method == "POST" && path == "support/tickets" -> Reply(200, createTicket(user, json(body)))
            method == "GET" && parts.size == 3 && parts[0] == "support" -> ticketOf(userId, parts[2].toLong())
                ?.let { it.addProperty("unread_for_client", 0); Reply(200, it) } ?: Reply(404, message("Заявка не найдена"))
            method == "POST" && parts.size == 4 && parts[3] == "messages" -> ticketOf(userId, parts[2].toLong())
                ?.let { Reply(200, addMessage(it, user, json(body)["body"].asString)) } ?: Reply(404, message("Заявка не найдена"))
            method == "POST" && path == "mobile/push/register" -> {
                installations[json(body)["installation_id"].asString] = userId
                Reply(200, ok())
            }
            method == "POST" && path == "mobile/push/unregister" -> {
                installations.remove(json(body)["installation_id"].asString)
                Reply(200, ok())
            }
            method == "GET" && path == "mobile/push/status" ->
                Reply(200, JsonObject().apply { addProperty("registered", installations.containsValue(userId)) })
            method == "GET" && parts.size == 3 && parts[0] == "cameras" && parts[2] == "snapshot" -> snapshot(userId, parts[1].toLong())
            else -> Reply(404, message("Нет такого метода"))
        }
    }

    private fun login(form: Map<String, String>): Reply {
        val user = list("users").firstOrNull { it["username"].asString == form["username"] && it["password"].asString == form["password"] }
            ?: return Reply(401, message("Неверный логин или пароль"))
        val token = UUID.randomUUID().toString()
        tokens[token] = user["id"].asLong
        return Reply(200, JsonObject().apply {
            addProperty("access_token", token)
            addProperty("token_type", "bearer")
            addProperty("expires_in", if (form["remember"] == "true") 2_592_000 else 86_400)
        })
    }

    private fun profile(user: JsonObject) = user.deepCopy().apply {
        remove("password")
        addProperty("camera_count", cameras(this["id"].asLong).size)
    }

    private fun summary(user: JsonObject): JsonObject {
        val own = cameras(user["id"].asLong)
        return JsonObject().apply {
            addProperty("objects_count", user["objects_count"].asInt)
            addProperty("cameras_count", own.size)
            addProperty("online_count", own.count { it["online"].asBoolean })
            addProperty("offline_count", own.count { !it["online"].asBoolean })
        }
    }

    /** A camera as the app reads it: links of this server made whole. */
    private fun camera(seed: JsonObject) = seed.deepCopy().apply {
        addProperty("hls_url", base + this["hls_url"].asString)
        addProperty("snapshot_url", "${base}api/v1/cameras/${this["id"].asLong}/snapshot")
    }

    private fun ticket(kind: String) = JsonObject().apply {
        val ticket = UUID.randomUUID().toString()
        addProperty("ticket", ticket)
        addProperty("expires_in", 60)
        addProperty("url", "$base$kind?ticket=$ticket")
    }

    private fun liveTicket(userId: Long, cameraId: Long): Reply {
        val camera = cameras(userId).firstOrNull { it["id"].asLong == cameraId } ?: return Reply(404, message("Камера не найдена"))
        return Reply(200, ticket("live").apply {
            addProperty("camera_id", cameraId)
            addProperty("camera_name", camera["name"].asString)
            addProperty("stream", camera["rtmp_path"].asString)
            addProperty("ws_url", base.replace("http", "ws") + "live/ws?src=" + camera["rtmp_path"].asString)
            addProperty("transport", "mse")
        })
    }

    /** That camera's segments of that date, start and end in the asked time zone. */
    private fun archive(userId: Long, query: Map<String, String>): Reply {
        val cameraId = query.getValue("camera_id").toLong()
        val camera = cameras(userId).firstOrNull { it["id"].asLong == cameraId } ?: return Reply(404, message("Камера не найдена"))
        val zone = ZoneId.of(query["tz"] ?: "UTC")
        val date = LocalDate.parse(query.getValue("date"))
        val daysAgo = LocalDate.now(zone).toEpochDay() - date.toEpochDay()
        val segments = JsonArray()
        list("archive").filter { it["camera_id"].asLong == cameraId && it["days_ago"].asLong == daysAgo }.forEach { seed ->
            val start = date.atTime(LocalTime.parse(seed["start"].asString)).atZone(zone)
            val end = start.plusSeconds(seed["duration_seconds"].asLong)
            segments.add(JsonObject().apply {
                addProperty("start_time", start.toOffsetDateTime().toString())
                addProperty("end_time", end.toOffsetDateTime().toString())
                addProperty("url", "${base}archive/$cameraId/${start.toEpochSecond()}.mp4")
            })
        }
        return Reply(200, JsonObject().apply {
            addProperty("camera", camera["name"].asString)
            addProperty("timezone", zone.id)
            addProperty("archive_days_limit", camera["archive_days"].asInt)
            add("segments", segments)
        })
    }

    private fun notifications(userId: Long): JsonObject {
        val own = notificationsOf(userId).sortedByDescending { it["id"].asLong }
        return JsonObject().apply {
            add("notifications", array(own))
            addProperty("unread_count", own.count { it["read_at"].isNullValue() })
        }
    }

    private fun readNotification(userId: Long, id: Long): Reply {
        val item = notificationsOf(userId).firstOrNull { it["id"].asLong == id } ?: return Reply(404, message("Уведомление не найдено"))
        if (item["read_at"].isNullValue()) item.addProperty("read_at", now())
        return Reply(200, ok())
    }

    private fun createTicket(user: JsonObject, request: JsonObject): JsonObject {
        val ticket = JsonObject().apply {
            addProperty("id", (list("tickets").maxOfOrNull { it["id"].asLong } ?: 0) + 1)
            addProperty("user_id", user["id"].asLong)
            addProperty("subject", request["subject"].asString)
            addProperty("status", "new")
            addProperty("priority", "normal")
            addProperty("created_at", now())
            addProperty("updated_at", now())
            add("messages", JsonArray())
        }
        data["tickets"].asJsonArray.add(ticket)
        addMessage(ticket, user, request["message"].asString)
        return ticket
    }

    private fun addMessage(ticket: JsonObject, user: JsonObject, text: String): JsonObject {
        val nextId = (list("tickets").flatMap { it["messages"].asJsonArray.map(JsonElement::getAsJsonObject) }.maxOfOrNull { it["id"].asLong } ?: 0) + 1
        val message = JsonObject().apply {
            addProperty("id", nextId)
            addProperty("sender_user_id", user["id"].asLong)
            addProperty("sender_name", user["name"].asString)
            addProperty("body", text)
            addProperty("created_at", now())
            addProperty("from_admin", user["is_admin"].asBoolean)
        }
        ticket["messages"].asJsonArray.add(message)
        ticket.addProperty("updated_at", now())
        return message
    }

    /** A frame: the camera's name as a shade, dark when the camera is offline. */
    private fun snapshot(userId: Long, cameraId: Long): Reply {
        val camera = cameras(userId).firstOrNull { it["id"].asLong == cameraId } ?: return Reply(404, message("Камера не найдена"))
        val image = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val shade = if (camera["online"].asBoolean) Color(camera["name"].asString.hashCode() or 0x404040) else Color.DARK_GRAY
        image.createGraphics().apply { color = shade; fillRect(0, 0, 160, 90); dispose() }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Reply(200, null, "image/png", png)
    }

    private fun list(name: String) = data[name].asJsonArray.map(JsonElement::getAsJsonObject)
    private fun cameras(userId: Long) = list("cameras").filter { it["user_id"].asLong == userId }
    private fun notificationsOf(userId: Long) = list("notifications").filter { it["user_id"].asLong == userId }
    private fun ticketsOf(userId: Long) = list("tickets").filter { it["user_id"].asLong == userId }
    private fun ticketOf(userId: Long, id: Long) = ticketsOf(userId).firstOrNull { it["id"].asLong == id }
    private fun array(items: List<JsonObject>) = JsonArray().apply { items.forEach(::add) }
    private fun json(body: String) = JsonParser.parseString(body).asJsonObject
    private fun form(text: String) = text.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    private fun message(text: String) = JsonObject().apply { addProperty("detail", text) }
    private fun ok() = JsonObject().apply { addProperty("ok", true) }
    private fun now() = Instant.now().toString()
    private fun JsonElement?.isNullValue() = this == null || isJsonNull

    companion object {
        /** Runs the server on its own: `StubServer PORT`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(args.firstOrNull()?.toInt() ?: 18080).start()
            println("Stand-in server at ${server.base}api/v1/")
        }
    }
}
