package co.valmera.app.ui

import android.content.Intent
import android.widget.TextView
import co.thor.zgoxm.R
import co.valmera.app.app
import co.valmera.app.await
import co.valmera.app.port
import co.valmera.app.signIn
import co.valmera.app.ui.openvidu.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.openvidu.ui.session.fragments.ChatFragment
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.stubs.BackendStub
import co.valmera.stubs.RoomServerStub
import co.valmera.stubs.SpeedTestStub
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start: the host launches the screen with the stand-ins on loopback and a signed-in user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class LiveSessionActivityTest {
    private val backend = BackendStub(port(R.string.api_base_url))
    private val stopServers = mutableListOf(backend::shutdown)

    @After
    fun tearDown() = stopServers.forEach { it() }

    private fun launch(sourceId: Int) = Robolectric.buildActivity(LiveSessionActivity::class.java,
        Intent(app, LiveSessionActivity::class.java).putExtra("sourceId", sourceId).putExtra("isExistingSession", "1")
            .putExtra("userType", 1).putExtra("userName", "Asha")).also { signIn() }.setup()

    private fun LiveSessionActivity.shown(id: Int) = requireViewById<TextView>(id).text.toString()

    @Test
    fun startsALiveClassAndEndsIt() {
        stopServers += RoomServerStub(port(R.string.openvidu_url))::shutdown
        stopServers += SpeedTestStub(port(R.string.speed_test_url), 52.52, 13.4)::shutdown
        val session = backend.create("Sample class")
        val screen = launch(session.id)
        await { LiveSessionViewModel.openViduSession?.connectionID != null && screen.get().shown(R.id.tvTime).isNotEmpty() }
        val model = ViewModelProvider(screen.get())[LiveSessionViewModel::class.java]
        await { session.status == "live" && model.downloadQuality.isNotEmpty() }
        println("Screen: time ${screen.get().shown(R.id.tvTime)}, status ${screen.get().shown(R.id.tvStatus)}")
        assertTrue(screen.get().supportFragmentManager.findFragmentById(R.id.container) is ChatFragment)
        screen.get().finish()
        screen.pause().stop().destroy()
        await { session.status == "ended" }
    }

    @Test
    fun unknownSessionShowsTheServersError() {
        val screen = launch(999)
        await { screen.get().shown(R.id.tvStatus) == "No live session 999" }
    }
}
