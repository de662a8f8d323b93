// Stand-in for the Capacitor runtime: one call from the web app, with its options and its answer.
package com.getcapacitor

import org.json.JSONArray

class PluginCall(private val data: JSObject) {
    /** What the call resolved with, or null while it is unresolved. */
    var resolved: JSObject? = null
        private set

    /** The message the call was rejected with, or null. */
    var rejected: String? = null
        private set

    /** A string option, or null when it is missing, null or of another type. */
    fun getString(name: String): String? = data.opt(name) as? String

    /** An array option, or null when it is missing or not an array. */
    fun getArray(name: String): JSArray? = (data.opt(name) as? JSONArray)?.let { JSArray(it.toString()) }

    fun resolve() = resolve(JSObject())

    fun resolve(result: JSObject) {
        resolved = result
    }

    fun reject(message: String) = reject(message, null)

    fun reject(message: String, exception: Exception?) {
        rejected = message
    }
}
