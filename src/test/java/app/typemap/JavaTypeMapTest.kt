/*
 * Checks JavaTypeMap's serializers by JSON round trips, and its capitalize extension on hard
 * Unicode first letters.
 */
package app.typemap

import kotlin.time.Duration.Companion.seconds
import kotlinx.serialization.*
import kotlinx.serialization.json.Json
import org.junit.Assert.*
import org.junit.Test

class JavaTypeMapTest {
  @Test
  @Suppress("UNCHECKED_CAST")
  fun serializersEncodeAndDecodeTheirTypes() {
    for ((value, json) in listOf(intArrayOf(1, 2) to "[1,2]", 90.seconds to "\"PT1M30S\"", Unit to "{}", null to "null")) {
      // A null value has no class, so its serializer is looked up under Void.
      val serializer = JavaTypeMap.serializers.getValue(if (value == null) Void::class else value::class) as KSerializer<Any?>
      // Encode, decode and re-encode must end at the expected JSON.
      assertEquals(json, Json.encodeToString(serializer, Json.decodeFromString(serializer, Json.encodeToString(serializer, value))))
    }
    assertThrows(SerializationException::class.java) { Json.decodeFromString(VoidSerializer, "1") }
  }

  @Test
  fun capitalizeTitleCasesTheFirstCharacter() = with(JavaTypeMap) {
    val words = listOf("abc", "ßa", "ŉa", "ǆa", "1a", "")
    // Title case, not upper case: ǆ gives ǅ and ß gives Ss, while digits and empty strings stay as
    // they are.
    assertEquals(listOf("Abc", "Ssa", "\u02BCNa", "ǅa", "1a", ""), words.map { it.capitalize() })
  }
}
