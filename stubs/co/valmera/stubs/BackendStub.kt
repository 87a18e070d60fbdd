// Stand-in for the app's back end (a server that can't be had here): live sessions kept in
// memory and served as JSON over HTTP on loopback. A missing token or an unknown id gets an error
// status with a message.
package co.valmera.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Serves [answer] on 127.0.0.1:[port]. */
fun serve(port: Int, answer: (RecordedRequest) -> MockResponse) = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = answer(request)
    }
    start(InetAddress.getByName("127.0.0.1"), port)
}

fun json(value: Any, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(Gson().toJson(value))

class BackendStub(port: Int) {
    class LiveSession(val id: Int, val title: String, val streamKey: String) {
        var sessionId: String? = null
        var status = "created"
        var duration: Int? = null
    }

    val sessions = ConcurrentHashMap<Int, LiveSession>()
    private val server = serve(port, ::answer)

    @Synchronized
    fun create(title: String) = LiveSession(100 + sessions.size + 1, title, UUID.randomUUID().toString())
        .also { sessions[it.id] = it }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.getHeader("Authorization") == null) return json(mapOf("message" to "Sign in first"), 401)
        val url = request.requestUrl!!
        val body = request.body.readUtf8().ifEmpty { "{}" }.let { JsonParser.parseString(it).asJsonObject }
        val path = url.pathSegments
        if (path.size == 1) return opened(create(body["title"].asString))
        val id = if (path[1] == "existing") body["liveSessionId"].asInt else path[1].toIntOrNull()
        val session = sessions[id] ?: return json(mapOf("message" to "No live session $id"), 404)
        return when (path.getOrNull(2)) {
            null -> json(mapOf("status" to session.status,
                "existingData" to mapOf("title" to session.title, "streamKey" to session.streamKey)))
            "openvidu" -> when (body["streamKey"]?.asString) {
                null -> opened(session)
                session.streamKey -> session.run { status = "live"; opened(this) }
                else -> json(mapOf("message" to "Wrong stream key"), 403)
            }
            else -> session.run {
                status = "ended"
                duration = url.queryParameter("duration")?.toInt()
                json(mapOf("status" to status, "duration" to duration))
            }
        }
    }

    private fun opened(session: LiveSession): MockResponse {
        session.sessionId = session.sessionId ?: "ses_${session.id}"
        return json(mapOf("status" to session.status, "data" to mapOf("liveSessionId" to session.id,
            "sessionId" to session.sessionId, "streamKey" to session.streamKey, "title" to session.title)))
    }
}
