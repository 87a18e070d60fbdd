package co.valmera.app.ui.openvidu.ui.session.connection

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import co.thor.zgoxm.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.openvidu.Messages
import co.valmera.app.data.model.openvidu.RoomParticipants
import co.valmera.app.ui.openvidu.helpers.TimestampFormatter
import co.valmera.app.ui.openvidu.ui.session.manager.SessionManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One participant's connection to an OpenVidu room: JSON-RPC 2.0 over a WebSocket. The socket's
 * callbacks run on OkHttp's threads and are handed to the main thread, where all state lives.
 */
class OpenViduSession(
    private val sessionId: String,
    private val userId: String,
    private val streamKey: String,
    val sessionManager: SessionManager,
    private val orgId: String
) : WebSocketListener() {
    var connectionID: String? = null
    var selectedIndex = 0
    val unreadLiveData = MutableLiveData<Boolean>()
    private var isActive = false
    private var webSocket: WebSocket? = null
    private var rpcId = 0
    private val main = Handler(Looper.getMainLooper())
    // Both lists hold the same messages in the same order: the listeners edit the first, the
    // chat shows the second.
    private val messageList = ArrayList<Messages>()
    private val messages = ArrayList<Messages>()

    fun start() {
        isActive = true
        val url = ValmeraApplication.context.getString(R.string.openvidu_url)
        webSocket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), this)
        call("joinRoom", JsonObject().apply {
            addProperty("session", sessionId)
            addProperty("token", streamKey)
            addProperty("metadata", JsonObject().apply {
                addProperty("userId", userId)
                addProperty("orgId", orgId)
            }.toString())
        })
    }

    fun stop() {
        webSocket?.let {
            call("leaveRoom", JsonObject())
            it.close(1000, null)
        }
        webSocket = null
        isActive = false
    }

    fun setIsActive(active: Boolean) {
        isActive = active
    }

    fun setParticipants(participants: ArrayList<RoomParticipants>) {
        sessionManager.alRoomParticipants = participants
        sessionManager.countLiveData.value = participants.size
    }

    fun getMessageList(): ArrayList<Messages> = messageList

    fun getMessages(): ArrayList<Messages> = messages

    fun removeMessageAt(index: Int) {
        messages.removeAt(index)
    }

    /** Adds a message to the list, shown here only; one of ours is not sent. */
    fun postMessage(message: Messages) {
        messageList.add(message)
        messages.add(message)
    }

    /** Tells one participant whether it stays muted, that is whether its request (msgType) is refused. */
    fun notifyParticipant(connectionID: String, isMuted: Boolean, msgType: Int) =
        signal(connectionID, msgType, "", !isMuted)

    fun sendStatusMessage(status: Boolean, type: Int, text: String) = signal(null, type, text, status)

    fun setParticipantStatus(connectionID: String?, isJoined: Boolean) =
        signal(null, PARTICIPANT_STATUS, connectionID ?: "", isJoined)

    private fun signal(to: String?, type: Int, text: String, allowed: Boolean) {
        val message = JsonObject().apply {
            add("to", JsonArray().apply { to?.let { add(it) } })
            addProperty("type", "signal:$type")
            addProperty("data", JsonObject().apply {
                addProperty("name", userId)
                addProperty("text", text)
                addProperty("allowed", allowed)
            }.toString())
        }
        call("sendMessage", JsonObject().apply { addProperty("message", message.toString()) })
    }

    private fun call(method: String, params: JsonObject) {
        webSocket?.send(JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("method", method)
            add("params", params)
            addProperty("id", ++rpcId)
        }.toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        main.post { if (isActive) receive(JsonParser.parseString(text).asJsonObject) }
    }

    private fun receive(rpc: JsonObject) {
        val participants = sessionManager.alRoomParticipants
        val params = rpc.getAsJsonObject("params")
        when (rpc.get("method")?.asString) {
            null -> rpc.getAsJsonObject("result")?.takeIf { it.has("value") }?.let { joined ->
                connectionID = joined.get("id").asString
                joined.getAsJsonArray("value").forEach {
                    participants.add(RoomParticipants(it.asJsonObject.get("id").asString))
                }
            }
            "participantJoined" -> participants.add(RoomParticipants(params.get("id").asString))
            "participantLeft" -> participants.removeAll { it.connectionID == params.get("connectionId").asString }
            "sendMessage" -> {
                val from = params.get("from").asString
                if (from == connectionID) return
                val data = JsonParser.parseString(params.get("data").asString).asJsonObject
                val message = Messages(
                    data.get("name").asString, data.get("text").asString,
                    TimestampFormatter.getTimestampString().split(" ")[1],
                    params.get("type").asString.removePrefix("signal:").toInt(), from, data.get("allowed").asBoolean
                )
                postMessage(message)
                unreadLiveData.value = true
            }
        }
        sessionManager.countLiveData.value = participants.size
    }

    companion object {
        /** Signal type: a participant joined (allowed) or left the class. */
        const val PARTICIPANT_STATUS = 110
    }
}
