/*
 * Serializes InfobipSmsRequestEnvelope as a JSON object with a required "messages" list and an
 * optional "options" object, using Moshi adapters for lists of InfobipSmsMessage and for
 * InfobipSmsOptions. When "options" is missing, fromJson passes a mask with bit 1 set to the
 * default-argument constructor, so the class default is used. When the key is present, even as
 * null, the normal constructor receives the value that was read.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InfobipSmsRequestEnvelopeJsonAdapter(moshi: Moshi) :
    JsonAdapter<InfobipSmsRequestEnvelope>() {
  private val options: JsonReader.Options = JsonReader.Options.of("messages", "options")

  private val listOfInfobipSmsMessageAdapter: JsonAdapter<List<InfobipSmsMessage>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, InfobipSmsMessage::class.java),
      emptySet(), "messages")

  private val nullableInfobipSmsOptionsAdapter: JsonAdapter<InfobipSmsOptions?> =
      moshi.adapter(InfobipSmsOptions::class.java, emptySet(), "options")

  @Volatile
  private var constructorRef: Constructor<InfobipSmsRequestEnvelope>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("InfobipSmsRequestEnvelope").append(')') }

  override fun fromJson(reader: JsonReader): InfobipSmsRequestEnvelope {
    // Bit 1 tracks options. Bit 0 belongs to messages, which has no default, so it is never
    // cleared.
    var mask0 = -1
    var messages: List<InfobipSmsMessage>? = null
    var options: InfobipSmsOptions? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // The local variable options shadows the field, so this.options is needed to reach the name
      // table.
      when (reader.selectName(this.options)) {
        // A null list throws here, while an absent one throws later through missingProperty.
        0 -> messages = listOfInfobipSmsMessageAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("messages", "messages", reader)
        1 -> {
          options = nullableInfobipSmsOptionsAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"messages":[]} leaves mask0 at -1, which differs from 0xfffffffd, so the
    // reflective path runs with options defaulted.
    if (mask0 == 0xfffffffd.toInt()) {
      return InfobipSmsRequestEnvelope(
        messages = messages ?: throw Util.missingProperty("messages", "messages", reader),
        options = options
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        localConstructor = InfobipSmsRequestEnvelope::class.java.getDeclaredConstructor(List::class.java,
            InfobipSmsOptions::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
        messages ?: throw Util.missingProperty("messages", "messages", reader),
        options,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipSmsRequestEnvelope?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("messages")
    listOfInfobipSmsMessageAdapter.toJson(writer, value_.messages)
    writer.name("options")
    nullableInfobipSmsOptionsAdapter.toJson(writer, value_.options)
    writer.endObject()
  }
}
