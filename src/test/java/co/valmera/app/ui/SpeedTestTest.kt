/*
 * Tests the view model's speed check against a SpeedTestStub on the port named by
 * R.string.speed_test_url, with Geocoder shadowed by DeviceGeocoder. LiveSessionActivity.userType
 * picks the direction: 1 measures download and 0 measures upload. Each test awaits the result in
 * live data and collects the reported event codes.
 */
package co.valmera.app.ui

import android.location.Address
import android.location.Geocoder
import co.thor.zgoxm.R
import co.valmera.app.await
import co.valmera.app.newViewModel
import co.valmera.app.port
import co.valmera.app.ui.openvidu.ui.session.activities.LiveSessionActivity
import co.valmera.stubs.SpeedTestStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.util.Locale

/** The device's geocoder: names a city after its coordinates, or fails while [offline]. */
@Implements(Geocoder::class)
class DeviceGeocoder {
    /**
     * Robolectric runs this in place of Geocoder.getFromLocation. The locality spells out the
     * coordinates, so a test can see which ones were looked up.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, max: Int) =
        if (offline) throw IOException("offline") else listOf(Address(Locale.US).apply { locality = "city@$latitude,$longitude" })

    companion object {
        // This flag is static, so it outlives a test; tearDown sets it back to false.
        var offline = false
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceGeocoder::class])
class SpeedTestTest {
    private val events = ArrayList<Int>()
    /**
     * JUnit builds a new instance per test, so each test gets its own view model.
     */
    private val viewModel = newViewModel()
    private lateinit var service: SpeedTestStub

    @Before
    fun setUp() {
        service = SpeedTestStub(port(R.string.speed_test_url), 52.52, 13.4)
        LiveSessionActivity.eventCallback = { code, _ -> synchronized(events) { events.add(code) } }
    }

    @After
    fun tearDown() {
        DeviceGeocoder.offline = false
        service.shutdown()
    }

    @Test
    fun studentTestsTheDownload() {
        LiveSessionActivity.userType = 1
        viewModel.startRequestSender()
        await { viewModel.downloadSpeedLiveData.value != null }
        assertEquals("52.52", viewModel.locationData.value!!["lat"])
        // The stub names its server after the city it was asked for. So this shows that the stub's
        // coordinates went through the geocoder and on to the server lookup.
        assertEquals("city@52.52,13.4", viewModel.urlInfoMap.value!!.values.single().name)
        assertTrue(viewModel.downloadQuality in listOf("Poor", "Average", "Good", "Excellent"))
        assertTrue(service.downloadedBytes.get() > 0)
        assertEquals(listOf(131, 133), events)
    }

    @Test
    fun speedIsTestedWhenTheCityCantBeLookedUp() {
        DeviceGeocoder.offline = true
        LiveSessionActivity.userType = 1
        viewModel.startRequestSender()
        await { viewModel.downloadSpeedLiveData.value != null }
        // With no city, the speed is still expected to be measured.
        assertNull(viewModel.cityName)
    }

    @Test
    fun tutorTestsTheUpload() {
        LiveSessionActivity.userType = 0
        viewModel.startRequestSender()
        await { viewModel.uploadSpeedLiveData.value != null }
        assertTrue(viewModel.uploadSpeedLiveData.value!!.toDouble() > 0 && viewModel.uploadQuality.isNotEmpty())
        // The stub adds up all upload bodies, so this pins the total sent at 1,048,576 bytes.
        assertEquals(1L shl 20, service.uploadedBytes.get())
        assertEquals(listOf(132, 133), events)
    }

    @Test
    fun speedsFallIntoQualityBuckets() {
        // Samples on either side of the steps: 2.4 stays Poor, 3.0 is already Average, 8.4 is
        // still Good and 8.5 is Excellent.
        mapOf("2.4" to "Poor", "3.0" to "Average", "3.5" to "Good", "8.4" to "Good", "8.5" to "Excellent").forEach { (speed, quality) ->
            viewModel.onDownloadSpeedResult(speed, 1)
            assertEquals(quality, viewModel.downloadQuality)
        }
    }
}
