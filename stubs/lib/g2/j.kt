// Stands for com.google.crypto.tink.internal.ParametersParser: a = objectIdentifier,
// b = serializationClass.
package g2

class j(@JvmField val a: Any, @JvmField val b: Class<*>)
