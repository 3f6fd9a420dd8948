package app.update;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.IntegrationActivity;
import com.alroto.android.starzcommon.util.AppUtils;

import app.norvefen.catalog.CodecType;
import app.config.AppConfig;
import app.config.AppSessionManager;
import app.config.AuthManager;
import player.CodecName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * manager for all things relating to language
 */
public class LocaleManager {

    public static LocaleManager instance;
    public boolean languageChanged = false;
    /**
     * Holds a LocaleList on API 24 and up and a single Locale below that, captured before
     * wrapContext changes any defaults.
     */
    public final Object systemLocale;

    /**
     * Reads AppUtils.appContext, so the application context must be set before the first instance
     * is built.
     */
    public LocaleManager() {
        // store system-level locale before making any changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = AppUtils.appContext.getResources().getConfiguration().getLocales();
            systemLocale = locales;
        } else {
            systemLocale = AppUtils.appContext.getResources().getConfiguration().locale;
        }
    }

    /**
     * wrap a base context to conform to the current app language settings.
     *
     * @param base context to wrap
     * @return modified context
     */
    public Context wrapContext(Context base) {

        Context context = base;

        // get the appropriate codec (based on language and other app settings)
        CodecName codec = getSupportedLanguage();

        // determine the appropriate locale for the codec
        String languageTag;
        // Uses the codec's own base name only when a resource language exists for it, otherwise
        // its canonical alias's base name.
        List<String> localizedResources = Arrays.asList(AppUtils.appContext.getResources().getStringArray(R.array.available_resource_languages));
        if (localizedResources.contains(codec.getBaseName()))
            languageTag = codec.getBaseName();
        else
            languageTag = codec.getCanonical().getBaseName();

        // Works on a copy so the base context's configuration is left untouched.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // create a locale for the selected language
            Locale newLocale = Locale.forLanguageTag(languageTag);
            if (newLocale == null) {
                return context;
            }

            // create and set the locale list
            LocaleList localeList;
            LocaleList currentList = config.getLocales();
            Locale hintLocale = currentList.getFirstMatch(new String[]{languageTag});
            if (hintLocale == null) // fall back to the new locale
                hintLocale = newLocale;
            ArrayList<Locale> list = new ArrayList<>();
            list.add(newLocale);
            if (!hintLocale.equals(newLocale))
                list.add(hintLocale);
            for (int idx = 0; idx < currentList.size(); idx++)
                if (!hintLocale.equals(currentList.get(idx)) && !newLocale.equals(currentList.get(idx)))
                    list.add(currentList.get(idx));
            localeList = new LocaleList(list.toArray(new Locale[0]));

            config.setLocales(localeList);
            // Changes the process-wide default list, so later Locale.getDefault() calls see the
            // new first locale.
            LocaleList.setDefault(localeList);
        } else {
            // create a locale for the selected language
            Locale newLocale = Locale.forLanguageTag(languageTag);
            if (newLocale == null) {
                return context;
            }
            config.setLocale(newLocale);
            Locale.setDefault(newLocale);
        }
        // Returns a new context; the base context keeps its old configuration.
        context = context.createConfigurationContext(config);
        return context;
    }

    /**
     * Local resolution only; the account partner is consulted only when the user is signed out.
     */
    public CodecName getLanguage() {
        return resolveLanguage(false);
    }

    /**
     * Signed in and not fromServer returns the locally chosen language. Otherwise, with a partner,
     * the order is the language itself if the partner supports it, then the account's active
     * language, then the partner's first language. Without a partner the local choice is kept.
     */
    public CodecName resolveLanguage(boolean fromServer) {
        CodecName remoteLanguage = getSupportedLanguage();
        if ((AppUtils.isInvalidApp() || AuthManager.getInstance().isAuthenticated()) && !fromServer)
            return remoteLanguage;

        CodecName resolvedLanguage = remoteLanguage;
        app.account.AppConfig a = AppConfig.getInstance().configuration.getData();
        CodecName activeAccountLanguage = a.getActiveLanguage();

        if (a.hasPartner()) {
            // prefer the language itself when the partner supports it, otherwise the account's
            // active language, otherwise the first language the partner offers
            List<CodecName> supportedLanguages = a.getLanguageVariants(remoteLanguage, true);

            // With no partner variants, an unknown or missing active language falls back to the
            // local choice.
            if (supportedLanguages.isEmpty()) {
                if (activeAccountLanguage == null || activeAccountLanguage == CodecName.UNKNOWN)
                    return remoteLanguage;
            } else {
                if (supportedLanguages.contains(remoteLanguage))
                    return remoteLanguage;
                if (!supportedLanguages.contains(activeAccountLanguage))
                    return supportedLanguages.get(0);
            }
            // Reached when the partner list is empty and the active language is known, or when the
            // active language is in that list.
            resolvedLanguage = activeAccountLanguage;
        }

        return resolvedLanguage;
    }

    /**
     * Any exception while reading the activity configuration falls back to the process default
     * locale.
     */
    public Locale getActivityLocale(Activity activityContext) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = activityContext.getResources().getConfiguration().getLocales();
                return locales.get(0);
            } else {
                return activityContext.getResources().getConfiguration().locale;
            }
        } catch (Exception e) {
        }
        return Locale.getDefault();
    }

    public Locale getSystemLocale() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList locales = AppUtils.appContext.getResources().getConfiguration().getLocales();
                return locales.get(0);
            } else {
                return AppUtils.appContext.getResources().getConfiguration().locale;
            }
        } catch (Exception e) {
        }
        return Locale.getDefault();
    }

    /**
     * determine which language should be used, based on the system locale, the supported
     * languages and any language stored from a previous selection.
     *
     * @return the language to use
     */
    public CodecName getSupportedLanguage() {
        // Locale.toString() gives the underscore form, e.g. "en_US", which is what fromName
        // receives.
        CodecName systemLanguage = CodecName.fromName(getSystemLocale().toString());
        List<CodecName> languages = getSupportedLanguages();
        CodecName lastActiveLanguage = AppConfig.getInstance().configuration.getData().getActiveLanguage();
        // The configuration carries no locale override, so only a signed-out user with a token
        // request made gets the automatic choice stored.
        boolean allowAutolocale = !AuthManager.getInstance().isAuthenticated() && AuthManager.getInstance().request != null;

        // default to english if (a) system locale is unknown or (b) there isn't a supported
        // language sharing the system locale's canonical alias
        CodecName resolvedLanguage = systemLanguage;
        // Decides whether an automatically picked language is written to preferences further down.
        boolean setLocale = false;

        // An unknown system locale gives English and is never stored.
        if (resolvedLanguage == CodecName.UNKNOWN) {
            resolvedLanguage = CodecType.ENGLISH.defaultCodec;
            setLocale = false; // system locale is not available/selectable
        } else if (!languages.contains(resolvedLanguage)) {
            // Unsupported regional variant but supported canonical language: the canonical one is
            // used.
            if (languages.contains(resolvedLanguage.getCanonical())) {
                resolvedLanguage = resolvedLanguage.getCanonical();
                setLocale = (!hasStoredLanguage() && allowAutolocale);
            } else {
                resolvedLanguage = null;
                // First supported codec sharing the system canonical wins, unless a later one
                // equals the last active language, which then replaces it.
                for (CodecName codec : languages) {
                    if (codec.getCanonical() == systemLanguage.getCanonical()) {
                        if (resolvedLanguage == null // we don't have a codec
                                || (lastActiveLanguage == codec)) // or this codec is 'active'
                            resolvedLanguage = codec;
                    }
                }

                if (resolvedLanguage == null) {
                    resolvedLanguage = CodecType.ENGLISH.defaultCodec;
                    setLocale = false; // system locale is not supported
                } else {
                    // The sibling variant is stored only when isAvailable reports it unavailable.
                    setLocale = (!hasStoredLanguage() && allowAutolocale && !isAvailable(resolvedLanguage));
                }
            }
        } else {
            setLocale = (!hasStoredLanguage() && allowAutolocale);
        }

        // retrieve the name of the saved language from a previous session
        String savedLanguageId = PreferenceManager.getDefaultSharedPreferences(
                AppUtils.appContext).getString("com.lg.starz.locale.Language", resolvedLanguage.getBaseName());

        CodecName savedLanguage = CodecName.fromName(savedLanguageId);

        // A stored but unsupported value is replaced by the last active language, and
        // languageChanged is raised.
        if (lastActiveLanguage != null && !languages.contains(savedLanguage) && hasStoredLanguage() && allowAutolocale) {
            // the saved value isn't a supported language; switch to the last 'active' language
            PreferenceManager.getDefaultSharedPreferences(
                    AppUtils.appContext).edit().putString("com.lg.starz.locale.Language", lastActiveLanguage.getBaseName()).commit();
            languageChanged = true;
            resolvedLanguage = lastActiveLanguage;
        } else {
            // store the language when it was picked automatically
            if (setLocale) {
                // setLocale implies nothing was stored, so this persists the resolved language;
                // commit() writes synchronously.
                PreferenceManager.getDefaultSharedPreferences(
                        AppUtils.appContext).edit().putString("com.lg.starz.locale.Language", savedLanguage.getBaseName()).commit();
            }
            // Once a value is stored it always overrides the automatic choice.
            resolvedLanguage = savedLanguage;
        }

        return resolvedLanguage;
    }

    /**
     * return a list of the supported languages.
     *
     * @return supported languages
     */
    public List<CodecName> getSupportedLanguages() {
        // Resource-array order, each entry expanded into the account's variants; UNKNOWN entries
        // are skipped and no deduplication is done.
        app.account.AppConfig a = AppConfig.getInstance().configuration.getData();
        ArrayList<CodecName> localeCodecs = new ArrayList<>();
        List<String> languages = Arrays.asList(AppUtils.appContext.getResources().getStringArray(R.array.available_resource_languages));
        for (String langId : languages) {
            CodecName codec = CodecName.fromName(langId);
            if (codec != CodecName.UNKNOWN)
                localeCodecs.add(codec);
        }
        ArrayList<CodecName> supportedLocaleCodecs = new ArrayList<>();
        for (CodecName codec : localeCodecs)
            supportedLocaleCodecs.addAll(a.getLanguageVariants(codec, true));

        return supportedLocaleCodecs;
    }

    public boolean hasStoredLanguage() {
        return PreferenceManager.getDefaultSharedPreferences(
                AppUtils.appContext).getString("com.lg.starz.locale.Language", null) != null;
    }

    /**
     * language codecs must either fail an equality check with any of the language tags in res/values
     * or it must pass AND be aliased
     */
    public final boolean isAvailable(CodecName codec) {
        ArrayList<CodecName> localeCodecs = new ArrayList<>();
        List<String> languages = Arrays.asList(AppUtils.appContext.getResources().getStringArray(R.array.available_resource_languages));
        for (String langId : languages) {
            CodecName c = CodecName.fromName(langId);
            if (c != CodecName.UNKNOWN)
                localeCodecs.add(c);
        }
        for (CodecName c : localeCodecs) {
            if (codec != c && codec != c.getCanonical() && codec.getCanonical() != c && codec.getCanonical() != c.getCanonical())
                continue;
            else
                return c.isAlias();
        }
        return true;
    }

    /**
     * Counts account variants, not resource languages.
     */
    public boolean hasMultipleLanguages() {
        return getSupportedLanguages().size() > 1;
    }

    public boolean setLanguage(CodecName language) {
        return applyLanguage(language, false);
    }

    /**
     * Reads the old language before the write. A null language returns false after clearing
     * languageChanged. The preference is written even when unchanged, and the result is true only
     * for an actual change.
     */
    public boolean applyLanguage(CodecName language, boolean trackChange) {
        CodecName oldLanguage = getSupportedLanguage();
        languageChanged = false;
        if (language == null)
            return false;
        PreferenceManager.getDefaultSharedPreferences(
                AppUtils.appContext).edit().putString("com.lg.starz.locale.Language", language.getBaseName()).commit();

        if (oldLanguage == language) {
            return false;
        }

        if (trackChange) {
            IntegrationActivity.setLanguageSettingsLink();

        }

        // Recomputed after the preference write, so it reflects the stored value.
        CodecName effectiveLanguage = getSupportedLanguage();
        List<String> localizedResources = Arrays.asList(AppUtils.appContext.getResources().getStringArray(R.array.available_resource_languages));
        String localeBase;
        if (localizedResources.contains(effectiveLanguage.getBaseName()))
            localeBase = effectiveLanguage.getBaseName();
        else
            localeBase = effectiveLanguage.getCanonical().getBaseName();

        Locale locale = Locale.forLanguageTag(localeBase);
        Locale.setDefault(locale);

        // Runs only after the default locale has been updated.
        AppSessionManager.clearAndReset(AppUtils.appContext, false);

        return true;
    }

    /**
     * On API 24 and up returns every tag in the list, comma separated, otherwise a single tag.
     */
    public String getLanguageTag(Context baseContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return (baseContext.getResources().getConfiguration().getLocales().toLanguageTags());
        } else {
            return baseContext.getResources().getConfiguration().locale.toLanguageTag();
        }
    }
}
