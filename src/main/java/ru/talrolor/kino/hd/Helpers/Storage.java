/*
 * Keeps watch history and favourites as hand-built JSON text in files under the app's internal
 * files directory, next to an "episodes" file. Start seeds the files with empty containers.
 * WriteHistory and WriteFav read the whole file, put a GetAsJson entry at the front of the array
 * and rewrite the file. DeleteFav and ReAddHistory remove an entry by finding its name prefix and
 * cutting up to the next closing brace. Reads yield the text "err" when the file cannot be opened,
 * and the check methods are substring searches.
 */
package ru.talrolor.kino.hd.Helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.talrolor.kino.hd.R;

public class Storage {

    /**
     * The context must be an Activity, because it is cast to one. On API 23 and later a missing
     * grant starts an asynchronous request with code 1 and returns false at once; the user's
     * answer arrives later through the activity's permission-result callback. Below API 23 the
     * permission is granted at install time, so true is returned without a check.
     */
    public static boolean haveStoragePermission(Context context) {
        boolean IsPermissionGranted;
        Activity activity = (Activity) context;
        if (Build.VERSION.SDK_INT >= 23) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.i("Permission", "You have permission");
                IsPermissionGranted = true;
            } else {
                Log.e("Permission error", "You have asked for permission");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                IsPermissionGranted = false;
            }
        } else {
            Log.i("Permission", "You already have the permission");
            IsPermissionGranted = true;
        }
        return IsPermissionGranted;
    }

    /**
     * Sizes the buffer from the file length, fills it with a single read and decodes it with the
     * platform default charset. Any exception, such as a missing file, leaves the literal "err",
     * which WriteFav and WriteHistory test for.
     */
    public static String ReadFile(Context co, File file) {
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        String contents = "err";
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(bytes);
            } finally {
                in.close();
            }
            contents = new String(bytes);
        } catch (Exception e) {
        }
        return contents;
    }

    /**
     * Same read as ReadFile, with the name resolved inside the app's internal files directory.
     */
    public static String ReadString(Context co, String f) {
        File path = co.getFilesDir();
        File file = new File(path, f);
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        String contents = "err";
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                in.read(bytes);
            } finally {
                in.close();
            }
            contents = new String(bytes);
        } catch (Exception e) {
        }
        return contents;
    }

    /**
     * Overwrites all three files, so calling it wipes existing history and favourites; the
     * "history" and "favs" keys must match the prefixes WriteHistory and WriteFav look for.
     */
    public static void Start(Context co) {
        WriteFile(co, "history", "{\"history\":[]}");
        WriteFile(co, "favourites", "{\"favs\":[]}");
        WriteFile(co, "episodes", "|");
    }

    /**
     * Double quotes in the name become spaces so they cannot end the JSON string early, while the
     * uri goes in unchanged. The date uses the device time zone in the pattern day.month.year /
     * hours:minutes:seconds.
     */
    public static String GetAsJson(String name, String uri) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy / HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        return "{\"name\":\"" + name.replace("\"", " ") + "\",\"uri\":\"" + uri + "\",\"date\":\"" + sdf.format(new Date()) + "\"}";
    }

    public static void DeleteFav(Context co, String f) {
        File path = co.getFilesDir();
        File file = new File(path, "favourites");
        // Matching depends on the exact text GetAsJson writes, {"name":"<f>", so f must be the
        // stored name with any quotes already turned into spaces. Example: in
        // {"favs":[A,{"name":"x",...}]} the first branch cuts ,{"name":"x",...} and leaves
        // {"favs":[A]}.
        String favs = ReadFile(co, file);
        String news = "";
        // An entry after the first is preceded by a comma; the text from that comma up to and
        // including the next "}" is cut out. replace removes every occurrence of that text.
        if (favs.contains(",{\"name\":\"" + f + "\",")) {
            news = favs.substring(favs.indexOf(",{\"name\":\"" + f + "\","));
            String o = news.substring(0, news.indexOf("}") + 1);
            favs = favs.replace(o, "");
        }
        // The first entry follows "[". substring(1) drops that bracket from the text being cut, so
        // the array keeps its opening bracket; the comma after the entry goes with it.
        if (favs.contains("[{\"name\":\"" + f + "\",")) {
            news = favs.substring(favs.indexOf("[{\"name\":\"" + f + "\","));
            news = news.substring(1);
            String o = news.substring(0, news.indexOf("}") + 1);
            favs = favs.replace(o + ",", "").replace(o, "");
        }
        // The file is rewritten and the toast is shown whether or not any entry matched.
        WriteFile(co, "favourites", favs);
        Toast.makeText(co, R.string.fav_is_deleted, Toast.LENGTH_SHORT).show();
    }

    public static void ReAddHistory(Context c, String n, String uri) {
        File path = c.getFilesDir();
        File file = new File(path, "history");
        // Removing the old entry and then prepending a new one moves the title to the front of the
        // history with a fresh date.
        String history = ReadFile(c, file);
        String news = "";
        if (history.contains(",{\"name\":\"" + n + "\",")) {
            news = history.substring(history.indexOf(",{\"name\":\"" + n + "\","));
            String o = news.substring(0, news.indexOf("}") + 1);
            history = history.replace(o, "");
        }
        if (history.contains("[{\"name\":\"" + n + "\",")) {
            news = history.substring(history.indexOf("[{\"name\":\"" + n + "\","));
            news = news.substring(1);
            String o = news.substring(0, news.indexOf("}") + 1);
            history = history.replace(o + ",", "").replace(o, "");
        }
        // The cleaned text must be on disk before WriteHistory runs, because WriteHistory reads
        // the file again.
        WriteFile(c, "history", history);
        WriteHistory(c, n, uri);
    }

    public static void WriteFav(Context c, String n, String uri) {
        File path = c.getFilesDir();
        File file = new File(path, "favourites");
        String favs = ReadFile(c, file);
        String news = GetAsJson(n, uri);
        if (favs != "err") {
            // 9 is the length of {"favs":[, so the old entries follow the new one, with a comma
            // unless the array was empty. {"favs":[]} becomes {"favs":[N]}, and {"favs":[A]}
            // becomes {"favs":[N,A]}. Text without that prefix is replaced by a one-entry array.
            if (favs.startsWith("{\"favs\":[")) {
                favs = "{\"favs\":[" + news + (favs.startsWith("{\"favs\":[]") ? "" : ",") + favs.substring(9);
            } else favs = "{\"favs\":[" + news + "]}";
        } else favs = "{\"favs\":[" + news + "]}";
        try {
            OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            try {
                stream.write(favs);
            } finally {
                stream.close();
            }
            Toast.makeText(c, R.string.item_is_added_favs, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(c, c.getString(R.string.item_is_not_added_favs) + "\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void WriteHistory(Context c, String n, String uri) {
        File path = c.getFilesDir();
        File file = new File(path, "history");
        String history = ReadFile(c, file);
        String news = GetAsJson(n, uri);
        if (history != "err") {
            // 12 is the length of {"history":[, and the splice works as in WriteFav, so
            // {"history":[A]} becomes {"history":[N,A]}. Write errors are dropped without notice.
            if (history.startsWith("{\"history\":[")) {
                history = "{\"history\":[" + news + (history.startsWith("{\"history\":[]") ? "" : ",") + history.substring(12);
            } else history = "{\"history\":[" + news + "]}";
        } else history = "{\"history\":[" + news + "]}";
        try {
            OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            try {
                stream.write(history);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates or truncates the named file and writes the text as UTF-8; failures are ignored.
     */
    public static void WriteFile(Context c, String f, String arr) {
        File path = c.getFilesDir();
        File file = new File(path, f);
        try {
            OutputStreamWriter stream = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
            try {
                stream.write(arr);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    public static Boolean CheckFav(Context co, String n) {
        Boolean has = false;
        File path = co.getFilesDir();
        File file = new File(path, "favourites");
        String favs = ReadFile(co, file);
        // The test covers the whole file text, so n also matches inside a uri, a date or a longer
        // name.
        if (favs.contains(n)) {
            has = true;
        } else has = false;
        return has;
    }

    public static Boolean CheckHistory(Context co, String n) {
        Boolean has = false;
        File path = co.getFilesDir();
        File file = new File(path, "history");
        String history = ReadFile(co, file);
        // Same substring test as CheckFav, run against the history file.
        if (history.contains(n)) {
            has = true;
        } else has = false;
        return has;
    }

}
