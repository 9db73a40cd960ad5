/*
 * Collects ready-made kotlinx serializers for String, Char, Boolean, Unit, Duration, every signed
 * and unsigned number type and the matching array types, plus a hand-written serializer for
 * java.lang.Void.
 */
@file:OptIn(ExperimentalSerializationApi::class, ExperimentalUnsignedTypes::class)

package app.typemap

import kotlin.time.Duration
import kotlinx.serialization.*
import kotlinx.serialization.builtins.*
import kotlinx.serialization.descriptors.*
import kotlinx.serialization.encoding.*

val StringSerializer = String.serializer()
val CharSerializer = Char.serializer()
val CharArraySerializer = CharArraySerializer()
val DoubleSerializer = Double.serializer()
val DoubleArraySerializer = DoubleArraySerializer()
val FloatSerializer = Float.serializer()
val FloatArraySerializer = FloatArraySerializer()
val LongSerializer = Long.serializer()
val LongArraySerializer = LongArraySerializer()
val ULongSerializer = ULong.serializer()
val ULongArraySerializer = ULongArraySerializer()
val IntSerializer = Int.serializer()
val IntArraySerializer = IntArraySerializer()
val UIntSerializer = UInt.serializer()
val UIntArraySerializer = UIntArraySerializer()
val ShortSerializer = Short.serializer()
val ShortArraySerializer = ShortArraySerializer()
val UShortSerializer = UShort.serializer()
val UShortArraySerializer = UShortArraySerializer()
val ByteSerializer = Byte.serializer()
val ByteArraySerializer = ByteArraySerializer()
val UByteSerializer = UByte.serializer()
val UByteArraySerializer = UByteArraySerializer()
val BooleanSerializer = Boolean.serializer()
val BooleanArraySerializer = BooleanArraySerializer()
/**
 * Unit is an object, so JSON writes it as an empty object "{}".
 */
val UnitSerializer = Unit.serializer()
/**
 * Duration encodes as an ISO-8601 string, so 90 seconds becomes "PT1M30S".
 */
val DurationSerializer = Duration.serializer()

// java.lang.Void has no instance: null is its only value.
object VoidSerializer : KSerializer<Void?> {
  // The descriptor is nullable because null is the only value written or read.
  override val descriptor = buildClassSerialDescriptor("java.lang.Void").nullable

  override fun serialize(encoder: Encoder, value: Void?) = encoder.encodeNull()

  // decodeNotNullMark is true when the input holds anything but null, such as "1", which is
  // rejected; otherwise decodeNull consumes the null.
  override fun deserialize(decoder: Decoder): Void? =
    if (decoder.decodeNotNullMark()) throw SerializationException("java.lang.Void takes only null") else decoder.decodeNull()
}
