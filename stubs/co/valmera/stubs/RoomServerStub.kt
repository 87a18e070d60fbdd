// Stand-in for the OpenVidu server (a signalling server that can't be had here): a room server on
// loopback that speaks OpenVidu's JSON-RPC over WebSockets and relays joinRoom, sendMessage and
// leaveRoom between the connected clients. No media.
package co.valmera.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

class RoomServerStub(port: Int) {
    private val rooms = HashMap<String, LinkedHashMap<String, WebSocket>>()
    private var connections = 0
    private val server = serve(port) { MockResponse().withWebSocketUpgrade(Peer()) }

    fun shutdown() = server.shutdown()

    private fun notify(peers: Collection<WebSocket>, method: String, params: JsonObject) {
        val event = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("method", method)
            add("params", params)
        }.toString()
        peers.forEach { it.send(event) }
    }

    private inner class Peer : WebSocketListener() {
        var room: LinkedHashMap<String, WebSocket>? = null
        var id = ""

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@RoomServerStub) {
            val rpc = JsonParser.parseString(text).asJsonObject
            val params = rpc.getAsJsonObject("params")
            val result = JsonObject()
            when (rpc["method"].asString) {
                "joinRoom" -> {
                    id = "con_${++connections}"
                    val peers = rooms.getOrPut(params["session"].asString) { LinkedHashMap() }
                    result.addProperty("id", id)
                    // Earlier peers are listed by id only, whereas OpenVidu's server also gives
                    // each one's metadata and streams. No token is checked here, unlike on
                    // OpenVidu's server.
                    result.add("value", JsonArray().apply { peers.keys.forEach { add(JsonObject().apply { addProperty("id", it) }) } })
                    notify(peers.values, "participantJoined", JsonObject().apply {
                        addProperty("id", id)
                        add("metadata", params["metadata"])
                    })
                    peers[id] = webSocket
                    room = peers
                }
                "sendMessage" -> {
                    val message = JsonParser.parseString(params["message"].asString).asJsonObject
                    val to = message["to"].asJsonArray.map { it.asString }
                    notify(room!!.filterKeys { to.isEmpty() || it in to }.values, "sendMessage", JsonObject().apply {
                        addProperty("from", id)
                        add("type", message["type"])
                        add("data", message["data"])
                    })
                }
                "leaveRoom" -> leave()
            }
            webSocket.send(JsonObject().apply {
                addProperty("jsonrpc", "2.0")
                add("id", rpc["id"])
                add("result", result)
            }.toString())
            Unit
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@RoomServerStub) { leave() }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) =
            synchronized(this@RoomServerStub) { leave() }

        private fun leave() {
            if (room?.remove(id) != null) {
                // participantLeft here has only connectionId, whereas OpenVidu's server also sends
                // a reason.
                notify(room!!.values, "participantLeft", JsonObject().apply { addProperty("connectionId", id) })
            }
        }
    }
}
