package co.valmera.app.data

import android.content.Context
import co.thor.zgoxm.R
import co.valmera.app.data.network.ApiService
import co.valmera.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/** The signed-in user (as the app's sign-in saved it) and the back end's calls. */
class DataManager(context: Context) {
    private val user = context.getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE)
    private val api = Retrofit.Builder()
        .baseUrl(context.getString(R.string.api_base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)

    fun getUserId(): Int = user.getInt("user_id", 0)

    fun getUserPhone(): String? = user.getString("phone", null)

    fun getAuthToken(): String? = user.getString("auth_token", null)

    fun createSession(token: String?, body: JsonObject) = api.createSession(token, body).errors()

    fun getExistingSession(token: String?, body: JsonObject) = api.getExistingSession(token, body).errors()

    fun getExistingSessionById(token: String?, id: Int) = api.getExistingSessionById(token, id).errors()

    fun postLiveSession(token: String?, id: Int, body: JsonObject) = api.postLiveSession(token, id, body).errors()

    fun endLiveClass(token: String?, id: Int, duration: Int?) = api.endLiveClass(token, id, duration).errors()

    private fun <T : Any> Single<T>.errors(): Single<T> =
        onErrorResumeNext { error: Throwable -> Single.error(RetrofitException.from(error)) }

    companion object {
        const val USER_PREFS = "user"
    }
}
