/*
 * Wraps two untyped fields, primary and secondary, whose meaning depends on which method is
 * called: a detected platform name and version, an HTTP request and its dependencies, a lazily
 * built emoji spannable, a suspend lock with a count map, a lock map with a recycling pool, or a
 * file channel with its lock. Each method casts the fields to the types it needs, so a handle must
 * be built with values matching the methods later called on it, or the cast throws
 * ClassCastException. openLock takes an exclusive lock on a file in the app's files directory, and
 * release frees it.
 */
package app.lock

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import app.cache.LockEntry
import app.config.NetworkDependencies
import app.database.QueryRunner
import app.emoji.EmojiCallback
import app.emoji.EmojiGlyph
import app.emoji.EmojiGlyphSpan
import app.emoji.EmojiSpannable
import app.functions.Mapper
import app.headers.HeaderEntry
import app.http.HttpResponseData
import app.net.request.NetworkRequest
import app.net.tls.TlsClientFactory
import app.network.HttpClients
import app.pool.LockPool
import app.requests.NetworkResult
import app.resources.ResourceUtils
import app.sql.QueryStatement
import app.sync.SuspendLock
import app.util.Checks
import com.google.android.gms.internal.measurement.B_2
import com.google.android.gms.internal.measurement.n_2
import com.google.firebase.messaging.p_2
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.ArrayDeque
import java.util.HashMap
import java.util.LinkedHashMap
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.internal.connection.RealCall

open class FileLockHandle(
    @JvmField var primary: Any?,
    @JvmField var secondary: Any?,
) : EmojiCallback, Mapper, B_2 {

    /**
     * Leaves both fields null; handleEmoji fills primary on first use.
     */
    constructor() : this(null, null)

    /**
     * Detects the development platform (Unity or Flutter) of the app behind [holder].
     */
    constructor(holder: ContextHolder) : this(null, null) {
        val context = holder.context as Context
        val resourceId = ResourceUtils.getIdentifier(context, "com.google.firebase.crashlytics.unity_version", "string")
        // A zero id is taken to mean there is no Unity version string, so Flutter is checked next.
        if (resourceId == 0) {
            if (context.assets != null) {
                try {
                    // Only whether the asset opens matters; the stream is closed at once, and an
                    // IOException means the platform is not Flutter.
                    val stream: InputStream? = context.assets.open("flutter_assets/NOTICES.Z")
                    stream?.close()
                } catch (e: IOException) {
                    primary = null
                    secondary = null
                    return
                }
                primary = "Flutter"
                secondary = null
                if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                    Log.v("FirebaseCrashlytics", "Development platform is: Flutter", null)
                }
                return
            }
            // Without an asset manager the platform is unknown, so both fields stay null.
            primary = null
            secondary = null
            return
        }
        // For Unity, secondary holds the editor version read from the found string resource.
        primary = "Unity"
        val version = context.resources.getString(resourceId)
        secondary = version
        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
            Log.v("FirebaseCrashlytics", "Unity Editor version is: $version", null)
            return
        }
    }

    override fun getResult(): Any? {
        return primary as EmojiSpannable?
    }

    /**
     * Needs primary to be a NetworkRequest and secondary a NetworkDependencies, whose pool is
     * shared by the clients the factory creates.
     */
    override fun apply(o: Any?): Any? {
        o as OkHttpClient
        val factory = HttpClients.factory
        val networkRequest = primary as NetworkRequest
        val client = factory.createClient(
            networkRequest,
            (secondary as NetworkDependencies).connectionPool.value as ConnectionPool,
        )
        val request = TlsClientFactory.buildRequest(networkRequest)
        // The call runs synchronously and blocks the calling thread until the response arrives.
        val response = RealCall(client, request, false).execute()
        val code = response.code
        val headers = response.headers.map { (name, value) -> HeaderEntry(name, value) }
        val body = response.body
        val bytes: ByteArray?
        if (body != null) {
            val contentLength = body.contentLength()
            // A body longer than Int.MAX_VALUE cannot fit in one byte array, so it is rejected
            // before any read.
            if (contentLength > Int.MAX_VALUE) {
                throw IOException("Cannot buffer entire body for content length: $contentLength")
            }
            // use closes the source even when reading throws.
            val data = body.source().use { it.readByteArray() }
            val length = data.size
            // -1 means the length is unknown and skips the check; a declared 100 with 90 bytes
            // read throws.
            if (contentLength != -1L && contentLength != length.toLong()) {
                throw IOException("Content-Length ($contentLength) and stream length ($length) disagree")
            }
            bytes = data
        } else {
            bytes = null
        }
        // The result carries the request id so it can be matched to its request; bytes is null
        // when there is no body.
        return NetworkResult(networkRequest.id, HttpResponseData(code, headers, bytes))
    }

    override fun handleEmoji(sequence: CharSequence, start: Int, end: Int, glyph: EmojiGlyph): Boolean {
        // Flag 4 marks a glyph that is not replaced by a span.
        if ((glyph.flags and 4) > 0) {
            return true
        }
        // An existing Spannable is wrapped as is, anything else is copied into a SpannableString,
        // and later glyphs reuse the same object; getResult stays null if no glyph gets a span.
        if (primary == null) {
            primary = EmojiSpannable(if (sequence is Spannable) sequence else SpannableString(sequence))
        }
        val span = EmojiGlyphSpan(glyph)
        (primary as EmojiSpannable).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return true
    }

    /**
     * Counts one more occurrence of [key] under the lock and returns the new count.
     */
    suspend fun recordOccurrence(key: Any?): Int {
        // Holding the lock across the read and the put keeps concurrent callers from losing
        // increments; the finally block releases it even if a cast fails.
        val lock = primary as SuspendLock
        lock.acquire()
        try {
            @Suppress("UNCHECKED_CAST")
            val counts = secondary as LinkedHashMap<Any?, Int>
            val current = counts[key] ?: 0
            // Under the lock, put returns the same value as current; a key seen twice reads 2,
            // stores 3 and returns 1 + 2 = 3.
            val previous = counts.put(key, current + 1) ?: 0
            return 1 + previous
        } finally {
            lock.release(null)
        }
    }

    override fun e(n: n_2): p_2 {
        val result = (primary as p_2).m()
        result.n(secondary as String, n)
        return result
    }

    fun getDependentIds(prerequisiteId: String): ArrayList<String> {
        val statement = QueryStatement.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
        statement.bindString(1, prerequisiteId)
        val database: WorkDatabase = primary as WorkDatabase_Impl
        // The blocking query below must not run inside a suspending transaction.
        database.assertNotSuspendingTransaction()
        val cursor = QueryRunner.query(database, statement)
        // The finally block closes the cursor and releases the statement even if reading a row
        // throws.
        return try {
            val ids = ArrayList<String>(cursor.count)
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0))
            }
            ids
        } finally {
            cursor.close()
            statement.release()
        }
    }

    /**
     * Returns the count and key of the most frequent entry; the first one wins a tie.
     */
    fun mostFrequent(): Pair<Int, Any?> {
        @Suppress("UNCHECKED_CAST")
        val counts = secondary as LinkedHashMap<Any?, Int>
        // maxByOrNull keeps the first maximal entry, and a LinkedHashMap iterates in insertion
        // order; for {a=2, b=3, c=3} the result is (3, b).
        val entry = counts.entries.maxByOrNull { it.value }
        val pair = if (entry != null) Pair(entry.value, entry.key) else null
        // An empty map gives a null pair, and !! then throws NullPointerException.
        return pair!!
    }

    fun releaseLock(key: String) {
        val entry: LockEntry
        // The monitor on this guards the map and each entry's thread count.
        synchronized(this) {
            @Suppress("UNCHECKED_CAST")
            val locks = primary as HashMap<String, Any?>
            val found = locks.get(key)
            // An unknown key fails here, before any count changes.
            Checks.checkNotNull(found, "Argument must not be null")
            entry = found as LockEntry
            val count = entry.interestedThreads
            if (count < 1) {
                throw IllegalStateException(
                    "Cannot release a lock that is not held, safeKey: " + key + ", interestedThreads: " + entry.interestedThreads,
                )
            }
            entry.interestedThreads = count - 1
            // The last interested thread removes the entry, and the map must yield that same
            // entry.
            if (entry.interestedThreads == 0) {
                val removed = locks.remove(key) as LockEntry
                if (removed != entry) {
                    throw IllegalStateException(
                        "Removed the wrong lock, expected to remove: $entry, but actually removed: $removed, safeKey: $key",
                    )
                }
                val pool = secondary as LockPool
                @Suppress("UNCHECKED_CAST")
                val queue = pool.queue as ArrayDeque<Any?>
                // The pool queue has its own monitor and holds at most 10 entries; removed entries
                // beyond that are dropped.
                synchronized(queue) {
                    if (queue.size < 10) {
                        queue.offer(removed)
                    }
                }
            }
        }
        // The entry was captured inside the monitor, so it can be unlocked after leaving it even
        // though it is no longer in the map.
        entry.lock.unlock()
    }

    /**
     * Only valid on a handle from openLock; the lock is released before its channel is closed.
     */
    fun release() {
        try {
            (secondary as FileLock).release()
            (primary as FileChannel).close()
        } catch (e: IOException) {
            // If release throws, the channel is not closed and the error is only logged.
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    companion object {
        @JvmStatic
        fun openLock(context: Context): FileLockHandle? {
            var fileChannel: FileChannel? = null
            var fileLock: FileLock? = null
            val error: Throwable = try {
                val file = File(context.filesDir, "generatefid.lock")
                // Mode "rw" creates the file if it does not exist.
                fileChannel = RandomAccessFile(file, "rw").channel
                fileLock = fileChannel.lock()
                // On success this returns directly and skips the cleanup below.
                return FileLockHandle(fileChannel, fileLock)
            } catch (e: IOException) {
                e
            } catch (e: Error) {
                e
            } catch (e: OverlappingFileLockException) {
                e
            }
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", error)
            // Each cleanup step ignores its own IOException, so the channel close is still tried
            // after a failed release.
            try {
                fileLock?.release()
            } catch (ignored: IOException) {
            }
            try {
                fileChannel?.close()
            } catch (ignored: IOException) {
            }
            return null
        }
    }
}
