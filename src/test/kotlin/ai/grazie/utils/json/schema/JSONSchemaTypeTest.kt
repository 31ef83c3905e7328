/*
 * Checks that an object schema built with string and integer survives a JSON round trip. Encoding
 * puts a "type" discriminator on every node. Decoding yields the same property kinds and required
 * list, and encoding the decoded value reproduces the same text.
 */
package ai.grazie.utils.json.schema

import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JSONSchemaTypeTest {
    @Test
    fun `object schema encodes with type discriminators and decodes to the same shape`() {
        val schema = JSONSchemaType.JSONObjectType(properties = mutableMapOf())
        schema.string("name", "Full name")
        // optional keeps "age" in properties but out of required.
        schema.integer("age", "Years", optional = true)
        schema.string("id", "Key")
        // Repeating a non-optional name lists it twice in required.
        schema.string("id", "Key")

        val json = Json.encodeToString(JSONSchemaType.serializer(), schema)
        // Properties keep insertion order: name, age, id. The repeated "id" leaves a single
        // property but two entries in required.
        assertEquals(
                """{"type":"object","properties":{"name":{"type":"string","description":"Full name"},""" +
                        """"age":{"type":"integer","description":"Years"},"id":{"type":"string","description":"Key"}},""" +
                        """"required":["name","id","id"]}""",
                json,
        )

        val decoded = Json.decodeFromString(JSONSchemaType.serializer(), json) as JSONSchemaType.JSONObjectType
        // No description was set on the object, so none is encoded and it decodes as null.
        assertNull(decoded.description)
        assertEquals(listOf("name", "id", "id"), decoded.required)
        assertEquals(
                mapOf("name" to JSONSchemaType.JSONStringType::class, "age" to JSONSchemaType.JSONIntegerType::class, "id" to JSONSchemaType.JSONStringType::class),
                decoded.properties.mapValues { it.value::class },
        )
        assertEquals(json, Json.encodeToString(JSONSchemaType.serializer(), decoded))
    }
}
