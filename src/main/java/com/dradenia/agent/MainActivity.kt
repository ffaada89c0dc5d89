package com.dradenia.agent

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** The app's start: the bridge, with [CallDetectionPlugin] registered before it creates its plugins. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(CallDetectionPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
