// Stand-in for the Capacitor runtime: the JSON values that cross the bridge.
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

class JSObject(json: String = "{}") : JSONObject(json)

class JSArray(json: String) : JSONArray(json)
