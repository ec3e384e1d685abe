/*
 * Reads and writes InfobipSmsMessage as a JSON object with "sender", "destinations" and "content",
 * passing each value to an adapter taken from the supplied Moshi instance. Destinations and
 * content are required and must not be null, while sender may be null or absent. fromJson records
 * in a bit mask whether sender appeared. When it did not, the object is built through the Kotlin
 * default-argument constructor, so the class's own default for sender applies.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class InfobipSmsMessageJsonAdapter(moshi: Moshi) : JsonAdapter<InfobipSmsMessage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sender", "destinations",
      "content")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "sender")

  private val listOfInfobipDestinationAdapter: JsonAdapter<List<InfobipDestination>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, InfobipDestination::class.java),
      emptySet(), "destinations")

  private val infobipSmsContentAdapter: JsonAdapter<InfobipSmsContent> =
      moshi.adapter(InfobipSmsContent::class.java, emptySet(), "content")

  /**
   * The reflective constructor is looked up the first time it is needed and then cached;
   * concurrent first calls may each look it up and store an equivalent result.
   */
  @Volatile
  private var constructorRef: Constructor<InfobipSmsMessage>? = null

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("InfobipSmsMessage").append(')') }

  override fun fromJson(reader: JsonReader): InfobipSmsMessage {
    // All bits start set. Bit 0 stands for sender and is cleared once that key is read, even when
    // its value is null.
    var mask0 = -1
    var sender: String? = null
    var destinations: List<InfobipDestination>? = null
    var content: InfobipSmsContent? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          sender = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          destinations = listOfInfobipDestinationAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("destinations", "destinations", reader)
        }
        2 -> {
          content = infobipSmsContentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
              "content", reader)
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals 0xfffffffe only when sender was seen, so every argument is known and the
    // normal constructor can be used.
    if (mask0 == 0xfffffffe.toInt()) {
      return InfobipSmsMessage(
        sender = sender,
        destinations = destinations ?: throw Util.missingProperty("destinations", "destinations", reader),
        content = content ?: throw Util.missingProperty("content", "content", reader)
      )
    } else {
      @Suppress("UNCHECKED_CAST")
      var localConstructor = constructorRef
      if (localConstructor == null) {
        // The extra Int is the mask, and a set bit 0 tells the constructor to use sender's
        // default; the trailing marker argument is passed as null. Example: a body with only
        // destinations and content leaves mask0 at -1, so sender takes its default instead of the
        // null held here.
        localConstructor = InfobipSmsMessage::class.java.getDeclaredConstructor(String::class.java,
            List::class.java, InfobipSmsContent::class.java, Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER)
        this.constructorRef = localConstructor
      }
      return localConstructor.newInstance(
        sender,
        destinations ?: throw Util.missingProperty("destinations", "destinations", reader),
        content ?: throw Util.missingProperty("content", "content", reader),
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipSmsMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sender")
    nullableStringAdapter.toJson(writer, value_.sender)
    writer.name("destinations")
    listOfInfobipDestinationAdapter.toJson(writer, value_.destinations)
    writer.name("content")
    infobipSmsContentAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}
