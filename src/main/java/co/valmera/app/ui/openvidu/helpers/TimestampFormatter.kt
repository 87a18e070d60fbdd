package co.valmera.app.ui.openvidu.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimestampFormatter {
    /** Date and time, a space between them: "2026-12-12 20:19:00". */
    fun getTimestampString(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
