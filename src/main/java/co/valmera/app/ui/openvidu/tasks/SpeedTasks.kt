package co.valmera.app.ui.openvidu.tasks

import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale

/** Mbit/s over the time since startNanos, as plain decimal text. */
private fun mbps(bytes: Long, startNanos: Long) =
    String.format(Locale.US, "%.2f", bytes * 8 * 1000.0 / (System.nanoTime() - startNanos))

/** Downloads the test file from the server's folder [rounds] times and times it. */
class DownloadTask(private val url: String, private val viewModel: LiveSessionViewModel, private val rounds: Int) : Thread() {
    override fun run() {
        try {
            val start = System.nanoTime()
            var bytes = 0L
            var packets = 0
            val buffer = ByteArray(8192)
            repeat(rounds) {
                RequestSender.client.newCall(Request.Builder().url(url + "download").build()).execute().use { response ->
                    val input = response.body!!.byteStream()
                    while (!isInterrupted) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        bytes += read
                        packets++
                    }
                }
            }
            val speed = mbps(bytes, start)
            if (!isInterrupted) RequestSender.main.post { viewModel.onDownloadSpeedResult(speed, packets) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/** Uploads a block of bytes to the server's upload page and times it. */
class UploadTask(private val url: String, private val viewModel: LiveSessionViewModel) : Thread() {
    var taskRef: UploadTask? = null

    override fun run() {
        try {
            val body = ByteArray(UPLOAD_BYTES).toRequestBody("application/octet-stream".toMediaType())
            val start = System.nanoTime()
            RequestSender.client.newCall(Request.Builder().url(url).post(body).build()).execute().close()
            val speed = mbps(UPLOAD_BYTES.toLong(), start)
            if (!isInterrupted) RequestSender.main.post { viewModel.onUploadSpeedResult(speed) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        const val UPLOAD_BYTES = 1 shl 20
    }
}
