/*
 * Converts between InfobipPreviewItem and a JSON object with the keys textPreview, messageCount
 * and charactersRemaining. fromJson reads each key through the adapter for its type and clears one
 * bit in a mask for each key it sees. When all three were read, the primary constructor is called
 * directly. Otherwise a default-argument constructor fills in the missing values; it is found once
 * by reflection and cached in constructorRef. toJson writes the three properties back under the
 * same names.
 */
package com.example.data.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [InfobipPreviewItem].
 */
class InfobipPreviewItemJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<InfobipPreviewItem>() {
    /**
     * The order of names here sets the index that selectName returns in fromJson, so it must match
     * the when branches.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("textPreview", "messageCount", "charactersRemaining")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "textPreview")

    /**
     * Shared by messageCount and charactersRemaining. A JSON null for either one is rejected
     * rather than read as zero.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "messageCount")

    @Volatile
    private var constructorRef: Constructor<InfobipPreviewItem>? = null

    override fun fromJson(reader: JsonReader): InfobipPreviewItem {
        reader.beginObject()
        var textPreview: String? = null
        var messageCount: Int? = 0
        var charactersRemaining: Int? = 0
        // Bits still set after reading mark parameters that keep their default values.
        var mask = -1
        while (reader.hasNext()) {
            val index = reader.selectName(options)
            when (index) {
                -1 -> {
                    // For a key not in options, selectName returns -1 without consuming the name,
                    // so both the name and its value are skipped and unknown keys are ignored.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    textPreview = nullableStringAdapter.fromJson(reader)
                    // Clears bit 0. Bits 1 and 2 play the same role for messageCount and
                    // charactersRemaining.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    messageCount =
                        intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("messageCount", "messageCount", reader)
                    mask = mask and 0xfffffffd.toInt()
                }
                2 -> {
                    charactersRemaining =
                        intAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull(
                                "charactersRemaining",
                                "charactersRemaining",
                                reader,
                            )
                    mask = mask and 0xfffffffb.toInt()
                }
            }
        }
        reader.endObject()
        // With all three bits cleared the mask is 0xfffffff8. Example:
        // {"textPreview":"hi","messageCount":2} leaves 0xfffffffc with bit 2 still set, so the
        // reflective path runs and charactersRemaining takes its default.
        return if (mask == 0xfffffff8.toInt()) {
            InfobipPreviewItem(
                textPreview = textPreview,
                messageCount = messageCount!!,
                charactersRemaining = charactersRemaining!!,
            )
        } else {
            // The field is volatile. Two threads making their first call at the same time may each
            // do the reflective lookup, and either result is kept.
            val localConstructor = constructorRef
                ?: InfobipPreviewItem::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // The mask tells the constructor which arguments to replace with defaults, so the
            // placeholder 0 passed for an unread Int is not used. The trailing null fills the
            // marker parameter.
            localConstructor.newInstance(
                textPreview,
                messageCount,
                charactersRemaining,
                mask,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: InfobipPreviewItem?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("textPreview")
        nullableStringAdapter.toJson(writer, value_.textPreview)
        writer.name("messageCount")
        intAdapter.toJson(writer, value_.messageCount)
        writer.name("charactersRemaining")
        intAdapter.toJson(writer, value_.charactersRemaining)
        writer.endObject()
    }

    /**
     * The initial capacity equals the length of the label appended below, so the builder never has
     * to grow.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("InfobipPreviewItem").append(')')
    }
}
