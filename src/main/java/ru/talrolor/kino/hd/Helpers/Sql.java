/*
 * Stores the app's viewing state in one SQLite file on external storage: a position per id, the
 * watched episodes of each series, notification entries, the last opened link, and history,
 * favourites and a next-list of titles. Every method is static and stands alone. Each one makes
 * sure the directory exists, opens the database, creates its table if it is missing, runs its
 * queries, then closes the cursor and the database, so nothing is held between calls and no call
 * order is needed. Keyed writers delete any row with the same id and then insert a fresh one. The
 * json readers turn each row into a JSON object string, walking the cursor from its last row to
 * its first.
 */
package ru.talrolor.kino.hd.Helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static nested classes or static methods. The only thing they share is the
 * database file path, and each method repeats that path itself.
 */
public class Sql {

    /**
     * Reads the stored position for id and parses it as an int. It returns 0 when there is no row
     * for id, when the stored text does not parse, or when opening or querying the database
     * throws. The int result is autoboxed into the Integer return type.
     */
    public static Integer Get(String id)
    {
        // The default result. It is returned unchanged on every path that does not reach a
        // successful parseInt.
        int position = 0;
        try
        {
            // The directory is created first because the database file can only be created inside
            // a directory that already exists.
            File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
            if(!path.exists()){
                path.mkdirs();
            }
            // Opening with a File creates pellato.db on first use. Every method in this class
            // opens this same file.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
            // Creating the table here lets a read on a fresh install run its query against an
            // empty table instead of failing. Both columns are text, so positions are stored as
            // strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS positions(id VARCHAR,position VARCHAR);");
            // String.valueOf turns a null id into the text "null", so a null id looks up the row
            // stored under that text. It does not match nothing.
            Cursor c = db.rawQuery("SELECT position FROM positions WHERE id=?", new String[]{String.valueOf(id)});
            // Set keeps one row per id, so at most one row is expected. Only the first row is
            // read.
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                // Positions are stored as text. A stored value that is not an integer, such as the
                // literal "null", makes parseInt throw; the catch here leaves the result at 0 and
                // the cursor and database are still closed below.
                try
                {
                    position = Integer.parseInt(c.getString(0));
                }
                catch (NumberFormatException e){
                    Log.e("err", e.getMessage());
                }
            }
            // These closes run only when no exception reached the outer catch. The inner catch
            // around parseInt keeps a bad stored value on this path.
            c.close();
            db.close();
        }
        catch (Exception e){
            // Any failure to open, create or query ends here. The result stays at its last value,
            // which is 0 unless parsing had already succeeded.
            Log.e("err", e.getMessage());
        }
        return position;
    }

    /**
     * Stores position as text under id, replacing any earlier value. Get later reads it back and
     * parses it. A null position is stored as the text "null", which Get turns back into 0 through
     * its NumberFormatException handler.
     */
    public static void Set(String id, String position)
    {
        try
        {
            File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
            if(!path.exists()){
                path.mkdirs();
            }
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS positions(id VARCHAR,position VARCHAR);");
            // This lookup only decides whether an old row must be removed before the insert.
            Cursor c = db.rawQuery("SELECT id FROM positions WHERE id=?", new String[]{String.valueOf(id)});
            if (c.getCount() > 0)
            {
                // The table has no unique key, so an earlier row for id has to be deleted by hand.
                // Without this step, a second row would be added and Get would read whichever row
                // the cursor returns first.
                db.execSQL("DELETE FROM positions WHERE id=?;", new Object[]{String.valueOf(id)});
                db.execSQL("INSERT INTO positions VALUES(?,?);", new Object[]{String.valueOf(id), String.valueOf(position)});
            }
            else
            {
                // First write for this id. Both branches insert the same values, and the delete is
                // the only difference.
                db.execSQL("INSERT INTO positions VALUES(?,?);", new Object[]{String.valueOf(id), String.valueOf(position)});
            }
            c.close();
            db.close();
        }
        catch (Exception ignored){

        }
    }

    /**
     * Records which episodes of a series have been watched. All of a series' episodes go into one
     * text column, as a run of entries of the form "s<season>e<episode>;".
     */
    public static class Seasons {

        /**
         * Appends one episode marker to the series row, creating the row if it does not exist. For
         * example, marking season 1 episode 2 and then episode 3 leaves data as "s1e2;s1e3;".
         * Marking the same episode twice appends the marker again; get still reports it as
         * watched.
         */
        public static void set(String id, String season, String episode){

            // The trailing semicolon ends each entry. Because of it, a later contains check for
            // "s1e2;" does not match inside "s1e20;".
            String item = "s"+season+"e"+episode+";";

            try
            {
                File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                if(!path.exists()){
                    path.mkdirs();
                }
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                db.execSQL("CREATE TABLE IF NOT EXISTS seasons(id VARCHAR,data VARCHAR);");
                // SELECT * is used so that the data column can be read by name below.
                Cursor c = db.rawQuery("SELECT * FROM seasons WHERE id=?;", new String[]{String.valueOf(id)});
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    // Looks the column up by name, so the read does not depend on column order.
                    String data = c.getString(c.getColumnIndex("data"));
                    // The new marker always goes at the end. The order of entries in data follows
                    // the order in which the calls were made.
                    data = data + item;
                    // The row is replaced rather than updated, so the series keeps a single row
                    // that holds the whole joined string.
                    db.execSQL("DELETE FROM seasons WHERE id=?;", new Object[]{String.valueOf(id)});
                    db.execSQL("INSERT INTO seasons VALUES(?,?);", new Object[]{String.valueOf(id), data});
                }
                else
                {
                    // When a series has no row yet, its data starts as just this one marker.
                    db.execSQL("INSERT INTO seasons VALUES(?,?);", new Object[]{String.valueOf(id), item});
                }
                c.close();
                db.close();
            }
            catch (Exception ignored){

            }
        }
        /**
         * Reports whether the series row for id contains the marker built from season and episode.
         * It returns false when there is no row or on any error.
         */
        public static boolean get(String id, String season, String episode){

            boolean isViewed = false;
            // Must be built exactly as in set, with the same prefixes and the trailing semicolon.
            // Otherwise stored markers will never match.
            String item = "s"+season+"e"+episode+";";

            try
            {
                File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                if(!path.exists()){
                    path.mkdirs();
                }
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                db.execSQL("CREATE TABLE IF NOT EXISTS seasons(id VARCHAR,data VARCHAR);");
                Cursor c = db.rawQuery("SELECT * FROM seasons WHERE id=?;", new String[]{String.valueOf(id)});
                if (c.getCount() > 0)
                {
                    c.moveToFirst();
                    String data = c.getString(c.getColumnIndex("data"));
                    // This is a plain substring test on the joined string. For example, with data
                    // "s1e2;s1e3;", season 1 episode 3 gives "s1e3;", which is found, and this
                    // returns true.
                    isViewed = data.contains(item);
                }
                c.close();
                db.close();
            }
            catch (Exception ignored){

            }

            // Any exception in the try leaves this false. A read failure therefore reports the
            // episode as not watched.
            return isViewed;
        }

    }

    /**
     * Groups notification storage. Its only member is Serials.
     */
    public static class Notification {
        /**
         * Keeps one notification row per id for series episodes. Each row has seven text columns
         * and is read back as JSON by json().
         */
        public static class Serials {
            /**
             * Stores or replaces the notification with id nid. Each argument is passed through
             * String.valueOf, so a null is stored as the text "null". The argument order differs
             * from the column order: name comes before link in the table.
             */
            public static void set(String nid, String link, String name, String season, String episode, String date, String sid) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    // The column list must match the seven placeholders in the inserts below, and
                    // it must match the column names that json() reads.
                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    // Decides whether an existing row for nid has to be deleted before the insert.
                    Cursor c = db.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(nid)});
                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM notifications WHERE id=?;", new Object[]{String.valueOf(nid)});
                        // A fresh insert after the delete. Because a new row is written, the entry
                        // counts as the newest row rather than keeping its old place.
                        db.execSQL("INSERT INTO notifications VALUES(?,?,?,?,?,?,?);", new Object[]{String.valueOf(nid), String.valueOf(name), String.valueOf(link), String.valueOf(season), String.valueOf(episode), String.valueOf(date), String.valueOf(sid)});
                    } else {
                        db.execSQL("INSERT INTO notifications VALUES(?,?,?,?,?,?,?);", new Object[]{String.valueOf(nid), String.valueOf(name), String.valueOf(link), String.valueOf(season), String.valueOf(episode), String.valueOf(date), String.valueOf(sid)});
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
            }

            /**
             * Deletes the notification with id nid, if there is one. With no such row, nothing is
             * changed. Errors are caught and ignored.
             */
            public static void remove(String nid) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    // This check only gates the delete. A DELETE that matched nothing would leave
                    // the table unchanged either way.
                    Cursor c = db.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(nid)});
                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM notifications WHERE id=?;", new Object[]{String.valueOf(nid)});
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
            }

            /**
             * Returns true when at least one notification row has id uid. It returns false on any
             * error.
             */
            public static boolean exists(String uid) {
                boolean isExists = false;
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    // Only the row count is used; the id column is never read.
                    Cursor c = db.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        isExists = true;
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
                // The catch leaves this false, so an error here reads the same as a missing entry.
                return isExists;
            }

            /**
             * Returns one JSON object string per notification row. It returns null when the table
             * is empty or when any exception reaches the outer catch. An empty array is never
             * returned.
             */
            @Nullable
            public static String[] json(){

                String[] json = null;

                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");
                    // Without ORDER BY, rows come in the order SQLite scans them. For a plain
                    // table this usually follows insertion order.
                    Cursor c = db.rawQuery("SELECT * FROM notifications", null);
                    // Moves to the last row so that the loop below can walk backward. On an empty
                    // cursor this fails and the cursor counts as before the first row, so the loop
                    // is skipped.
                    c.moveToLast();

                    List<String> data = new ArrayList<String>();

                    // Runs once per row, from last to first, and ends when moveToPrevious steps
                    // past the first row. The output therefore lists rows in reverse of the
                    // query's order.
                    while (!c.isBeforeFirst()){
                        JSONObject row = new JSONObject();
                        try {
                            row.put("id", c.getString(c.getColumnIndex("id")));
                            row.put("name", c.getString(c.getColumnIndex("name")));
                            row.put("link", c.getString(c.getColumnIndex("link")));
                            row.put("season", c.getString(c.getColumnIndex("season")));
                            // Only episode is trimmed. The other six values are copied exactly as
                            // stored.
                            row.put("episode", c.getString(c.getColumnIndex("episode")).trim());
                            row.put("datetime", c.getString(c.getColumnIndex("datetime")));
                            row.put("sid", c.getString(c.getColumnIndex("sid")));

                            data.add(row.toString());
                            // The cursor only moves after a row has been added successfully. This
                            // step is what moves the loop toward its end.
                            c.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty list leaves json null, so callers see null both for no rows and for
                    // an error.
                    if(data.size() > 0){
                        json = data.toArray(new String[data.size()]);
                    }
                    c.close();
                    db.close();
                }
                catch (Exception e){
                    // A null stored value would make trim throw here. The whole call then returns
                    // null rather than a partial list.
                    Log.e("ex", e.getMessage());
                    json = null;
                }

                return json;

            }
        }
    }

    /**
     * Groups the per-user lists: the last opened link, history, favourites and the next-list. Each
     * one lives in its own table of the shared file.
     */
    public static class Profile {
        /**
         * Keeps a single link in a one-column table. The set method empties the table before each
         * insert.
         */
        public static class LastItem {
            /**
             * Returns the link stored in last_item. It returns an empty string when nothing has
             * been stored or when opening or querying fails.
             */
            public static String get(){

                // The empty string is the result whenever no stored link is read.
                String link = "";

                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS last_item(link VARCHAR);");
                    Cursor c = db.rawQuery("SELECT * FROM last_item", null);
                    // Set keeps at most one row, so reading the first row is enough.
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        link = c.getString(c.getColumnIndex("link"));
                    }
                    c.close();
                    db.close();
                }
                catch (Exception ignored){

                }

                return link;
            }
            /**
             * Replaces the stored link with link, so get returns it afterwards. A null link is
             * stored as the text "null".
             */
            public static void set(String link){

                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS last_item(link VARCHAR);");
                    Cursor c = db.rawQuery("SELECT * FROM last_item", null);
                    if (c.getCount() > 0) {
                        // Clears every row, not just a matching one, because this table holds only
                        // one value.
                        db.execSQL("DELETE FROM last_item;");
                        db.execSQL("INSERT INTO last_item VALUES(?);", new Object[]{String.valueOf(link)});
                    } else {
                        db.execSQL("INSERT INTO last_item VALUES(?);", new Object[]{String.valueOf(link)});
                    }
                    c.close();
                    db.close();
                }
                catch (Exception ignored){

                }
            }
        }
        /**
         * Keeps one history row per title id. It also records the time of the last set call, in
         * seconds.
         */
        public static class History {
            /**
             * Stores or replaces the history entry for uid. Arguments go into columns in this
             * order: uid to id, title to name, link, desc to descr, poster, genre to genres, then
             * the computed timestamp, season, episode and service. The order of the parameters is
             * not the same as the order of the columns.
             */
            public static void set(String uid, String link, String poster, String genre, String desc, String title, String season, String episode, String service) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    // Ten columns, which must match the ten placeholders in the inserts below. The
                    // declared type of episode does not change how values are stored.
                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(uid)});

                    // Seconds since the epoch, found by integer division of the milliseconds. For
                    // example, 1234567890123 ms becomes 1234567890. The value is stored as text.
                    long tsLong = System.currentTimeMillis() / 1000;

                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM history WHERE id=?;", new Object[]{String.valueOf(uid)});
                        // The old row is deleted just above and a new one inserted. The entry
                        // therefore gets a fresh timestamp and counts as the newest row.
                        db.execSQL("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(uid), String.valueOf(title), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genre), String.valueOf(tsLong), String.valueOf(season), String.valueOf(episode), String.valueOf(service)});
                    } else {
                        db.execSQL("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(uid), String.valueOf(title), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genre), String.valueOf(tsLong), String.valueOf(season), String.valueOf(episode), String.valueOf(service)});
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
            }

            /**
             * Deletes the history row for uid, if there is one. Errors are caught and ignored.
             */
            public static void remove(String uid) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM history WHERE id=?;", new Object[]{String.valueOf(uid)});
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
            }

            /**
             * Returns true when a history row with id uid exists. It returns false on any error.
             */
            public static boolean exists(String uid) {
                boolean isExists = false;
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        isExists = true;
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
                return isExists;
            }

            /**
             * Returns one JSON string per history row, walking from the last row to the first as
             * the notification reader does. It returns null when there are no rows or on any
             * error.
             */
            @Nullable
            public static String[] json(){

                String[] json = null;

                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");
                    Cursor c = db.rawQuery("SELECT * FROM history", null);
                    // If the table is empty, the cursor is left before the first row, so the loop
                    // does not run and null is returned.
                    c.moveToLast();

                    List<String> data = new ArrayList<String>();

                    while (!c.isBeforeFirst()){
                        JSONObject row = new JSONObject();
                        try {
                            row.put("id", c.getString(c.getColumnIndex("id")));
                            row.put("name", c.getString(c.getColumnIndex("name")));
                            row.put("link", c.getString(c.getColumnIndex("link")));
                            row.put("poster", c.getString(c.getColumnIndex("poster")));
                            // The JSON key is "desc", but the column is descr. Line breaks are
                            // removed before trimming. For example, " a\nb " becomes "ab".
                            row.put("desc", c.getString(c.getColumnIndex("descr")).replace("\n", "").trim());
                            // Only six of the ten columns are exported: timestamp, season, episode
                            // and service are not included in the JSON.
                            row.put("genres", c.getString(c.getColumnIndex("genres")));

                            data.add(row.toString());
                            c.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Turns the list into an array only when at least one row was read.
                    if(data.size() > 0){
                        json = data.toArray(new String[data.size()]);
                    }
                    c.close();
                    db.close();
                }
                catch (Exception e){
                    Log.e("ex", e.getMessage());
                    json = null;
                }

                return json;

            }
        }
        /**
         * A favourites list with one row per id. It has the same six columns as the next-list and
         * is written and read the same way.
         */
        public static class Favourites {
            /**
             * Stores or replaces the favourite for uid. Title goes to name, desc to descr and
             * genre to genres. A null argument is stored as the text "null".
             */
            public static void set(String uid, String link, String poster, String genre, String desc, String title) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM favourites WHERE id=?;", new Object[]{String.valueOf(uid)});
                        // Delete followed by insert leaves a single row for uid, now added as the
                        // newest row.
                        db.execSQL("INSERT INTO favourites VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(uid), String.valueOf(title), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genre)});
                    } else {
                        db.execSQL("INSERT INTO favourites VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(uid), String.valueOf(title), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genre)});
                    }
                    c.close();
                    db.close();
                }
                catch (Exception ignored){

                }
            }
            /**
             * Deletes the favourite for uid, if there is one. Errors are caught and ignored.
             */
            public static void remove(String uid) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM favourites WHERE id=?;", new Object[]{String.valueOf(uid)});
                    }
                    c.close();
                    db.close();
                }
                catch (Exception ignored){

                }
            }
            /**
             * Returns true when a favourites row with id uid exists. It returns false on any
             * error.
             */
            public static boolean exists(String uid){
                boolean isExists = false;
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(uid)});
                    if(c.getCount() > 0){
                        isExists = true;
                    }
                    c.close();
                    db.close();
                }
                catch (Exception ignored){

                }

                return isExists;
            }
            /**
             * Returns one JSON string per favourite, from the last row to the first. It returns
             * null for an empty table or on any error.
             */
            @Nullable
            public static String[] json(){

                String[] json = null;

                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!path.exists()){
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT * FROM favourites", null);
                    // Starts at the last row. An empty cursor skips the loop and the method
                    // returns null.
                    c.moveToLast();

                    List<String> data = new ArrayList<String>();

                    while (!c.isBeforeFirst()){
                        JSONObject row = new JSONObject();
                        try {
                            row.put("id", c.getString(c.getColumnIndex("id")));
                            row.put("name", c.getString(c.getColumnIndex("name")));
                            row.put("link", c.getString(c.getColumnIndex("link")));
                            row.put("poster", c.getString(c.getColumnIndex("poster")));
                            // The key "desc" is filled from the descr column, with line breaks
                            // removed and the value trimmed.
                            row.put("desc", c.getString(c.getColumnIndex("descr")).replace("\n", "").trim());
                            row.put("genres", c.getString(c.getColumnIndex("genres")));

                            data.add(row.toString());
                            c.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Turns the list into an array only when at least one row was read.
                    if(data.size() > 0){
                        json = data.toArray(new String[data.size()]);
                    }
                    c.close();
                    db.close();
                }
                catch (Exception e){
                    Log.e("ex", e.getMessage());
                    json = null;
                }

                return json;

            }
        }
        /**
         * Works the same way as Favourites but uses the nextlist table. It has the same six
         * columns and the same replace, remove, exists and json behaviour.
         */
        public static class NextList {
            /**
             * Stores or replaces the next-list entry for uid. The fields map to columns as in
             * Favourites.set.
             */
            public static void set(String uid, String link, String poster, String genre, String desc, String title) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    // Created on each call, so every method works on a fresh install without any
                    // setup step.
                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        // Removes the earlier row for uid so the table keeps one entry per id.
                        db.execSQL("DELETE FROM nextlist WHERE id=?;", new Object[]{String.valueOf(uid)});
                        db.execSQL("INSERT INTO nextlist VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(uid), String.valueOf(title), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genre)});
                    } else {
                        db.execSQL("INSERT INTO nextlist VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(uid), String.valueOf(title), String.valueOf(link), String.valueOf(desc), String.valueOf(poster), String.valueOf(genre)});
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
            }

            /**
             * Deletes the next-list entry for uid, if there is one. Errors are caught and ignored.
             */
            public static void remove(String uid) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        db.execSQL("DELETE FROM nextlist WHERE id=?;", new Object[]{String.valueOf(uid)});
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
            }

            /**
             * Returns true when a next-list row with id uid exists. It returns false on any error.
             */
            public static boolean exists(String uid) {
                boolean isExists = false;
                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(uid)});
                    if (c.getCount() > 0) {
                        isExists = true;
                    }
                    c.close();
                    db.close();
                } catch (Exception ignored) {

                }
                return isExists;
            }

            /**
             * Returns one JSON string per next-list row, from the last row to the first. It
             * returns null for an empty table or on any error.
             */
            @Nullable
            public static String[] json(){

                String[] json = null;

                try {
                    File path = new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath() + "/PellaTo/DataBase/pellato.db"), null);
                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");
                    Cursor c = db.rawQuery("SELECT * FROM nextlist", null);
                    // The loop below walks back from here. For an empty table, the cursor is
                    // already before the first row.
                    c.moveToLast();

                    List<String> data = new ArrayList<String>();

                    while (!c.isBeforeFirst()){
                        JSONObject row = new JSONObject();
                        try {
                            row.put("id", c.getString(c.getColumnIndex("id")));
                            row.put("name", c.getString(c.getColumnIndex("name")));
                            row.put("link", c.getString(c.getColumnIndex("link")));
                            row.put("poster", c.getString(c.getColumnIndex("poster")));
                            // Line breaks are removed from descr and the result trimmed before it
                            // is stored under "desc".
                            row.put("desc", c.getString(c.getColumnIndex("descr")).replace("\n", "").trim());
                            row.put("genres", c.getString(c.getColumnIndex("genres")));

                            data.add(row.toString());
                            c.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Turns the list into an array only when at least one row was read.
                    if(data.size() > 0){
                        json = data.toArray(new String[data.size()]);
                    }
                    c.close();
                    db.close();
                }
                catch (Exception e){
                    Log.e("ex", e.getMessage());
                    json = null;
                }

                return json;

            }

        }
    }

}
