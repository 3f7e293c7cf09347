/*
 * Uses ServiceBuilder in four unrelated roles, with each test giving its own constructor argument:
 * a base-URL builder, a call dispatcher with concurrency limits, a registry of key parsers and
 * serializers, and an action-mode callback adapter. The tests reach its state through the fields
 * context, wrappers, callback and menus, whose contents depend on the role. For the dispatcher,
 * context holds the ready calls, wrappers the running ones and callback the executor. For the
 * registry, context is the parser map.
 */
package app.sms

import androidx.appcompat.view.StandaloneActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.collection.SimpleArrayMap
import com.google.crypto.tink.Key
import com.google.crypto.tink.internal.KeyParser
import com.google.crypto.tink.internal.KeySerializer
import com.google.crypto.tink.internal.Serialization
import com.google.crypto.tink.util.Bytes
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.lib.AsyncCall
import stubs.lib.SerializationRegistry
import java.io.IOException
import java.io.InterruptedIOException
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ServiceBuilderTest {
    @Test
    fun baseUrlIsRequiredAndMustEndInSlash() {
        val builder = ServiceBuilder(7)
        assertEquals("baseUrl == null", assertThrows(NullPointerException::class.java) { builder.baseUrl(null) }.message)
        // A base URL whose path does not end in a slash is refused. No URL has been accepted yet,
        // so build still throws IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { builder.baseUrl("http://127.0.0.1/api") }
        assertThrows(IllegalStateException::class.java) { builder.build() }
        builder.baseUrl("http://127.0.0.1/api/")
        assertEquals("http://127.0.0.1/api/".toHttpUrl(), builder.build().baseUrl)
    }

    @Test
    fun dispatcherKeepsLimitsAndFinishedCallsLetWaitingOnesRun() {
        val dispatcher = ServiceBuilder(4)
        val started = ArrayDeque<Runnable>()
        // Keeps the calls it is given until the test runs them; a call finishes itself when run.
        dispatcher.callback = object : ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, SynchronousQueue()) {
            // Once the pool is shut down, execute goes to the real ThreadPoolExecutor, which
            // rejects it; this lets the test reach the dispatcher's handling of a rejected call.
            override fun execute(command: Runnable) = if (isShutdown) super.execute(command) else started.addLast(command)
        }
        val parent = AsyncCall.Call(AsyncCall.Client(dispatcher))
        val failures = mutableListOf<IOException>()
        // Each call counts itself on the AtomicInteger it is given, so calls sharing one counter
        // act as calls to the same host.
        fun call(host: AtomicInteger) = AsyncCall(host, parent) { failures += it }
        val ready = dispatcher.context as ArrayDeque<Any?>
        val running = dispatcher.wrappers as ArrayDeque<*>
        val host = AtomicInteger()
        // Six calls share one host counter.
        val sameHost = List(6) { call(host) }
        ready.addAll(sameHost)
        dispatcher.dispatchReadyCalls()
        // Of the six same-host calls, five start, the counter reads 5 and one stays ready, which
        // shows a per-host limit of five.
        assertEquals(listOf(5, 5, 1), listOf(running.size, host.get(), ready.size))

        // Sixty calls to distinct hosts join the queue. Only 59 can start before the total reaches
        // 64, which leaves the blocked same-host call and one new call ready.
        repeat(60) { ready.add(call(AtomicInteger())) }
        dispatcher.dispatchReadyCalls()
        assertEquals(64, running.size)
        assertEquals(2, ready.size)
        // The same-host call that could not start is skipped but stays at the front of the ready
        // queue; it is not dropped.
        assertSame(sameHost[5], ready.first())

        // Running the first started call finishes it and frees one same-host slot and one total
        // slot. The sixth same-host call is then dispatched and added last to started, so running
        // stays at 64, the host count at 5 and ready at 1.
        started.poll().run()
        assertSame(sameHost[5], started.last())
        assertEquals(listOf(64, 5, 1), listOf(running.size, host.get(), ready.size))
        // Finishing a call that has already finished fails with an AssertionError.
        assertThrows(AssertionError::class.java) { dispatcher.finishCall(sameHost[0]) }

        // A rejected call is reported as failed and gives its slot back.
        (dispatcher.callback as ThreadPoolExecutor).shutdown()
        // This call finishes (64 to 63) and promotes the last ready call (back to 64). The
        // shut-down pool rejects that call, so it fails with an InterruptedIOException and gives
        // its slot back, leaving 63 running and none ready.
        started.poll().run()
        assertTrue(failures.single() is InterruptedIOException)
        assertEquals(listOf(63, 0), listOf(running.size, ready.size))
    }

    @Test
    fun registryKeepsEqualDuplicatesAndRejectsOthers() {
        val registry = ServiceBuilder(5)
        val id = Bytes.copyFrom("id".toByteArray())
        // Every parser() shares the same id and serialization class, so two separate instances
        // clash.
        fun parser() = KeyParser.create<Serialization>({ _, _ -> throw GeneralSecurityException() }, id, Serialization::class.java)
        val parser = parser()
        registry.registerParser(parser)
        // Registering the same instance twice is accepted. A different instance with the same id
        // throws GeneralSecurityException, and the map keeps only the first parser.
        registry.registerParser(parser)
        assertThrows(GeneralSecurityException::class.java) { registry.registerParser(parser()) }
        assertSame(parser, (registry.context as Map<*, *>).values.single())

        val serializers = HashMap<Any?, Any?>()
        // The registry is built over a SerializationRegistry whose first map is serializers. The
        // final assert shows that registering does not write into that map.
        val copy = ServiceBuilder(SerializationRegistry(serializers, HashMap(), HashMap(), HashMap()))
        // Every serializer() has the same key and serialization classes, so a new instance clashes
        // with the registered one.
        fun serializer() = KeySerializer.create<Key, Serialization>({ _, _ -> throw GeneralSecurityException() }, Key::class.java, Serialization::class.java)
        val serializer = serializer()
        copy.registerSerializer(serializer)
        copy.registerSerializer(serializer)
        assertThrows(GeneralSecurityException::class.java) { copy.registerSerializer(serializer()) }
        assertTrue(serializers.isEmpty())
    }

    @Test
    fun actionModeWrappersAndMenusAreReused() {
        val context = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<Any>()
        // The callback records the mode and the menu it receives, in pairs, on each create and
        // each prepare call.
        val callback = object : android.view.ActionMode.Callback {
            override fun onCreateActionMode(mode: android.view.ActionMode, menu: android.view.Menu) = seen.addAll(listOf(mode, menu))
            override fun onPrepareActionMode(mode: android.view.ActionMode, menu: android.view.Menu) = seen.addAll(listOf(mode, menu))
            override fun onActionItemClicked(mode: android.view.ActionMode, item: android.view.MenuItem) = false
            override fun onDestroyActionMode(mode: android.view.ActionMode) {}
        }
        val adapter = ServiceBuilder(3).apply {
            this.callback = callback
            this.context = context
            wrappers = ArrayList<Any?>()
            menus = SimpleArrayMap<Any?, Any?>()
        }
        val mode = StandaloneActionMode(context, ActionBarContextView(context), adapter, false)
        val other = StandaloneActionMode(context, ActionBarContextView(context), adapter, false)
        adapter.onCreateActionMode(mode, mode.menu)
        adapter.onPrepareActionMode(mode, mode.menu)
        adapter.onPrepareActionMode(other, other.menu)
        // Create and prepare on the same mode hand the callback the same wrapped mode and menu
        // objects. A different mode gets objects of its own, as the last two asserts show.
        assertSame(seen[0], seen[2])
        assertSame(seen[1], seen[3])
        assertNotSame(seen[0], seen[4])
        assertNotSame(seen[1], seen[5])
    }
}
