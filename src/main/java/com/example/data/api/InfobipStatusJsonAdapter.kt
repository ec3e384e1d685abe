/*
 * Converts InfobipStatus to and from JSON with Moshi. fromJson walks the object's keys and maps
 * each to a slot index through the options table. It reads each value with the shared Int or
 * String adapter into a nullable local and builds the status only after the object ends. toJson
 * writes the same five keys in a fixed order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * All five keys are required and non-null; no property has a default, so there is no
 * defaults-constructor path.
 */
public class InfobipStatusJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InfobipStatus>() {
  /**
   * The index of each name here is the branch number in fromJson, so the order can't change
   * without renumbering that when.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("groupId", "groupName", "id",
      "name", "description")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "groupId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "groupName")

  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("InfobipStatus").append(')') }

  override fun fromJson(reader: JsonReader): InfobipStatus {
    var groupId: Int? = null
    var groupName: String? = null
    var id: Int? = null
    var name: String? = null
    var description: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value wins.
      when (reader.selectName(options)) {
        0 -> groupId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupId",
            "groupId", reader)
        1 -> groupName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("groupName",
            "groupName", reader)
        2 -> id = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        3 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        4 -> description = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("description",
            "description", reader)
        -1 -> {
          // Unknown name (e.g. "action"), skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // endObject comes before the presence checks, so a missing key is only reported once the whole
    // object has been read.
    reader.endObject()
    // For {"groupId":3,"groupName":"DELIVERED"}, the checks pass groupId and groupName and then
    // throw for the missing id.
    return InfobipStatus(
      groupId = groupId ?: throw Util.missingProperty("groupId", "groupId", reader),
      groupName = groupName ?: throw Util.missingProperty("groupName", "groupName", reader),
      id = id ?: throw Util.missingProperty("id", "id", reader),
      name = name ?: throw Util.missingProperty("name", "name", reader),
      description = description ?: throw Util.missingProperty("description", "description", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: InfobipStatus?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("groupId")
    intAdapter.toJson(writer, value_.groupId)
    writer.name("groupName")
    stringAdapter.toJson(writer, value_.groupName)
    writer.name("id")
    intAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("description")
    stringAdapter.toJson(writer, value_.description)
    writer.endObject()
  }
}
