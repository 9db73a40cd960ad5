package app.typemap

import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.*
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test

class JavaTypeMapTest {
  @Suppress("UNCHECKED_CAST")
  private fun <T> roundTrip(value: T, type: KClass<*>, json: String): T {
    val serializer = JavaTypeMap.serializers.getValue(type) as KSerializer<T>
    assertEquals(json, Json.encodeToString(serializer, value))
    return Json.decodeFromString(serializer, json)
  }

  @Test
  fun serializersEncodeAndDecodeTheirTypes() {
    assertEquals(28, JavaTypeMap.serializers.size)
    assertEquals("abc", roundTrip("abc", String::class, "\"abc\""))
    assertEquals(listOf(1, -2), roundTrip(intArrayOf(1, -2), IntArray::class, "[1,-2]").toList())
    assertEquals(ULong.MAX_VALUE, roundTrip(ULong.MAX_VALUE, ULong::class, "18446744073709551615"))
    assertEquals(90.seconds, roundTrip(90.seconds, Duration::class, "\"PT1M30S\""))
    assertEquals(Unit, roundTrip(Unit, Unit::class, "{}"))
    assertNull(roundTrip(null, Void::class, "null"))
    assertThrows(SerializationException::class.java) { Json.decodeFromString(VoidSerializer, "1") }
  }

  @Test
  fun capitalizeTitleCasesTheFirstCharacter() = with(JavaTypeMap) {
    val words = listOf("abc", "ßa", "ŉa", "ǆa", "Abc", "1a", "")
    assertEquals(listOf("Abc", "Ssa", "\u02BCNa", "ǅa", "Abc", "1a", ""), words.map { it.capitalize() })
  }
}
