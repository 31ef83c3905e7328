/*
 * Models a small subset of JSON Schema as a sealed kotlinx.serialization hierarchy, where each
 * subtype's SerialName acts as the class discriminator. An object schema is filled in by calling
 * string or integer, which insert a property and, unless it is optional, append its name to
 * required.
 */
package ai.grazie.utils.json.schema

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface JSONSchemaType {
    val description: String?

    @Serializable
    @SerialName("string")
    class JSONStringType(
        @EncodeDefault(mode = EncodeDefault.Mode.NEVER)
        override val description: String?,
    ) : JSONSchemaType

    @Serializable
    @SerialName("integer")
    class JSONIntegerType(
        @EncodeDefault(mode = EncodeDefault.Mode.NEVER)
        override val description: String?,
    ) : JSONSchemaType

    /**
     * Because of EncodeDefault NEVER, description and required are left out of the encoded output
     * while they still equal their defaults, null and an empty list.
     */
    @Serializable
    @SerialName("object")
    class JSONObjectType(
        @EncodeDefault(mode = EncodeDefault.Mode.NEVER)
        override val description: String? = null,
        val properties: MutableMap<String, JSONSchemaType>,
        @EncodeDefault(mode = EncodeDefault.Mode.NEVER)
        val required: MutableList<String> = mutableListOf(),
    ) : JSONSchemaType {

        /**
         * Reusing a name replaces the property, but a non-optional call appends the name to
         * required again, so required can hold duplicates.
         */
        fun string(name: String, description: String? = null, optional: Boolean = false) {
            properties[name] = JSONStringType(description)
            if (!optional) required += name
        }

        fun integer(name: String, description: String? = null, optional: Boolean = false) {
            properties[name] = JSONIntegerType(description)
            if (!optional) required += name
        }
    }

    companion object
}
