package co.valmera.app.ui.openvidu.ui.session.activities

import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.thor.zgoxm.R
import co.valmera.app.data.DataManager
import co.valmera.app.data.model.openvidu.createSessionRM.CreateOVLiveSessionResponseModel
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable

/**
 * The live-class screen. Extras: sourceId, isNewSession, isExistingSession, liveSessionId,
 * sessionType, title, userType (1: a student), userName.
 */
class LiveSessionActivity : FragmentActivity() {
    private lateinit var viewModel: LiveSessionViewModel
    private lateinit var tvTime: TextView
    private lateinit var tvStatus: TextView
    private var liveSessionId = 0
    private var startedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_session)
        tvTime = requireViewById(R.id.tvTime)
        tvStatus = requireViewById(R.id.tvStatus)
        userType = intent.getIntExtra("userType", 0)
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = LiveSessionViewModel(
                application, DataManager(application), CompositeDisposable(), SchedulerProvider()
            ) as T
        })[LiveSessionViewModel::class.java]
        eventCallback = { code, text -> runOnUiThread { onEvent(code, text) } }
        viewModel.setupListeners()
        viewModel.initMediaController()
        viewModel.setName(intent.getStringExtra("userName") ?: "")

        val startLive = Observer<CreateOVLiveSessionResponseModel> { startLive(it.getData()) }
        viewModel.getCreateSessionLiveData().observe(this, startLive)
        viewModel.getNewSessionLiveData().observe(this, startLive)
        viewModel.getExistingSessionLiveData().observe(this) { tvStatus.text = it.getExistingData().getTitle() }
        viewModel.getErrorLiveData().observe(this) { tvStatus.text = it }
        viewModel.getStatusLiveData().observe(this) { tvStatus.text = it }

        viewModel.joinOrCreateSession(
            intent.getIntExtra("sourceId", 0),
            intent.getBooleanExtra("isNewSession", false),
            intent.getStringExtra("isExistingSession"),
            intent.getIntExtra("liveSessionId", 0),
            intent.getIntExtra("sessionType", 0),
            intent.getStringExtra("title") ?: ""
        )
        viewModel.startRequestSender()
    }

    private fun startLive(session: CreateOVLiveSessionResponseModel.Data) {
        liveSessionId = session.getLiveSessionId()
        viewModel.streamKey = session.getStreamKey()
        viewModel.setSessionId(session.getSessionId())
        viewModel.startSession()
        viewModel.updateSessionStatus(liveSessionId, intent.getStringExtra("isExistingSession") ?: "")
        startedAt = System.currentTimeMillis()
        viewModel.markStartTime()
        viewModel.startTimer()
        viewModel.navigateToFragment(supportFragmentManager, R.id.container, 0, userType)
    }

    private fun onEvent(code: Int, text: String) {
        when (code) {
            113 -> tvTime.text = text
            -4 -> finish()
            131 -> tvStatus.text = "Testing download speed"
            132 -> tvStatus.text = "Testing upload speed"
            133 -> tvStatus.text = "Connection: ${viewModel.downloadQuality}${viewModel.uploadQuality}"
            else -> tvStatus.text = text.ifEmpty { "$code" }
        }
    }

    override fun onDestroy() {
        if (isFinishing && liveSessionId != 0) {
            viewModel.endLiveClass(liveSessionId, ((System.currentTimeMillis() - startedAt) / 1000).toInt())
            viewModel.stopSession()
        }
        super.onDestroy()
    }

    companion object {
        var eventCallback: ((Int, String) -> Unit)? = null
        var userType = 0
    }
}
