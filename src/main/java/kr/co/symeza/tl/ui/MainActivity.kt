/*
 * Entry screen that makes sure the app may draw overlays and, on Android 13 and later, asks for
 * the notification permission, then starts LockService and closes. With overlay access already
 * granted, onCreate starts the service at once, and finishing inside onCreate skips onResume.
 * Otherwise the layout is shown and onResume drives the flow, reopening the dialog each time the
 * user returns from settings without granting access.
 */
package kr.co.symeza.tl.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kr.co.symeza.tl.R
import kr.co.symeza.tl.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private val binding by lazy { ActivityMainBinding.inflate(layoutInflater) }

    /**
     * Runs whatever the user chose, so the service starts even when notifications are denied.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        startServiceAndFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate to hide the system bars.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        super.onCreate(savedInstanceState)

        if (!Settings.canDrawOverlays(this)) {
            setContentView(binding.root)
        } else {
            startServiceAndFinish()
        }
    }

    private fun startServiceAndFinish() {
        startService(Intent(this@MainActivity, LockService::class.java))
        finish()
    }

    override fun onResume() {
        super.onResume()

        // The negative button and cancelling both close the activity without starting the service.
        if (!Settings.canDrawOverlays(this)) {
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.alert_title))
                .setPositiveButton(getString(R.string.alert_pos)) { _, _ -> startOverlayPermissionSetting() }
                .setNegativeButton(getString(R.string.alert_neg)) { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()

        } else if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startServiceAndFinish()

        } else {
            // Only Android 13 and later have a runtime notification permission to request; older
            // versions go straight on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                startServiceAndFinish()
            }
        }
    }

    private fun startOverlayPermissionSetting() {
        // Opens the system overlay-permission page for this package.
        startActivity(
            Intent(
                ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
        )
    }
}
