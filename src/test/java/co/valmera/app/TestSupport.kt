package co.valmera.app

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import co.valmera.app.data.DataManager
import co.valmera.app.ui.openvidu.ui.session.viewmodel.LiveSessionViewModel
import co.valmera.app.utils.rx.SchedulerProvider
import io.reactivex.disposables.CompositeDisposable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Application get() = RuntimeEnvironment.getApplication()

/** The port of a server address in the settings, where its stand-in listens. */
fun port(address: Int) = Uri.parse(app.getString(address)).port

/** Saves the user as the app's sign-in does. */
fun signIn() {
    app.getSharedPreferences(DataManager.USER_PREFS, Context.MODE_PRIVATE).edit()
        .putInt("user_id", 7).putString("phone", "5550100").putString("auth_token", "token-7").commit()
}

fun newViewModel() = LiveSessionViewModel(app, DataManager(app), CompositeDisposable(), SchedulerProvider())

/** Runs the main looper until [done] holds; background threads hand their results to it. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** A private field of the view model, made readable and writable. */
fun viewModelField(name: String) = LiveSessionViewModel::class.java.getDeclaredField(name).apply { isAccessible = true }
