// Stands for com.google.crypto.tink.internal.KeySerializer: a = keyClass, b = serializationClass.
package g2

class b_2(@JvmField val a: Class<*>, @JvmField val b: Class<*>)
