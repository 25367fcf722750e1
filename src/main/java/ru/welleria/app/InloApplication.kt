package ru.welleria.app

import android.app.Application
import unnamed.NetworkClient

/** The app's process-wide state. */
class InloApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        NetworkClient.init(this)
    }
}
