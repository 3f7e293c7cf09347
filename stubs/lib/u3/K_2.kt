// Stands for retrofit2.Platform (package-private): a = callbackExecutor, c = builtInFactories, whose
// a(executor) = createDefaultCallAdapterFactories and b() = createDefaultConverterFactories.
package u3

import java.util.concurrent.Executor

object K_2 {
    @JvmField
    val a: Executor? = null

    @JvmField
    val c = BuiltInFactories()

    class BuiltInFactories {
        fun a(callbackExecutor: Executor?): List<Any?> = emptyList()

        fun b(): List<Any?> = emptyList()
    }
}
