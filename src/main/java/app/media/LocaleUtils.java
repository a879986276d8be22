/*
 * Picks one of ten supported languages and fetches string resources in it. The first source is the
 * locale saved in the Flutter shared preferences. Next comes the first supported entry of the
 * system locale list, and the default is "en". normalizeLanguage reduces each candidate to a bare
 * supported code or to null.
 */
package app.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

public abstract class LocaleUtils {

    public static final List SUPPORTED_LANGUAGES =
            ArraysKt.asList(new String[]{"ar", "en", "es", "fr", "pt", "ru", "zh", "hi", "id", "tr"});

    /**
     * Keeps the part before the first '-', then the part before the first '_'. For example,
     * "pt-BR" gives "pt", "zh_Hant" gives "zh", "IN" gives "id", and "de" or null gives null.
     */
    public static String normalizeLanguage(String language) {
        String str;
        if (language != null) {
            Locale locale = Locale.ROOT;
            String lowerCase = language.toLowerCase(locale);
            String beforeDash = StringsKt.substringBefore(lowerCase, '-', lowerCase);
            String str2 = StringsKt.substringBefore(beforeDash, '_', beforeDash);
            // Older systems report Indonesian as "in"
            if (str2.equals("in")) {
                str2 = "id";
            }
            str = SUPPORTED_LANGUAGES.contains(str2) ? str2 : null;
        } else {
            str = null;
        }
        return str;
    }

    public static String getLocalizedString(Context ctx, int resId, Object... args) {
        String str;
        // A copy of the configuration is changed, so ctx's own resources keep their locale.
        Configuration configuration = new Configuration(ctx.getResources().getConfiguration());
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("FlutterSharedPreferences", 0);
        String string = sharedPreferences.getString("flutter.settings.locale", null);
        String normalizeLanguage = normalizeLanguage(string);
        if (normalizeLanguage != null) {
            str = normalizeLanguage;
        } else {
            Configuration configuration2 = ctx.getApplicationContext().getResources().getConfiguration();
            LocaleList locales = configuration2.getLocales();
            // System locales are tried in preference order, and the first one that normalizes to a
            // supported code wins.
            int index = 0;
            int n2 = locales.size();
            while (true) {
                if (index < n2) {
                    Locale locale2 = locales.get(index);
                    index++;
                    str = normalizeLanguage(locale2.getLanguage());
                    if (str != null) {
                        break;
                    }
                } else {
                    str = "en";
                    break;
                }
            }
        }
        configuration.setLocale(Locale.forLanguageTag(str));
        Context context = ctx.createConfigurationContext(configuration);
        String res = context.getString(resId, Arrays.copyOf(args, args.length));
        return res;
    }
}
