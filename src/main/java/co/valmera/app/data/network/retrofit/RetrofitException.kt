package co.valmera.app.data.network.retrofit

import com.google.gson.JsonParser
import retrofit2.HttpException

/** Every failure of a server call: an HTTP error with the server's message, or a failed connection. */
class RetrofitException(message: String, cause: Throwable) : RuntimeException(message, cause) {
    fun getErrorMessage(): String = message!!

    companion object {
        fun from(error: Throwable): RetrofitException = when (error) {
            is RetrofitException -> error
            is HttpException -> RetrofitException(serverMessage(error) ?: "HTTP ${error.code()}", error)
            else -> RetrofitException(error.message ?: error.javaClass.simpleName, error)
        }

        private fun serverMessage(error: HttpException): String? = try {
            JsonParser.parseString(error.response()?.errorBody()?.string()).asJsonObject.get("message")?.asString
        } catch (e: Exception) {
            null
        }
    }
}
