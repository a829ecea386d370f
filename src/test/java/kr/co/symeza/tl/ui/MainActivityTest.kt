/*
 * Checks how MainActivity starts up under Robolectric. Without overlay permission it shows its
 * layout and a dialog that leads to the overlay settings screen, and refusing closes the app. Once
 * overlay permission exists, it asks for notification permission if needed, then starts
 * LockService and finishes whatever the answer. Each test reads the application's recorded service
 * starts to tell whether LockService was launched.
 */
package kr.co.symeza.tl.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * nextStartedService removes the oldest recorded start, so each call consumes one; the
     * null-safe calls make "nothing started" return false.
     */
    private fun startedLockService() =
        shadowOf(app).nextStartedService?.component?.className == LockService::class.java.name

    /**
     * setup() runs create, start, resume and visible, so the dialog is already showing on return.
     */
    private fun startWithoutOverlay(): ActivityController<MainActivity> {
        ShadowSettings.setCanDrawOverlays(false)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idling the main looper runs the click handling posted by the dialog, such as finish or
     * launching settings, before the assertions.
     */
    private fun answer(action: (AlertDialog) -> Unit) {
        action(dialog())
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun withoutOverlayPermissionShowsLayoutAndDialog() {
        val activity = startWithoutOverlay().get()
        assertEquals(1, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        assertTrue(dialog().isShowing)

        answer { it.getButton(BUTTON_POSITIVE).performClick() }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:kr.co.symeza.tl", settings.dataString)
        assertFalse(activity.isFinishing)
        assertFalse(startedLockService())
    }

    @Test
    fun negativeOrCancelClosesTheApp() {
        val negative = startWithoutOverlay().get()
        answer { it.getButton(BUTTON_NEGATIVE).performClick() }
        assertTrue(negative.isFinishing)

        val cancelled = startWithoutOverlay().get()
        answer { it.cancel() }
        assertTrue(cancelled.isFinishing)
        assertFalse(startedLockService())
    }

    @Test
    fun withOverlayPermissionStartsServiceWithNoScreen() {
        ShadowSettings.setCanDrawOverlays(true)
        // Only create() runs, so the service start and finish must already happen in onCreate,
        // with no dialog.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(startedLockService())
        assertTrue(activity.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun backFromSettingsWithNotificationPermissionStartsService() {
        val controller = startWithoutOverlay()
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Pausing and resuming mimics coming back from the settings screen, and the permissions
        // are expected to be checked again on resume.
        controller.pause().resume()
        assertTrue(startedLockService())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun backFromSettingsAsksForNotificationsAndStartsServiceOnAnyAnswer() {
        val controller = startWithoutOverlay()
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertFalse(startedLockService())

        // Calling the result callback directly with a denial shows that the service still starts.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED)
        )
        assertTrue(startedLockService())
        assertTrue(activity.isFinishing)
    }
}
