/*
 * Routes debug, info and error messages to one shared listener when set, otherwise to Android
 * Logcat, never to both.
 */
package net.almenex.renderer.logging

import android.util.Log

object MNetLogger {

    // When set, receives all log output instead of Logcat.
    var listener: MNetLogListener? = null

    fun d(tag: String, message: String) {
        // The return leaves d itself, not just the lambda, so Logcat is skipped.
        listener?.let {
            it.onLog("D", tag, message)
            return
        }
        Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        listener?.let {
            it.onLog("I", tag, message)
            return
        }
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        listener?.let {
            it.onLog("E", tag, message)
            return
        }
        Log.e(tag, message)
    }
}
