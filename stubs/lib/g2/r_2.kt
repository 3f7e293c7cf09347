// Stands for Tink's SerializationRegistry.ParserIndex (private): serializationClass, objectIdentifier.
package g2

data class r_2(val serializationClass: Class<*>, val objectIdentifier: Any)
