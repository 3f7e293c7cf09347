/*
 * Plays several unrelated roles, one per constructor, through four untyped fields that each method
 * casts to what its role expects. The roles are an action-mode callback adapter that caches
 * wrappers per mode and per menu, a builder that checks a base URL and assembles a Retrofit, a
 * dispatcher that moves waiting calls into a running deque under limits and runs them on a lazily
 * created pool, and a registry that rejects conflicting duplicate parsers and serializers. Calling
 * a method meant for another role fails at its cast.
 */
package app.sms

import android.content.Context
import android.util.SparseArray
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode as AppCompatActionMode
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.collection.ArrayMap
import androidx.collection.LongSparseArray
import androidx.collection.SimpleArrayMap
import androidx.core.internal.view.SupportMenuItem
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.KeySerializer
import com.google.crypto.tink.internal.ParametersParser
import com.google.crypto.tink.internal.ParametersSerializer
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.internal.threadFactory
import stubs.lib.ActionModeWrapper
import stubs.lib.AsyncCall
import stubs.lib.BuiltInConverters
import stubs.lib.OkHttpUtil
import stubs.lib.ParserIndex
import stubs.lib.Platform
import stubs.lib.Retrofit
import stubs.lib.SerializationRegistry
import stubs.lib.SerializerIndex
import java.io.InterruptedIOException
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.Collections
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

// The four fields hold different values depending on the constructor used;
// each method reads them with the types its own setup put there.
class ServiceBuilder : AppCompatActionMode.Callback {

    @JvmField
    var callback: Any? = null

    @JvmField
    var context: Any? = null

    @JvmField
    var wrappers: Any? = null

    @JvmField
    var menus: Any? = null

    /**
     * Kind 4 gives the dispatcher its deques (context waiting, wrappers running), kind 5 four
     * empty registry maps, kind 7 the two lists build reads, kind 3 leaves every field null, and
     * any other value fills them with ArrayMap, SparseArray and LongSparseArray instances.
     */
    constructor(kind: Int) {
        when (kind) {
            3 -> {
                // Fields are left empty
            }
            4 -> {
                context = ArrayDeque<Any?>()
                wrappers = ArrayDeque<Any?>()
                menus = ArrayDeque<Any?>()
            }
            5 -> {
                callback = HashMap<Any?, Any?>()
                context = HashMap<Any?, Any?>()
                wrappers = HashMap<Any?, Any?>()
                menus = HashMap<Any?, Any?>()
            }
            7 -> {
                wrappers = ArrayList<Any?>()
                menus = ArrayList<Any?>()
            }
            else -> {
                callback = ArrayMap<Any?, Any?>()
                context = SparseArray<Any?>()
                wrappers = LongSparseArray<Any?>()
                menus = ArrayMap<Any?, Any?>()
            }
        }
    }

    /**
     * Reuses the menu wrapper cached in menus, creating it with the Context on first sight, so
     * create and prepare calls for one menu hand the callback the same Menu object.
     */
    override fun onCreateActionMode(mode: AppCompatActionMode?, menu: Menu?): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menus = this.menus as SimpleArrayMap<Any?, Any?>
        var wrappedMenu: Menu? = menus.getOrDefault(menu, null) as Menu?

        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(context as Context, menu as MenuBuilder?)
            menus.put(menu, wrappedMenu)
        }

        return (callback as ActionMode.Callback).onCreateActionMode(wrapper, wrappedMenu)
    }

    /**
     * Unlike menus, the item wrapper is built fresh on every click and never cached.
     */
    override fun onActionItemClicked(mode: AppCompatActionMode?, item: MenuItem?): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menuItemWrapper = MenuItemWrapperICS(context as Context, item as SupportMenuItem?)
        return (callback as ActionMode.Callback).onActionItemClicked(wrapper, menuItemWrapper)
    }

    /**
     * Shares the menus cache with onCreateActionMode, so a menu wrapped during create is not wrapped again.
     */
    override fun onPrepareActionMode(mode: AppCompatActionMode?, menu: Menu?): Boolean {
        val wrapper = getActionModeWrapper(mode)
        val menus = this.menus as SimpleArrayMap<Any?, Any?>
        var wrappedMenu: Menu? = menus.getOrDefault(menu, null) as Menu?

        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(context as Context, menu as MenuBuilder?)
            menus.put(menu, wrappedMenu)
        }

        return (callback as ActionMode.Callback).onPrepareActionMode(wrapper, wrappedMenu)
    }

    /**
     * getActionModeWrapper only ever adds to its list, so a destroyed mode's wrapper stays cached.
     */
    override fun onDestroyActionMode(mode: AppCompatActionMode?) {
        val wrapper = getActionModeWrapper(mode)
        (callback as ActionMode.Callback).onDestroyActionMode(wrapper)
    }

    /**
     * A null string fails with "baseUrl == null"; a parse whose last element of pathSegments is not empty
     * throws IllegalArgumentException before context, which build requires, is set.
     */
    fun baseUrl(url: String?) {
        Objects.requireNonNull(url, "baseUrl == null")
        val parsed = url!!.toHttpUrl()
        val segments = parsed.pathSegments
        if ("" != segments.get(segments.size - 1)) {
            throw IllegalArgumentException("baseUrl must end in /: $parsed")
        }
        context = parsed
    }

    /**
     * The first list is BuiltInConverters(), then the items in wrappers, then the default
     * converters, sized exactly,
     * e.g. 2 items and 3 defaults give capacity 2 + 1 + 3 = 6. The second is menus followed by
     * the default call adapters. Both wrap new lists, so later additions to wrappers or menus do
     * not reach a built instance.
     */
    fun build(): Retrofit {
        if (context == null) {
            throw IllegalStateException("Base URL required.")
        }
        // With no configured client, each build makes a new OkHttpClient from a new OkHttpClient.Builder.
        val configured = callback as Call.Factory?
        val client: Call.Factory = configured ?: OkHttpClient.Builder().build()
        val platformDefault = Platform.callbackExecutor
        val defaults = Platform.builtInFactories
        val secondList = ArrayList<Any?>(menus as ArrayList<Any?>)
        val secondDefaults = defaults.createDefaultCallAdapterFactories(platformDefault)
        secondList.addAll(secondDefaults)
        val firstDefaults = defaults.createDefaultConverterFactories()
        val size = firstDefaults.size
        val items = wrappers as ArrayList<Any?>
        val capacity = items.size + 1 + size
        val firstList = ArrayList<Any?>(capacity)
        firstList.add(BuiltInConverters())
        firstList.addAll(items)
        firstList.addAll(firstDefaults)
        val url = context as HttpUrl
        val first = Collections.unmodifiableList(firstList)
        val second = Collections.unmodifiableList(secondList)
        return Retrofit(client, url, first, second)
    }

    fun execute(runnable: Runnable?) {
        (callback as Executor).execute(runnable)
    }

    /**
     * Its callsPerHost is decremented before locking; a call missing from the running deque raises
     * AssertionError, and dispatching runs after the lock so the freed slot can go to a waiting
     * call.
     */
    fun finishCall(call: AsyncCall) {
        call.callsPerHost.decrementAndGet()
        val running = wrappers as ArrayDeque<Any?>
        synchronized(this) {
            if (!running.remove(call)) {
                throw AssertionError("Call wasn't in-flight!")
            }
        }
        dispatchReadyCalls()
    }

    /**
     * Matches on identity of wrappedMode with a linear scan, so each distinct mode gets exactly one
     * wrapper and the list only grows.
     */
    fun getActionModeWrapper(mode: AppCompatActionMode?): ActionModeWrapper {
        val wrappers = this.wrappers as ArrayList<Any?>
        var i = 0
        val count = wrappers.size

        while (i < count) {
            val wrapper = wrappers.get(i) as ActionModeWrapper?
            if (wrapper != null && wrapper.wrappedMode === mode) {
                return wrapper
            }
            i++
        }

        val wrapper = ActionModeWrapper(context as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    /**
     * Under the lock, eligible calls move from waiting to running; submission happens afterwards,
     * outside it. With 63 running and two waiting calls whose callsPerHost is 0, the first moves,
     * running hits 64 and the scan stops. A call whose callsPerHost is already 5 is skipped and
     * stays waiting.
     */
    fun dispatchReadyCalls() {
        val ready = ArrayList<AsyncCall>()
        synchronized(this) {
            // Moves ready calls to running while under the overall (64) and per-counter (5) limits
            val iterator = (context as ArrayDeque<Any?>).iterator()
            while (iterator.hasNext()) {
                val call = iterator.next() as AsyncCall
                if ((wrappers as ArrayDeque<Any?>).size >= 64) {
                    break
                }
                if (call.callsPerHost.get() < 5) {
                    iterator.remove()
                    call.callsPerHost.incrementAndGet()
                    ready.add(call)
                    (wrappers as ArrayDeque<Any?>).add(call)
                }
            }
        }
        val size = ready.size
        for (i in 0 until size) {
            val call = ready.get(i)
            // Created on first need: no core threads, no thread cap, 60-second idle timeout, and a
            // SynchronousQueue that hands each task straight to a thread, so submitted calls start
            // at once instead of queueing.
            val executor = synchronized(this) {
                if (callback == null) {
                    val name = OkHttpUtil.okHttpName + " Dispatcher"
                    callback = ThreadPoolExecutor(
                        0,
                        Int.MAX_VALUE,
                        60L,
                        TimeUnit.SECONDS,
                        SynchronousQueue<Runnable>(),
                        threadFactory(name, false)
                    )
                }
                (callback as ThreadPoolExecutor?)!!
            }
            val parent = call.outerCall
            // Success skips finishCall and leaves the call running. A rejection is reported
            // through parent.noMoreExchanges and call.responseCallback.onFailure, and the call is
            // then finished to release its slot and callsPerHost count. Any other throwable also
            // finishes the call before being rethrown.
            try {
                try {
                    executor.execute(call)
                    continue
                } catch (rejected: RejectedExecutionException) {
                    val error = InterruptedIOException("executor rejected")
                    error.initCause(rejected)
                    parent.noMoreExchanges(error)
                    call.responseCallback.onFailure(error)
                }
            } catch (t: Throwable) {
                parent.client.dispatcher.finishCall(call)
                throw t
            }
            parent.client.dispatcher.finishCall(call)
        }
    }

    /**
     * Re-registering an equal parser under its ParserIndex key is a no-op that keeps the first
     * instance. A different one throws GeneralSecurityException and leaves the map unchanged.
     */
    @Throws(GeneralSecurityException::class)
    fun registerParser(parser: KeyParser<*>) {
        val key = ParserIndex(parser.serializationClass, parser.objectIdentifier)
        val parsers = context as HashMap<Any?, Any?>
        if (parsers.containsKey(key)) {
            val existing = parsers.get(key) as KeyParser<*>
            if (existing != parser || parser != existing) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal parser for already existing object of type: $key"
                )
            }
        } else {
            parsers.put(key, parser)
        }
    }

    /**
     * Same rule, keyed by SerializerIndex in the callback map.
     */
    @Throws(GeneralSecurityException::class)
    fun registerSerializer(serializer: KeySerializer<*, *>) {
        val key = SerializerIndex(serializer.keyClass, serializer.serializationClass)
        val serializers = callback as HashMap<Any?, Any?>
        if (serializers.containsKey(key)) {
            val existing = serializers.get(key) as KeySerializer<*, *>
            if (existing != serializer || serializer != existing) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal serializer for already existing object of type: $key"
                )
            }
        } else {
            serializers.put(key, serializer)
        }
    }

    /**
     * Same rule for ParametersParser parsers in the menus map.
     */
    @Throws(GeneralSecurityException::class)
    fun registerSecondaryParser(parser: ParametersParser<*>) {
        val key = ParserIndex(parser.serializationClass, parser.objectIdentifier)
        val parsers = menus as HashMap<Any?, Any?>
        if (parsers.containsKey(key)) {
            val existing = parsers.get(key) as ParametersParser<*>
            if (existing != parser || parser != existing) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal parser for already existing object of type: $key"
                )
            }
        } else {
            parsers.put(key, parser)
        }
    }

    /**
     * Same rule for ParametersSerializer serializers in the wrappers map.
     */
    @Throws(GeneralSecurityException::class)
    fun registerSecondarySerializer(serializer: ParametersSerializer<*, *>) {
        val key = SerializerIndex(serializer.parametersClass, serializer.serializationClass)
        val serializers = wrappers as HashMap<Any?, Any?>
        if (serializers.containsKey(key)) {
            val existing = serializers.get(key) as ParametersSerializer<*, *>
            if (existing != serializer || serializer != existing) {
                throw GeneralSecurityException(
                    "Attempt to register non-equal serializer for already existing object of type: $key"
                )
            }
        } else {
            serializers.put(key, serializer)
        }
    }

    /**
     * Copies the registry's four maps, so registrations here leave the registry's own maps
     * unchanged.
     */
    constructor(registry: SerializationRegistry) {
        callback = HashMap<Any?, Any?>(registry.keySerializerMap)
        context = HashMap<Any?, Any?>(registry.keyParserMap)
        wrappers = HashMap<Any?, Any?>(registry.parametersSerializerMap)
        menus = HashMap<Any?, Any?>(registry.parametersParserMap)
    }

    constructor()
}
