package com.telveren.sketchbookduo

import android.app.Application

/** The app's Application class; it holds one app-wide MB3ConnectionManager, made on first use. */
class MB3App : Application() {
    override fun onCreate() {
        super.onCreate()
        // This must run before mb3Manager is first read, because app is lateinit and reading it
        // earlier throws.
        app = this
    }

    companion object {
        private lateinit var app: MB3App

        val mb3Manager: MB3ConnectionManager by lazy { MB3ConnectionManager(app) }
    }
}
