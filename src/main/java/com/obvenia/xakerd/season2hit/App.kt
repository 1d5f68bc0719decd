package com.obvenia.xakerd.season2hit

import android.app.Application

/**
 * The application: it builds the app-open ad manager, which follows every activity from here on.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppOpenManager(this)
    }
}
