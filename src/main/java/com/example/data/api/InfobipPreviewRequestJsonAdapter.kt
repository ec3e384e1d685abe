/*
 * Reads and writes InfobipPreviewRequest as a JSON object with the keys text, languageCode and
 * transliteration. text is required and non-null, so it has no mask bit: a JSON null throws at
 * once, and an absent key throws when the object is built. languageCode and transliteration may be
 * null or absent. The mask records which of them were read, so a cached default-argument
 * constructor can supply any that were missing.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [InfobipPreviewRequest].
 */
class InfobipPreviewRequestJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InfobipPreviewRequest>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("text", "languageCode", "transliteration")

    /**
     * Non-null adapter used only for text. languageCode and transliteration share the nullable
     * adapter below.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "text")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "languageCode")

    @Volatile
    private var constructorRef: Constructor<InfobipPreviewRequest>? = null

    override fun fromJson(reader: JsonReader): InfobipPreviewRequest {
        reader.beginObject()
        var text: String? = null
        var languageCode: String? = null
        var transliteration: String? = null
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
                    // No mask bit changes here, so bit 0 stays set whether or not text was read.
                    text = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("text", "text", reader)
                }
                1 -> {
                    languageCode = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    transliteration = nullableStringAdapter.fromJson(reader)
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // Only bits 1 and 2 can be cleared, so 0xfffffff9 means both optional keys were present.
        // Example: {"text":"hi","languageCode":"en"} leaves 0xfffffffb, and transliteration falls
        // back to its default through the reflective constructor.
        return if (mask == 0xfffffff9.toInt()) {
            InfobipPreviewRequest(
                text = text ?: throw Util.missingProperty("text", "text", reader),
                languageCode = languageCode,
                transliteration = transliteration,
            )
        } else {
            // The parameter types are the three Strings, the mask int and the marker type. The
            // constructor is cached after the first lookup.
            val localConstructor = constructorRef
                ?: InfobipPreviewRequest::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            localConstructor.newInstance(
                text ?: throw Util.missingProperty("text", "text", reader),
                languageCode,
                transliteration,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: InfobipPreviewRequest?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        stringAdapter.toJson(writer, value_.text)
        writer.name("languageCode")
        // Whether a null value is written, or its name dropped, depends on the writer's
        // serializeNulls setting.
        nullableStringAdapter.toJson(writer, value_.languageCode)
        writer.name("transliteration")
        nullableStringAdapter.toJson(writer, value_.transliteration)
        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("InfobipPreviewRequest").append(')')
    }
}
