package co.valmera.app.data.network

import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.openvidu.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.openvidu.models.getExistingSession.GetExistingSessionResponseModel
import com.google.gson.JsonObject
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The app's back end: live sessions. */
interface ApiService {
    @POST("live-sessions")
    fun createSession(@Header("Authorization") token: String?, @Body body: JsonObject): Single<CreateOVLiveSessionResponseModel>

    @POST("live-sessions/existing")
    fun getExistingSession(@Header("Authorization") token: String?, @Body body: JsonObject): Single<GetExistingSessionResponseModel>

    @GET("live-sessions/{id}")
    fun getExistingSessionById(@Header("Authorization") token: String?, @Path("id") id: Int): Single<GetExistingSessionResponseModel>

    @POST("live-sessions/{id}/openvidu")
    fun postLiveSession(
        @Header("Authorization") token: String?, @Path("id") id: Int, @Body body: JsonObject
    ): Single<CreateOVLiveSessionResponseModel>

    @POST("live-sessions/{id}/end")
    fun endLiveClass(
        @Header("Authorization") token: String?, @Path("id") id: Int, @Query("duration") duration: Int?
    ): Single<EndLiveClassResponseModel>
}
