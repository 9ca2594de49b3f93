package locale;

import java.util.Locale;

/**
 * Picks the language folder of the bundled html pages (assets/html-&lt;code&gt;): "zh" for Chinese,
 * "en" for every other language.
 */
public final class LocaleUtil {
    private LocaleUtil() {
    }

    public static String getLanguageCode() {
        if (Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())) {
            return "zh";
        }
        return "en";
    }
}
