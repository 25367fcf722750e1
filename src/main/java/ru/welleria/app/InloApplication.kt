package ru.welleria.app

import android.app.Application

/** The app's process-wide state. */
class InloApplication : Application()
