/*
 * Exercises FileLockHandle through its several constructors under Robolectric, each test building
 * a handle from just the inputs that constructor takes. It covers platform detection from a
 * context's string resources and assets, emoji spans, counting under a coroutine lock, releasing
 * pooled keyed locks, copying a template, looking up dependent work in a work database, and an
 * exclusive lock opened from a context. Tests that need other resources or assets wrap the
 * application context instead of changing it, so the tests share no state.
 */
package app

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import android.text.SpannableString
import androidx.work.SystemClock
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.Dependency
import androidx.work.impl.model.WorkSpec
import app.cache.LockEntry
import app.emoji.EmojiGlyph
import app.emoji.EmojiGlyphSpan
import app.emoji.EmojiSpannable
import app.lock.ContextHolder
import app.lock.FileLockHandle
import app.pool.LockPool
import app.sync.SuspendLock
import com.google.android.gms.internal.measurement.n_2
import com.google.firebase.messaging.p_2
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 5 to 11, FileLockHandle's Android-side calls. */
@RunWith(RobolectricTestRunner::class)
class FileLockHandleTest {
    /**
     * This is the Robolectric application context; it has neither the version string nor the
     * probed asset.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun bareAppHasNoPlatform() {
        // With neither the resource nor the asset, both detected values stay null.
        val handle = FileLockHandle(ContextHolder(context))
        assertNull(handle.primary)
        assertNull(handle.secondary)
    }

    // The string resource and the asset belong to the app that embeds the library: stood in here.
    @Test
    fun unityComesWithTheVersionFromTheAppsStringResource() {
        // These resources answer only the exact name, type and package that
        // ResourceUtils.getIdentifier asks for, and give 0 (no resource) for any other lookup.
        val base = context.resources
        @Suppress("DEPRECATION")
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun getIdentifier(name: String, defType: String, defPackage: String): Int =
                if (name == "com.google.firebase.crashlytics.unity_version" && defType == "string" && defPackage == context.packageName) 0x7f0a0001 else 0

            // getString throws for any id other than the one getIdentifier returned, so the handle
            // has to look the id up before it reads the string.
            override fun getString(id: Int): String = if (id == 0x7f0a0001) "2022.3.1f1" else throw NotFoundException()
        }
        // Only getResources is overridden, so the assets stay the application's.
        val handle = FileLockHandle(ContextHolder(object : ContextWrapper(context) {
            override fun getResources() = resources
        }))
        // The primary value comes from finding the resource, and the secondary is the string it
        // holds.
        assertEquals("Unity", handle.primary)
        assertEquals("2022.3.1f1", handle.secondary)
    }

    @Test
    fun flutterWhenTheAppHasTheAsset() {
        // A temporary zip laid out like an APK, with one single-byte file under the asset path
        // that the handle probes.
        val apk = File.createTempFile("host", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/flutter_assets/NOTICES.Z"))
            it.write(1)
        }
        @Suppress("DEPRECATION")
        val assets = AssetManager().apply { addAssetPath(apk.path) }
        val handle = FileLockHandle(ContextHolder(object : ContextWrapper(context) {
            override fun getAssets() = assets
        }))
        assertEquals("Flutter", handle.primary)
        // This platform carries no version, so secondary stays null.
        assertNull(handle.secondary)
    }

    @Test
    fun eachReplacedGlyphGetsASpanOverItsRange() {
        val callback = FileLockHandle()
        val glyph = EmojiGlyph(0)
        // The text is a plain String, so the result is an EmojiSpannable. Its one span covers the
        // start and end given: 1 to 3, the surrogate pair after "a".
        callback.handleEmoji("a\uD83D\uDE00b", 1, 3, glyph)
        val result = callback.getResult() as EmojiSpannable
        val span = result.getSpans(0, result.length, EmojiGlyphSpan::class.java).single()
        assertSame(glyph, span.glyph)
        assertEquals(1, result.getSpanStart(span))
        assertEquals(3, result.getSpanEnd(span))

        // Spannable input is wrapped, not copied.
        val input = SpannableString("\uD83D\uDE00")
        // The span is set on the caller's SpannableString itself, so it can be seen on input
        // afterwards.
        FileLockHandle().handleEmoji(input, 0, 2, EmojiGlyph(0))
        assertEquals(1, input.getSpans(0, 2, EmojiGlyphSpan::class.java).size)
    }

    @Test
    fun flagFourLeavesNoSpanAndNoResult() {
        val callback = FileLockHandle()
        // 4 or 1 is 5, which has the 4 bit set. With that flag the callback must add no span and
        // leave the result null.
        callback.handleEmoji("\uD83D\uDE00", 0, 2, EmojiGlyph(4 or 1))
        assertNull(callback.getResult())
    }

    @Test
    fun countsUnderTheLockAndReportsTheMostFrequent() {
        // The counts live in a plain LinkedHashMap, not a concurrent one, so 200 increments from
        // Default's threads only come out right if recordOccurrence updates the map while holding
        // the SuspendLock.
        val counter = FileLockHandle(SuspendLock(), LinkedHashMap<Any?, Int>())
        runBlocking(Dispatchers.Default) {
            (1..200).map { i -> async { yield(); counter.recordOccurrence(if (i % 4 == 0) "b" else "a") } }.awaitAll()
        }
        // Every fourth i records b, which gives 50 b and 150 a. mostFrequent returns the count
        // first and the key second.
        assertEquals(Pair(150, "a"), counter.mostFrequent())
        // recordOccurrence returns the new count, here one more than the 150 already recorded.
        assertEquals(151, runBlocking { counter.recordOccurrence("a") })
    }

    @Test
    fun tieGoesToTheFirstEntryAndAnEmptyMapThrows() {
        // Both keys end at a count of 1. The map keeps insertion order, so the tie goes to first,
        // and an empty map makes mostFrequent throw.
        val counter = FileLockHandle(SuspendLock(), LinkedHashMap<Any?, Int>())
        runBlocking {
            counter.recordOccurrence("first")
            counter.recordOccurrence("second")
        }
        assertEquals(Pair(1, "first"), counter.mostFrequent())
        assertThrows(NullPointerException::class.java) { FileLockHandle(SuspendLock(), LinkedHashMap<Any?, Int>()).mostFrequent() }
    }

    @Test
    fun lastReleaseReturnsTheEntryToThePoolAndUnlocks() {
        // Two threads are interested, and this thread holds the reentrant lock twice, once for
        // each release below.
        val entry = LockEntry().apply { interestedThreads = 2 }
        val locks = hashMapOf<String, Any?>("key" to entry)
        val pool = LockPool()
        entry.lock.lock()
        entry.lock.lock()
        // The first release takes the count from 2 to 1. The entry stays mapped and nothing goes
        // into the pool.
        FileLockHandle(locks, pool).releaseLock("key")
        assertEquals(1, entry.interestedThreads)
        assertTrue(pool.queue.isEmpty())

        // The second release takes the count to 0. It removes the key, offers the entry to the
        // pool and unlocks, and after two unlocks the lock is free.
        FileLockHandle(locks, pool).releaseLock("key")
        assertTrue(locks.isEmpty())
        assertSame(entry, pool.queue.single())
        assertFalse((entry.lock as ReentrantLock).isLocked)

        // A full pool keeps its ten.
        repeat(9) { pool.queue.offer(LockEntry()) }
        // Nine spare entries plus the one returned above make ten, so this released entry is not
        // added to the pool.
        val last = LockEntry().apply { interestedThreads = 1 }
        last.lock.lock()
        FileLockHandle(hashMapOf<String, Any?>("key" to last), pool).releaseLock("key")
        assertFalse(pool.queue.contains(last))
    }

    @Test
    fun unknownKeyAndOverReleaseThrow() {
        // A fresh entry has no interested threads and an unheld lock. Releasing a missing key must
        // fail with the null-argument message, and releasing this entry must throw
        // IllegalStateException.
        val handle = FileLockHandle(hashMapOf<String, Any?>("key" to LockEntry()), LockPool())
        val unknown = assertThrows(NullPointerException::class.java) { handle.releaseLock("other") }
        assertEquals("Argument must not be null", unknown.message)
        assertThrows(IllegalStateException::class.java) { handle.releaseLock("key") }
    }

    @Test
    fun setsTheValueOnACopyOfTheTemplate() {
        val template = p_2().apply { n("kept", 1) }
        val value = n_2()
        // The result must hold the template's entry and the new key, while the template itself
        // keeps only its own entry.
        val result = FileLockHandle(template, "key").e(value)
        assertEquals(mapOf("kept" to 1, "key" to value), result.values)
        assertEquals(mapOf("kept" to 1), template.values)
    }

    @Test
    fun returnsOnlyTheGivenPrerequisitesDependentWork() {
        // The last argument asks for an in-memory test database, and Runnable::run makes database
        // work run on the calling thread.
        val database = WorkDatabase.create(context, Runnable::run, SystemClock(), true)
        listOf("a", "b", "c", "d").forEach { database.workSpecDao().insertWorkSpec(WorkSpec(it, "Worker")) }
        // A Dependency takes the dependent work first and its prerequisite second. Here b and c
        // wait on a, and d waits on b.
        database.dependencyDao().insertDependency(Dependency("b", "a"))
        database.dependencyDao().insertDependency(Dependency("c", "a"))
        database.dependencyDao().insertDependency(Dependency("d", "b"))
        // Only direct dependents are returned, so d, which reaches a only through b, is left out.
        // Sorting keeps the assertion independent of query order.
        assertEquals(listOf("b", "c"), FileLockHandle(database, null).getDependentIds("a").sorted())
        database.close()
    }

    @Test
    fun fileLockIsHeldUntilReleased() {
        // A second open returns null while the first lock is held, and opening again works once it
        // is released.
        val first = FileLockHandle.openLock(context)
        assertNotNull(first)
        assertNull(FileLockHandle.openLock(context))
        first!!.release()
        val again = FileLockHandle.openLock(context)
        assertNotNull(again)
        again!!.release()
    }
}
