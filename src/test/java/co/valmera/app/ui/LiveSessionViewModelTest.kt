/*
 * Tests LiveSessionViewModel under Robolectric: the elapsed-time text, tab navigation into the
 * activity's container, how the static request listener handles control codes, and the event
 * logger. Each test signs in and points LiveSessionActivity.eventCallback at events. It then
 * builds a view model and calls setupListeners and initMediaController, in that order. stopSession
 * runs after every test. The checks read public state, reflected fields and the Android log.
 */
package co.valmera.app.ui

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import co.thor.zgoxm.R
import co.valmera.app.await
import co.valmera.app.newViewModel
import co.valmera.app.signIn
import co.valmera.app.viewModelField
import co.valmera.app.ui.openvidu.helpers.StreamSettings
import co.valmera.app.ui.openvidu.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.openvidu.ui.session.fragments.ChatFragment
import co.valmera.app.ui.openvidu.ui.session.fragments.MediaFragment
import co.valmera.app.ui.openvidu.ui.session.fragments.ParticipantsFragment
import co.valmera.app.ui.openvidu.ui.session.fragments.QuestionFragment
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LiveSessionViewModelTest {
    /**
     * Reported events as code to text, in arrival order. The list is its own lock for every add
     * and for every await poll.
     */
    private val events = ArrayList<Pair<Int, String>>()
    private lateinit var viewModel: LiveSessionViewModel

    @Before
    fun setUp() {
        signIn()
        LiveSessionActivity.eventCallback = { code, text -> synchronized(events) { events.add(code to text) } }
        viewModel = newViewModel()
        viewModel.setupListeners()
        viewModel.initMediaController()
    }

    @After
    fun tearDown() = viewModel.stopSession()

    @Test
    fun timerSendsTheElapsedTime() {
        assertEquals("", viewModel.formatElapsedTime())
        viewModel.markStartTime()
        viewModel.startTimer()
        await { synchronized(events) { events.isNotEmpty() } }
        assertEquals(113 to "00 : 00: 00", events[0])
        val started = viewModelField("startTimeMillis")
        // Backdating the start by 3,723,000 ms, which is 1 h 2 min 3 s, gives "01 : 02: 03"
        // without waiting.
        started.set(viewModel, System.currentTimeMillis() - 3_723_000)
        assertEquals("01 : 02: 03", viewModel.formatElapsedTime())
        // Backdated by 100 hours, the text is expected to be empty again.
        started.set(viewModel, System.currentTimeMillis() - 100 * 3_600_000L)
        assertEquals("", viewModel.formatElapsedTime())
    }

    @Test
    fun tabsOpenInTheActivitysContainer() {
        val activity = Robolectric.buildActivity(LiveSessionActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[LiveSessionViewModel::class.java]
        val fragments = activity.supportFragmentManager
        // A non-zero index lets the last check show that navigating resets it to 0.
        model.selectedParticipantIndex.value = 5
        listOf(1 to ParticipantsFragment::class, 2 to MediaFragment::class, 11 to QuestionFragment::class, 0 to ChatFragment::class)
            .forEach { (position, tab) ->
                model.navigateToFragment(fragments, R.id.container, position, 1)
                // Runs any transaction that navigateToFragment left pending before the container
                // is read.
                fragments.executePendingTransactions()
                val shown = fragments.findFragmentById(R.id.container)!!
                assertTrue(tab.isInstance(shown))
                assertEquals(position.toString(), shown.tag)
            }
        // Four navigations are expected to leave a single back-stack entry.
        assertEquals(1, fragments.backStackEntryCount)
        assertEquals(0, model.selectedParticipantIndex.value)
    }

    @Test
    fun controlsSetTheirStateAndReport() {
        val request = LiveSessionViewModel.requestListener!!
        val settings = viewModelField("streamSettings").get(viewModel) as StreamSettings
        // 103 and 104 are expected to stop both kinds of publishing. Like 115 and 102, they report
        // no event.
        request(0, 103, "", false)
        request(0, 104, "", false)
        assertFalse(settings.isVideoPublishing || settings.isAudioPublishing)
        request(0, 106, "", true)
        request(0, 108, "", true)
        request(0, 115, "", true)
        assertTrue(viewModel.isMicOn && viewModel.isRecording && viewModel.isHandRaiseAllowed.value!!)
        request(0, 102, "2", false)
        assertEquals(2, viewModel.participantRole)
        assertEquals(false, viewModel.isHandRaiseAllowed.value)
        request(0, 111, "", false)
        request(0, 181, "a", false)
        request(0, 184, "b", false)
        // -3 is reported as given when the flag is true. With the flag false it becomes event 191
        // with a fixed message.
        request(0, -3, "lost", true)
        request(0, -3, "", false)
        assertEquals(listOf(106 to "", 108 to "true", 111 to "", 181 to "a", 184 to "b", -3 to "lost",
            191 to "The tutor is facing connectivity issues"), events)
    }

    @Test
    fun eventLoggerAddsTheUserAndRecordsTheEvent() {
        val bundle = Bundle().apply { putString("action", "join") }
        LiveSessionViewModel.eventLogger!!("join", bundle)
        assertEquals("7", bundle.getString("user_id"))
        assertEquals("5550100", bundle.getString("phone"))
        // The analytics stub logs the name, then the bundle's keys sorted as key=value. That gives
        // action, phone, user_id in that order.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics")
            .any { it.msg == "liveSessionActivity_join action=join, phone=5550100, user_id=7" })
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg == "liveSessionActivity_join" })
    }
}
