// Stand-in for Capacitor's Android runtime (@capacitor/android): only what this app calls.
package com.getcapacitor

import org.json.JSONObject

/** The JSON object that plugins hand to the web layer. */
class JSObject : JSONObject()
