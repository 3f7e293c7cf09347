// Stands for retrofit2.BuiltInConverters (package-private constructor); the Int is a merge
// discriminator.
package u3

import retrofit2.Converter

class b_2(kind: Int) : Converter.Factory()
