/*
 * Checks what the tutor and student sessions each see over a RoomServerStub on the port named by
 * R.string.openvidu_url: joining and leaving, turning chat off, answering raised hands and sending
 * statuses. setUp waits until each side lists the other. tearDown stops the student, then the view
 * model's session, then the room server.
 */
package co.valmera.app.ui

import co.thor.zgoxm.R
import co.valmera.app.await
import co.valmera.app.newViewModel
import co.valmera.app.port
import co.valmera.app.signIn
import co.valmera.app.viewModelField
import co.valmera.app.ui.openvidu.helpers.StreamSettings
import co.valmera.app.ui.openvidu.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.openvidu.ui.session.connection.OpenViduSession
import co.valmera.app.ui.openvidu.ui.session.manager.SessionManager
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.stubs.RoomServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model's session (the tutor) and a second one for a student, in one room. */
@RunWith(RobolectricTestRunner::class)
class OpenViduSessionTest {
    private val events = ArrayList<Int>()
    private lateinit var room: RoomServerStub
    private lateinit var viewModel: LiveSessionViewModel
    private lateinit var student: OpenViduSession
    /**
     * The view model holds its session statically, so it is read afresh each time. It is null
     * after resetSession.
     */
    private val tutor get() = LiveSessionViewModel.openViduSession!!
    private val studentId get() = student.connectionID!!

    @Before
    fun setUp() {
        signIn()
        LiveSessionActivity.eventCallback = { code, _ -> synchronized(events) { events.add(code) } }
        room = RoomServerStub(port(R.string.openvidu_url))
        viewModel = newViewModel()
        viewModel.setupListeners()
        viewModel.setName("Tutor")
        viewModel.setSessionId("ses_1")
        viewModel.startSession()
        // The student joins room "ses_1" too, with its own SessionManager, so its participant list
        // is separate from the view model's.
        student = OpenViduSession("ses_1", "42", "key", SessionManager(), "valmera").apply { start() }
        // The stub lists earlier peers in the join result and tells them of the newcomer. So both
        // sides end with one participant, whichever joined first.
        await { viewModel.getRoomParticipants().size == 1 && student.sessionManager.alRoomParticipants.size == 1 }
    }

    @After
    fun tearDown() {
        student.stop()
        viewModel.stopSession()
        room.shutdown()
    }

    private fun studentGets(type: Int) = await { student.getMessages().any { it.messageType == type } }
        .let { student.getMessages().last { it.messageType == type } }

    private fun raiseHand() {
        student.sendStatusMessage(false, 93, "hand")
        // A raised hand counts as arrived once the tutor lists a type-93 message that is not yet
        // allowed.
        await { tutor.getMessageList().any { it.messageType == 93 && !it.isAllowed } }
    }

    @Test
    fun joinsAndLeavesTheRoom() {
        assertEquals(tutor.connectionID, student.sessionManager.alRoomParticipants[0].connectionID)
        assertEquals(1, viewModel.sessionManager!!.countLiveData.value)
        LiveSessionViewModel.requestListener!!(0, 125, "", false)
        assertTrue(-4 in events)
        // The student's list empties only when the stub relays participantLeft. It sends that on
        // leaveRoom, on a closing socket or on failure.
        await { student.sessionManager.alRoomParticipants.isEmpty() }
        viewModel.resetSession()
        assertNull(LiveSessionViewModel.openViduSession)
    }

    @Test
    fun chatIsTurnedOff() {
        viewModel.initMediaController()
        LiveSessionViewModel.requestListener!!(0, 98, "", false)
        assertFalse(viewModel.sessionManager!!.isChatEnabled)
        assertTrue((viewModelField("streamSettings").get(viewModel) as StreamSettings).isAudioPublishing)
        // Expected: audio keeps publishing, the tutor's own messages gain "You disabled chat", and
        // the student gets a not-allowed status 98.
        assertEquals("You disabled chat", tutor.getMessages().last().text)
        val status = studentGets(98)
        assertEquals("Chat disabled", status.text)
        assertFalse(status.isAllowed)
        LiveSessionViewModel.chatToggleListener!!(false)
        assertFalse(viewModel.sessionManager!!.isChatEnabled || viewModel.isSessionStarted.value!!)
    }

    @Test
    fun raisedHandsAreMarkedAllowedAndDenied() {
        val request = LiveSessionViewModel.requestListener!!
        val participant = viewModel.getRoomParticipants()[0]
        raiseHand()
        assertEquals(true, tutor.unreadLiveData.value)
        // Code 114 with the student's id is expected to clear both of the tutor's lists.
        request(2, 114, studentId, false)
        assertTrue(tutor.getMessageList().isEmpty() && tutor.getMessages().isEmpty())

        raiseHand()
        request(3, 101, "93,$studentId", true)
        assertTrue(participant.isHandRaiseRequested)
        assertEquals(3, viewModel.selectedParticipantIndex.value)
        LiveSessionViewModel.participantListener!!(true, studentId, 5, 93)
        assertTrue(tutor.getMessageList()[0].isAllowed)
        // Granting is expected to mark the message allowed, set requestStatus 152 and send the
        // student an allowed 93.
        assertEquals(152, participant.requestStatus)
        assertTrue(studentGets(93).isAllowed)

        raiseHand()
        LiveSessionViewModel.participantListener!!(false, studentId, 5, 96)
        assertEquals(1, tutor.getMessages().size)
        // Denying with 96 is expected to leave one tutor message, mute the participant, set
        // requestStatus 153 and report event 182.
        assertEquals(listOf(true, 153, true), listOf(participant.isMuted, participant.requestStatus, 182 in events))
        assertFalse(studentGets(96).isAllowed)

        raiseHand()
        // With the flag false, a "93,<id>" payload selects index 2 regardless of the first
        // argument 0. "91" below selects the first argument, 4.
        request(0, 101, "93,$studentId", false)
        assertEquals(listOf(tutor.getMessageList()[0]), tutor.getMessages())
        assertEquals(2, viewModel.selectedParticipantIndex.value)
        request(4, 101, "91", false)
        assertEquals(4, viewModel.selectedParticipantIndex.value)
    }

    @Test
    fun statusesReachTheStudent() {
        viewModel.notifyChatStatus(true)
        assertTrue(studentGets(108).isAllowed)
        viewModel.updateParticipantStatus(true)
        assertEquals(tutor.connectionID, studentGets(OpenViduSession.PARTICIPANT_STATUS).text)
    }
}
