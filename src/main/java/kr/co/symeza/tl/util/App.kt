/*
 * Keeps the application object in a shared context at startup and registers the silent,
 * high-importance notification channel that lock notifications use.
 */
package kr.co.symeza.tl.util

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import kr.co.symeza.tl.R

/**
 * Holds the application context and creates the channel that LockerNotification posts to.
 */
class App : Application() {

    companion object {
        /**
         * Set in onCreate; reading it before the application is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: Context
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        val channel = NotificationChannel(
            "LOCK_TOUCH_STATUS_ID",
            getString(R.string.app_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply { setSound(null, null) }
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
    }
}
