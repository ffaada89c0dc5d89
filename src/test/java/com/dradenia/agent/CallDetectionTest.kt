/*
 * Drives the app under Robolectric: it builds MainActivity so the bridge loads
 * CallDetectionPlugin, then sets the clock and broadcasts call intents one by one. Each test
 * checks the cards in the outbox preferences, the plugin's events and what drainQueue returns.
 * Cards are compared as exact JSON strings, so key order matters.
 */
package com.dradenia.agent

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.EXTRA_STATE_IDLE as IDLE
import android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK as OFFHOOK
import android.telephony.TelephonyManager.EXTRA_STATE_RINGING as RINGING
import com.getcapacitor.PluginCall
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts the app as Android does and sends it the broadcasts of calls. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dradenia.agent"])
class CallDetectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var plugin: CallDetectionPlugin

    @Before
    fun start() {
        // setup() runs onCreate, so the plugin is registered, created and loaded here; single()
        // fails unless exactly one plugin was registered.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        plugin = activity.plugins.single() as CallDetectionPlugin
    }

    private fun send(at: Long, intent: Intent) {
        SystemClock.setCurrentTimeMillis(at)
        app.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast before the next step moves the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun state(at: Long, state: String, number: String? = null) = send(at,
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number))

    /**
     * A fresh PluginCall for each drain; the non-null assertion fails if drainQueue did not
     * resolve it.
     */
    private fun drain(): String = PluginCall().also { plugin.drainQueue(it) }.result!!.getJSONArray("calls").toString()

    private fun card(phone: String, outcome: String, direction: String, seconds: Int, startedAt: String) =
        """{"phone":"$phone","outcome":"$outcome","direction":"$direction",""" +
            """"durationSeconds":$seconds,"startedAt":"1970-01-01T$startedAt"}"""

    @Test
    fun answeredAndMissedCallsReachOutboxListenersAndDrainOnce() {
        // Ringing at 5000 ms gives startedAt 00:00:05Z, and off-hook 10000 to idle 75500 is 65.5
        // s, asserted as 65.
        state(5_000, RINGING, "555"); state(10_000, OFFHOOK); state(75_500, IDLE)
        state(80_000, RINGING, "556"); state(90_000, IDLE)
        val cards = "[" + card("555", "connected", "incoming", 65, "00:00:05Z") + "," +
            card("556", "missed", "incoming", 0, "00:01:20Z") + "]"
        val outbox = app.getSharedPreferences(PhoneStateReceiver.PREFS, Context.MODE_PRIVATE)
        assertEquals(cards, outbox.getString(PhoneStateReceiver.KEY_QUEUE, null))
        assertEquals(listOf("newCall", "newCall"), plugin.events.map { it.first })
        assertEquals(cards, JSONArray(plugin.events.map { it.second }).toString())
        assertEquals(cards, drain())
        // The second drain returns an empty array, so the first one cleared the queue.
        assertEquals("[]", drain())
    }

    @Test
    fun outgoingCallStartsAtOffHook() {
        send(1_000, Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "777"))
        // The card starts at off-hook (100000 ms, 00:01:40Z), not at the intent sent at 1000;
        // 130900 minus 100000 gives 30 seconds.
        state(100_000, OFFHOOK); state(130_900, IDLE)
        assertEquals("[" + card("777", "connected", "outgoing", 30, "00:01:40Z") + "]", drain())
    }

    @Test
    fun repeatedStateAndCallWithoutNumberWriteNothing() {
        // The repeated RINGING and the later call without a number add no card; only the 555 call,
        // started at 1000 ms, appears.
        state(1_000, RINGING, "555"); state(3_000, RINGING); state(4_000, IDLE)
        state(6_000, RINGING); state(7_000, IDLE)
        assertEquals("[" + card("555", "missed", "incoming", 0, "00:00:01Z") + "]", drain())
    }
}
