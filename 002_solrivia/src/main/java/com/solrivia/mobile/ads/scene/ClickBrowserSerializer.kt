/*
 * Encodes a nullable BidExtClickBrowser as its integer value, writing null when absent, and
 * decodes integers back through BidExtClickBrowser.fromValue.
 */
package com.solrivia.mobile.ads.scene

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object ClickBrowserSerializer : KSerializer<BidExtClickBrowser?> {
    /**
     * Declared as a primitive INT so formats treat the field as a plain number.
     */
    override val descriptor = PrimitiveSerialDescriptor("BidExtClickBrowser", PrimitiveKind.INT)
    override fun deserialize(decoder: Decoder) = BidExtClickBrowser.fromValue(decoder.decodeInt())
    override fun serialize(encoder: Encoder, value: BidExtClickBrowser?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value.value)
    }
}
