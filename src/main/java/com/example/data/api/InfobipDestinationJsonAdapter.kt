/*
 * Reads and writes InfobipDestination JSON. The field to is required and non-null, and messageId
 * is optional with a default. fromJson tracks only messageId in its mask and checks that to was
 * seen. It then picks the direct or the defaults constructor depending on whether messageId
 * appeared.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class InfobipDestinationJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InfobipDestination>() {
  private val options: JsonReader.Options = JsonReader.Options.of("to", "messageId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "to")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "messageId")

  @Volatile
  private var constructorRef: Constructor<InfobipDestination>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("InfobipDestination").append(')') }

  override fun fromJson(reader: JsonReader): InfobipDestination {
    var to: String? = null
    var messageId: String? = null
    // Only bit 1, for messageId, is ever cleared. to has no default and so has no bit, which means
    // mask0 ends as either -1 or 0xfffffffd.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit null for to fails here at once. A missing to key fails only after the
          // object is closed.
          to = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("to", "to", reader)
        }
        1 -> {
          messageId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"to":"x"} leaves mask0 at -1 and takes the else branch, where messageId gets its
    // declared default.
    if (mask0 == 0xfffffffd.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      if (to == null) {
        throw Util.missingProperty("to", "to", reader)
      }
      return InfobipDestination(
        to = to,
        messageId = messageId
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<InfobipDestination> = this.constructorRef ?:
          InfobipDestination::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The missing-to check is repeated here because this branch never reaches the check above.
      return localConstructor.newInstance(
        to ?: throw Util.missingProperty("to", "to", reader),
        messageId,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipDestination?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("to")
    stringAdapter.toJson(writer, value_.to)
    writer.name("messageId")
    nullableStringAdapter.toJson(writer, value_.messageId)
    writer.endObject()
  }
}
