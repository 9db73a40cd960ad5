package app.typemap

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.*
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test

class JavaTypeMapTest {
  @Suppress("UNCHECKED_CAST")
  private fun <T> roundTrip(value: T, json: String) = (JavaTypeMap.serializers.getValue(
    if (value == null) Void::class else value!!::class) as KSerializer<T>).let {
    assertEquals(json, Json.encodeToString(it, value))
    Json.decodeFromString(it, json)
  }

  @Test
  fun serializersEncodeAndDecodeTheirTypes() {
    assertEquals(listOf(1, -2), roundTrip(intArrayOf(1, -2), "[1,-2]").toList())
    assertEquals(90.seconds, roundTrip(90.seconds, "\"PT1M30S\""))
    assertEquals(Unit, roundTrip(Unit, "{}"))
    assertNull(roundTrip(null, "null"))
    assertThrows(SerializationException::class.java) { Json.decodeFromString(VoidSerializer, "1") }
  }

  @Test
  fun capitalizeTitleCasesTheFirstCharacter() = with(JavaTypeMap) {
    val words = listOf("abc", "ßa", "ŉa", "ǆa", "Abc", "1a", "")
    assertEquals(listOf("Abc", "Ssa", "\u02BCNa", "ǅa", "Abc", "1a", ""), words.map { it.capitalize() })
  }
}
