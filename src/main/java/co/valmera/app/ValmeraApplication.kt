package co.valmera.app

import android.app.Application
import android.content.Context

class ValmeraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        context = this
    }

    companion object {
        lateinit var context: Context
    }
}
