package com.dradenia.agent

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray

/**
 * Hands the call cards of [PhoneStateReceiver] to the web layer: each one as a "newCall" event
 * while the app runs, and all that wait in the outbox through [drainQueue].
 */
@CapacitorPlugin(name = "CallDetection")
class CallDetectionPlugin : Plugin() {

    companion object {
        // Null until the bridge loads the plugin; until then cards only wait in the outbox.
        private var instance: CallDetectionPlugin? = null

        fun onNewCall(card: JSObject) {
            instance?.notifyListeners("newCall", card)
        }
    }

    override fun load() {
        instance = this
    }

    @PluginMethod
    fun drainQueue(call: PluginCall) {
        val prefs = context.getSharedPreferences(PhoneStateReceiver.PREFS, Context.MODE_PRIVATE)
        val calls = JSONArray(prefs.getString(PhoneStateReceiver.KEY_QUEUE, "[]"))
        // The queue is emptied as it is read, so each card is handed over once.
        prefs.edit().remove(PhoneStateReceiver.KEY_QUEUE).apply()
        call.resolve(JSObject().apply { put("calls", calls) })
    }
}
