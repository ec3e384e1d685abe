/*
 * Reads and writes InfobipDetails JSON, whose only field, messageCount, may be null or absent.
 * When the key is present, even with a null value, fromJson calls the plain constructor with that
 * value. When the key is missing, the defaults constructor supplies the declared default.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class InfobipDetailsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InfobipDetails>() {
  private val options: JsonReader.Options = JsonReader.Options.of("messageCount")

  /**
   * The boxed Int type lets a JSON null decode to null instead of failing.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "messageCount")

  @Volatile
  private var constructorRef: Constructor<InfobipDetails>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("InfobipDetails").append(')') }

  override fun fromJson(reader: JsonReader): InfobipDetails {
    var messageCount: Int? = null
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          messageCount = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {} leaves mask0 at -1, so the defaults path runs. {"messageCount":null} clears bit
    // 0 and passes null directly.
    if (mask0 == 0xfffffffe.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return InfobipDetails(
        messageCount = messageCount
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<InfobipDetails> = this.constructorRef ?:
          InfobipDetails::class.java.getDeclaredConstructor(Int::class.javaObjectType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // mask0 still has bit 0 set here, which tells the constructor to use the default for
      // messageCount.
      return localConstructor.newInstance(
        messageCount,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipDetails?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("messageCount")
    nullableIntAdapter.toJson(writer, value_.messageCount)
    writer.endObject()
  }
}
