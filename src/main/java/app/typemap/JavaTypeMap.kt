/*
 * Keeps a fixed lookup from Kotlin classes to their serializer objects, plus a string helper that
 * title-cases the first character. Both are exposed as Java statics through @JvmField and
 * @JvmStatic, so Java code can call them without going through the object instance.
 */
package app.typemap

import java.util.Locale
import kotlin.time.Duration

object JavaTypeMap {

  @JvmField
  @OptIn(ExperimentalUnsignedTypes::class)
  val serializers = run {
    // Each entry pairs a class with its serializer, and mapOf turns the pairs into the map. No key
    // repeats, so no pair overwrites another.
    val string = String::class to StringSerializer
    val char = Char::class to CharSerializer
    val charArray = CharArray::class to CharArraySerializer
    val double = Double::class to DoubleSerializer
    val doubleArray = DoubleArray::class to DoubleArraySerializer
    val float = Float::class to FloatSerializer
    val floatArray = FloatArray::class to FloatArraySerializer
    val long = Long::class to LongSerializer
    val longArray = LongArray::class to LongArraySerializer
    val uLong = ULong::class to ULongSerializer
    val uLongArray = ULongArray::class to ULongArraySerializer
    val int = Int::class to IntSerializer
    val intArray = IntArray::class to IntArraySerializer
    val uInt = UInt::class to UIntSerializer
    val uIntArray = UIntArray::class to UIntArraySerializer
    val short = Short::class to ShortSerializer
    val shortArray = ShortArray::class to ShortArraySerializer
    val uShort = UShort::class to UShortSerializer
    val uShortArray = UShortArray::class to UShortArraySerializer
    val byte = Byte::class to ByteSerializer
    val byteArray = ByteArray::class to ByteArraySerializer
    val uByte = UByte::class to UByteSerializer
    val uByteArray = UByteArray::class to UByteArraySerializer
    val boolean = Boolean::class to BooleanSerializer
    val booleanArray = BooleanArray::class to BooleanArraySerializer
    val unit = Unit::class to UnitSerializer
    // Void here is java.lang.Void, the boxed Java void type.
    val void = Void::class to VoidSerializer
    val duration = Duration::class to DurationSerializer
    mapOf(
      string, char, charArray, double, doubleArray, float, floatArray, long, longArray, uLong, uLongArray,
      int, intArray, uInt, uIntArray, short, shortArray, uShort, uShortArray, byte, byteArray, uByte,
      uByteArray, boolean, booleanArray, unit, void, duration
    )
  }

  // Turns the first character into its title-case form and keeps the rest of the string.
  @JvmStatic
  fun String.capitalize(): String {
    // An empty string has no first character and is returned unchanged.
    return if (this.length > 0) {
      val first = this[0]
      // Only lowercase first characters change; any other first character is kept as it is.
      val titled = if (Character.isLowerCase(first)) {
        val upper = first.toString().uppercase(Locale.ROOT)
        // A multi-character uppercase form is rebuilt as its first letter plus the rest in
        // lowercase, so "ßa" becomes "S" + "s" + "a", giving "Ssa".
        if (upper.length > 1) {
          // For this one character, the full multi-character uppercase form is kept as it is.
          if (first != 'ŉ') {
            upper[0] + upper.substring(1).lowercase(Locale.ROOT)
          } else {
            upper
          }
        } else {
          // A single-character uppercase form falls back to the title-case mapping instead, so 'ǆ'
          // becomes 'ǅ' rather than 'Ǆ'.
          Character.toTitleCase(first).toString()
        }
      } else {
        first.toString()
      }
      titled + this.substring(1)
    } else {
      this
    }
  }
}
