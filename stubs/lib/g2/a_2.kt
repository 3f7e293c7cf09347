// Stands for com.google.crypto.tink.internal.KeyParser: a = objectIdentifier, b = serializationClass.
package g2

class a_2(@JvmField val a: Any, @JvmField val b: Class<*>)
