package com.brilelia.sspaiandroid.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class BooleanTypeAdapter : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean? {
        return try {
            try {
                json.asBoolean
            } catch (e: IllegalStateException) {
                json.asInt != 0
            }
        } catch (e: Throwable) {
            false
        }
    }
}
