/*
 * Keeps a floating overlay on screen in one of two states, driven by touch handling. In the open
 * state a small draggable icon sits over other apps, with a full-screen remove target that appears
 * only while the icon is dragged. A tap on the icon locks; dropping it on the target, or a still
 * long press, stops the service. In the locked state a full-screen overlay swallows every touch
 * until three releases fall within the interval, or the notification sends ACTION_UNLOCK. Each
 * switch calls clearWindow first, which removes all views and nulls the shared window fields, so
 * each create method fetches the window manager again.
 */
package kr.co.symeza.tl.ui

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
import android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import androidx.cardview.widget.CardView
import java.util.Date
import java.util.LinkedList
import kotlin.math.hypot
import kotlin.math.roundToInt
import kr.co.symeza.tl.R
import kr.co.symeza.tl.databinding.LayoutLockBinding
import kr.co.symeza.tl.databinding.LayoutOpenBinding
import kr.co.symeza.tl.databinding.LayoutRemoveBinding
import kr.co.symeza.tl.util.dp
import kr.co.symeza.tl.util.e
import kr.co.symeza.tl.util.px
import kr.co.symeza.tl.util.toast

class LockService : Service() {

    companion object {

        /**
         * Intent extra key; when it is true, onStartCommand unlocks. LockerNotification puts it on
         * the notification's tap intent.
         */
        const val ACTION_UNLOCK = "ACTION_UNLOCK"

        /**
         * Three releases that all fall within INTERVAL_MS_FOR_DISABLE of the latest one unlock the
         * locked overlay.
         */
        private const val TOUCH_COUNT_FOR_DISABLE: Int = 3
        private const val INTERVAL_MS_FOR_DISABLE: Long = 500
        /**
         * A press that stays inside TOUCH_UP_BOUNDARY for longer than this many milliseconds stops
         * the service; this is only checked when a move event arrives.
         */
        private const val LONG_TOUCH_DELAY = 800L

        /**
         * Finger travel in raw pixels from the down point, below which a gesture still counts as a
         * tap or long press rather than a drag.
         */
        private const val TOUCH_UP_BOUNDARY = 20

        /**
         * New icon position is the position at touch down plus the finger's offset; e.g. initX
         * 100, down at rawX 300, now at 350 gives 150.
         */
        private fun LockService.calcX(motionEvent: MotionEvent) =
            initX + (motionEvent.rawX - initTouchX).roundToInt()

        private fun LockService.calcY(motionEvent: MotionEvent) =
            initY + (motionEvent.rawY - initTouchY).roundToInt()

        /**
         * Straight-line distance of the finger from where the gesture started.
         */
        private fun MotionEvent.distance(lockService: LockService) =
            hypot(
                (rawX - lockService.initTouchX).toDouble(),
                (rawY - lockService.initTouchY).toDouble()
            )
    }

    private val vibrator by lazy { getSystemService(VIBRATOR_SERVICE) as Vibrator }
    /**
     * Times of the last three releases on the lock overlay, oldest first; seeded with zeros so the
     * unlock check fails until three real release times are recorded.
     */
    private val queue = LinkedList<Long>().apply { repeat(TOUCH_COUNT_FOR_DISABLE) { add(0) } }

    /**
     * Icon position and raw finger position captured at ACTION_DOWN; calcX, calcY and distance all
     * measure from them.
     */
    private var initX = 0
    private var initY = 0
    private var initTouchX = 0f
    private var initTouchY = 0f
    private var initTime = 0L

    /**
     * Set once a drag has left TOUCH_UP_BOUNDARY, so returning near the start point can no longer
     * count as a tap or long press.
     */
    private var isOutTouchUpBoundary: Boolean = false

    /**
     * Icon position saved by the tap that locks and restored by createOpenLayout after unlocking;
     * null until the first lock.
     */
    private var reopenX: Int? = null
    private var reopenY: Int? = null

    /**
     * Layout of whichever window is current: the icon's in the open state, the full-screen one
     * while locked.
     */
    private var params: WindowManager.LayoutParams? = null

    private var openLayout: View? = null
    private var removeLayout: View? = null
    private var lockLayout: View? = null

    private var removeCardView: CardView? = null

    private var windowManager: WindowManager? = null

    /**
     * Card color while the finger is over the remove target, and the color used otherwise.
     */
    private val enableRemoveColor by lazy { Color.parseColor("#B3FF5050") }
    private val disableRemoveColor by lazy { Color.parseColor("#99FF0000") }

    private val iconHalfSize by lazy { 28.dp }
    private val boundaryMargin by lazy { 30.px }

    /**
     * Wall-clock milliseconds, used for the long-press and triple-release timing.
     */
    private val currentTime: Long get() = Date().time

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Starts without the extra do nothing here; the open icon is already shown from onCreate.
        if (intent?.getBooleanExtra(ACTION_UNLOCK, false) == true) {
            lockOff()
        }
        // START_STICKY asks the system to recreate the service if it is killed; onCreate then
        // shows the open icon again.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        e("LockService onCreate")
        createOpenLayout()
    }

    private fun createOpenLayout() {
        openLayout = LayoutOpenBinding.inflate(LayoutInflater.from(this@LockService)).root
        // Wrap-content and non-focusable, so key input and touches outside the icon still reach
        // the app below.
        params = WindowManager.LayoutParams(
            WRAP_CONTENT, WRAP_CONTENT,
            TYPE_APPLICATION_OVERLAY,
            FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Returns true for handled events; returning true on ACTION_DOWN is what keeps the
        // following move and up events coming.
        openLayout?.rootView?.setOnTouchListener { _, motionEvent ->
            val p = params ?: return@setOnTouchListener false
            when (motionEvent.action) {

                MotionEvent.ACTION_DOWN -> {
                    initX = p.x
                    initY = p.y
                    initTouchX = motionEvent.rawX
                    initTouchY = motionEvent.rawY
                    initTime = currentTime

                    isOutTouchUpBoundary = false
                }

                MotionEvent.ACTION_UP -> {
                    // The target is hidden whatever the outcome of the release.
                    removeLayout?.visibility = INVISIBLE
                    if (motionEvent.isInRemove()) {
                        turnOff()
                    } else {
                        // A tap: the finger never left the boundary. The current icon position is
                        // kept so unlocking puts the icon back there.
                        if (motionEvent.distance(this) < TOUCH_UP_BOUNDARY && !isOutTouchUpBoundary) {
                            reopenX = params?.x
                            reopenY = params?.y
                            lockOn()
                        }
                    }
                }

                MotionEvent.ACTION_MOVE -> {
                    // Recolors on every move so the user sees whether releasing here would stop
                    // the service.
                    if (motionEvent.isInRemove()) {
                        removeCardView?.setCardBackgroundColor(enableRemoveColor)
                    } else {
                        removeCardView?.setCardBackgroundColor(disableRemoveColor)
                    }

                    // Beyond the boundary the gesture becomes a drag: the target appears and the
                    // icon follows the finger.
                    if (motionEvent.distance(this) > TOUCH_UP_BOUNDARY) {
                        removeLayout?.visibility = VISIBLE
                        isOutTouchUpBoundary = true
                        params?.x = calcX(motionEvent)
                        params?.y = calcY(motionEvent)
                        windowManager?.updateViewLayout(openLayout, params)

                    } else if (motionEvent.distance(this) < TOUCH_UP_BOUNDARY
                        && !isOutTouchUpBoundary && currentTime - initTime > LONG_TOUCH_DELAY
                    ) {
                        // Still inside the boundary, never dragged and held past LONG_TOUCH_DELAY:
                        // treated as a long press that stops the service.
                        turnOff()
                    } else {
                        // Small moves before the delay are left unhandled.
                        return@setOnTouchListener false
                    }
                }

                else -> return@setOnTouchListener false
            }
            true
        }

        // Restore the position the open icon had before locking
        val x = reopenX
        val y = reopenY
        if (x != null && y != null) {
            params?.x = x
            params?.y = y
        }

        removeLayout = LayoutRemoveBinding.inflate(LayoutInflater.from(this@LockService)).root

        // Covers the whole screen; it is added hidden and shown only while the icon is dragged.
        val paramsForRemove: WindowManager.LayoutParams = WindowManager.LayoutParams(
            MATCH_PARENT, MATCH_PARENT,
            TYPE_APPLICATION_OVERLAY,
            FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Fetched again on each creation because clearWindow nulls it.
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager?.addView(openLayout, params)
        windowManager?.addView(removeLayout, paramsForRemove)

        removeLayout?.visibility = INVISIBLE
    }

    /**
     * Hit test for dropping the icon on the remove card. The card is looked up once and cached
     * until clearWindow. x is shifted left by iconHalfSize, and the box is widened by
     * boundaryMargin on each side, by half of it above and by twice it below.
     */
    private fun MotionEvent.isInRemove(): Boolean {
        removeLayout ?: return false
        removeCardView ?: run { removeCardView = removeLayout?.findViewById(R.id.cardView) }

        return removeCardView?.let { cardView ->
            val x = rawX.toInt() - iconHalfSize
            val y = rawY.toInt()
            cardView.left - boundaryMargin < x && x < cardView.right + boundaryMargin &&
                    cardView.top - boundaryMargin / 2 < y && y < cardView.bottom + boundaryMargin * 2
        } ?: false
    }

    /**
     * Ends the service: removes the overlays, calls stopSelf, then plays a two-pulse vibration.
     */
    private fun turnOff() {
        toast(getString(R.string.turn_off_toast), this)
        clearWindow()
        stopSelf()
        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 100, 400, 100), -1))
    }

    /**
     * Swaps the icon for the full-screen lock overlay and moves the service to the foreground with
     * the unlock notification.
     */
    private fun lockOn() {
        toast(getString(R.string.lock_on_toast), this)
        clearWindow()
        createLockLayout()
        LockerNotification.showNotification(this)
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Reverse of lockOn; createOpenLayout restores the icon position saved at locking.
     */
    private fun lockOff() {
        toast(getString(R.string.lock_off_toast), this)
        clearWindow()
        createOpenLayout()
        LockerNotification.removeNotification(this)
        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    /**
     * Removes whichever views are attached and resets every window field, so a second call finds
     * nothing left to remove.
     */
    private fun clearWindow() {
        openLayout?.apply { windowManager?.removeView(this) }
        removeLayout?.apply { windowManager?.removeView(this) }
        lockLayout?.apply { windowManager?.removeView(this) }

        openLayout = null
        removeCardView = null
        removeLayout = null
        lockLayout = null
        params = null
        windowManager = null
    }

    private fun createLockLayout() {
        lockLayout = LayoutLockBinding.inflate(LayoutInflater.from(this)).root

        // Full-screen, so almost every touch lands on this window, where the listener consumes it.
        params = WindowManager.LayoutParams(
            MATCH_PARENT, MATCH_PARENT,
            TYPE_APPLICATION_OVERLAY,
            FLAG_WATCH_OUTSIDE_TOUCH or FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )

        lockLayout?.rootView?.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // Keeps only the last three release times. Releases at 1000, 1200 and 1400 ms give
                // a cut-off of 900 at the last one; all three are later, so it unlocks. With 1000,
                // 1200 and 1600 the cut-off is 1100, so the first fails.
                queue.add(currentTime)
                if (queue.size > TOUCH_COUNT_FOR_DISABLE) queue.poll()

                if (queue.all { it > currentTime - INTERVAL_MS_FOR_DISABLE }) lockOff()
            }

            // Every touch is consumed, so nothing under the overlay reacts.
            true
        }

        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        windowManager?.addView(lockLayout, params)
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        e("LockService onDestroy")
        // Removes any overlays still attached when the service is destroyed.
        clearWindow()
    }
}
