/*
 * Reads and writes InfobipDeliveryReport JSON with Moshi, one named field at a time. fromJson
 * stores each known key in a local and clears that key's bit in a mask as it reads. It then calls
 * the plain constructor if every key was seen. Otherwise it calls the Kotlin defaults constructor,
 * so absent fields take their declared defaults. toJson writes all seven fields in a fixed order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class InfobipDeliveryReportJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<InfobipDeliveryReport>() {
  /**
   * selectName returns indexes in this order, so the order must match the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("bulkId", "messageId", "to",
      "status", "sentAt", "doneAt", "messageCount")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "bulkId")

  private val nullableInfobipStatusAdapter: JsonAdapter<InfobipStatus?> =
      moshi.adapter(InfobipStatus::class.java, emptySet(), "status")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "messageCount")

  /**
   * The defaults constructor is looked up once and cached. If two threads race, the only cost is a
   * repeated lookup.
   */
  @Volatile
  private var constructorRef: Constructor<InfobipDeliveryReport>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("InfobipDeliveryReport").append(')') }

  override fun fromJson(reader: JsonReader): InfobipDeliveryReport {
    var bulkId: String? = null
    var messageId: String? = null
    var to: String? = null
    var status: InfobipStatus? = null
    var sentAt: String? = null
    var doneAt: String? = null
    var messageCount: Int? = 0
    // Bits 0 to 6 stand for bulkId through messageCount, in key order. Each bit starts set and is
    // cleared when its key is read. Reading every key leaves 0xffffff80.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          bulkId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          messageId = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          to = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          status = nullableInfobipStatusAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          sentAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          doneAt = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // An explicit JSON null for messageCount is rejected rather than replaced by the
          // default.
          messageCount = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("messageCount",
              "messageCount", reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: a report missing only doneAt keeps bit 5 set. mask0 is then 0xffffffa0, so the
    // defaults path runs.
    if (mask0 == 0xffffff80.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return InfobipDeliveryReport(
        bulkId = bulkId,
        messageId = messageId,
        to = to,
        status = status,
        sentAt = sentAt,
        doneAt = doneAt,
        messageCount = messageCount!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<InfobipDeliveryReport> = this.constructorRef ?:
          InfobipDeliveryReport::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, InfobipStatus::class.java, String::class.java,
              String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // messageCount starts at 0 so a primitive can be passed even when the key is absent. Its
      // still-set bit makes the constructor use the declared default instead.
      return localConstructor.newInstance(
        bulkId,
        messageId,
        to,
        status,
        sentAt,
        doneAt,
        messageCount,
        mask0,
        null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: InfobipDeliveryReport?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("bulkId")
    nullableStringAdapter.toJson(writer, value_.bulkId)
    writer.name("messageId")
    nullableStringAdapter.toJson(writer, value_.messageId)
    writer.name("to")
    nullableStringAdapter.toJson(writer, value_.to)
    writer.name("status")
    nullableInfobipStatusAdapter.toJson(writer, value_.status)
    writer.name("sentAt")
    nullableStringAdapter.toJson(writer, value_.sentAt)
    writer.name("doneAt")
    nullableStringAdapter.toJson(writer, value_.doneAt)
    writer.name("messageCount")
    intAdapter.toJson(writer, value_.messageCount)
    writer.endObject()
  }
}
