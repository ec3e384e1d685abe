/*
 * Converts between InfobipSmsContent and a JSON object that has one string field, "text", reading
 * with Moshi's JsonReader and writing with JsonWriter. The field is required, so a missing key or
 * an explicit null both throw, and any other keys are skipped.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class InfobipSmsContentJsonAdapter(moshi: Moshi) : JsonAdapter<InfobipSmsContent>() {
  /**
   * Matching names against this prebuilt table makes selectName return 0 for "text" and -1 for any
   * other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("text")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("InfobipSmsContent").append(')') }

  override fun fromJson(reader: JsonReader): InfobipSmsContent {
    var text: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null is rejected here at once rather than kept as null.
          text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text",
              reader)
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If the loop never saw "text", text is still null, so missingProperty throws after the whole
    // object has been read.
    return InfobipSmsContent(
      text = text ?: throw Util.missingProperty("text", "text", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: InfobipSmsContent?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.endObject()
  }
}
