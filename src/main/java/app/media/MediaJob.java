/*
 * Runs one of three jobs, chosen by kind, when invoked as a Kotlin Function0. Kinds 0 and 1 take a
 * path from the Flutter method call held in payload. Kind 0 gathers video metadata into a map, and
 * kind 1 decodes one frame and returns it as JPEG bytes, or null. Any other kind builds a
 * missed-call notification, using owner as a Context and payload as the text. Errors that reach
 * the outer catch are rethrown unwrapped by sneakyThrow, and the retrievers and the extractor are
 * released in finally blocks.
 */
package app.media;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import kotlin.Pair;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaJob implements kotlin.jvm.functions.Function0 {
    /**
     * Selects the branch in invoke: 0 for metadata, 1 for a frame, and any other value for a
     * notification.
     */
    public final int kind;
    /**
     * Read only by the notification branch, which casts it to Context.
     */
    public final Object owner;
    /**
     * A MethodCall for kinds 0 and 1, and the notification text for every other kind.
     */
    public final Object payload;

    public MediaJob(int i, Object obj, Object obj2) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    @Override // Function0
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    Object pathArg = ((io.flutter.plugin.common.MethodCall) this.payload).argument("path");
                    // A missing path throws NullPointerException here, which leaves invoke through
                    // sneakyThrow.
                    Objects.requireNonNull(pathArg);
                    String path = (String) pathArg;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        Integer parsed;
                        String widthText = retriever.extractMetadata(18);
                        // Missing or non-numeric metadata falls back to 0; the same parse is used
                        // for height and rotation.
                        int width = (widthText == null || (parsed = StringsKt.toIntOrNull(widthText)) == null) ? 0 : parsed.intValue();
                        String heightText = retriever.extractMetadata(19);
                        int height = (heightText == null || (parsed = StringsKt.toIntOrNull(heightText)) == null) ? 0 : parsed.intValue();
                        String rotationText = retriever.extractMetadata(24);
                        int rotation = (rotationText == null || (parsed = StringsKt.toIntOrNull(rotationText)) == null) ? 0 : parsed.intValue();
                        // Any rotation not a multiple of 180 swaps the reported dimensions. For
                        // example, 1920x1080 with rotation 90 is reported as width 1080, height
                        // 1920; -90 also swaps, since -90 % 180 is -90.
                        int rotated = (rotation % 180 == 0) ? 0 : 1;
                        boolean hasAudio = "yes".equals(retriever.extractMetadata(16));
                        String videoMime = null;
                        Double frameRate = null;
                        MediaExtractor mediaExtractor = new MediaExtractor();
                        try {
                            mediaExtractor.setDataSource(path);
                            int trackCount = mediaExtractor.getTrackCount();
                            for (int track = 0; track < trackCount; track++) {
                                MediaFormat trackFormat = mediaExtractor.getTrackFormat(track);
                                String string = trackFormat.getString("mime");
                                if (string != null) {
                                    // Only the first video track sets videoMime and frameRate, and
                                    // later video tracks are skipped. Any audio track sets
                                    // hasAudio even when the metadata flag said otherwise.
                                    if (!string.startsWith("video/") || videoMime != null) {
                                        if (string.startsWith("audio/")) {
                                            hasAudio = true;
                                        }
                                    } else {
                                        videoMime = string;
                                        if (trackFormat.containsKey("frame-rate")) {
                                            try {
                                                // getInteger throws when the frame rate is stored as
                                                // a float, so the catch reads it as a float instead.
                                                frameRate = (double) trackFormat.getInteger("frame-rate");
                                            } catch (Exception notInteger) {
                                                frameRate = (double) trackFormat.getFloat("frame-rate");
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                            // keeps whatever was read from the tracks so far
                        } finally {
                            mediaExtractor.release();
                        }
                        Long parsedLong;
                        String durationText = retriever.extractMetadata(9);
                        long durationMs = (durationText == null || (parsedLong = StringsKt.toLongOrNull(durationText)) == null) ? 0L : parsedLong.longValue();
                        // Unlike the other numbers, bitrate stays null when missing or
                        // unparseable. frameRate is null without a video track or a frame-rate
                        // key, and sizeBytes is 0 if the file does not exist.
                        return kotlin.collections.MapsKt.mapOf(new Pair("durationMs", Long.valueOf(durationMs)), new Pair("width", Integer.valueOf(rotated != 0 ? height : width)), new Pair("height", Integer.valueOf(rotated != 0 ? width : height)), new Pair("rotation", Integer.valueOf(rotation)), new Pair("bitrate", retriever.extractMetadata(20) != null ? StringsKt.toIntOrNull(retriever.extractMetadata(20)) : null), new Pair("videoMime", videoMime), new Pair("hasAudio", Boolean.valueOf(hasAudio)), new Pair("frameRate", frameRate), new Pair("sizeBytes", Long.valueOf(new File(path).length())));
                    } finally {
                        retriever.release();
                    }
                }
                case 1: {
                    io.flutter.plugin.common.MethodCall call = (io.flutter.plugin.common.MethodCall) this.payload;
                    Object pathArg = call.argument("path");
                    Objects.requireNonNull(pathArg);
                    String path = (String) pathArg;
                    Number timeArg = (Number) call.argument("timeMs");
                    if (timeArg == null) {
                        // Defaults: time 0, maxSide 1080, quality 85, and exact true.
                        timeArg = 0;
                    }
                    long timeMs = timeArg.longValue();
                    Number maxSideArg = (Number) call.argument("maxSide");
                    if (maxSideArg == null) {
                        maxSideArg = 1080;
                    }
                    int maxSide = maxSideArg.intValue();
                    Number qualityArg = (Number) call.argument("quality");
                    if (qualityArg == null) {
                        qualityArg = 85;
                    }
                    int quality = qualityArg.intValue();
                    Boolean exactArg = (Boolean) call.argument("exact");
                    boolean exact = exactArg != null ? exactArg.booleanValue() : true;
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(path);
                        Integer parsed;
                        String widthText = retriever.extractMetadata(18);
                        int width = (widthText == null || (parsed = StringsKt.toIntOrNull(widthText)) == null) ? 0 : parsed.intValue();
                        String heightText = retriever.extractMetadata(19);
                        int height = (heightText == null || (parsed = StringsKt.toIntOrNull(heightText)) == null) ? 0 : parsed.intValue();
                        String rotationText = retriever.extractMetadata(24);
                        int rotation = (rotationText == null || (parsed = StringsKt.toIntOrNull(rotationText)) == null) ? 0 : parsed.intValue();
                        // OPTION_CLOSEST when exact, otherwise OPTION_CLOSEST_SYNC
                        int option = !exact ? 2 : 3;
                        // Negative times clamp to 0 before converting milliseconds to
                        // microseconds; for example, 1500 becomes 1,500,000.
                        long timeUs = Math.max(0L, timeMs) * 1000L;
                        // The scaled grab needs API 27 and known dimensions. The bound is the
                        // larger video side capped at maxSide and at least 2, so 1920x1080 with
                        // maxSide 1080 asks for a frame fitting 1080x1080.
                        Bitmap scaledFrameAtTime = (Build.VERSION.SDK_INT >= 27 && width > 0 && height > 0) ? retriever.getScaledFrameAtTime(timeUs, option, Math.max(2, Math.min(maxSide, Math.max(width, height))), Math.max(2, Math.min(maxSide, Math.max(width, height)))) : null;
                        // Falls back to a full-size frame with the same option, then to the
                        // default-option call, before giving up.
                        if (scaledFrameAtTime == null && (scaledFrameAtTime = retriever.getFrameAtTime(timeUs, option)) == null) {
                            scaledFrameAtTime = retriever.getFrameAtTime(timeUs);
                        }
                        if (scaledFrameAtTime == null) {
                            // No decodable frame at that time yields null rather than an error.
                            return null;
                        }
                        boolean z = rotation % 180 != 0;
                        boolean expectLandscape = z ? height > width : width > height;
                        // For a rotated video, a frame whose orientation disagrees with the
                        // expected one is turned by the rotation angle. For example, 1920x1080 at
                        // rotation 90 expects portrait, so a landscape frame is rotated into a
                        // portrait one. Square videos are skipped because their orientation cannot
                        // be checked.
                        if (z && width != height && (scaledFrameAtTime.getWidth() > scaledFrameAtTime.getHeight()) != expectLandscape) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            Bitmap createBitmap = Bitmap.createBitmap(scaledFrameAtTime, 0, 0, scaledFrameAtTime.getWidth(), scaledFrameAtTime.getHeight(), matrix, true);
                            // createBitmap may return its input, so the source is recycled only
                            // when a new bitmap replaced it; the same guard applies after scaling.
                            if (createBitmap != scaledFrameAtTime) {
                                scaledFrameAtTime.recycle();
                                scaledFrameAtTime = createBitmap;
                            }
                        }
                        int max = Math.max(scaledFrameAtTime.getWidth(), scaledFrameAtTime.getHeight());
                        if (max > maxSide) {
                            double scale = (double) maxSide / max;
                            // For example, a 1920x1080 frame with maxSide 1080 gets scale 0.5625,
                            // giving 1080 by 607.5, which rounds to 608. Each side is at least 1.
                            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(scaledFrameAtTime, Math.max(1, MathKt.roundToInt(scaledFrameAtTime.getWidth() * scale)), Math.max(1, MathKt.roundToInt(scaledFrameAtTime.getHeight() * scale)), true);
                            if (createScaledBitmap != scaledFrameAtTime) {
                                scaledFrameAtTime.recycle();
                                scaledFrameAtTime = createScaledBitmap;
                            }
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Quality is clamped to 30..100, so a request of 10 encodes at 30.
                        scaledFrameAtTime.compress(Bitmap.CompressFormat.JPEG, kotlin.ranges.RangesKt.coerceIn(quality, 30, 100), byteArrayOutputStream);
                        // The bitmap is freed once encoded; the returned array comes from the
                        // stream, not the bitmap.
                        scaledFrameAtTime.recycle();
                        return byteArrayOutputStream.toByteArray();
                    } finally {
                        retriever.release();
                    }
                }
                default: {
                    ConcurrentHashMap<?, ?> nonces = CallNotifications.nonces;
                    Context context = (Context) this.owner;
                    String message = (String) this.payload;
                    // Builds on the shared call builder with the missed-call channel id, using the
                    // message as both title and body.
                    NotificationCompat.Builder builder = CallNotifications.createCallBuilder(context, "calls_missed_v1");
                    builder.setContentTitle(message);
                    builder.setContentText(message);
                    Notification notification = builder.build();
                    return notification;
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * The erased cast lets checked exceptions pass without wrapping. The RuntimeException return
     * type only allows callers to write throw; the method itself always throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
