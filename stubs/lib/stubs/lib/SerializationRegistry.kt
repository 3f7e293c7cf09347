// Stands for com.google.crypto.tink.internal.SerializationRegistry, whose maps are private.
package stubs.lib

class SerializationRegistry(
    @JvmField val keySerializerMap: Map<Any?, Any?>,
    @JvmField val keyParserMap: Map<Any?, Any?>,
    @JvmField val parametersSerializerMap: Map<Any?, Any?>,
    @JvmField val parametersParserMap: Map<Any?, Any?>
)
