// Stands for Tink's SerializationRegistry, whose maps are private: a = keySerializerMap,
// b = keyParserMap, c = parametersSerializerMap, d = parametersParserMap.
package g2

class t_2(
    @JvmField val a: Map<Any?, Any?>,
    @JvmField val b: Map<Any?, Any?>,
    @JvmField val c: Map<Any?, Any?>,
    @JvmField val d: Map<Any?, Any?>
)
