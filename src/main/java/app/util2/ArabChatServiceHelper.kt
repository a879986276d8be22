/*
 * Groups unrelated helpers behind one class: the instance hands out a single-thread executor
 * wrapper and loaders, turns lists into Base64 text and back, and reports an empty sequence, while
 * the companion maps error and retry decisions, finds native libraries inside the installed APKs,
 * relays results through a ResultReceiver, schedules heartbeat alarms and adapts WebSettings. The
 * APK helpers share getApkPaths, so the base APK is always scanned before any split. Restart
 * scheduling runs from scheduleRestart, which keeps an attempt counter in shared preferences, into
 * scheduleExactAlarm, which builds its PendingIntent through createHeartbeatIntent. Of the
 * instance methods, only the two serialization helpers read the mode field.
 */
package app.util2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Base64
import android.util.Log
import android.webkit.WebSettings
import androidx.collection.ArrayMap
import androidx.collection.ArraySet
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.media.ScheduleMode
import com.welvirel.arabchat.HeartbeatReceiver
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface

/**
 * The mode value picks the serialization branch: 4 wraps checked failures in RuntimeException, and
 * any other value lets IOException escape and, when decoding, keeps only String elements.
 */
class ArabChatServiceHelper(val mode: Int) : ObjectProvider, ZeroSource, LoaderFactory, HasMore {

    /**
     * The no-argument form uses mode 1.
     */
    constructor() : this(1) {
        ArrayMap<Any, Any>(0)
        ArraySet<Any>()
    }

    /**
     * Building from a layout manager uses mode 0.
     */
    constructor(manager: StaggeredGridLayoutManager) : this(0)

    /**
     * Each call creates a new single-thread executor rather than sharing one between callers.
     */
    override fun get(): Any {
        val executorService: ExecutorService = Executors.newSingleThreadExecutor()
        return ExecutorWrapper(maxThreadCount = 1, executorService = executorService)
    }

    /**
     * Example: 7 gives 6, and every other code, including 6 and 0, gives 3.
     */
    fun mapCode(code: Int): Int {
        return if (code == 7) 6 else 3
    }

    /**
     * The sequence is always empty, and to match, both zero accessors below throw
     * NoSuchElementException.
     */
    override fun next(): Boolean = false

    override val zeroLong: Long
        get() = throw NoSuchElementException()

    override val zeroPosition: Long
        get() = throw NoSuchElementException()

    override fun reset() {
    }

    /**
     * The params fields are cast without checks, so a context, name or config of the wrong type,
     * or null, throws here before any loader is built.
     */
    override fun createLoader(params: LoaderParams): Loader {
        return ArabChatLoader(
            context = params.context as Context,
            name = params.name as String,
            config = params.config as LoaderConfig,
            paramA = params.flagA,
            paramB = params.flagB,
        )
    }

    /**
     * String list encoding/decoding using ObjectOutputStream + Base64.
     */
    @Throws(IOException::class)
    fun encodeStringList(list: List<*>): String {
        // In any mode but 4, IOException reaches the caller, as @Throws declares.
        if (mode != 4) {
            val bos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(bos)
            oos.writeObject(list)
            oos.flush()
            // Base64.DEFAULT wraps long output across lines, and decodeStringList uses the same
            // flag, so the text round-trips.
            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
        }
        try {
            val bos = ByteArrayOutputStream()
            val oos = ObjectOutputStream(bos)
            oos.writeObject(list)
            oos.flush()
            return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
        } catch (e: IOException) {
            // Mode 4 turns the checked IOException into an unchecked RuntimeException.
            throw RuntimeException(e)
        }
    }

    fun decodeStringList(listString: String): List<*> {
        if (mode != 4) {
            // Keeps only the String elements of the decoded list
            val base64: ByteArray = Base64.decode(listString, Base64.DEFAULT)
            val objectInputStream = SafeObjectInputStream(ByteArrayInputStream(base64))
            val readObject: Any = objectInputStream.readObject()
            // A decoded object that is not a List throws ClassCastException; elements that are not
            // Strings, nulls included, are dropped, so ["a", 1, null] comes back as ["a"].
            val list = readObject as List<*>
            val arrayList: ArrayList<String> = ArrayList<String>()
            for (next in list) {
                if (next is String) {
                    arrayList.add(next)
                }
            }
            return arrayList
        }
        try {
            val base64: ByteArray = Base64.decode(listString, Base64.DEFAULT)
            val objectInputStream = SafeObjectInputStream(ByteArrayInputStream(base64))
            // Mode 4 returns the list as read, keeping non-String elements, and wraps both checked
            // exceptions.
            return objectInputStream.readObject() as List<*>
        } catch (e: IOException) {
            throw RuntimeException(e)
        } catch (e: ClassNotFoundException) {
            throw RuntimeException(e)
        }
    }

    companion object {
        @Volatile
        var instance: ArabChatServiceHelper? = null

        /**
         * Maps an error type string to the matching RequestError.
         */
        fun createErrorResponse(errorCode: String?, message: String?): RequestError {
            // Null and unknown codes both fall to GenericError, and the message passes through
            // unchanged in every branch.
            return when (errorCode) {
                "GET_CANCELED_TAG" -> CanceledError(message)
                "GET_INTERRUPTED" -> InterruptedError(message)
                "GET_NO_CREDENTIALS" -> NoCredentialsError(message)
                else -> GenericError(message)
            }
        }

        fun getHttpRetryPolicy(
            retryContext: RetryContext,
            retryState: RetryState,
        ): RetryDecision? {
            val exception = retryState.exception
            // The exception must be both an IOException and an HttpException; anything else
            // returns null at once.
            if (exception is IOException && exception is HttpException) {
                val statusCode = exception.statusCode
                // Example: a 404 gets decision 1 with 300000 ms if the context allows it,
                // otherwise decision 2 with 60000 ms; a 502, or a context that allows neither,
                // gives null.
                if (statusCode == 403 || statusCode == 404 || statusCode == 410 || statusCode == 416 || statusCode == 500 || statusCode == 503) {
                    if (retryContext.canRetry(1)) {
                        return RetryDecision(1, 300000L)
                    }
                    if (retryContext.canRetry(2)) {
                        return RetryDecision(2, 60000L)
                    }
                }
            }
            return null
        }

        fun getRetryDelay(retryState: RetryState): Long {
            val exception: Throwable? = retryState.exception
            if (exception is NetworkException || exception is FileNotFoundException || exception is DecodingException || exception is InvalidResponseException) {
                // These four exception types end the computation with this fixed negative value
                // instead of a delay.
                return -9223372036854775807L
            }

            // Check if attributed to a 2008 condition
            var cause: Throwable? = exception
            // The whole cause chain is walked, so an ApiException with code 2008 nested at any
            // depth returns the same value as the types above.
            while (cause != null) {
                if (cause is ApiException && cause.code == 2008) {
                    return -9223372036854775807L
                }
                cause = cause.cause
            }

            // Attempt 2 waits 1s, attempt 3 waits 2s, ... capped at 5s.
            return (1000 * (retryState.attempt - 1)).coerceAtMost(5000).toLong()
        }

        /**
         * Finds all ABI directories that contain the given library in the lib/ folder of the APKs.
         *
         * @param context  Application context.
         * @param libName  The library filename to search for.
         * @return Array of ABI names.
         */
        fun findLibraryAbis(context: Context, libName: String): Array<String> {
            val sep = File.separatorChar
            // Example with '/' as separator and libName libfoo.so: lib/arm64-v8a/libfoo.so matches
            // with group 1 arm64-v8a, but lib/a/b/libfoo.so fails because the group cannot hold a
            // separator. libName goes in unquoted, so a dot in it matches any character.
            val pattern = Pattern.compile("lib${sep}([^\\${sep}]*)${sep}$libName")
            // The set merges an ABI that appears in several APKs into one entry, and the returned
            // array has no defined order.
            val abis = HashSet<String>()
            val apks = getApkPaths(context)
            for (path in apks) {
                try {
                    // use closes each zip even if reading its entries throws, and an APK that
                    // fails to open only skips that APK.
                    ZipFile(File(path), ZipFile.OPEN_READ).use { zipFile ->
                        val entries = zipFile.entries()
                        while (entries.hasMoreElements()) {
                            val entry = entries.nextElement()
                            val matcher = pattern.matcher(entry.name)
                            if (matcher.matches()) {
                                abis.add(matcher.group(1)!!)
                            }
                        }
                    }
                } catch (e: IOException) {
                    // skip APKs that cannot be opened
                }
            }
            return abis.toTypedArray()
        }

        /**
         * Returns the base APK path followed by any split APK paths.
         *
         * @param context application context providing [android.content.pm.ApplicationInfo]
         * @return array of APK file paths, base APK first
         */
        fun getApkPaths(context: Context): Array<String> {
            val pi = context.applicationInfo
            val splitDirs = pi.splitSourceDirs
            // Null and empty split arrays both give the base path alone.
            if (splitDirs != null && splitDirs.isNotEmpty()) {
                return arrayOf(pi.sourceDir, *splitDirs)
            }
            return arrayOf(pi.sourceDir)
        }

        /**
         * Scans every APK (base + splits) for {@code lib/<abi>/<libName>} entries.
         *
         * @param context    Application context.
         * @param abis       ABI folders to search.
         * @param libName    Native library filename.
         * @param logger     Receives lookup log messages.
         * @return an [ApkLibraryMatch] with the open [java.util.zip.ZipFile] and entry found,
         *         or {@code null} if no match found across any APK.
         */
        fun findNativeLibraryInApks(
            context: Context,
            abis: Array<String>,
            libName: String,
            logger: LogSink,
        ): ApkLibraryMatch? {
            val apks = getApkPaths(context)
            for (path in apks) {
                // Try opening each APK up to 5 times.
                var zip: ZipFile? = null
                // The loop stops at the first successful open; five failed opens leave zip null
                // and move on to the next APK.
                for (attempt in 0 until 5) {
                    try {
                        zip = ZipFile(File(path), ZipFile.OPEN_READ)
                    } catch (e: IOException) {
                        continue
                    }
                    break
                }
                if (zip == null) {
                    continue
                }

                // The lookup is repeated up to 5 times.
                for (attempt in 0 until 5) {
                    // ABIs are tried in array order, so the earliest listed ABI present in this
                    // APK wins over later ones.
                    for (abi in abis) {
                        val entryName = "lib${File.separatorChar}$abi${File.separatorChar}$libName"
                        logger.debug("Looking for %s in APK %s...", entryName, path)
                        val entry: ZipEntry? = zip.getEntry(entryName)
                        // On a match the zip is returned still open inside the result, so the
                        // caller must close it; here it is closed only when no ABI matched.
                        if (entry != null) {
                            val match = ApkLibraryMatch(10)
                            match.zipFile = zip
                            match.entry = entry
                            return match
                        }
                    }
                }
                zip.closeQuietly()
            }
            return null
        }

        /**
         * Safely closes a Closeable, ignoring any IOException.
         */
        fun Closeable?.closeQuietly() {
            // The safe call makes a null receiver a no-op, and only IOException is swallowed, so
            // other exceptions still propagate.
            try {
                this?.close()
            } catch (_: IOException) {
                // ignore
            }
        }

        /**
         * Sends a failure response to the ResultReceiver.
         */
        fun sendFailure(receiver: ResultReceiver, exceptionType: String?, errMsg: String) {
            // Receivers tell failure from success by the FAILURE_RESPONSE flag, which sendResult
            // sets to false.
            val result = Bundle().apply {
                putBoolean("FAILURE_RESPONSE", true)
                putString("EXCEPTION_TYPE", exceptionType)
                putString("EXCEPTION_MESSAGE", errMsg)
            }
            // Every failure uses Int.MAX_VALUE as its result code, whatever the exception type.
            receiver.send(Int.MAX_VALUE, result)
        }

        /**
         * Sends a success response to the ResultReceiver.
         */
        fun sendResult(
            receiver: ResultReceiver,
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            val result: Bundle = Bundle().apply {
                putBoolean("FAILURE_RESPONSE", false)
                putInt("ACTIVITY_REQUEST_CODE", requestCode)
                putParcelable("RESULT_DATA", data)
            }
            // The activity's own resultCode becomes the receiver's result code; toInt on an Int
            // leaves it unchanged.
            receiver.send(resultCode.toInt(), result)
        }

        /**
         * Schedules the heartbeat alarm after the given delay, exact when the app may
         * schedule exact alarms.
         */
        @JvmStatic
        fun scheduleExactAlarm(context: Context, delay: Long, message: String) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The trigger time uses the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP,
            // so it counts through deep sleep and ignores wall-clock changes.
            val time: Long = android.os.SystemClock.elapsedRealtime() + delay
            val pendingIntent: PendingIntent = createHeartbeatIntent(context, message)

            try {
                val sdkInt = Build.VERSION.SDK_INT
                // canScheduleExactAlarms exists only from API 31; below that, exact alarms count
                // as allowed.
                val canScheduleExact = if (sdkInt < 31) {
                    true
                } else {
                    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
                }
                // Example: API 33 without exact-alarm permission picks WHILE_IDLE; API 30, or API
                // 33 with permission, picks EXACT_WHILE_IDLE.
                val mode = if (sdkInt >= 31 && !canScheduleExact) {
                    ScheduleMode.WHILE_IDLE
                } else {
                    ScheduleMode.EXACT_WHILE_IDLE
                }
                when (mode) {
                    ScheduleMode.EXACT_WHILE_IDLE -> alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        time,
                        pendingIntent,
                    )

                    ScheduleMode.WHILE_IDLE -> alarmManager.setAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        time,
                        pendingIntent,
                    )
                }
            } catch (e: SecurityException) {
                // If either call in the try throws SecurityException, the same time and intent are
                // set again as an inexact alarm that may fire while idle.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    time,
                    pendingIntent,
                )
            }
        }

        /**
         * Creates the heartbeat broadcast PendingIntent.
         */
        fun createHeartbeatIntent(context: Context, message: String): PendingIntent {
            // The reason extra carries the caller's message, such as "retry" from scheduleRestart.
            val heartbeatIntent: Intent = Intent(context, HeartbeatReceiver::class.java).putExtra("reason", message)
            // The fixed request code with FLAG_UPDATE_CURRENT makes every call reuse one
            // PendingIntent and replace its reason extra, so a new alarm replaces the pending
            // heartbeat instead of adding a second one; FLAG_IMMUTABLE is required when targeting
            // API 31 or later.
            return PendingIntent.getBroadcast(
                context,
                7,
                heartbeatIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        /**
         * Schedules a retry heartbeat with exponential back-off.
         */
        @JvmStatic
        fun scheduleRestart(context: Context) {
            val sharedPreferences = context.getSharedPreferences("arabchat_service", Context.MODE_PRIVATE)
            // The counter is saved before scheduling and is not reset in this method, so each call
            // raises it by one.
            val attempt = sharedPreferences.getInt("restartAttempt", 0)
            sharedPreferences.edit()
                .putInt("restartAttempt", attempt + 1)
                .apply()
            // Example: attempts 0 to 3 wait 60, 120, 240 and 480 s; attempt 4 would be 960 s and
            // is capped at 900 s. The guard at 8 gives later attempts 900 s without shifting
            // further.
            val delay = if (attempt < 8) {
                (60000L shl attempt).coerceAtMost(900000L)
            } else {
                900000L
            }
            scheduleExactAlarm(context, delay, "retry")
        }

        fun applyWebSettingsFlag(
            webSettings: WebSettings,
            value: Boolean,
        ) {
            // When the support check returns false, the method throws
            // UnsupportedOperationException before any flag is set.
            val adapter: WebSettingsAdapter =
                if (X1.k.d.b()) {
                    try {
                        val converter = X1.l_2.a.o as WebkitToCompatConverterBoundaryInterface
                        // The converted settings are cast to WebSettingsBoundaryInterface before
                        // wrapping, and a mismatch raises the ClassCastException handled below.
                        WebSettingsAdapter(
                            26,
                            BoundaryCaster.castToInterface(
                                WebSettingsBoundaryInterface::class.java,
                                converter.convertSettings(webSettings),
                            ) as WebSettingsBoundaryInterface?,
                        )
                    } catch (e: ClassCastException) {
                        // Only API 30 with the platform's android.webkit.WebSettingsWrapper is
                        // tolerated; every other cast failure is rethrown to the caller.
                        if (Build.VERSION.SDK_INT != 30 ||
                            !"android.webkit.WebSettingsWrapper".equals(
                                webSettings.javaClass.canonicalName,
                            )
                        ) {
                            throw e
                        }
                        Log.e(
                            "WebSettingsCompat",
                            "Error converting WebSettings to Chrome implementation. All AndroidX method calls on this WebSettings instance" +
                                " will be no-op calls. See https://crbug.com/388824130 for more info.",
                            e,
                        )
                        // The fallback adapter gets null settings, and per the logged message,
                        // calls through it have no effect.
                        NoOpWebSettingsAdapter(26, null)
                    }
                } else {
                    throw UnsupportedOperationException(
                        "This method is not supported by the current version of the framework and the current WebView APK",
                    )
                }
            // The chosen adapter applies the flag, whether it is the converted one or the
            // fallback.
            adapter.setFlag(value)
        }
    }
}
