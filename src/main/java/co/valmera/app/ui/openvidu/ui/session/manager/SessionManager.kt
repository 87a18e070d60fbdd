package co.valmera.app.ui.openvidu.ui.session.manager

import androidx.lifecycle.MutableLiveData
import co.valmera.app.data.model.openvidu.RoomParticipants

/** The room's state: who is in it, how many, whether chat is on, whom the tutor selected. */
class SessionManager {
    var alRoomParticipants = ArrayList<RoomParticipants>()
    val countLiveData = MutableLiveData<Int>()
    var isChatEnabled = true
    val selectedParticipantLiveData = MutableLiveData<Int>()
}
