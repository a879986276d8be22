/*
 * Robolectric tests pin the behaviour of ArabChatServiceHelper. This covers Base64 list encoding
 * with a class filter that depends on the mode, error-code mapping, HTTP retry slot choice and
 * stepped retry delays. It also covers native-library lookup over the base and split APK paths,
 * result bundles sent to a ResultReceiver, and alarm scheduling with restart backoff. The private
 * helpers serialize objects, write small zip files and install them as the application's source
 * paths through setApks. They also build retry contexts and record logger and receiver calls. The
 * only per-test state is the application and the temporary folder.
 */
package app.util2

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.ResultReceiver
import android.os.SystemClock
import android.util.Base64
import com.welvirel.arabchat.HeartbeatReceiver
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InvalidClassException
import java.io.ObjectOutputStream
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ArabChatServiceHelperTest {

    /**
     * Each test gets fresh files that are deleted afterwards, so the same names such as base.apk
     * can be created in every test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var context: Application

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
    }

    @Test
    fun encodeStringList_roundTrips() {
        val helper = ArabChatServiceHelper(1)
        // The cases cover a mutable ArrayList, immutable lists, one element and an empty list.
        // List equality compares content only, so the decoded list type is not checked.
        for (list in listOf(arrayListOf("a", "b"), listOf("x", "y"), listOf("one"), emptyList<String>())) {
            assertEquals(list, helper.decodeStringList(helper.encodeStringList(list)))
        }
        // Non-strings are dropped outside mode 4 and kept in mode 4.
        val mixed = helper.encodeStringList(arrayListOf("a", 1, "b", 2L, true))
        // Mode 1 keeps only the strings, in their original order: ["a", "b"].
        assertEquals(listOf("a", "b"), helper.decodeStringList(mixed))
        assertEquals(listOf("a", 1, "b", 2L, true), ArabChatServiceHelper(4).decodeStringList(mixed))
        // Mode 4 encodes the same text.
        assertEquals(mixed, ArabChatServiceHelper(4).encodeStringList(arrayListOf("a", 1, "b", 2L, true)))
    }

    @Test
    fun decodeStringList_refusesOtherClasses() {
        // Date and HashMap are serializable but are not accepted by the decoder. Mode 1 lets the
        // InvalidClassException escape, while mode 4 wraps it as the cause of a RuntimeException.
        val date = serialize(arrayListOf("a", Date(0)))
        val map = serialize(hashMapOf("k" to "v"))
        for (text in listOf(date, map)) {
            assertThrows(InvalidClassException::class.java) { ArabChatServiceHelper(1).decodeStringList(text) }
            val e = assertThrows(RuntimeException::class.java) { ArabChatServiceHelper(4).decodeStringList(text) }
            assertTrue(e.cause is InvalidClassException)
        }
        // An allowed object that is not a list.
        assertThrows(ClassCastException::class.java) { ArabChatServiceHelper(1).decodeStringList(serialize("a")) }
    }

    @Test
    fun createErrorResponse_mapsCodes() {
        // Three codes map to their own error types. Any other code, including null, gives a
        // GenericError that keeps the message.
        assertTrue(ArabChatServiceHelper.createErrorResponse("GET_CANCELED_TAG", "m") is CanceledError)
        assertTrue(ArabChatServiceHelper.createErrorResponse("GET_INTERRUPTED", "m") is InterruptedError)
        assertTrue(ArabChatServiceHelper.createErrorResponse("GET_NO_CREDENTIALS", "m") is NoCredentialsError)
        assertTrue(ArabChatServiceHelper.createErrorResponse("OTHER", "m") is GenericError)
        val error = ArabChatServiceHelper.createErrorResponse(null, "m")
        assertTrue(error is GenericError)
        assertEquals("m", error.message)
    }

    @Test
    fun getHttpRetryPolicy_picksSlot() {
        // retryContext allows exactly the slots it is given, so both allows slots 1 and 2, and
        // retryContext() allows none.
        val both = retryContext(1, 2)
        for (status in listOf(403, 404, 410, 416, 500, 503)) {
            val state = RetryState(HttpException(status), 1)
            // For each listed status, slot 1 wins with 300000 ms when it is allowed. With only
            // slot 2 allowed, the decision is slot 2 with 60000 ms, and with neither allowed it is
            // null.
            assertEquals(RetryDecision(1, 300000L), ArabChatServiceHelper.getHttpRetryPolicy(both, state))
            assertEquals(RetryDecision(2, 60000L), ArabChatServiceHelper.getHttpRetryPolicy(retryContext(2), state))
            assertNull(ArabChatServiceHelper.getHttpRetryPolicy(retryContext(), state))
        }
        // A 401 status, a non-HTTP exception and a missing exception all give no policy, even when
        // both slots are allowed.
        assertNull(ArabChatServiceHelper.getHttpRetryPolicy(both, RetryState(HttpException(401), 1)))
        assertNull(ArabChatServiceHelper.getHttpRetryPolicy(both, RetryState(NetworkException("x"), 1)))
        assertNull(ArabChatServiceHelper.getHttpRetryPolicy(both, RetryState(null, 1)))
    }

    @Test
    fun getRetryDelay_stepsAndUnset() {
        // This is the value the helper returns when it sets no delay.
        val unset = -9223372036854775807L
        for (e in listOf(
            NetworkException("x"), FileNotFoundException(), DecodingException("x"),
            InvalidResponseException("x"), ApiException(2008), RuntimeException(IllegalStateException(ApiException(2008))),
        )) {
            // Every listed failure gives the unset value at attempt 3, including
            // ApiException(2008) wrapped two causes deep. So the helper recognizes that code
            // through the cause chain.
            assertEquals(unset, ArabChatServiceHelper.getRetryDelay(RetryState(e, 3)))
        }
        val other = ApiException(2000)
        // Other errors and null step with the attempt number: 1 gives 0, 2 gives 1000 and 3 gives
        // 2000. From attempt 6 on the delay stays at 5000, which attempt 40 confirms.
        assertEquals(0L, ArabChatServiceHelper.getRetryDelay(RetryState(other, 1)))
        assertEquals(1000L, ArabChatServiceHelper.getRetryDelay(RetryState(other, 2)))
        assertEquals(2000L, ArabChatServiceHelper.getRetryDelay(RetryState(null, 3)))
        assertEquals(5000L, ArabChatServiceHelper.getRetryDelay(RetryState(other, 6)))
        assertEquals(5000L, ArabChatServiceHelper.getRetryDelay(RetryState(other, 40)))
    }

    @Test
    fun findLibraryAbis_collectsAcrossApks() {
        // libfoo.so sits under arm64-v8a and x86 in the base APK and again under arm64-v8a in the
        // split. The split also adds armeabi-v7a. The nested x86/sub path adds no ABI of its own,
        // and mips holds only another library.
        val base = zip("base.apk", "lib/arm64-v8a/libfoo.so", "lib/x86/libfoo.so", "lib/x86/sub/libfoo.so", "lib/mips/libbar.so")
        val split = zip("split.apk", "lib/arm64-v8a/libfoo.so", "lib/armeabi-v7a/libfoo.so")
        // This file is not a zip, so the lookup must pass over it without throwing.
        val broken = tmp.newFile("broken.apk").apply { writeText("not a zip") }
        setApks(base, split, broken)
        // The result is compared as a set, so neither order nor duplicates across APKs are
        // asserted.
        assertEquals(
            setOf("arm64-v8a", "x86", "armeabi-v7a"),
            ArabChatServiceHelper.findLibraryAbis(context, "libfoo.so").toSet(),
        )
        // A library found nowhere gives an empty array rather than null.
        assertArrayEquals(arrayOf<String>(), ArabChatServiceHelper.findLibraryAbis(context, "libnone.so"))
    }

    @Test
    fun findNativeLibraryInApks_firstAbiInOrderWins() {
        val base = zip("base.apk", "lib/arm64-v8a/libfoo.so", "lib/x86/libfoo.so")
        val split = zip("split.apk", "lib/x86/libbar.so")
        // newFile leaves broken.apk empty and places it between base and split. The libbar.so
        // lookup below only succeeds if the search continues past an APK that fails to open.
        setApks(base, tmp.newFile("broken.apk"), split)
        val logger = RecordingLogSink()

        // x86 is asked for first, so its entry wins even though base.apk lists arm64-v8a first.
        val match = ArabChatServiceHelper.findNativeLibraryInApks(context, arrayOf("x86", "arm64-v8a"), "libfoo.so", logger)!!
        assertEquals(10, match.kind)
        assertEquals("lib/x86/libfoo.so", match.entry!!.name)
        assertEquals(base.path, match.zipFile!!.name)
        // The ZipFile is handed back open.
        assertEquals(1, match.zipFile!!.getInputStream(match.entry).read())
        match.zipFile!!.close()
        // There is exactly one debug call, with the entry path and the base APK path, so the
        // search stopped at its first hit.
        assertEquals(listOf("lib/x86/libfoo.so", base.path), logger.calls.single())

        // libbar.so exists only in the split, so the match comes from the split's path.
        val inSplit = ArabChatServiceHelper.findNativeLibraryInApks(context, arrayOf("x86"), "libbar.so", logger)!!
        assertEquals(split.path, inSplit.zipFile!!.name)
        inSplit.zipFile!!.close()

        logger.calls.clear()
        assertNull(ArabChatServiceHelper.findNativeLibraryInApks(context, arrayOf("x86", "mips"), "libnone.so", logger))
        // Five rounds over both ABIs in each APK that opens.
        assertEquals(20, logger.calls.size)
    }

    @Test
    fun sendFailureAndResult_fillBundle() {
        val receiver = CapturingReceiver()
        // A failure arrives with result code Int.MAX_VALUE, and its bundle carries the flag, the
        // type and the message.
        ArabChatServiceHelper.sendFailure(receiver, "TYPE", "boom")
        assertEquals(Int.MAX_VALUE, receiver.code)
        assertTrue(receiver.data!!.getBoolean("FAILURE_RESPONSE"))
        assertEquals("TYPE", receiver.data!!.getString("EXCEPTION_TYPE"))
        assertEquals("boom", receiver.data!!.getString("EXCEPTION_MESSAGE"))

        val intent = Intent("act")
        ArabChatServiceHelper.sendResult(receiver, 12, 34, intent)
        assertEquals(34, receiver.code)
        // The default here is true, so reading false proves the flag was written as false and is
        // not merely absent.
        assertFalse(receiver.data!!.getBoolean("FAILURE_RESPONSE", true))
        assertEquals(12, receiver.data!!.getInt("ACTIVITY_REQUEST_CODE"))
        @Suppress("DEPRECATION")
        assertSame(intent, receiver.data!!.getParcelable<Intent>("RESULT_DATA"))
    }

    @Test
    fun scheduleExactAlarm_exactOnlyWithPermission() {
        // With exact alarms permitted, the alarm is exact, wakes the device and is allowed while
        // idle. It fires at now + 5000 ms and broadcasts to HeartbeatReceiver with the reason
        // extra.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ArabChatServiceHelper.scheduleExactAlarm(context, 5000L, "heartbeat")
        var alarm = nextAlarm()
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // Robolectric's clock does not move unless the test advances it, so elapsedRealtime here
        // equals its value at scheduling time.
        assertEquals(SystemClock.elapsedRealtime() + 5000L, alarm.triggerAtMs)
        assertTrue(alarm.isAllowWhileIdle)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.windowLengthMs)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(HeartbeatReceiver::class.java.name, intent.component!!.className)
        assertEquals("heartbeat", intent.getStringExtra("reason"))

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        ArabChatServiceHelper.scheduleExactAlarm(context, 7000L, "other")
        alarm = nextAlarm()
        // The second call leaves one scheduled alarm, so it replaced the first rather than adding
        // another.
        assertEquals(1, alarmManager().scheduledAlarms.size)
        assertEquals(SystemClock.elapsedRealtime() + 7000L, alarm.triggerAtMs)
        assertTrue(alarm.isAllowWhileIdle)
        // Without the permission, the alarm falls back to a heuristic window but stays allowed
        // while idle.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.windowLengthMs)
        assertEquals("other", shadowOf(alarm.operation).savedIntent.getStringExtra("reason"))
    }

    @Test
    fun scheduleRestart_backsOff() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val prefs = context.getSharedPreferences("arabchat_service", Context.MODE_PRIVATE)
        // Clearing the preferences makes the stored attempt counter start from 0.
        prefs.edit().clear().commit()
        // Each call raises restartAttempt by one and doubles the delay from 60000 ms: 60000,
        // 120000, 240000, 480000. The fifth step would be 960000, so it is capped at 900000, and
        // the sixth stays there.
        for ((attempt, delay) in listOf(60000L, 120000L, 240000L, 480000L, 900000L, 900000L).withIndex()) {
            ArabChatServiceHelper.scheduleRestart(context)
            assertEquals(attempt + 1, prefs.getInt("restartAttempt", 0))
            val alarm = nextAlarm()
            assertEquals(SystemClock.elapsedRealtime() + delay, alarm.triggerAtMs)
            assertEquals("retry", shadowOf(alarm.operation).savedIntent.getStringExtra("reason"))
        }
        // Large counts stay capped.
        prefs.edit().putInt("restartAttempt", 70).commit()
        // Seventy doublings of 60000 would exceed any long, so the 900000 result shows the cap
        // holds at such counts.
        ArabChatServiceHelper.scheduleRestart(context)
        assertEquals(SystemClock.elapsedRealtime() + 900000L, nextAlarm().triggerAtMs)
    }

    private fun alarmManager() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * The !! fails the test at once if no alarm was scheduled.
     */
    private fun nextAlarm() = alarmManager().peekNextScheduledAlarm()!!

    private fun serialize(value: Any): String {
        val bos = ByteArrayOutputStream()
        ObjectOutputStream(bos).use { it.writeObject(value) }
        // The object is Java-serialized and then Base64-encoded. The decoder reaches the class
        // check on this text, as the InvalidClassException cases show.
        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
    }

    private fun zip(name: String, vararg entries: String): File {
        val file = tmp.newFile(name)
        ZipOutputStream(file.outputStream()).use { out ->
            for (entry in entries) {
                out.putNextEntry(ZipEntry(entry))
                // Every entry holds the bytes 1, 2, 3, which lets a test check that an entry is
                // still readable.
                out.write(byteArrayOf(1, 2, 3))
                out.closeEntry()
            }
        }
        return file
    }

    private fun setApks(base: File, vararg splits: File) {
        context.applicationInfo.sourceDir = base.path
        // Splits keep their argument order, and the lookup tests above rely on base first, then
        // the splits in this order.
        context.applicationInfo.splitSourceDirs = splits.map { it.path }.toTypedArray()
    }

    private fun retryContext(vararg slots: Int) = object : RetryContext {
        override fun canRetry(slot: Int) = slot in slots
    }

    private class RecordingLogSink : LogSink {
        val calls = ArrayList<List<Any?>>()

        override fun debug(format: String, vararg args: Any?) {
            // Every debug call must use this exact format. The recorded arguments are the entry
            // path and then the APK path.
            assertEquals("Looking for %s in APK %s...", format)
            calls.add(args.toList())
        }
    }

    /**
     * With a null handler, results are delivered synchronously on the sending thread, so code and
     * data can be read right after a send.
     */
    private class CapturingReceiver : ResultReceiver(null) {
        var code = 0
        var data: Bundle? = null

        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            code = resultCode
            data = resultData
        }
    }
}
