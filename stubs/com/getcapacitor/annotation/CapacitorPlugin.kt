// Stand-in for Capacitor's Android runtime (@capacitor/android): only what this app calls.
package com.getcapacitor.annotation

/** Names a plugin for the web layer. */
annotation class CapacitorPlugin(val name: String)
