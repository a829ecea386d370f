/*
 * Converts between dp and pixels using the system display density, rounding to the nearest integer
 * (28 dp at density 2.75 gives 77 pixels), logs errors under one tag and shows short toasts.
 */
package kr.co.symeza.tl.util

import android.content.Context
import android.content.res.Resources
import android.util.Log
import android.widget.Toast
import kotlin.math.roundToInt

/** dp to pixels by the display density. */
val Int.dp: Int get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()

/** Pixels to dp by the display density. */
val Int.px: Int get() = (this / Resources.getSystem().displayMetrics.density).roundToInt()

fun e(message: String) {
    Log.e("TouchLock", message)
}

/**
 * Toast needs a thread with a Looper, normally the main thread.
 */
fun toast(message: String, context: Context) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
