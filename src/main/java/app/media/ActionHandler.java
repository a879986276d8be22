/*
 * Routes several unrelated callbacks through one class. Each instance pairs an integer kind with a
 * target object, and each interface method casts target to the type that kind expects before
 * acting on it. onMethodCall answers Flutter method-channel calls: kind 0 serves the live-location
 * service and every other kind serves the messaging service, reading and writing that service's
 * SharedPreferences, notifications and call tracking. d runs SQLite maintenance on an event store
 * inside transactions. a, accept, b, c and e pass values on to the target. If kind and target
 * don't match, the cast throws ClassCastException.
 */
package app.media;

import G1.k0_2;

import K3.P_2;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.View;

import com.welvirel.arabchat.LiveLocationService;
import com.welvirel.arabchat.MessagingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.PushWake;
import app.ServiceTask;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import support.TaskRunnable;

import org.json.JSONArray;
import org.json.JSONObject;

import q0.b0_2;

import x0.d0_2;

// Shared callback object; `kind` selects which behaviour each interface method runs.
public final class ActionHandler
        implements MethodChannel.MethodCallHandler, R5.b_2, X2.b_2, W0.g_2, t0.d_2, d0_2, t0.j_2 {
    /**
     * Selects the branch in every switch below; a value not listed in a given method falls to that
     * method's default branch.
     */
    public final int kind;
    /**
     * Object each method casts and acts on; its required type depends on both the method called
     * and kind.
     */
    public final Object target;

    public ActionHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Hands value to owner.e.a, where owner is the n field of the h0.G_2 target; a null value is
     * first replaced by b0_2.a(null).
     */
    @Override
    public void a(b0_2 value) {
        k0_2 owner = (k0_2) ((h0.G_2) target).n;
        b0_2 resolved = value == null ? b0_2.a(value) : value;
        owner.e.a(resolved);
    }

    @Override
    public void accept(Object o) {
        t1.a_2 cue = (t1.a_2) o;
        switch (kind) {
            case 8:
                {
                    // Kind 8 turns the cue into a timed sample: the byte payload is built by
                    // f4.j_2.f from cue.c and the cue's items, and is paired with cue.b.
                    t1.h_2 parser = (t1.h_2) target;
                    long timeUs = cue.b;
                    P_2 items = cue.a;
                    byte[] bytes = f4.j_2.f(cue.c, items);
                    t1.g_2 sample = new t1.g_2(timeUs, bytes);
                    // Every sample is queued in parser.c whatever its time; only samples that end at
                    // or after the start time, or any sample while the start time is unset, also
                    // go to parser.b.
                    parser.c.add(sample);
                    long startTimeUs = parser.j;
                    // -9223372036854775807L marks an unset start time.
                    if (startTimeUs == -9223372036854775807L || cue.b + cue.c >= startTimeUs) {
                        parser.b(sample);
                    }
                    return;
                }
            default:
                ((K3.N_2) target).a(cue);
                return;
        }
    }

    /**
     * Applies target to o. Kinds 13 to 18 call one q0.L_2 method each with target or a value taken
     * from it. Kinds 20 and 21 update a z0.i_2. Every other kind, 22 included, copies the L0.g_2
     * target's n into the z0.i_2's v.
     */
    @Override
    public void b(Object o) {
        switch (kind) {
            case 13:
                ((q0.L_2) o).h((q0.D_2) target);
                return;
            case 14:
                ((q0.L_2) o).v((q0.c_2) target);
                return;
            case 15:
                ((q0.L_2) o).d((s0.c_2) target);
                return;
            case 16:
                ((q0.L_2) o).h(((y0.x_2) target).n.L);
                return;
            case 17:
                ((q0.L_2) o).g((q0.F_2) target);
                return;
            case 18:
                ((q0.L_2) o).o((List) target);
                return;
            case 20:
                {
                    z0.i_2 info = (z0.i_2) o;
                    y0.g_2 size = (y0.g_2) target;
                    // Adds size.g to x and size.e to y, shifting info by the size values rather
                    // than replacing them; for example x 10 with g 5 becomes 15.
                    info.x = info.x + size.g;
                    info.y += size.e;
                    return;
                }
            case 21:
                ((z0.i_2) o).n = (q0.I_2) target;
                return;
            default:
                {
                    z0.i_2 info = (z0.i_2) o;
                    info.v = ((L0.g_2) target).n;
                    return;
                }
        }
    }

    /**
     * Reports whether view is an instance of any Class in the target array, checking in order and
     * stopping at the first match; an empty array always gives false.
     */
    @Override
    public boolean c(View view) {
        Class[] types = (Class[]) target;
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs one maintenance task on the W2.h_2 event store and returns its result. Kinds 3, 4 and 5
     * wrap their SQL in a transaction, and endTransaction sits in finally. If a statement throws
     * before setTransactionSuccessful, the transaction rolls back and the exception propagates.
     */
    @Override
    public Object d() {
        Object task = target;
        switch (kind) {
            case 3:
                {
                    W2.h_2 store = (W2.h_2) task;
                    int defaultCount = S2.a_2.e;
                    C4.G_2 accumulator = new C4.G_2();
                    accumulator.o = null;
                    accumulator.p = new ArrayList<>();
                    accumulator.q = null;
                    accumulator.n = "";
                    HashMap map = new HashMap<>();
                    SQLiteDatabase database = store.a();
                    database.beginTransaction();
                    S2.a_2 metrics;
                    try {
                        // The cursor over all log_event_dropped rows and a C4.s_2 built from
                        // store, map and accumulator are handed to W2.h_2.n; its result, cast to
                        // S2.a_2, is what this kind returns.
                        metrics = (S2.a_2) W2.h_2.n(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                                new String[0]), new C4.s_2(store, map, accumulator, 7));
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return metrics;
                }
            case 4:
                {
                    W2.h_2 store = (W2.h_2) task;
                    // Rows whose timestamp_ms is below store.o.c() minus store.q.d are expired.
                    // For example, 1,000,000 minus 600,000 gives a cutoff of 400,000.
                    long cutoff = store.o.c() - store.q.d;
                    SQLiteDatabase database = store.a();
                    database.beginTransaction();
                    int deleted;
                    try {
                        String[] args = {String.valueOf(cutoff)};
                        // Expired rows are counted per transport_name and recorded through store.h
                        // as MESSAGE_TOO_OLD before they are deleted. Both steps run in the same
                        // transaction, so the recorded counts and the deletion commit together.
                        Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                                args);
                        try {
                            while (cursor.moveToNext()) {
                                int count = cursor.getInt(0);
                                String transportName = cursor.getString(1);
                                store.h(count, S2.c_2.MESSAGE_TOO_OLD, transportName);
                            }
                        } finally {
                            cursor.close();
                        }
                        // Returns how many event rows were deleted, using the same cutoff argument
                        // as the count query.
                        deleted = database.delete("events", "timestamp_ms < ?", args);
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return deleted;
                }
            case 5:
                {
                    W2.h_2 store = (W2.h_2) ((V2.j_2) task).i;
                    SQLiteDatabase database = store.a();
                    database.beginTransaction();
                    try {
                        // Clears the dropped-event counts and stamps last_metrics_upload_ms with
                        // store.o.c() in one transaction, so neither change is kept without the
                        // other.
                        database.compileStatement("DELETE FROM log_event_dropped").execute();
                        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.o.c())
                                .execute();
                        database.setTransactionSuccessful();
                    } finally {
                        database.endTransaction();
                    }
                    return null;
                }
            default:
                {
                    V2.k scheduler = (V2.k) task;
                    // For each P2.i_2 that W2.h_2.c returns for an S3.e_2 built with 23, calls
                    // scheduler.c.a with that context, 1 and false; nothing is returned.
                    for (P2.i_2 context : (Iterable<P2.i_2>) ((W2.h_2) scheduler.b).c(new S3.e_2(23))) {
                        scheduler.c.a(context, 1, false);
                    }
                    return null;
                }
        }
    }

    /**
     * Converts a microsecond timestamp to stream units by multiplying by stream.e and dividing by
     * 1,000,000, then passes the result to t0.v_2.j with 0 and stream.j - 1. For example,
     * 2,000,000 µs with e of 44,100 gives 88,200.
     */
    @Override
    public long e(long timestampUs) {
        W0.v_2 stream = (W0.v_2) target;
        return t0.v_2.j(timestampUs * stream.e / 1000000L, 0L, stream.j - 1L);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Kind 0 answers calls for LiveLocationService, and any other kind answers for
        // MessagingService. A null method name or an unknown method gets notImplemented.
        switch (kind) {
            case 0:
                {
                    String method = call.method;
                    if (method != null) {
                        LiveLocationService service = (LiveLocationService) target;
                        switch (method) {
                            // The reply is sent before TaskRunnable kind 11 is posted to the
                            // service handler, so the caller does not wait for the posted work.
                            case "stop":
                                ((MethodChannel.Result) result).success(null);
                                service.handler.post(new TaskRunnable(11, service));
                                return;
                            case "wake":
                                {
                                    Integer ms = (Integer) call.argument("ms");
                                    // A missing ms argument means 15,000; the messaging service's
                                    // wake uses 10,000 instead.
                                    service.wake(ms != null ? ms.intValue() : 15000);
                                    ((MethodChannel.Result) result).success(null);
                                    return;
                                }
                            case "ready":
                                {
                                    // Marks the service ready and replies with the last location
                                    // as a map, or null if no location has been stored yet.
                                    service.ready = true;
                                    Location last = service.lastLocation;
                                    HashMap map = last != null ? LocationUtils.locationToMap(last) : null;
                                    ((MethodChannel.Result) result).success(map);
                                    return;
                                }
                            case "notification":
                                // apply updates the in-memory preferences immediately, so
                                // buildNotification, called next, can read the new title, text,
                                // stop and channel values before they reach disk. Notification id
                                // 7311 is reused, so the shown notification is replaced rather
                                // than duplicated.
                                service.getSharedPreferences("mersal_live_service", 0).edit()
                                        .putString("title", (String) call.argument("title"))
                                        .putString("text", (String) call.argument("text"))
                                        .putString("stop", (String) call.argument("stop"))
                                        .putString("channel", (String) call.argument("channel")).apply();
                                service.getSystemService(NotificationManager.class).notify(7311, service.buildNotification());
                                ((MethodChannel.Result) result).success(null);
                                return;
                            default:
                                break;
                        }
                    }
                    ((MethodChannel.Result) result).notImplemented();
                    return;
                }
            default:
                {
                    MessagingService service = (MessagingService) target;
                    String method = call.method;
                    if (method != null) {
                        switch (method) {
                            case "serviceMode":
                                {
                                    // running true reports "wake", false reports "persistent".
                                    String mode = !service.running ? "persistent" : "wake";
                                    ((MethodChannel.Result) result).success(mode);
                                    return;
                                }
                            case "cancelIncomingCall":
                                {
                                    String callId = (String) call.argument("callId");
                                    // A null callId changes nothing yet still replies success;
                                    // lastEventTime moves only when the call was being tracked.
                                    if (callId != null) {
                                        CallNotifications.endCall(service, callId);
                                        if (service.sessionTimes.remove(callId) != null) {
                                            service.lastEventTime = System.currentTimeMillis();
                                        }
                                        if (service.running) {
                                            service.rescheduleIdleCheck();
                                        }
                                    }
                                    ((MethodChannel.Result) result).success(null);
                                    return;
                                }
                            case "isInCellularCall":
                                {
                                    // Replies with whatever AudioModes.isInCellularCall returns
                                    // for this service.
                                    Boolean inCall = audio.AudioModes.isInCellularCall(service);
                                    ((MethodChannel.Result) result).success(inCall);
                                    return;
                                }
                            case "getPushToken":
                                {
                                    // No reply is sent here; result is answered only when the
                                    // SuccessCallback of kind 3 is invoked with a String, which it
                                    // forwards as the token.
                                    MethodChannel.Result reply = (MethodChannel.Result) result;
                                    r2.f_2.M(service, new SuccessCallback(reply, 3));
                                    return;
                                }
                            case "takePendingWakes":
                                {
                                    SharedPreferences prefs = service.getSharedPreferences("arabchat_service", 0);
                                    String stored = prefs.getString("pendingWakes", "[]");
                                    String json = stored != null ? stored : "[]";
                                    // The stored list is removed with commit, which writes
                                    // synchronously, before it is parsed. A parse failure
                                    // therefore still leaves the key cleared, and the entries
                                    // collected before the failure are returned.
                                    prefs.edit().remove("pendingWakes").commit();
                                    ArrayList list = new ArrayList<>();
                                    try {
                                        JSONArray array = new JSONArray(json);
                                        long now = System.currentTimeMillis();
                                        int length = array.length();
                                        for (int i = 0; i < length; i++) {
                                            JSONObject entry = array.getJSONObject(i);
                                            // Wakes older than two minutes are dropped.
                                            if (now - entry.optLong("at", now) <= 120000L) {
                                                String rawKind = entry.optString("kind");
                                                String callId;
                                                if (entry.isNull("callId")) {
                                                    callId = null;
                                                } else {
                                                    callId = entry.optString("callId");
                                                }
                                                String wakeKind;
                                                // Any kind other than call or msg, including a
                                                // missing kind, becomes sync.
                                                if ("call".equals(rawKind)) {
                                                    wakeKind = "call";
                                                } else if ("msg".equals(rawKind)) {
                                                    wakeKind = "msg";
                                                } else {
                                                    wakeKind = "sync";
                                                }
                                                // A callId survives only on call wakes whose id
                                                // matches PushWake.CALL_ID_PATTERN; every other wake
                                                // reports a null callId.
                                                if (!wakeKind.equals("call") || callId == null || !PushWake.CALL_ID_PATTERN.matches(callId)) {
                                                    callId = null;
                                                }
                                                // Identical kind/callId pairs are reported once.
                                                boolean duplicate = false;
                                                for (Object item : list) {
                                                    Map map = (Map) item;
                                                    if (Objects.equals(map.get("kind"), wakeKind)
                                                            && Objects.equals(map.get("callId"), callId)) {
                                                        duplicate = true;
                                                        break;
                                                    }
                                                }
                                                if (!duplicate) {
                                                    list.add(MapsKt.mapOf(new Pair("kind", wakeKind), new Pair("callId", callId)));
                                                }
                                            }
                                        }
                                    } catch (Exception e) {}
                                    ((MethodChannel.Result) result).success(list);
                                    return;
                                }
                            case "stop":
                                ((MethodChannel.Result) result).success(null);
                                // Replies first, then posts ServiceTask kind 4 to the service
                                // handler, so the reply is not held up by the posted work.
                                service.handler.post(new ServiceTask(service, 4));
                                return;
                            case "wake":
                                {
                                    Integer ms = (Integer) call.argument("ms");
                                    service.wake(ms != null ? ms.intValue() : 10000);
                                    ((MethodChannel.Result) result).success(null);
                                    return;
                                }
                            case "wakeDone":
                                // Marks activity now so that rescheduleIdleCheck, called only
                                // while running, measures idleness from this moment.
                                service.lastEventTime = System.currentTimeMillis();
                                if (service.running) {
                                    service.rescheduleIdleCheck();
                                }
                                ((MethodChannel.Result) result).success(null);
                                return;
                            case "notification":
                                // Uses the arabchat_service preferences and notification id 4711,
                                // separate from the live-location service's preferences and id
                                // 7311. The channel is created before notify so the notification
                                // has a channel to post to.
                                service.getSharedPreferences("arabchat_service", 0).edit()
                                        .putString("title", (String) call.argument("title"))
                                        .putString("text", (String) call.argument("text"))
                                        .putString("channel", (String) call.argument("channel")).apply();
                                service.createNotificationChannel();
                                service.getSystemService(NotificationManager.class).notify(4711, service.buildNotification());
                                ((MethodChannel.Result) result).success(null);
                                return;
                            case "takePendingCallActions":
                                {
                                    SharedPreferences prefs = service.getSharedPreferences("arabchat_service", 0);
                                    String stored = prefs.getString("pendingCallActions", "[]");
                                    String json = stored != null ? stored : "[]";
                                    // Unlike takePendingWakes, removal uses apply, so the disk
                                    // write happens asynchronously while the in-memory value is
                                    // cleared at once.
                                    prefs.edit().remove("pendingCallActions").apply();
                                    ArrayList list = new ArrayList<>();
                                    try {
                                        JSONArray array = new JSONArray(json);
                                        long now = System.currentTimeMillis();
                                        int length = array.length();
                                        for (int i = 0; i < length; i++) {
                                            JSONObject entry = array.getJSONObject(i);
                                            // Uses the same two-minute window as takePendingWakes
                                            // but has no de-duplication. An entry lacking method
                                            // or callId makes getString throw, which ends the
                                            // loop; the actions gathered so far are still
                                            // returned.
                                            if (now - entry.optLong("at", now) <= 120000L) {
                                                Pair[] pairs = new Pair[2];
                                                String actionMethod = entry.getString("method");
                                                pairs[0] = new Pair("method", actionMethod);
                                                String callId = entry.getString("callId");
                                                pairs[1] = new Pair("callId", callId);
                                                list.add(MapsKt.mapOf(pairs));
                                            }
                                        }
                                    } catch (Exception e) {}
                                    ((MethodChannel.Result) result).success(list);
                                    return;
                                }
                            case "showIncomingCall":
                                {
                                    // The service is woken for 10,000 ms before the callId is
                                    // checked, so even a rejected call wakes it.
                                    service.wake(10000L);
                                    String callId = (String) call.argument("callId");
                                    // Only a 36-character callId is accepted. Otherwise the reply
                                    // is false and nothing is shown or tracked.
                                    if (callId != null && callId.length() == 36) {
                                        Number expires = (Number) call.argument("ringExpiresAt");
                                        long ringExpiresAt = expires != null
                                                ? expires.longValue()
                                                : System.currentTimeMillis() + 45000L;
                                        String nameArg = (String) call.argument("name");
                                        String name = nameArg != null ? nameArg : "";
                                        Boolean videoArg = (Boolean) call.argument("video");
                                        boolean video = videoArg != null ? videoArg.booleanValue() : false;
                                        Boolean silentArg = (Boolean) call.argument("silent");
                                        boolean silent = silentArg != null ? silentArg.booleanValue() : false;
                                        Boolean waitingArg = (Boolean) call.argument("waiting");
                                        boolean waiting = waitingArg != null ? waitingArg.booleanValue() : false;
                                        Boolean previewArg = (Boolean) call.argument("preview");
                                        boolean preview = previewArg != null ? previewArg.booleanValue() : true;
                                        CallNotifications.showIncomingCall(service, callId, name, video, silent, waiting, ringExpiresAt, preview);
                                        // Tracks the call with its expiry so cancelIncomingCall
                                        // can remove it and update lastEventTime.
                                        service.sessionTimes.put(callId, Long.valueOf(ringExpiresAt));
                                        if (service.running) {
                                            service.rescheduleIdleCheck();
                                        }
                                        ((MethodChannel.Result) result).success(Boolean.TRUE);
                                        return;
                                    }
                                    ((MethodChannel.Result) result).success(Boolean.FALSE);
                                    return;
                                }
                            case "showMissedCall":
                                {
                                    String callId = (String) call.argument("callId");
                                    // Applies the same 36-character callId check and defaults as
                                    // showIncomingCall, but replies null whether or not the
                                    // notification was shown, and does not track the call.
                                    if (callId != null && callId.length() == 36) {
                                        String nameArg = (String) call.argument("name");
                                        String name = nameArg == null ? "" : nameArg;
                                        Boolean videoArg = (Boolean) call.argument("video");
                                        boolean video = videoArg != null ? videoArg.booleanValue() : false;
                                        Boolean previewArg = (Boolean) call.argument("preview");
                                        CallNotifications.showMissedCall(service, callId, name, video, previewArg != null ? previewArg.booleanValue() : true);
                                    }
                                    ((MethodChannel.Result) result).success(null);
                                    return;
                                }
                            default:
                                break;
                        }
                    }
                    ((MethodChannel.Result) result).notImplemented();
                    return;
                }
        }
    }

    /**
     * Kind is fixed at 22 and only mediaData is kept, as target. Because 22 has no case of its own
     * in b, b copies mediaData's n into the z0.i_2 it receives.
     */
    public ActionHandler(z0.a_2 eventTime, O0.B_2 loadInfo, L0.g_2 mediaData, IOException error, boolean canceled) {
        kind = 22;
        target = mediaData;
    }

    /**
     * Same as the two-argument constructor. eventTime is accepted but not stored.
     */
    public ActionHandler(z0.a_2 eventTime, Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
