// Stands for Tink's SerializationRegistry.ParserIndex (private): serializationClass, objectIdentifier.
package stubs.lib

data class ParserIndex(val serializationClass: Class<*>, val objectIdentifier: Any)
