/*
 * Maps InfobipPreviewResponse to and from a JSON object that holds originalText and a previews
 * array. Both properties are nullable, so a JSON null is accepted for either. Each key that is
 * seen clears its mask bit, and when a key is missing the cached default-argument constructor
 * fills in its value. The previews array is handled by a List adapter that Moshi builds around
 * whatever adapter it resolves for InfobipPreviewItem.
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
 * JSON adapter for [InfobipPreviewResponse].
 */
class InfobipPreviewResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InfobipPreviewResponse>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("originalText", "previews")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "originalText")

    /**
     * Types.newParameterizedType keeps the element type, which a plain Class would lose to
     * erasure, so Moshi can resolve an adapter for each element.
     */
    private val nullableListOfInfobipPreviewItemAdapter: JsonAdapter<List<InfobipPreviewItem>?> =
        moshi.adapter(
            Types.newParameterizedType(List::class.java, InfobipPreviewItem::class.java),
            emptySet(),
            "previews",
        )

    @Volatile
    private var constructorRef: Constructor<InfobipPreviewResponse>? = null

    override fun fromJson(reader: JsonReader): InfobipPreviewResponse {
        reader.beginObject()
        var originalText: String? = null
        var previews: List<InfobipPreviewItem>? = null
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
                    originalText = nullableStringAdapter.fromJson(reader)
                    // Reading an explicit null still clears the bit, so {"originalText":null}
                    // gives null rather than the default.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    previews = nullableListOfInfobipPreviewItemAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
            }
        }
        reader.endObject()
        // Clearing bits 0 and 1 gives 0xfffffffc. An empty object {} leaves -1, and both
        // properties take their defaults.
        return if (mask == 0xfffffffc.toInt()) {
            InfobipPreviewResponse(
                originalText = originalText,
                previews = previews,
            )
        } else {
            val localConstructor = constructorRef
                ?: InfobipPreviewResponse::class.java.getDeclaredConstructor(
                    String::class.java,
                    List::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // Properties that were never read are still null here. Their set mask bits make the
            // constructor use the defaults instead.
            localConstructor.newInstance(
                originalText,
                previews,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: InfobipPreviewResponse?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("originalText")
        nullableStringAdapter.toJson(writer, value_.originalText)
        writer.name("previews")
        nullableListOfInfobipPreviewItemAdapter.toJson(writer, value_.previews)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("InfobipPreviewResponse").append(')')
    }
}
