/*
 * Reads and writes InfobipResponseMessage as a JSON object with messageId, destination, status and
 * details. The first three are non-null and have no mask bit: a JSON null for any of them throws
 * during reading, and a missing one throws missingProperty when the object is built. Only details,
 * which is nullable, clears a bit. That bit decides between the primary constructor and a cached
 * default-argument constructor that supplies details when its key was absent. toJson writes all
 * four names in the same order.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [InfobipResponseMessage].
 */
class InfobipResponseMessageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InfobipResponseMessage>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("messageId", "destination", "status", "details")

    /**
     * Used for both messageId and destination.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "messageId")

    /**
     * status is read by whatever adapter Moshi resolves for InfobipStatus. A null result from it
     * is rejected in fromJson.
     */
    private val infobipStatusAdapter: JsonAdapter<InfobipStatus> =
        moshi.adapter(InfobipStatus::class.java, emptySet(), "status")

    private val nullableInfobipDetailsAdapter: JsonAdapter<InfobipDetails?> =
        moshi.adapter(InfobipDetails::class.java, emptySet(), "details")

    @Volatile
    private var constructorRef: Constructor<InfobipResponseMessage>? = null

    override fun fromJson(reader: JsonReader): InfobipResponseMessage {
        reader.beginObject()
        var messageId: String? = null
        var destination: String? = null
        var status: InfobipStatus? = null
        var details: InfobipDetails? = null
        // Bits still set after reading mark parameters that keep their default values.
        var mask = -1
        while (reader.hasNext()) {
            val index = reader.selectName(options)
            when (index) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // The elvis throws as soon as a JSON null is read, before any later key is
                    // processed.
                    messageId = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("messageId", "messageId", reader)
                }
                1 -> {
                    destination = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("destination", "destination", reader)
                }
                2 -> {
                    status = infobipStatusAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("status", "status", reader)
                }
                3 -> {
                    details = nullableInfobipDetailsAdapter.fromJson(reader)
                    // Clears bit 3, the bit for the fourth parameter. Bits 0 to 2 are never
                    // cleared in this adapter.
                    mask = mask and 0xfffffff7.toInt()
                }
            }
        }
        reader.endObject()
        // A mask of 0xfffffff7 means details was present. An object that has messageId,
        // destination and status but no details key leaves -1, so the reflective path runs and
        // details takes its default.
        return if (mask == 0xfffffff7.toInt()) {
            InfobipResponseMessage(
                messageId = messageId ?: throw Util.missingProperty("messageId", "messageId", reader),
                destination = destination ?: throw Util.missingProperty("destination", "destination", reader),
                status = status ?: throw Util.missingProperty("status", "status", reader),
                details = details,
            )
        } else {
            val localConstructor = constructorRef
                ?: InfobipResponseMessage::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    InfobipStatus::class.java,
                    InfobipDetails::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // The required arguments are checked again here, so a missing messageId, destination
            // or status fails the same way on either path.
            localConstructor.newInstance(
                messageId ?: throw Util.missingProperty("messageId", "messageId", reader),
                destination ?: throw Util.missingProperty("destination", "destination", reader),
                status ?: throw Util.missingProperty("status", "status", reader),
                details,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: InfobipResponseMessage?,
    ) {
        // This adapter cannot write a null value, so a nullable value must be wrapped with
        // nullSafe() before it reaches here.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("messageId")
        stringAdapter.toJson(writer, value_.messageId)
        writer.name("destination")
        stringAdapter.toJson(writer, value_.destination)
        writer.name("status")
        infobipStatusAdapter.toJson(writer, value_.status)
        writer.name("details")
        // Whether a null details is written, or its name dropped, depends on the writer's
        // serializeNulls setting.
        nullableInfobipDetailsAdapter.toJson(writer, value_.details)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("InfobipResponseMessage").append(')')
    }
}
