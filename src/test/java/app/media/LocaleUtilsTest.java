/*
 * Checks LocaleUtils under Robolectric. Language codes must be reduced to supported ones, and
 * string lookups must use the app's stored locale setting first, then the device qualifiers, then
 * English.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.welvirel.arabchat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocaleUtilsTest {
    @Test
    public void normalizeLanguageKeepsSupportedLanguagesOnly() {
        // Region and case are dropped and "in" maps to "id". Unsupported or null input gives null.
        assertEquals("en", LocaleUtils.normalizeLanguage("EN-us"));
        assertEquals("pt", LocaleUtils.normalizeLanguage("pt_BR"));
        assertEquals("id", LocaleUtils.normalizeLanguage("in"));
        assertNull(LocaleUtils.normalizeLanguage("de"));
        assertNull(LocaleUtils.normalizeLanguage(null));
    }

    @Test
    public void localizedStringFollowsAppSettingThenSystemThenEnglish() {
        Context ctx = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("ar");
        assertEquals("مكالمة فائتة من سامي", LocaleUtils.getLocalizedString(ctx, R.string.missed_call_from, "سامي"));

        // This is the key as Flutter's shared_preferences plugin stores it, with the "flutter."
        // prefix. The en_GB setting wins over the Arabic qualifiers.
        ctx.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.settings.locale", "en_GB").commit();
        assertEquals("Missed call from Sami", LocaleUtils.getLocalizedString(ctx, R.string.missed_call_from, "Sami"));

        // An unknown setting is ignored, so the Arabic qualifiers apply again. Under German
        // qualifiers the English text is used.
        ctx.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.settings.locale", "xx").commit();
        assertEquals("مكالمة فائتة", LocaleUtils.getLocalizedString(ctx, R.string.missed_call));
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("Missed call", LocaleUtils.getLocalizedString(ctx, R.string.missed_call));
    }
}
