// Stand-in for Capacitor's Android runtime (@capacitor/android): only what this app calls.
package com.getcapacitor

/** Marks a plugin method that the web layer may call. */
annotation class PluginMethod
