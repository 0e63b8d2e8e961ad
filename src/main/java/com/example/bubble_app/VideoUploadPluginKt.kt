@file:JvmName("VideoUploadPluginKt")

package com.example.bubble_app

import org.json.JSONArray
import org.json.JSONObject

// Converts JSON into maps and lists for the method channel, turning JSONObject.NULL into null
internal fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key ->
  when (val value = get(key)) {
    // StandardMessageCodec cannot encode JSONObject.NULL, so it is sent as a plain null.
    JSONObject.NULL -> null
    is JSONObject -> value.toMap()
    is JSONArray -> List(value.length()) {
      when (val item = value.get(it)) {
        is JSONObject -> item.toMap()
        // Null array items get the same treatment as null object values.
        JSONObject.NULL -> null
        else -> item
      }
    }
    else -> value
  }
}
