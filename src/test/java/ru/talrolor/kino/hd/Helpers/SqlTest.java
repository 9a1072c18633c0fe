/*
 * Exercises the Sql helper's stored tables under Robolectric: playback positions keyed by id,
 * watched season/episode marks, serial notification rows, and the profile's last item, history,
 * favourites and next-list. Each test writes through a set method and reads back through get,
 * exists or json. The assertions therefore pin down three behaviours: a second set on the same id
 * replaces the row, empty tables read as 0, an empty string or a null array, and text fields are
 * trimmed before storage.
 */
package ru.talrolor.kino.hd.Helpers;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SqlTest {

    @Test
    public void positionsAreStoredReplacedAndKeptOnExternalStorage() {
        // The test expects 0 for an id never set; a null here would make the unboxing cast throw.
        assertEquals(0, (int) Sql.Get("1000"));
        Sql.Set("1000", "125");
        Sql.Set("1001", "7");
        // A second Set on the same id replaces the value rather than adding a row: 125 becomes
        // 300, while 1001 keeps its 7.
        Sql.Set("1000", "300");
        assertEquals(300, (int) Sql.Get("1000"));
        assertEquals(7, (int) Sql.Get("1001"));
        // The positions must live in a database file at this path under the external storage root.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "PellaTo/DataBase/pellato.db").exists());
    }

    @Test
    public void seasonsTellS1e2FromS11e2() {
        // The mark for season 11 episode 2 is written first so the next check catches a lookup
        // that matches text loosely: season 1 followed by episode 2 reads as 12, which is
        // contained in 11 followed by 2, that is 112.
        Sql.Seasons.set("k_1010", "11", "2");
        assertFalse(Sql.Seasons.get("k_1010", "1", "2"));
        Sql.Seasons.set("k_1010", "1", "2");
        assertTrue(Sql.Seasons.get("k_1010", "1", "2"));
        // Marking s1e2 must not disturb the earlier s11e2 mark, and marks are per key, so k_1011
        // sees none of k_1010's.
        assertTrue(Sql.Seasons.get("k_1010", "11", "2"));
        assertFalse(Sql.Seasons.get("k_1010", "1", "1"));
        assertFalse(Sql.Seasons.get("k_1011", "1", "2"));
    }

    @Test
    public void serialNotificationsSetRemoveAndList() throws Exception {
        // With no notifications stored, json returns null rather than an empty array; the final
        // assertion relies on this again after both removals.
        assertNull(Sql.Notification.Serials.json());
        Sql.Notification.Serials.set("1010", "/serial/1010", "Дальний берег", "1", "2 ", "01.01.2018", "s1");
        Sql.Notification.Serials.set("1011", "/serial/1011", "Звёздный путь", "2", "1", "02.01.2018", "s2");
        // Re-setting id 1010 replaces its row, so two rows remain. Its episode is passed with a
        // trailing space and expected back as plain 3, so values are trimmed.
        Sql.Notification.Serials.set("1010", "/serial/1010", "Дальний берег", "1", "3 ", "03.01.2018", "s1");
        assertTrue(Sql.Notification.Serials.exists("1010"));
        String[] rows = Sql.Notification.Serials.json();
        assertEquals(2, rows.length);
        JSONObject first = new JSONObject(rows[0]);
        assertEquals("Дальний берег", first.getString("name"));
        assertEquals("/serial/1010", first.getString("link"));
        assertEquals("3", first.getString("episode"));
        assertEquals("03.01.2018", first.getString("datetime"));
        Sql.Notification.Serials.remove("1010");
        Sql.Notification.Serials.remove("1011");
        assertFalse(Sql.Notification.Serials.exists("1010"));
        assertNull(Sql.Notification.Serials.json());
    }

    @Test
    public void lastItemKeepsOnlyTheLatestLink() {
        // Before any set the last item reads as an empty string, and each set overwrites the
        // previous one.
        assertEquals("", Sql.Profile.LastItem.get());
        Sql.Profile.LastItem.set("/film/1000");
        Sql.Profile.LastItem.set("/film/1001");
        assertEquals("/film/1001", Sql.Profile.LastItem.get());
    }

    @Test
    public void historyAndFavouritesStoreRowsByColumn() throws Exception {
        // The description has a leading space, a newline inside and a trailing space. It is
        // expected back with the newline removed and the outer spaces trimmed, the inner space
        // kept.
        Sql.Profile.History.set("1000", "/film/1000", "p.jpg", "Драма", " Фильм\nо море ", "Тихая гавань", "1", "2", "Kodik");
        Sql.Profile.Favourites.set("1001", "/film/1001", "q.jpg", "Боевик", "Описание", "Северный ветер");
        JSONObject h = new JSONObject(Sql.Profile.History.json()[0]);
        assertEquals("Тихая гавань", h.getString("name"));
        assertEquals("Фильмо море", h.getString("desc"));
        assertEquals("p.jpg", h.getString("poster"));
        JSONObject f = new JSONObject(Sql.Profile.Favourites.json()[0]);
        assertEquals("Северный ветер", f.getString("name"));
        assertEquals("Боевик", f.getString("genres"));
        assertTrue(Sql.Profile.History.exists("1000") && Sql.Profile.Favourites.exists("1001"));
        // History and favourites are separate tables: an id added to history is not found in
        // favourites.
        assertFalse(Sql.Profile.Favourites.exists("1000"));
        Sql.Profile.History.remove("1000");
        Sql.Profile.Favourites.remove("1001");
        assertNull(Sql.Profile.History.json());
        assertNull(Sql.Profile.Favourites.json());
    }

    @Test
    public void nextListReplacesListsNewestFirstAndRemoves() throws Exception {
        Sql.Profile.NextList.set("1000", "/film/1000", "p.jpg", "Драма", "Старое", "Тихая гавань");
        Sql.Profile.NextList.set("1001", "/film/1001", "q.jpg", "Боевик", "Описание", "Северный ветер");
        // Setting 1000 again moves it ahead of 1001, so json lists newest first. Its description,
        // newline, space, word, newline, word, space, newline, loses its newlines and then its
        // outer spaces, leaving the two words run together.
        Sql.Profile.NextList.set("1000", "/film/1000", "p.jpg", "Драма", "\n Новое\nописание \n", "Тихая гавань");
        String[] rows = Sql.Profile.NextList.json();
        assertEquals(2, rows.length);
        assertEquals("1000", new JSONObject(rows[0]).getString("id"));
        assertEquals("Новоеописание", new JSONObject(rows[0]).getString("desc"));
        assertEquals("1001", new JSONObject(rows[1]).getString("id"));
        Sql.Profile.NextList.remove("1000");
        assertFalse(Sql.Profile.NextList.exists("1000"));
        assertTrue(Sql.Profile.NextList.exists("1001"));
        assertEquals(1, Sql.Profile.NextList.json().length);
    }
}
