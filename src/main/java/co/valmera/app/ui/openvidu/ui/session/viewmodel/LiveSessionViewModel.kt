/*
 * Runs one live video session screen. It builds the OpenViduSession and its SessionManager, runs
 * the network speed tests and the location lookup, calls the backend to create or join a session,
 * and keeps a one-second elapsed-time clock. Views read its LiveData fields. Other classes reach
 * it through the companion's lambdas, which setupListeners fills with closures over this instance,
 * and most results go back out through LiveSessionActivity.eventCallback as numeric codes. Several
 * calls depend on earlier ones: sessionId and streamKey before startSession, markStartTime before
 * startTimer, startRequestSender before processLocation, and processUrlInfo before a speed result.
 */
package co.valmera.app.ui.openvidu.ui.session.viewmodel

import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.text.TextUtils
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import co.valmera.app.ValmeraApplication
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.liveClasses.EndLiveClassResponseModel
import co.valmera.app.data.model.openvidu.Messages
import co.valmera.app.data.model.openvidu.RoomParticipants
import co.valmera.app.data.model.openvidu.URLInfo
import co.valmera.app.data.model.openvidu.VideoQuality
import co.valmera.app.data.model.openvidu.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.data.model.openvidu.models.getExistingSession.GetExistingSessionResponseModel
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.openvidu.helpers.MediaController
import co.valmera.app.ui.openvidu.helpers.StreamSettings
import co.valmera.app.ui.openvidu.helpers.TimestampFormatter
import co.valmera.app.ui.openvidu.tasks.DownloadTask
import co.valmera.app.ui.openvidu.tasks.RequestSender
import co.valmera.app.ui.openvidu.tasks.UploadTask
import co.valmera.app.ui.openvidu.ui.session.activities.LiveSessionActivity
import co.valmera.app.ui.openvidu.ui.session.connection.OpenViduSession
import co.valmera.app.ui.openvidu.ui.session.fragments.ChatTabProvider
import co.valmera.app.ui.openvidu.ui.session.fragments.MediaTabProvider
import co.valmera.app.ui.openvidu.ui.session.fragments.ParticipantsTabProvider
import co.valmera.app.ui.openvidu.ui.session.fragments.QuestionTabProvider
import co.valmera.app.ui.openvidu.ui.session.manager.SessionManager
import co.valmera.app.utils.rx.SchedulerProvider
import co.thor.zgoxm.R

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonObject

import io.reactivex.disposables.CompositeDisposable

import java.io.IOException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

/**
 * Every backend call subscribes on schedulerProvider's IO thread and observes on its UI thread, so
 * the LiveData setValue calls inside run on the main thread. Each subscription is added to
 * compositeDisposable so that onCleared can dispose it.
 */
class LiveSessionViewModel(
    application: Application,
    private val dataManager: DataManager,
    private val compositeDisposable: CompositeDisposable,
    private val schedulerProvider: SchedulerProvider
) : AndroidViewModel(application) {
    /**
     * Mirrors the chat status passed to chatToggleListener.
     */
    val isSessionStarted = MutableLiveData<Boolean>()
    var mediaController: MediaController? = null
    var sessionManager: SessionManager? = null
        /**
         * Replaced on each createOpenViduSession and nulled by resetSession. The many !! uses
         * below throw between a reset and the next start.
         */
        private set
    /**
     * Stays 0 until markStartTime, so formatElapsedTime measures from the epoch until then.
     */
    private var startTimeMillis: Long = 0
    /**
     * Set by stopSession and read by the timer task on the Timer thread; once it is true the task
     * cancels its own timer.
     */
    private var isSessionEnded: Boolean = false
    private var requestSender: RequestSender? = null
    private var mUploadTask: UploadTask? = null
    private var sUrl: String? = null
    private var downloadTask: DownloadTask? = null
    var cityName: String? = null
    private var userName: String = ""
    var selectedIndex: Int = 1
    var selectedParticipantIndex = MutableLiveData<Int>()
    var isHandRaiseAllowed = MutableLiveData<Boolean>()
    var locationData = MutableLiveData<HashMap<String, String>>()
    var urlInfoMap = MutableLiveData<HashMap<String, URLInfo>>()
    var downloadSpeedLiveData = MutableLiveData<Int>()
    var uploadSpeedLiveData = MutableLiveData<String>()
    var downloadQuality: String = ""
    var uploadQuality: String = ""
    private var sessionId: String = ""
    private var downloadSpeedValue: Int = 0
    /**
     * Adds each download result's packetCount and is never reset in this class.
     */
    private var downloadSpeedTotal: Int = 0
    /**
     * A java.util.Timer accepts no new tasks once cancelled, so startTimer works only before
     * stopSession has run.
     */
    private var sessionTimer = Timer()
    var sessionTitle: String = ""
    var streamKey: String = ""
    /**
     * Built from the application context; initMediaController calls initialize on it.
     */
    private val streamSettings = StreamSettings(getApplication<Application>().applicationContext)
    var isCameraOn = false
    var isMicOn = false
    var speechRecognizer: SpeechRecognizer? = null
        private set
    var participantRole: Int = 0
    private var isLive = false
    var isRecording = false
    private val createSessionLiveData = MutableLiveData<CreateOVLiveSessionResponseModel>()
    private val existingSessionLiveData = MutableLiveData<GetExistingSessionResponseModel>()
    private val newSessionLiveData = MutableLiveData<CreateOVLiveSessionResponseModel>()
    private val errorLiveData = MutableLiveData<String>()
    private val endClassLiveData = MutableLiveData<EndLiveClassResponseModel>()
    private val statusLiveData = MutableLiveData<String>()
    private val chatMessageLiveData = MutableLiveData<String>()
    private val participantCountLiveData = MutableLiveData<Int>()
    private val videoQualities = ArrayList<VideoQuality>()

    /**
     * These static fields are shared by all instances and outlive them. Each setupListeners call
     * overwrites them, so the latest ViewModel receives every callback.
     */
    companion object {
        var openViduSession: OpenViduSession? = null
        var eventLogger: ((eventType: String, bundle: Bundle) -> Unit)? = null
        var chatToggleListener: ((status: Boolean) -> Unit)? = null
        var participantListener: ((status: Boolean, connectionID: String, participantLimit: Int, msgType: Int) -> Unit)? =
            null
        var requestListener: ((ivIndex: Int, requestCode: Int, useCase: String, isChecked: Boolean) -> Unit)? =
            null
        // Set true when a participant is allowed, and false when a permission is withdrawn with
        // any msgType other than 96.
        var isMessagingLocked = false
    }

    fun initMediaController() {
        mediaController = MediaController()
        // attachContext is only called on API 21 (Lollipop) and above; older devices get a
        // MediaController without a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mediaController?.attachContext(getApplication<Application>().applicationContext)
        streamSettings.initialize()
    }

    fun startSession() {
        isLive = true
        createOpenViduSession()
    }

    private fun createOpenViduSession() {
        // A fresh SessionManager per session, shared with the OpenViduSession built next.
        sessionManager = SessionManager()
        // Reads sessionId and streamKey as they are now, so setSessionId and joinOrCreateSession's
        // existing-session path must finish first, or empty strings are sent.
        openViduSession =
            OpenViduSession(
                sessionId,
                dataManager.getUserId().toString(),
                streamKey,
                sessionManager!!,
                getApplication<Application>().applicationContext.resources.getString(R.string.valmera_org_id)
            )
        openViduSession?.start()
    }

    fun resetSession() {
        // The !! throws if no session was started or if reset has already run.
        sessionManager!!.alRoomParticipants = ArrayList()
        sessionManager?.countLiveData?.value = 0
        openViduSession?.setIsActive(false)
        openViduSession?.setParticipants(ArrayList())
        openViduSession?.selectedIndex = 0
        // The session is stopped after its participants and selection are cleared, then both
        // references are dropped; the companion field is nulled for every listener.
        openViduSession?.stop()
        sessionManager = null
        openViduSession = null
    }

    override fun onCleared() {
        Log.e("MainViewModel", "OnCleared mainViewModel")
        // Disposing pending subscriptions stops late responses from writing into this ViewModel's
        // LiveData.
        compositeDisposable.clear()
        super.onCleared()
    }

    fun setupListeners() {
        eventLogger = { eventType, bundle -> logEvent(ValmeraApplication.context, eventType, bundle)}

        chatToggleListener = { status ->
            sessionManager?.isChatEnabled = status
            setIsSessionStarted(status)
        }

        // When status is true it grants the permission, and when false it withdraws it. The grant
        // path ends early, and both paths notify the participant with the opposite flag.
        participantListener = participantListener@{ status, connectionID, participantLimit, msgType ->
            if (status) {
                isMessagingLocked = true
                openViduSession?.notifyParticipant(connectionID, false, msgType)
                // Marks only the first participant with that connectionID as unmuted with
                // requestStatus 152.
                for (a in 0 until (sessionManager!!.alRoomParticipants.size)) {
                    if (sessionManager!!.alRoomParticipants[a].connectionID == connectionID) {
                        sessionManager!!.alRoomParticipants[a].isMuted = false
                        sessionManager!!.alRoomParticipants[a].requestStatus = 152
                        break
                    }
                }
                // Every type-93 message from that connection is flagged allowed. It is removed and
                // re-added at the same index, so list positions do not shift.
                for (b in 0 until openViduSession!!.getMessageList()!!.size) {
                    openViduSession?.getMessageList()?.get(b)?.also {
                        if (it.connectionID == connectionID && it.messageType == 93) {
                            it.isAllowed = true
                            openViduSession?.getMessageList()?.removeAt(b)
                            openViduSession?.getMessageList()?.add(b, it)
                            openViduSession?.unreadLiveData?.value = true
                        }
                    }
                }
                return@participantListener
            }

            // For msgType 96, only the first matching type-93 message that has not been allowed is
            // dropped. It is removed through both getMessageList and removeMessageAt, and the loop
            // breaks before indices shift.
            if (msgType == 96) {
                for (a in 0 until openViduSession!!.getMessageList()!!.size) {
                    val message = openViduSession?.getMessageList()?.get(a)!!
                    if (message.connectionID == connectionID && message.messageType == 93 && !message.isAllowed) {
                        openViduSession?.getMessageList()?.removeAt(a)
                        openViduSession?.removeMessageAt(a)
                        openViduSession?.unreadLiveData?.value = false
                        break
                    }
                }
            } else {
                isMessagingLocked = false
            }
            // On any withdrawal the participant is muted, its hand raise is cleared and its
            // requestStatus is set to 153, before event 182 fires and the participant is notified.
            for (a in 0 until sessionManager?.alRoomParticipants!!.size) {
                if (sessionManager!!.alRoomParticipants[a].connectionID == connectionID) {
                    sessionManager!!.alRoomParticipants[a].isMuted = true
                    sessionManager!!.alRoomParticipants[a].isHandRaiseRequested = false
                    sessionManager!!.alRoomParticipants[a].requestStatus = 153
                    break
                }
            }
            LiveSessionActivity.eventCallback?.invoke(182, "")
            openViduSession?.notifyParticipant(connectionID, true, msgType)
        }

        // Dispatches on requestCode; codes not listed are ignored. For some codes useCase carries
        // a number or a connectionID rather than text.
        requestListener = requestListener@{ ivIndex, requestCode, useCase, isChecked ->
            when (requestCode) {
                -3 ->
                    if (isChecked) {
                        LiveSessionActivity.eventCallback?.invoke(-3, useCase)
                    } else {
                        LiveSessionActivity.eventCallback?.invoke(
                            191,
                            getApplication<Application>().applicationContext.resources.getString(
                                R.string.tutor_facing_connectivity_issues))
                    }
                98 -> {
                    sessionManager?.isChatEnabled = isChecked
                    // Keeps the second space-separated token of the timestamp; a string without a
                    // space would throw IndexOutOfBoundsException.
                    val timeStamp = TimestampFormatter.getTimestampString().split(" ")[1]
                    val text: String
                    val statusText: String

                    if (!isChecked) {
                        text = getApplication<Application>().applicationContext.resources.getString(R.string.you_disabled_chat)
                        statusText = getApplication<Application>().applicationContext.resources.getString(R.string.chat_disabled)

                    } else {
                        text = getApplication<Application>().applicationContext.resources.getString(R.string.you_enabled_chat)
                        statusText = getApplication<Application>().applicationContext.resources.getString(R.string.chat_enabled)
                    }

                    // The chat notice is built only when connectionID is non-null, but the status
                    // message is sent either way.
                    val message = openViduSession?.connectionID?.let {
                        Messages(
                            userName,
                            text,
                            timeStamp,
                            98,
                            it,
                            isChecked
                        )
                    }

                    message?.let{ openViduSession?.postMessage(it) }
                    openViduSession?.sendStatusMessage(isChecked, 98, statusText)
                }
                103 -> this.streamSettings.isVideoPublishing = isChecked
                104 -> this.streamSettings.isAudioPublishing = isChecked
                102 -> {
                    // useCase must be numeric here, or toInt throws NumberFormatException.
                    participantRole = useCase.toInt()
                    isHandRaiseAllowed.value = isChecked
                }
                101 -> {
                    // Expects "93,<connectionID>". Any other first part falls through to the 91
                    // check, which parses the whole of useCase.
                    val parts = useCase.split(",")
                    if (parts[0].toInt() == 93) {
                        val connectionID = parts[1]
                        // Ends at the matching participant's position, or at the list size when none matches
                        var pos = 0
                        while (pos < this.sessionManager!!.alRoomParticipants.size) {
                            if (sessionManager!!.alRoomParticipants[pos].connectionID == connectionID) {
                                sessionManager!!.alRoomParticipants[pos].isHandRaiseRequested = isChecked
                                sessionManager!!.alRoomParticipants[pos].requestStatus = 153
                                break
                            }
                            pos++
                        }

                        // Example: with three participants and a match at index 1 this publishes
                        // 1. With no match it publishes 3, one past the last index.
                        sessionManager?.selectedParticipantLiveData?.value = pos

                        // Unchecking drops every type-93 message from that connection that is not
                        // yet allowed. The index-- makes the loop re-read the element that shifted
                        // into the removed slot.
                        if (!isChecked) {
                            var index = 0
                            while (index < openViduSession?.getMessageList()!!.size) {
                                openViduSession?.getMessageList()?.get(index)?.also {
                                    if (it.connectionID == connectionID && it.messageType == 93 && !it.isAllowed) {
                                        openViduSession?.getMessageList()?.removeAt(index)
                                        openViduSession?.removeMessageAt(index)
                                        openViduSession?.unreadLiveData?.value = false
                                        index--
                                    }
                                }
                                index++
                            }
                            // Throws if selectedParticipantIndex has never been set.
                            selectedParticipantIndex.value = selectedParticipantIndex.value!! - 1
                        } else {
                            selectedParticipantIndex.value = ivIndex
                            streamSettings.reset()
                        }
                    } else if (useCase.toInt() == 91) {
                        selectedParticipantIndex.value = ivIndex
                    }
                }
                115 -> isHandRaiseAllowed.value = isChecked
                114 -> {
                    LiveSessionActivity.eventCallback?.invoke(requestCode, ivIndex.toString())
                    sessionManager?.selectedParticipantLiveData?.value = 0
                    Log.e("Size of participantss: ", "${sessionManager?.alRoomParticipants?.size}")
                    // Looks only at the first type-93 message from the connectionID in useCase. It
                    // is removed if not yet allowed, and the listener returns after that first
                    // match either way.
                    for (a in 0 until openViduSession!!.getMessageList()!!.size) {
                        openViduSession?.getMessageList()?.get(a)?.also {
                            if (it.connectionID == useCase && it.messageType == 93) {
                                if (!it.isAllowed) {
                                    openViduSession?.getMessageList()?.removeAt(a)
                                    openViduSession?.removeMessageAt(a)
                                    openViduSession?.unreadLiveData?.value = false
                                }
                                return@requestListener
                            }
                        }
                    }
                }
                125 -> {
                    // Only a session started through startSession (isLive) is stopped here.
                    if (isLive) {
                        stopSession()
                        mediaController?.release()
                    }
                }
                108 -> {
                    isRecording = isChecked
                    LiveSessionActivity.eventCallback?.invoke(requestCode, isChecked.toString())
                }
                111 ->  LiveSessionActivity.eventCallback?.invoke(requestCode, "")
                106 -> {
                    isMicOn = isChecked
                    LiveSessionActivity.eventCallback?.invoke(requestCode, "")
                }
                181, 184 -> LiveSessionActivity.eventCallback?.invoke(requestCode, useCase)
            }
        }
    }

    fun markStartTime() {
        startTimeMillis = System.currentTimeMillis()
    }

    fun startTimer() {
        // Runs on the Timer's own thread, first at once and then every 1000 ms. It sends event 113
        // with the elapsed time, so eventCallback must handle calls off the main thread.
        sessionTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                LiveSessionActivity.eventCallback?.invoke(113, formatElapsedTime())
                if (isSessionEnded) {
                    sessionTimer.cancel()
                    sessionTimer.purge()
                }
            }
        }, 0, 1000)
    }

    fun formatElapsedTime(): String {
        // Example: 3,725,000 ms gives hours 1, minutes (125,000 / 60,000) = 2, seconds (5,000 /
        // 1,000) = 5, formatted as "01 : 02: 05".
        val curTimeInMs = System.currentTimeMillis() - startTimeMillis
        val hours = (curTimeInMs / (1000 * 60 * 60)).toInt()
        // Three or more hour digits (100 h and up) yields an empty string. This also happens when
        // markStartTime was never called, since elapsed time then counts from the epoch.
        if (hours.toString().length > 2) {
            return ""
        }
        val minutes = ((curTimeInMs - (hours * 1000 * 60 * 60)).toInt() / (1000 * 60))
        val seconds =
            ((curTimeInMs - (minutes * 1000 * 60) - (hours * 1000 * 60 * 60)).toInt() / 1000)
        // "00" pads single digits only; two-digit values are used as they are.
        val formatter: NumberFormat = DecimalFormat("00")
        var sec = seconds.toString()
        var min = minutes.toString()
        var hour = hours.toString()

        if (seconds.toString().length == 1) {
            sec = formatter.format(seconds)
        }

        if (minutes.toString().length == 1) {
            min = formatter.format(minutes)
        }

        if (hours.toString().length == 1) {
            hour = formatter.format(hours)
        }

        return "$hour : $min: $sec"
    }

    /**
     * Synchronized so that concurrent callers, such as request code 125 and a direct call, run the
     * shutdown steps one at a time.
     */
    @Synchronized
    fun stopSession() {
        // Set first so that a timer task already running also cancels itself.
        isSessionEnded = true
        sessionTimer.cancel()
        sessionTimer.purge()
        downloadTask?.interrupt()
        downloadTask = null
        mUploadTask?.interrupt()
        mUploadTask = null
        // Stops the session but keeps the references; resetSession clears them.
        openViduSession?.stop()
        mediaController?.release()
        LiveSessionActivity.eventCallback?.invoke(-4, "")
    }

    fun getRoomParticipants(): ArrayList<RoomParticipants> {
        // Throws when no session exists.
        return sessionManager?.alRoomParticipants!!
    }

    fun getMessages(): ArrayList<Messages> {
        return openViduSession!!.getMessages()
    }

    fun navigateToFragment(fragmentManager: FragmentManager, viewId: Int, position: Int, role: Int) {
        var newFragment: Fragment? = null
        // Position 11 is the question tab, 2 the media tab sized by streamSettings, 1 participants
        // and 0 chat. Any other position leaves newFragment null and the !! below throws.
        when (position) {
            11 -> newFragment = QuestionTabProvider.create(role)
            2 -> newFragment =
                MediaTabProvider.create(streamSettings.width, streamSettings.height)
            1 -> newFragment = ParticipantsTabProvider.create()
            0 ->{
                newFragment = ChatTabProvider.create()
                // Opening chat resets both selections to the first entry.
                openViduSession?.selectedIndex = 0
                selectedParticipantIndex.value = 0
            }
        }
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.anim_enter_from_right,
            R.anim.anim_exit_to_left,
            R.anim.anim_enter_from_left,
            R.anim.anim_exit_to_right
        )
        // The position string is the fragment's tag, and replace removes whatever fragment was in
        // viewId.
        transaction.replace(viewId, newFragment!!, position.toString())
        // Only the question tab goes on the back stack, so Back returns from it to the tab shown
        // before.
        if (position == 11) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    private fun setIsSessionStarted(status: Boolean){
        isSessionStarted.value = status
    }

    fun setName(sUserName: String) {
        userName = sUserName
    }

    fun setSessionId(sessionID: String) {
        this.sessionId = sessionID
    }

    fun processLocation(hmData: HashMap<String, String>) {
        // The raw map is published before geocoding, so observers see it even when the lookup
        // fails.
        locationData.value = hmData

        val geoCoder = Geocoder(getApplication<Application>().applicationContext, Locale.getDefault())
        var addressList: MutableList<Address>? = null
        try {
            // Keys are "lat" and "lon". A missing key throws NullPointerException and a
            // non-numeric value throws NumberFormatException; neither is caught here, and only
            // IOException is.
            val lat = hmData["lat"]!!.toDouble()
            val lng = hmData["lon"]!!.toDouble()
            // Asks for at most one address; this Geocoder call blocks the calling thread.
            addressList = geoCoder.getFromLocation(lat, lng, 1)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // With no address (the lookup failed or found none) the city stays null. Locality can be null.
        this.cityName = addressList?.firstOrNull()?.locality

        // Sends the city, possibly null, so startRequestSender must have run first.
        sendLocationData()


    }

    fun processUrlInfo(mHMURLInfo: HashMap<String, URLInfo>) {
        urlInfoMap.value = mHMURLInfo
        // Takes the first entry in the HashMap's unspecified order; an empty map makes next()
        // throw NoSuchElementException.
        val url = mHMURLInfo.entries.iterator().next().key
        this.sUrl = url

        val pathSegments = url.split("/").toTypedArray()
        val urlDownHost =
            url.replace(pathSegments[pathSegments.size - 1], "")

        // A userType of 1 runs the download test on the host path; any other value runs the upload
        // test against the full URL stored in sUrl.
        if (LiveSessionActivity.userType == 1) {
            startDownloadTask(urlDownHost)
        } else {
            startUploadTest()
        }
    }

    private fun startDownloadTask(url: String) {
        // Passes this ViewModel so the task can call onDownloadSpeedResult. Event 131 fires as
        // soon as it starts.
        downloadTask = DownloadTask(url, this, 1)
        this.downloadTask!!.start()
        LiveSessionActivity.eventCallback?.invoke(131, "")
    }

    fun onDownloadSpeedResult(downloadSpeed: String, packetCount: Int) {
        // Rounds the speed string, so "2.6" becomes 3; a non-numeric string throws
        // NumberFormatException.
        downloadSpeedValue = downloadSpeed.toDouble().roundToInt()
        downloadSpeedTotal += packetCount
        Log.e("downloadtest :", "$downloadSpeed,$downloadSpeedTotal")
        downloadTask?.interrupt()
        // Id 141 stores the rating in downloadQuality, which is set before the LiveData is
        // updated.
        updateSpeedQuality(141, downloadSpeedValue)
        // setValue must run on the main thread, so the task has to deliver this result there.
        downloadSpeedLiveData.value = downloadSpeedValue
        LiveSessionActivity.eventCallback?.invoke(133, "")
    }

    fun getIsLive(): Boolean {
        return isLive
    }

    fun getCreateSessionLiveData(): MutableLiveData<CreateOVLiveSessionResponseModel> {
        return createSessionLiveData
    }

    fun getExistingSessionLiveData(): MutableLiveData<GetExistingSessionResponseModel> {
        return existingSessionLiveData
    }

    fun getNewSessionLiveData(): MutableLiveData<CreateOVLiveSessionResponseModel> {
        return newSessionLiveData
    }

    fun getChatMessageLiveData(): MutableLiveData<String> {
        return chatMessageLiveData
    }

    fun getParticipantCountLiveData(): MutableLiveData<Int> {
        return participantCountLiveData
    }

    fun fetchExistingSession(liveSessionId: Int) {
        compositeDisposable.add(
            dataManager.getExistingSessionById(
                dataManager.getAuthToken(),
                liveSessionId
            )
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.uiThread())
                .subscribe({
                    existingSessionLiveData.value = it
                }, {
                    // Casts the failure to RetrofitException and publishes its message; a
                    // different Throwable type would throw ClassCastException.
                    errorLiveData.value = (it as RetrofitException).getErrorMessage()
                })
        )
    }

    /**
     * Posts an empty JSON body for the session; the response goes to newSessionLiveData.
     */
    private fun createOvLiveSession(liveSessionId: Int) {
        compositeDisposable.add(
            dataManager.postLiveSession(
                dataManager.getAuthToken(),
                liveSessionId,
                JsonObject()
            )
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.uiThread())
                .subscribe({
                    newSessionLiveData.value = it
                }, {
                    errorLiveData.value = (it as RetrofitException).getErrorMessage()
                })
        )
    }

    fun joinOrCreateSession(
        sourceId: Int,
        isNewSession: Boolean,
        isExistingSession: String?,
        liveSessionId: Int,
        sessionType: Int,
        title: String,
    ) {
        if (isNewSession) {
            // A new session is created only for a liveSessionId other than 0 and -1. Otherwise the
            // existing session for sourceId is fetched instead.
            if(liveSessionId != 0 && liveSessionId != -1){
                compositeDisposable.add(
                    dataManager.createSession(
                        dataManager.getAuthToken(),
                        buildCreateSessionRequest(
                            liveSessionId,
                            sessionType,
                            title,
                            isExistingSession
                        )
                    )
                        .subscribeOn(schedulerProvider.ioThread())
                        .observeOn(schedulerProvider.uiThread())
                        .subscribe({
                            createSessionLiveData.value = it
                        }, {
                            errorLiveData.value = (it as RetrofitException).getErrorMessage()
                        })
                )
            }
            else fetchExistingSession(sourceId)
        } else {
            compositeDisposable.add(
                dataManager.getExistingSession(
                    dataManager.getAuthToken(),
                    buildExistingSessionRequest(sourceId, isExistingSession)
                )
                    .subscribeOn(schedulerProvider.ioThread())
                    .observeOn(schedulerProvider.uiThread())
                    .subscribe({
                        // The existing session supplies the title and stream key, and the !!
                        // throws if the key is null. Only after that is the live session posted
                        // for sourceId.
                        sessionTitle = it.getExistingData().getTitle()
                        streamKey = it.getExistingData().getStreamKey()!!
                        createOvLiveSession(sourceId)
                    }, {
                        errorLiveData.value = (it as RetrofitException).getErrorMessage()
                    })
            )
        }
    }

    private fun buildExistingSessionRequest(sourceId: Int, isExistingSession: String?): JsonObject {
        val json = JsonObject()
        json.addProperty("liveSessionId", sourceId)
        // Any value starting with "1", such as "1" or "10", adds the flag as the number 1.
        if (!TextUtils.isEmpty(isExistingSession) && isExistingSession!!.startsWith("1")) {
            json.addProperty("isExistingSession", 1)
        }
        return json
    }

    private fun buildStreamKeyRequest(isExistingSession: String): JsonObject {
        val json = JsonObject()
        // Unlike the other builders, this one requires exactly "1" and stores it as a string under
        // "isExisting".
        if (!TextUtils.isEmpty(isExistingSession) && isExistingSession == "1") {
            json.addProperty("isExisting", isExistingSession)
        }
        json.addProperty("streamKey", streamKey)
        Log.i("Stream Key : ", streamKey)
        return json
    }

    private fun buildCreateSessionRequest(
        sourceId: Int,
        sessionType: Int,
        title: String,
        isExistingSession: String?
    ): JsonObject {
        val json = JsonObject()
        json.addProperty("type", sessionType)
        json.addProperty("entityId", sourceId)
        json.addProperty("title", title)
        // Fixed request values; the only inputs are type, entityId, title and the optional
        // isExistingSession flag.
        json.addProperty("expectedDuration", 7200)
        json.addProperty("expectedStudents", 1)
        json.addProperty("isSchedule", 0)
        json.addProperty("sendSms", 1)
        json.addProperty("isWeb", 1)
        json.addProperty("showVideoOnWeb", 1)
        if (!TextUtils.isEmpty(isExistingSession) && isExistingSession!!.startsWith("1")) {
            json.addProperty("isExistingSession", 1)
        }
        return json
    }

    fun updateSessionStatus(liveSessionId: Int, isExistingSession: String) {
        compositeDisposable.add(
            dataManager.postLiveSession(
                dataManager.getAuthToken(),
                liveSessionId,
                buildStreamKeyRequest(isExistingSession)
            )
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.uiThread())
                .subscribe({
                    // Only the response's status string is kept.
                    statusLiveData.value = it.getStatus()
                }, {
                    errorLiveData.value = (it as RetrofitException).getErrorMessage()
                })
        )
    }

    fun endLiveClass(classId: Int, duration: Int?) {
        compositeDisposable.add(
            dataManager.endLiveClass(
                dataManager.getAuthToken(),
                classId,
                duration
            )
                .subscribeOn(schedulerProvider.ioThread())
                .observeOn(schedulerProvider.uiThread())
                .subscribe({
                    endClassLiveData.value = it
                }, {
                    // A failure publishes null, so observers must treat null as an unsuccessful
                    // end.
                    endClassLiveData.value = null
                })
        )
    }

    fun getErrorLiveData(): MutableLiveData<String> {
        return errorLiveData
    }

    fun getEndClassLiveData(): MutableLiveData<EndLiveClassResponseModel> {
        return endClassLiveData
    }

    fun getStatusLiveData(): MutableLiveData<String> {
        return statusLiveData
    }

    private fun startUploadTest() {
        // sUrl is set by processUrlInfo, which must run first, or the !! throws.
        this.mUploadTask = UploadTask(this.sUrl!!, this)
        // The task is given a reference to itself through taskRef.
        this.mUploadTask!!.taskRef = mUploadTask
        this.mUploadTask!!.start()
        LiveSessionActivity.eventCallback?.invoke(132, "")
    }

    // id 141 stores the download quality, any other id the upload quality
    private fun updateSpeedQuality(id: Int, value: Int) {
        // Rounds a value up to the next bucket edge. Example: 5 maps to 8, rated "Good"; 2 maps to
        // "Poor"; anything above 8, such as 9, is "Excellent".
        val avgSpeed = when {
            value <= 2 -> 2
            value <= 3 -> 3
            value <= 8 -> 8
            else -> 15
        }

        val quality = when (avgSpeed) {
            2 -> "Poor"
            3 -> "Average"
            8 -> "Good"
            else -> "Excellent"
        }

        if (id == 141) {
            downloadQuality = quality
        } else {
            uploadQuality = quality
        }
    }

    fun notifyChatStatus(status: Boolean) {
        // Sends status type 108 with empty text.
        openViduSession?.sendStatusMessage(status, 108, "")
    }

    fun updateParticipantStatus(isJoined: Boolean) {
        // Throws if no OpenViduSession exists.
        openViduSession?.setParticipantStatus(openViduSession!!.connectionID, isJoined)
    }

    private fun sendLocationData() {
        // Code 122 carries the city, which may be null.
        this.requestSender!!.send(122, this, cityName)
    }

    fun startRequestSender() {
        requestSender = RequestSender()
        // Creates the sender and sends code 121 with an empty payload; sendLocationData depends on
        // this sender.
        requestSender!!.send(121, this, "")
    }

    fun onUploadSpeedResult(uploadSpeed: String) {
        // Id 142 stores the rating in uploadQuality, but the LiveData gets the raw speed string,
        // not the rounded value.
        updateSpeedQuality(142, uploadSpeed.toDouble().roundToInt())
        this.uploadSpeedLiveData.value = uploadSpeed
        this.mUploadTask!!.interrupt()
        LiveSessionActivity.eventCallback?.invoke(133, "")
    }

    fun logEvent(context: Context, eventType: String, bundle: Bundle){
        // Adds user_id and phone to the caller's bundle in place, so the caller sees them
        // afterwards.
        bundle.putString("user_id", dataManager.getUserId().toString())
        bundle.putString("phone", dataManager.getUserPhone().toString())
        FirebaseCrashlytics.getInstance().sendUnsentReports()
        bundle.keySet().forEach{
            // Every bundle entry, the added ones included, becomes a Crashlytics custom key
            // holding its string form.
            FirebaseCrashlytics.getInstance().setCustomKey(it, bundle.get(it).toString() )
        }
        FirebaseCrashlytics.getInstance().log("liveSessionActivity_${eventType}")
        // The same "liveSessionActivity_" plus eventType name is used for the Crashlytics log line
        // and the Analytics event.
        FirebaseAnalytics.getInstance(context).logEvent("liveSessionActivity_${eventType}", bundle)
    }
}
