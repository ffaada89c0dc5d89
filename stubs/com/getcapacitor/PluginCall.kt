// Stand-in for Capacitor's Android runtime (@capacitor/android): only what this app calls.
package com.getcapacitor

/** One call from the web layer; [result] keeps what it was resolved with. */
class PluginCall {
    var result: JSObject? = null

    fun resolve(data: JSObject) {
        result = data
    }
}
