/*
 * Maps InfobipSmsOptions to and from a JSON object with the single boolean
 * "includeSmsCountInResponse". The key is optional, but when present it must not be null. If it is
 * absent, the object comes from the default-argument constructor so the class default applies.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InfobipSmsOptionsJsonAdapter(moshi: Moshi) : JsonAdapter<InfobipSmsOptions>() {
  private val options: JsonReader.Options = JsonReader.Options.of("includeSmsCountInResponse")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "includeSmsCountInResponse")

  @Volatile
  private var constructorRef: Constructor<InfobipSmsOptions>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("InfobipSmsOptions").append(')') }

  override fun fromJson(reader: JsonReader): InfobipSmsOptions {
    // Bit 0 tracks includeSmsCountInResponse and is cleared only when that key is read.
    var mask0 = -1
    // This false is only a placeholder. When the key is absent, bit 0 stays set and the
    // constructor ignores this argument and uses its default.
    var includeSmsCountInResponse: Boolean? = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for the boolean throws rather than falling back to the default.
          includeSmsCountInResponse = booleanAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("includeSmsCountInResponse", "includeSmsCountInResponse", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This branch is reached only after the key was read, so the variable is non-null and the !!
    // cannot fail.
    if (mask0 == 0xfffffffe.toInt()) {
      return InfobipSmsOptions(
        includeSmsCountInResponse = includeSmsCountInResponse!!
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // The parameter types are the boolean, the Int mask and the marker type. For example, an
        // empty object passes mask -1 with a null marker.
        localConstructor = InfobipSmsOptions::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
            Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
        includeSmsCountInResponse,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipSmsOptions?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("includeSmsCountInResponse")
    booleanAdapter.toJson(writer, value_.includeSmsCountInResponse)
    writer.endObject()
  }
}
