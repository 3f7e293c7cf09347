// Stands for retrofit2.BuiltInConverters (package-private constructor).
package stubs.lib

import retrofit2.Converter

class BuiltInConverters : Converter.Factory()
