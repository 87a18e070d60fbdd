package co.valmera.app.data

import co.thor.zgoxm.R
import co.valmera.app.await
import co.valmera.app.newViewModel
import co.valmera.app.port
import co.valmera.app.signIn
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerApiTest {
    private lateinit var backend: BackendStub
    private lateinit var viewModel: LiveSessionViewModel

    @Before
    fun setUp() {
        signIn()
        backend = BackendStub(port(R.string.api_base_url))
        viewModel = newViewModel()
    }

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun newSessionIsCreated() {
        viewModel.joinOrCreateSession(5, true, "1", 12, 2, "Algebra")
        await { viewModel.getCreateSessionLiveData().value != null }
        val created = viewModel.getCreateSessionLiveData().value!!.getData()
        assertEquals("Algebra", backend.sessions[created.getLiveSessionId()]!!.title)
        assertEquals("ses_${created.getLiveSessionId()}", created.getSessionId())
    }

    @Test
    fun newSessionWithoutIdLoadsTheSourceSession() {
        val source = backend.create("Geometry")
        viewModel.joinOrCreateSession(source.id, true, null, -1, 2, "ignored")
        await { viewModel.getExistingSessionLiveData().value != null }
        assertEquals("Geometry", viewModel.getExistingSessionLiveData().value!!.getExistingData().getTitle())
        assertEquals(1, backend.sessions.size)
    }

    @Test
    fun existingSessionKeepsItsKeyAndOpensOpenVidu() {
        val session = backend.create("Physics")
        viewModel.joinOrCreateSession(session.id, false, "1", 0, 0, "")
        await { viewModel.getNewSessionLiveData().value != null }
        assertEquals("Physics", viewModel.sessionTitle)
        assertEquals(session.streamKey, viewModel.streamKey)
        assertEquals("ses_${session.id}", viewModel.getNewSessionLiveData().value!!.getData().getSessionId())
    }

    @Test
    fun statusIsPostedWithTheStreamKey() {
        val session = backend.create("Chemistry")
        viewModel.streamKey = session.streamKey
        viewModel.updateSessionStatus(session.id, "1")
        await { viewModel.getStatusLiveData().value != null }
        assertEquals("live", viewModel.getStatusLiveData().value)
    }

    @Test
    fun classEndsWithItsDurationAndNullWhenEndingFails() {
        val session = backend.create("Biology")
        viewModel.endLiveClass(session.id, 42)
        await { viewModel.getEndClassLiveData().value != null }
        assertEquals(42, viewModel.getEndClassLiveData().value!!.getDuration())
        assertEquals("ended", session.status)
        viewModel.endLiveClass(999, 1)
        await { viewModel.getEndClassLiveData().value == null }
    }

    @Test
    fun unknownSessionShowsTheServersMessage() {
        viewModel.fetchExistingSession(999)
        await { viewModel.getErrorLiveData().value != null }
        assertEquals("No live session 999", viewModel.getErrorLiveData().value)
    }

    @Test
    fun serverDownGivesAMessage() {
        backend.shutdown()
        viewModel.fetchExistingSession(1)
        await { viewModel.getErrorLiveData().value != null }
        assertTrue(viewModel.getErrorLiveData().value!!.isNotEmpty())
        assertNull(viewModel.getExistingSessionLiveData().value)
    }
}
