/*
 * Turns phone-state and outgoing-call broadcasts into one record per finished call. Call progress
 * is kept in a private SharedPreferences file rather than in fields: the number, direction,
 * connected flag, start and off-hook times, and the last mapped state. Each state change updates
 * those keys. A return to idle builds a card, appends it to the JSON array under the queue key,
 * passes it to the plugin, and then clears the per-call keys.
 */
package com.dradenia.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import com.getcapacitor.JSObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/**
 * Tracks the call FSM across PHONE_STATE / NEW_OUTGOING_CALL broadcasts and, once a call
 * ends and a phone number is known, writes a card into the SharedPreferences
 * outbox and notifies the plugin via [CallDetectionPlugin.onNewCall].
 *
 * State FSM:  IDLE -> RINGING (incoming) -> OFFHOOK (connected) -> IDLE (ended)
 *             IDLE -> OFFHOOK (outgoing) -> IDLE (ended)
 */
class PhoneStateReceiver : BroadcastReceiver() {

    companion object {
        const val PREFS = "call_detection"
        const val KEY_QUEUE = "queue"

        private const val KEY_LAST_STATE = "last_state"
        private const val KEY_NUMBER = "number"
        private const val KEY_INCOMING = "incoming"
        private const val KEY_STARTED = "started"
        private const val KEY_OFFHOOK = "offhook"
        private const val KEY_CONNECTED = "connected"

        private const val IDLE = 0
        private const val RINGING = 1
        private const val OFFHOOK = 2
    }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        when (intent.action) {
            Intent.ACTION_NEW_OUTGOING_CALL -> {
                val number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
                if (!number.isNullOrBlank()) {
                    // The outgoing number is stored before the off-hook state arrives. It is
                    // removed again by reset when the call ends.
                    prefs.edit().putString(KEY_NUMBER, number).apply()
                }
            }

            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
                val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                // Blank incoming numbers are skipped so they don't overwrite a stored number. The
                // number is saved even when the state below turns out to be a repeat.
                if (!incomingNumber.isNullOrBlank()) {
                    prefs.edit().putString(KEY_NUMBER, incomingNumber).apply()
                }

                // Any state other than ringing or off-hook counts as idle.
                val mapped = when (state) {
                    TelephonyManager.EXTRA_STATE_RINGING -> RINGING
                    TelephonyManager.EXTRA_STATE_OFFHOOK -> OFFHOOK
                    else -> IDLE
                }

                val last = prefs.getInt(KEY_LAST_STATE, IDLE)
                // Repeated broadcasts for an unchanged state stop here, so flags and times are set
                // once per transition.
                if (mapped == last) return

                val now = System.currentTimeMillis()
                when (mapped) {
                    RINGING -> {
                        prefs.edit()
                            .putBoolean(KEY_INCOMING, true)
                            .putBoolean(KEY_CONNECTED, false)
                            .putLong(KEY_STARTED, now)
                            .apply()
                    }
                    OFFHOOK -> {
                        val edit = prefs.edit()
                            .putBoolean(KEY_CONNECTED, true)
                            .putLong(KEY_OFFHOOK, now)
                        // No ringing before: the call starts at off-hook.
                        if (prefs.getLong(KEY_STARTED, 0L) == 0L) {
                            edit.putLong(KEY_STARTED, now)
                        }
                        edit.apply()
                    }
                    IDLE -> {
                        if (last != IDLE) emitEnded(context, prefs, now)
                        // Reset runs after emitEnded has read the keys, clearing them for the next
                        // call.
                        reset(prefs)
                    }
                }

                // Reset leaves the last-state key alone, so it is written here for every branch.
                prefs.edit().putInt(KEY_LAST_STATE, mapped).apply()
            }
        }
    }

    private fun emitEnded(context: Context, prefs: SharedPreferences, now: Long) {
        val phoneNumber = prefs.getString(KEY_NUMBER, null)
        // With no known number, no card is produced. The caller still resets the call keys.
        if (phoneNumber.isNullOrBlank()) {
            return
        }

        val wasConnected = prefs.getBoolean(KEY_CONNECTED, false)
        val isIncoming = prefs.getBoolean(KEY_INCOMING, false)
        val offhookAt = prefs.getLong(KEY_OFFHOOK, 0L)
        val startedAt = prefs.getLong(KEY_STARTED, now)

        // Duration counts from off-hook, not ringing, and truncates. For example, off-hook at
        // 10000 ms and end at 75500 ms gives 65500 / 1000 = 65 seconds.
        val durationSeconds = if (wasConnected && offhookAt > 0L) {
            ((now - offhookAt) / 1000).toInt()
        } else {
            0
        }

        // Connected takes priority. An incoming call that never went off-hook is missed, and any
        // other unconnected call is not_connected.
        val outcome = when {
            wasConnected -> "connected"
            isIncoming -> "missed"
            else -> "not_connected"
        }
        val direction = if (isIncoming) "incoming" else "outgoing"

        // The pattern appends a literal Z, so the UTC zone is needed for the text to match that
        // suffix.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // A start of 0, the reset value, falls back to the end time.
        val started = format.format(Date(if (startedAt > 0L) startedAt else now))

        val card = JSObject().apply {
            put("phone", phoneNumber)
            put("outcome", outcome)
            put("direction", direction)
            put("durationSeconds", durationSeconds)
            put("startedAt", started)
        }

        // The stored array is parsed, the card is appended at the end, and the whole array is
        // written back.
        val queue = JSONArray(prefs.getString(KEY_QUEUE, "[]"))
        queue.put(card)
        prefs.edit().putString(KEY_QUEUE, queue.toString()).apply()

        // The plugin is notified only after the card is already saved in the queue.
        CallDetectionPlugin.onNewCall(card)
    }

    private fun reset(prefs: SharedPreferences) {
        // The queue and last-state keys are left untouched.
        prefs.edit()
            .putBoolean(KEY_INCOMING, false)
            .putBoolean(KEY_CONNECTED, false)
            .remove(KEY_NUMBER)
            .putLong(KEY_STARTED, 0L)
            .putLong(KEY_OFFHOOK, 0L)
            .apply()
    }
}
