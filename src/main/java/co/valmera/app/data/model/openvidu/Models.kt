package co.valmera.app.data.model.openvidu

/** A chat line or a signal (93: a raised hand) from connectionID. */
data class Messages(
    var name: String,
    var text: String,
    var time: String,
    var messageType: Int,
    var connectionID: String,
    var isAllowed: Boolean
)

class RoomParticipants(val connectionID: String) {
    var isMuted = false
    var requestStatus = 0
    var isHandRaiseRequested = false
}

class VideoQuality

/** A speed-test server near the client. */
class URLInfo(val name: String, val sponsor: String)
