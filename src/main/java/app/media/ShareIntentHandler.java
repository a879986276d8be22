/*
 * Turns a send or send-multiple intent into one share summary stored in pendingShare. Shared URIs
 * are gathered and each one is copied into a private cache folder under a random name. Each copy
 * ends as a CopiedFile info map, the too-large marker or the failure marker, and these are tallied
 * together with any shared text.
 */
package app.media;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import compat.IntentApi34;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class ShareIntentHandler {

    /**
     * Replaced as a whole on each call that returns true. It is volatile, so another thread sees
     * the complete map.
     */
    public static volatile Object pendingShare = null;

    /**
     * Accepts only a bare type/subtype made of letters, digits, '.', '+' and '-'. A type with
     * parameters, such as "text/plain; charset=utf-8", fails the check.
     */
    public static final Regex MIME_TYPE_PATTERN =
        new Regex("^[A-Za-z0-9.+-]+/[A-Za-z0-9.+-]+$");

    /**
     * Returns true only when a summary was stored. I/O errors while copying are caught per file
     * and counted as failures.
     */
    public static boolean handleShareIntent(Context ctx, Intent intent) throws IOException {
        CopyTooLarge tooLargeMarker = CopyTooLarge.INSTANCE;
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND") &&
                !Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            return false;
        }
        File cacheDir = ctx.getCacheDir();
        File shareCacheDir = new File(cacheDir, "shared_in");
        shareCacheDir.mkdirs();
        // Copies from earlier shares are dropped after one day
        long cutoff = System.currentTimeMillis() - 86400000L;
        File[] oldFiles = shareCacheDir.listFiles();
        if (oldFiles != null) {
            for (File old : oldFiles) {
                if (old.lastModified() < cutoff) old.delete();
            }
        }
        // Despite its name, this list collects the per-file info maps, not bare paths.
        ArrayList filePaths = new ArrayList();
        // Merges both stream extras and the clip items without duplicates, keeping the order in
        // which they were first seen. That order decides which URIs survive the 30-item cap.
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        // Each extra is read in its own try, so a malformed single extra does not stop the list
        // extra from being read.
        try {
            Object single;
            if (Build.VERSION.SDK_INT >= 34) {
                single = IntentApi34.getStreamUri(intent);
            } else {
                Parcelable parcelableExtra = intent.getParcelableExtra("android.intent.extra.STREAM");
                single = (Uri.class.isInstance(parcelableExtra) ? parcelableExtra : null);
            }
            Uri uri = (Uri) single;
            if (uri != null) linkedHashSet.add(uri);
        } catch (Exception ignored) { }
        try {
            List<Uri> multiple;
            if (Build.VERSION.SDK_INT >= 34) {
                multiple = IntentApi34.getStreamUris(intent);
            } else {
                multiple = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            }
            if (multiple != null) linkedHashSet.addAll(multiple);
        } catch (Exception ignored) { }
        // ClipData is consulted only when neither stream extra yielded a URI.
        if (linkedHashSet.isEmpty()) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                int itemCount = clipData.getItemCount();
                for (int i = 0; i < itemCount; i++) {
                    Uri uri2 = clipData.getItemAt(i).getUri();
                    if (uri2 != null) linkedHashSet.add(uri2);
                }
            }
        }
        int tooLarge = 0;
        int failed = 0;
        // Only the first 30 distinct URIs are handled. Any beyond that are neither copied nor
        // counted.
        for (Uri uri3 : (List<Uri>) CollectionsKt.take(CollectionsKt.toList(linkedHashSet), 30)) {
            // Only content URIs whose authority does not start with this app's package name are
            // copied. File URIs, URIs without an authority and the app's own providers each add
            // one to failed.
            if (Intrinsics.areEqual(uri3.getScheme(), "content")) {
                String authority = uri3.getAuthority();
                if (authority != null) {
                    String packageName = ctx.getPackageName();
                    if (!authority.startsWith(packageName)) {
                        String type = intent.getType();
                        // Starting from the failure marker means a null stream from
                        // openInputStream ends as a failure, because copied stays false.
                        Object result = CopyFailed.INSTANCE;
                        // The stored file name is a random UUID, so the sender's display name
                        // never becomes part of the path.
                        String uuid = UUID.randomUUID().toString();
                        String path = uuid;
                        File dest = new File(shareCacheDir, path);
                        boolean copied = false;
                        long copiedBytes = 0;
                        try {
                            InputStream input = ctx.getContentResolver().openInputStream(uri3);
                            if (input != null) {
                                boolean overLimit = false;
                                try {
                                    FileOutputStream output = new FileOutputStream(dest);
                                    try {
                                        byte[] buf = new byte[65536];
                                        while (true) {
                                            int read = input.read(buf);
                                            if (read < 0) break;
                                            // Bytes are counted before the chunk is written, so
                                            // the chunk that crosses the limit is never written. A
                                            // source of 67108864 bytes is kept, while one of
                                            // 67108865 bytes is rejected.
                                            copiedBytes += read;
                                            // Files above 64 MiB are not kept
                                            if (copiedBytes > 67108864L) {
                                                dest.delete();
                                                overLimit = true;
                                                break;
                                            }
                                            output.write(buf, 0, read);
                                        }
                                    } catch (Throwable outputError) {
                                        CloseableKt.closeFinally(output, outputError);
                                        throw outputError;
                                    }
                                    output.close();
                                } catch (Throwable inputError) {
                                    CloseableKt.closeFinally(input, inputError);
                                    throw inputError;
                                }
                                input.close();
                                if (overLimit) {
                                    result = tooLargeMarker;
                                } else {
                                    copied = true;
                                }
                            }
                        } catch (Exception copyError) {
                            // Only the exception class name is logged. The partial file is
                            // removed, so a failed copy leaves nothing behind.
                            Log.w("ExampleAppShare", "copy failed: " + copyError.getClass().getSimpleName());
                            dest.delete();
                            result = CopyFailed.INSTANCE;
                        }
                        if (copied) {
                            String resolvedType = null;
                            try {
                                // The provider's type takes precedence over the intent's declared
                                // type. A failing or null lookup keeps the intent's type.
                                resolvedType = ctx.getContentResolver().getType(uri3);
                            } catch (Exception ignored) { }
                            if (resolvedType != null) type = resolvedType;
                            String mime = type;
                            if (mime != null) {
                                // Wildcards and malformed types fall back to a generic type
                                if (!MIME_TYPE_PATTERN.matches(mime) || mime.indexOf(42, 0) >= 0) {
                                    mime = null;
                                }
                                type = mime;
                                if (type == null) type = "application/octet-stream";
                            } else {
                                type = "application/octet-stream";
                            }
                            String path2 = dest.getAbsolutePath();
                            Pair paramPair = new Pair("path", path2);
                            String name = null;
                            try {
                                // Reads the first row of a _display_name query. A failed query, a
                                // null cursor or no rows leave name null, which then becomes an
                                // empty string.
                                Cursor query = ctx.getContentResolver().query(uri3, new String[]{"_display_name"}, null, null, null);
                                if (query != null) {
                                    Cursor cursor = query;
                                    try {
                                        name = cursor.moveToFirst() ? cursor.getString(0) : null;
                                    } catch (Throwable cursorError) {
                                        CloseableKt.closeFinally(cursor, cursorError);
                                        throw cursorError;
                                    }
                                    cursor.close();
                                }
                            } catch (Exception ignored) { }
                            name = (name == null) ? "" : name;
                            // Keep only the last path segment of the display name
                            name = StringsKt.substringAfterLast(name, '/', name);
                            name = StringsKt.substringAfterLast(name, '\\', name);
                            // Drops control characters and the characters <>:"|?*. For example,
                            // "../..\evil:name?.txt" becomes "evil:name?.txt" after the separator
                            // cuts above, and "evilname.txt" here.
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < name.length(); i++) {
                                char c2 = name.charAt(i);
                                if (!Character.isISOControl(c2)) {
                                    if ("<>:\"|?*".indexOf(c2, 0) < 0) sb.append(c2);
                                }
                            }
                            name = StringsKt.trim((CharSequence) sb.toString()).toString();
                            // Strip leading dots
                            CharSequence trimmed = "";
                            // A name made only of dots leaves trimmed empty. Example: "..hidden"
                            // becomes "hidden", which is then capped at 120 characters.
                            for (int i = 0; i < name.length(); i++) {
                                if (name.charAt(i) != '.') {
                                    trimmed = name.subSequence(i, name.length());
                                    break;
                                }
                            }
                            name = (StringsKt.take(trimmed.toString(), 120));
                            // An empty name becomes "file." plus the extension MimeTypeMap knows
                            // for the type, for example "file.png" for image/png, or plain "file"
                            // when no extension is known.
                            if (name.isEmpty()) {
                                String s;
                                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                                if (ext == null) {
                                    s = "file";
                                } else {
                                    s = "file." + ext;
                                }
                                name = s;
                            }
                            // The name is only for display, since the stored file keeps its UUID
                            // name. size is the number of bytes written.
                            Pair[] paramPairs = new Pair[4];
                            paramPairs[0] = paramPair;
                            paramPairs[1] = new Pair("name", name);
                            paramPairs[2] = new Pair("mime", type);
                            paramPairs[3] = new Pair("size", copiedBytes);
                            Map map = MapsKt.mapOf(paramPairs);
                            result = new CopiedFile(map);
                        }
                        Object outcome = result;
                        if (outcome instanceof CopiedFile) {
                            filePaths.add(((CopiedFile) outcome).info);
                        } else if (outcome.equals(tooLargeMarker)) {
                            tooLarge++;
                        } else if (outcome.equals(CopyFailed.INSTANCE)) {
                            failed++;
                        } else {
                            throw new NoWhenBranchMatchedException();
                        }
                    } else {
                        failed++;
                    }
                } else {
                    failed++;
                }
            } else {
                failed++;
            }
        }
        // Shared text is cut to 20000 characters and dropped when it is blank.
        CharSequence textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
        String text = null;
        if (textExtra != null) {
            text = StringsKt.take(textExtra.toString(), 20000);
            if (StringsKt.isBlank(text)) text = null;
        }
        // A summary is stored even when every file failed, so the counts can be reported. With no
        // files, no text and no counted rejections, the method returns false and pendingShare is
        // left unchanged.
        if (!filePaths.isEmpty() || text != null || tooLarge != 0 || failed != 0) {
            Pair[] paramPairs2 = new Pair[4];
            paramPairs2[0] = new Pair("text", text);
            paramPairs2[1] = new Pair("files", filePaths);
            paramPairs2[2] = new Pair("tooLarge", tooLarge);
            paramPairs2[3] = new Pair("failed", failed);
            pendingShare = MapsKt.mapOf(paramPairs2);
            return true;
        }
        return false;
    }
}
