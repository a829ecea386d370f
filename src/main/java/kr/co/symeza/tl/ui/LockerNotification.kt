/*
 * Moves LockService into and out of the foreground with an ongoing notification that unlocks when
 * tapped. showNotification builds a service PendingIntent carrying the ACTION_UNLOCK extra, so a
 * tap delivers that extra to LockService.onStartCommand, which calls lockOff. lockOff in turn
 * calls removeNotification, which drops both the notification and the foreground state.
 */
package kr.co.symeza.tl.ui

import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.app.Service.STOP_FOREGROUND_REMOVE
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
import android.os.Build
import androidx.core.app.NotificationCompat
import kr.co.symeza.tl.R
import kr.co.symeza.tl.util.App

object LockerNotification {

    private const val NOTIFY_ID = 1198

    fun removeNotification(service: LockService) {
        service.stopForeground(STOP_FOREGROUND_REMOVE)
    }

    fun showNotification(service: LockService) {
        val intent = Intent(
            service,
            LockService::class.java
        ).apply { putExtra(LockService.ACTION_UNLOCK, true) }

        // NOTIFY_ID doubles as the request code; FLAG_UPDATE_CURRENT keeps a single pending intent
        // and refreshes its extras on each lock.
        val pendingIntent =
            PendingIntent.getService(
                service,
                NOTIFY_ID,
                intent,
                FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE
            )

        val builder = NotificationCompat.Builder(service, "LOCK_TOUCH_STATUS_ID")
            .setSmallIcon(R.drawable.ic_unlock)
            .setOngoing(true)
            .setContentText(App.context.getString(R.string.noti_text))
            .setSound(null)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        val notification = builder.build()

        // Android 10 and later take a foreground service type; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(NOTIFY_ID, notification, FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            service.startForeground(NOTIFY_ID, notification)
        }
    }
}
