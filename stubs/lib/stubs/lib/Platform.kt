// Stands for retrofit2.Platform (package-private): its callbackExecutor and builtInFactories, whose
// createDefaultCallAdapterFactories and createDefaultConverterFactories give the default factories.
package stubs.lib

import java.util.concurrent.Executor

object Platform {
    @JvmField
    val callbackExecutor: Executor? = null

    @JvmField
    val builtInFactories = BuiltInFactories()

    class BuiltInFactories {
        fun createDefaultCallAdapterFactories(callbackExecutor: Executor?): List<Any?> = emptyList()

        fun createDefaultConverterFactories(): List<Any?> = emptyList()
    }
}
