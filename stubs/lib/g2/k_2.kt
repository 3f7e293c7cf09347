// Stands for com.google.crypto.tink.internal.ParametersSerializer: a = parametersClass,
// b = serializationClass.
package g2

class k_2(@JvmField val a: Class<*>, @JvmField val b: Class<*>)
