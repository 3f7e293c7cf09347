// Stands for Tink's SerializationRegistry.SerializerIndex (private): keyClass, serializationClass.
package stubs.lib

data class SerializerIndex(val keyClass: Class<*>, val serializationClass: Class<*>)
