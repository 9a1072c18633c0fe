/*
 * Typed access to the app's default SharedPreferences. Each setting is a constant object holding a
 * key and a default, so every screen reads and writes a value through one shared definition and
 * gets the default until something is stored. Writes use apply, which updates memory at once and
 * saves to disk in the background. The nested Theme, Version, Quality and Ads classes read fixed
 * keys directly instead.
 */
package ru.talrolor.kino.hd.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stored settings: one object per stored name, kept in the default SharedPreferences.
 */
public class Settings {

    /**
     * All settings share this one file. A key reused with two value types would make the typed
     * getters throw ClassCastException.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static class StringSetting {
        private final String key;
        private final String def;

        /**
         * The constructors are package-private, so code outside this package goes through the
         * constants below rather than creating new keys.
         */
        StringSetting(String key, String def) {
            this.key = key;
            this.def = def;
        }

        public String get(Context context) {
            return prefs(context).getString(key, def);
        }

        public void set(Context context, String value) {
            // apply returns at once, and a get right after it already sees the new value because
            // the in-memory map is updated first.
            prefs(context).edit().putString(key, value).apply();
        }
    }

    public static class BoolSetting {
        private final String key;
        private final boolean def;

        BoolSetting(String key, boolean def) {
            this.key = key;
            this.def = def;
        }

        public boolean get(Context context) {
            return prefs(context).getBoolean(key, def);
        }

        public void set(Context context, boolean value) {
            prefs(context).edit().putBoolean(key, value).apply();
        }
    }

    public static class IntSetting {
        private final String key;
        private final int def;

        IntSetting(String key, int def) {
            this.key = key;
            this.def = def;
        }

        public int get(Context context) {
            return prefs(context).getInt(key, def);
        }

        public void set(Context context, int value) {
            prefs(context).edit().putInt(key, value).apply();
        }
    }

    /**
     * Site domains include the scheme and have no trailing slash, because callers append paths
     * such as "/api/search".
     */
    public static final StringSetting DEFAULT_FILMIX_DOMAIN = new StringSetting("filmix_domain", "http://filmix.example");
    public static final StringSetting DEFAULT_KODIK_DOMAIN = new StringSetting("kodik_domain", "http://kodik.example");
    public static final StringSetting DEFAULT_ZONA_DOMAIN = new StringSetting("zona_domain", "http://zona.example");
    public static final StringSetting DEFAULT_ONLAINFILM_DOMAIN = new StringSetting("onlainfilm_domain", "http://onlainfilm.example");
    public static final StringSetting DEFAULT_RUTOR_DOMAIN = new StringSetting("rutor_domain", "http://rutor.example");

    public static final StringSetting DEFAULT_NEW_SORTING = new StringSetting("new_sorting", "date");
    public static final StringSetting DEFAULT_NEW_LIST_TYPE = new StringSetting("new_list_type", "Список");
    public static final IntSetting DEFAULT_TOPBAR_PAGE = new IntSetting("topbar_page", 0);
    /**
     * The key spelling "grid_colums" is what is on disk. Changing it would lose values already
     * saved.
     */
    public static final IntSetting GRID_COLUMNS = new IntSetting("grid_colums", 3);
    public static final IntSetting GRID_COLUMNS_LAND = new IntSetting("grid_colums_land", 5);
    public static final BoolSetting CAMRIP_SETTINGS = new BoolSetting("camrip", false);
    public static final BoolSetting DISABLE_IMAGES = new BoolSetting("disable_images", false);

    public static final StringSetting VIDEO_SOURCES_DEFAULT = new StringSetting("video_sources_default", "Всегда спрашивать");
    /**
     * Read by VideoLauncher.Launch: 1 means cast player, 2 means download, and anything else means
     * external player.
     */
    public static final IntSetting DEFAULT_PLAY_ACTION = new IntSetting("play_action", 0);
    /**
     * Empty means no cast player was chosen, and Cast.Has treats it that way.
     */
    public static final StringSetting DEFAULT_CAST_PLAYER = new StringSetting("cast_player", "");
    public static final BoolSetting BETA_SEARCH = new BoolSetting("beta_search", false);
    public static final BoolSetting PROXY_STATE = new BoolSetting("proxy_state", false);
    public static final BoolSetting DonateBtn = new BoolSetting("donate_btn", false);

    public static final BoolSetting NOTIFICATIONS_STATE = new BoolSetting("notifications_state", false);
    public static final IntSetting NOTIFICATIONS_COUNT = new IntSetting("notifications_count", 0);

    public static final BoolSetting HAS_USER = new BoolSetting("has_user", false);
    public static final StringSetting USER_NAME = new StringSetting("user_name", "");
    public static final StringSetting USER_LOGIN = new StringSetting("user_login", "");
    public static final StringSetting USER_PASS = new StringSetting("user_pass", "");
    public static final StringSetting USER_HASH = new StringSetting("user_hash", "");

    /** Theme name: "White" or "Dark". */
    public static class Theme {
        public static String GetTheme(Context context) {
            // The screens test this with contains, so any value holding "White" or "Dark" picks
            // the matching style.
            return prefs(context).getString("theme", "White");
        }
    }

    /** The app version last seen, stored with its dots removed. */
    public static class Version {
        /**
         * True when the installed versionName with its dots removed differs from the stored
         * string. For example, "2.1.5" becomes "215", and any stored value other than "215",
         * including none (read as ""), gives true. If the package info can't be read, or
         * versionName is null, the result is false.
         */
        public static boolean isNew(Context context) {
            String installed;
            try {
                installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                return false;
            }
            if (installed == null) {
                return false;
            }
            return !installed.replace(".", "").equals(prefs(context).getString("version", ""));
        }

        /**
         * The value is stored as given. Pass the version with its dots removed, or isNew keeps
         * returning true.
         */
        public static void Set(Context context, String version) {
            prefs(context).edit().putString("version", version).apply();
        }
    }

    /** Video quality: "0" asks, "1" the second entry, "2" the highest. */
    public static class Quality {
        public static String GetQuality(Context context) {
            // Stored as a string, not an int, so callers compare it with "0", "1" or "2".
            return prefs(context).getString("quality", "0");
        }
    }

    /** Count of ads shown. */
    public static class Ads {
        public static int Get(Context context) {
            // A plain counter. Callers read it and write back the new count; nothing here
            // increments it.
            return prefs(context).getInt("ads", 0);
        }

        public static void Set(Context context, int value) {
            prefs(context).edit().putInt("ads", value).apply();
        }
    }
}
