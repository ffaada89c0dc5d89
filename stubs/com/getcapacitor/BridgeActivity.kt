// Stand-in for Capacitor's Android runtime (@capacitor/android): only what this app calls.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle

/** The host activity: creates and loads each plugin registered before [onCreate]. */
open class BridgeActivity : Activity() {
    private val pluginClasses = mutableListOf<Class<out Plugin>>()
    val plugins = mutableListOf<Plugin>()

    fun registerPlugin(pluginClass: Class<out Plugin>) {
        pluginClasses.add(pluginClass)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (pluginClass in pluginClasses) {
            val plugin = pluginClass.getDeclaredConstructor().newInstance()
            plugin.context = this
            plugin.load()
            plugins.add(plugin)
        }
    }
}
