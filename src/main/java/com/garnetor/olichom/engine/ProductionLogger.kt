package com.garnetor.olichom.engine

import android.util.Log

/** Android log calls whose message is built only when called. */
object ProductionLogger {
    fun d(tag: String, message: () -> String) {
        // The message lambda runs on every call, with no log-level check.
        Log.d(tag, message())
    }

    fun w(tag: String, throwable: Throwable, message: () -> String) {
        // Passing throwable logs its stack trace.
        Log.w(tag, message(), throwable)
    }
}
