/*
 * Drives LockService under Robolectric with simulated touches on its overlay windows, then checks
 * the window list, toasts, vibrations, foreground state and self-stop after each gesture. Each
 * test starts from a freshly created service, which the tests expect to have added two windows:
 * the floating button first and the remove target second. The helpers read the shadow window
 * manager's view list on every access, so index 0 is the full-screen lock layer while locked.
 * Timing rules are exercised with real Thread.sleep calls rather than a fake clock.
 */
package kr.co.symeza.tl.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View
import android.view.WindowManager
import androidx.cardview.widget.CardView
import kr.co.symeza.tl.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class LockServiceTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own created service.
     */
    private val controller = Robolectric.buildService(LockService::class.java).create()
    private val service = controller.get()
    /**
     * A getter, so every access reflects windows added or removed since the last one.
     */
    private val windows
        get() = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
    /** The floating button, or the lock layer while locked. */
    private val button get() = windows[0]
    /**
     * Only valid while unlocked; when locked the list holds one window and this index fails.
     */
    private val remove get() = windows[1]
    private val card get() = remove.findViewById<CardView>(R.id.cardView)!!
    private val vibrator =
        Shadow.extract<ShadowVibrator>(service.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

    /**
     * x and y become the event coordinates for the drag and hit-test checks; the return value is
     * whether the view consumed the event.
     */
    private fun touch(view: View, action: Int, x: Float = 0f, y: Float = 0f) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tap(view: View) {
        touch(view, ACTION_DOWN)
        touch(view, ACTION_UP)
    }

    /**
     * Goes down at the origin, then moves and releases at (x, y); the button window is expected to
     * end there, so drag(70f, 90f) leaves it at 70 to 90.
     */
    private fun drag(x: Float, y: Float) {
        touch(button, ACTION_DOWN)
        touch(button, ACTION_MOVE, x, y)
        touch(button, ACTION_UP, x, y)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun position(view: View) = (view.layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

    /**
     * Turning off must show its toast, remove every window, call stopSelf and play exactly this
     * vibration pattern array.
     */
    private fun assertTurnedOff() {
        assertEquals(service.getString(R.string.turn_off_toast), toast())
        assertTrue(windows.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertArrayEquals(longArrayOf(0, 100, 400, 100), vibrator.pattern)
    }

    private fun assertLocked() {
        assertEquals(1, windows.size)
        val params = button.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height)
    }

    /**
     * The tap locks, and resetting the vibrator shadow leaves later checks seeing only the
     * vibration from unlocking.
     */
    private fun lock(): View {
        tap(button)
        ShadowVibrator.reset()
        return button
    }

    @Test
    fun startAddsButtonAndHiddenRemoveTarget() {
        assertEquals(2, windows.size)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(View.INVISIBLE, remove.visibility)
    }

    /** The hit test subtracts the button's half size, 28 dp, from the finger's x. */
    private val overX get() = card.left + card.width / 2f + 28
    /**
     * The vertical centre needs no offset, so with overX the finger lands on the card's centre.
     */
    private val overY get() = card.top + card.height / 2f

    @Test
    fun dragShowsRemoveTargetAndDropOnItTurnsOff() {
        // A move to (50, 50) shows the target in one colour and moves the button window there.
        // Moving over the card changes the colour, and releasing there turns everything off.
        touch(button, ACTION_DOWN)
        touch(button, ACTION_MOVE, 50f, 50f)
        assertEquals(View.VISIBLE, remove.visibility)
        assertEquals(0x99FF0000.toInt(), card.cardBackgroundColor.defaultColor)
        assertEquals(50 to 50, position(button))
        touch(button, ACTION_MOVE, overX, overY)
        assertEquals(0xB3FF5050.toInt(), card.cardBackgroundColor.defaultColor)
        touch(button, ACTION_UP, overX, overY)
        assertTurnedOff()
    }

    @Test
    fun dropElsewhereOnlyMovesButtonAndDragBackDoesNotLock() {
        // Releasing 100 px left of the target centre only moves the button and hides the target
        // again.
        drag(overX - 100, overY)
        assertEquals(2, windows.size)
        assertEquals(View.INVISIBLE, remove.visibility)
        assertEquals((overX - 100).toInt() to overY.toInt(), position(button))
        assertFalse(shadowOf(service).isStoppedBySelf)

        // Down and up happen at the same point but with a move in between, so the release must not
        // count as a tap and no lock occurs.
        touch(button, ACTION_DOWN, overX, 100f)
        touch(button, ACTION_MOVE, overX, 200f)
        touch(button, ACTION_UP, overX, 100f)
        assertEquals(2, windows.size)
    }

    @Test
    fun longPressTurnsOffOnlyAfter800Ms() {
        // A 5 px move keeps the press alive. After 850 ms, past 800 ms, the next move event is
        // expected to turn the service off.
        touch(button, ACTION_DOWN)
        touch(button, ACTION_MOVE, 5f, 5f)
        assertEquals(2, windows.size)
        Thread.sleep(850)
        touch(button, ACTION_MOVE, 5f, 5f)
        assertTurnedOff()
    }

    @Test
    fun tapLocksWithLayerNotificationAndVibration() {
        // The lock layer must consume touches, the foreground notification's channel must be
        // registered, and a 50 ms vibration marks the lock.
        tap(button)
        assertEquals(service.getString(R.string.lock_on_toast), toast())
        assertLocked()
        assertTrue(touch(button, ACTION_DOWN))
        val notification = shadowOf(service).lastForegroundNotification
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals(50L, vibrator.milliseconds)
    }

    @Test
    fun threeQuickTapsUnlockAndPutButtonBack() {
        // Dragging first to (70, 90) checks that unlocking puts the button back where it was. Two
        // taps leave it locked; the third quick tap unlocks, stops the foreground state and
        // vibrates for 50 ms.
        drag(70f, 90f)
        val lockLayer = lock()
        tap(lockLayer)
        tap(lockLayer)
        assertLocked()
        tap(lockLayer)
        assertEquals(service.getString(R.string.lock_off_toast), toast())
        assertEquals(2, windows.size)
        assertEquals(70 to 90, position(button))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(50L, vibrator.milliseconds)
    }

    @Test
    fun slowTapsDoNotUnlock() {
        // The 600 ms pause breaks the count, so taps two and three stay locked and the fourth
        // completes three quick taps.
        val lockLayer = lock()
        tap(lockLayer)
        Thread.sleep(600)
        tap(lockLayer)
        tap(lockLayer)
        assertLocked()
        tap(lockLayer)
        assertEquals(2, windows.size)
    }

    @Test
    fun notificationTapUnlocks() {
        // Under Robolectric, sending the PendingIntent only records a service start, so the test
        // replays that intent through onStartCommand itself.
        lock()
        shadowOf(service).lastForegroundNotification.contentIntent.send()
        controller.withIntent(shadowOf(service).nextStartedService).startCommand(0, 1)
        assertEquals(service.getString(R.string.lock_off_toast), toast())
        assertEquals(2, windows.size)
    }

    @Test
    fun destroyRemovesEveryWindow() {
        controller.destroy()
        assertTrue(windows.isEmpty())
    }
}
