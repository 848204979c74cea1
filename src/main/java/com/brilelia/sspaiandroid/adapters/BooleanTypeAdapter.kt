package com.brilelia.sspaiandroid.adapters

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class BooleanTypeAdapter : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean? {
        return try {
            try {
                // asBoolean parses a number's text, so 1 would give false: numbers are read as numbers.
                if (json.asJsonPrimitive.isNumber) json.asInt != 0 else json.asBoolean
            } catch (e: IllegalStateException) {
                json.asInt != 0
            }
        } catch (e: Throwable) {
            false
        }
    }
}
