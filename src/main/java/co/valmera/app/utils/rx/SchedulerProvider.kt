package co.valmera.app.utils.rx

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SchedulerProvider {
    fun ioThread(): Scheduler = Schedulers.io()

    fun uiThread(): Scheduler = AndroidSchedulers.mainThread()
}
