// Stands for Tink's SerializationRegistry.SerializerIndex (private): keyClass, serializationClass.
package g2

data class s_2(val keyClass: Class<*>, val serializationClass: Class<*>)
