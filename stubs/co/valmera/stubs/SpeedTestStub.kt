// Stand-in for the network speed-test service (can't be had here), on loopback: answers the
// client's location (given at start), lists its own test server for the asked city (any, if
// none), serves bytes to download and takes uploads, counting both.
package co.valmera.stubs

import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.util.concurrent.atomic.AtomicLong

class SpeedTestStub(port: Int, lat: Double, lon: Double) {
    val downloadedBytes = AtomicLong()
    val uploadedBytes = AtomicLong()
    private val server = serve(port) { request ->
        val url = request.requestUrl!!
        when (url.encodedPath) {
            "/location" -> json(mapOf("lat" to "$lat", "lon" to "$lon"))
            "/servers" -> json(listOf(mapOf("url" to url.resolve("/speedtest/upload.php").toString(),
                "name" to (url.queryParameter("city") ?: "loopback"), "sponsor" to "loopback")))
            "/speedtest/download" -> MockResponse().setBody(Buffer().write(ByteArray(DOWNLOAD_BYTES)))
                .also { downloadedBytes.addAndGet(DOWNLOAD_BYTES.toLong()) }
            "/speedtest/upload.php" -> MockResponse().setBody("${uploadedBytes.addAndGet(request.bodySize)}")
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun shutdown() = server.shutdown()

    companion object {
        const val DOWNLOAD_BYTES = 1 shl 21
    }
}
