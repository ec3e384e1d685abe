/*
 * Converts InfobipSmsResponseEnvelope to and from a JSON object with "bulkId" and "messages", both
 * of which may be null. fromJson clears one mask bit for each key it sees and calls the normal
 * constructor only when both keys appeared. Otherwise the default-argument constructor fills each
 * missing field with its declared default. No key is required, so an empty object is accepted.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InfobipSmsResponseEnvelopeJsonAdapter(moshi: Moshi) :
    JsonAdapter<InfobipSmsResponseEnvelope>() {
  private val options: JsonReader.Options = JsonReader.Options.of("bulkId", "messages")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "bulkId")

  private val nullableListOfInfobipResponseMessageAdapter:
      JsonAdapter<List<InfobipResponseMessage>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      InfobipResponseMessage::class.java), emptySet(), "messages")

  @Volatile
  private var constructorRef: Constructor<InfobipSmsResponseEnvelope>? = null

  override fun toString(): String = buildString(48) {
      append("GeneratedJsonAdapter(").append("InfobipSmsResponseEnvelope").append(')') }

  override fun fromJson(reader: JsonReader): InfobipSmsResponseEnvelope {
    // Bit 0 marks bulkId and bit 1 marks messages; a bit that is still set means that key was
    // absent.
    var mask0 = -1
    var bulkId: String? = null
    var messages: List<InfobipResponseMessage>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          bulkId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          messages = nullableListOfInfobipResponseMessageAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc has bits 0 and 1 cleared. Example: {"bulkId":"x"} leaves mask0 at 0xfffffffe, so
    // the reflective path runs with bit 1 set and messages takes its default.
    if (mask0 == 0xfffffffc.toInt()) {
      return InfobipSmsResponseEnvelope(
        bulkId = bulkId,
        messages = messages
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        localConstructor = InfobipSmsResponseEnvelope::class.java.getDeclaredConstructor(String::class.java,
            List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      // Explicit JSON nulls arrive here as null with their bits cleared, so they stay null instead
      // of being replaced by defaults.
      return localConstructor.newInstance(
        bulkId,
        messages,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipSmsResponseEnvelope?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bulkId")
    nullableStringAdapter.toJson(writer, value_.bulkId)
    writer.name("messages")
    nullableListOfInfobipResponseMessageAdapter.toJson(writer, value_.messages)
    writer.endObject()
  }
}
