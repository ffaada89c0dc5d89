// Stand-in for Capacitor's Android runtime (@capacitor/android): only what this app calls.
package com.getcapacitor

import android.content.Context

/** A native plugin; the bridge hands it [context] and then calls [load]. */
abstract class Plugin {
    lateinit var context: Context

    /** Each event sent to the web layer, in order; there is no web layer here to receive it. */
    val events = mutableListOf<Pair<String, JSObject>>()

    open fun load() {}

    protected fun notifyListeners(eventName: String, data: JSObject) {
        events.add(eventName to data)
    }
}
