/*
 * Converts InfobipReportsResponse to and from a JSON object whose only recognised key, results,
 * holds an array of InfobipDeliveryReport. When the key is present, even with a null value,
 * fromJson calls the primary constructor. When it is absent, construction goes through a
 * reflective default-argument constructor that is cached after first use.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [InfobipReportsResponse].
 */
class InfobipReportsResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InfobipReportsResponse>() {
    /**
     * With a single option, selectName returns 0 for results and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("results")

    private val nullableListOfInfobipDeliveryReportAdapter: JsonAdapter<List<InfobipDeliveryReport>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, InfobipDeliveryReport::class.java),
            emptySet(),
            "results",
        )

    @Volatile
    private var constructorRef: Constructor<InfobipReportsResponse>? = null

    override fun fromJson(reader: JsonReader): InfobipReportsResponse {
        reader.beginObject()
        var results: List<InfobipDeliveryReport>? = null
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
                    results = nullableListOfInfobipDeliveryReportAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }
            }
        }
        reader.endObject()
        // A mask of 0xfffffffe means results was read, even if it was null. A mask of -1 means the
        // key never appeared, as in {}.
        return if (mask == 0xfffffffe.toInt()) {
            InfobipReportsResponse(
                results = results,
            )
        } else {
            // Looks up the default-argument constructor by its parameter types: the List, the mask
            // int and the marker type.
            val localConstructor = constructorRef
                ?: InfobipReportsResponse::class.java.getDeclaredConstructor(
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // With bit 0 set, the null passed for results is replaced by the property's default.
            localConstructor.newInstance(
                results,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: InfobipReportsResponse?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("results")
        // Each list element is written by the adapter Moshi resolved for InfobipDeliveryReport.
        nullableListOfInfobipDeliveryReportAdapter.toJson(writer, value_.results)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("InfobipReportsResponse").append(')')
    }
}
