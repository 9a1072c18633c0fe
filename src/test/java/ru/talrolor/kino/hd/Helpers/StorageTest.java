/*
 * Checks the file-backed Storage helper: Start writes the app's JSON files into the files
 * directory, the Write, Check and Delete methods edit the favourites and history lists in them,
 * and missing files read as the text err. Start runs before every test so the files exist, and the
 * names helper turns a stored list into its entries' names joined by semicolons, letting one
 * string comparison check both content and order. The last test covers the storage-permission
 * check and the request it makes.
 */
package ru.talrolor.kino.hd.Helpers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.MoonwalkService.MWSeasons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Storage.Start(app);
    }

    /** Names in the stored list, newest first. */
    private String names(String file, String key) throws Exception {
        // Parses the whole file as a JSON object and takes the array under key. For entries C, B,
        // A it returns C;B;A; with a trailing semicolon, and an empty string for an empty array.
        JSONArray list = new JSONObject(Storage.ReadString(app, file)).getJSONArray(key);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.length(); i++) b.append(list.getJSONObject(i).getString("name")).append(';');
        return b.toString();
    }

    @Test
    public void startWritesTheFilesAndMissingFilesReadAsErr() {
        // After Start the episodes file holds a single bar, and the favourites file exists.
        assertEquals("|", Storage.ReadString(app, "episodes"));
        assertTrue(new File(app.getFilesDir(), "favourites").exists());
        // Both the name-based and the File-based readers report a missing file as the text err,
        // not as an exception or null.
        assertEquals("err", Storage.ReadString(app, "nothing"));
        assertEquals("err", Storage.ReadFile(app, new File(app.getFilesDir(), "nothing")));
    }

    @Test
    public void favouritesAreAddedCheckedAndDeleted() throws Exception {
        Storage.WriteFav(app, "Тихая гавань", "/film/1000");
        assertEquals(app.getString(R.string.item_is_added_favs), ShadowToast.getTextOfLatestToast());
        Storage.WriteFav(app, "Северный ветер", "/film/1001");
        Storage.WriteFav(app, "Последний рейс", "/film/1002");
        // Each WriteFav puts the new entry in front, so three adds read back in reverse order.
        assertEquals("Последний рейс;Северный ветер;Тихая гавань;", names("favourites", "favs"));
        assertTrue(Storage.CheckFav(app, "Северный ветер"));

        Storage.DeleteFav(app, "Северный ветер");
        assertEquals(app.getString(R.string.fav_is_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Последний рейс;Тихая гавань;", names("favourites", "favs"));
        assertFalse(Storage.CheckFav(app, "Северный ветер"));
        Storage.DeleteFav(app, "Последний рейс");
        assertEquals("Тихая гавань;", names("favourites", "favs"));
        Storage.DeleteFav(app, "Тихая гавань");
        // Deleting the last favourite leaves an empty but still parsable favs array, and a later
        // add works on it.
        assertEquals("", names("favourites", "favs"));
        Storage.WriteFav(app, "Город огней", "/film/1003");
        assertEquals("Город огней;", names("favourites", "favs"));
    }

    @Test
    public void historyReAddMovesTheEntryToTheFront() throws Exception {
        Storage.WriteHistory(app, "Тихая гавань", "/film/1000");
        Storage.WriteHistory(app, "Северный ветер", "/film/1001");
        assertEquals("Северный ветер;Тихая гавань;", names("history", "history"));
        Storage.ReAddHistory(app, "Тихая гавань", "/film/1000");
        assertEquals("Тихая гавань;Северный ветер;", names("history", "history"));
        // A second ReAdd of the entry already in front leaves the list unchanged rather than
        // duplicating it.
        Storage.ReAddHistory(app, "Тихая гавань", "/film/1000");
        assertEquals("Тихая гавань;Северный ветер;", names("history", "history"));
        assertTrue(Storage.CheckHistory(app, "Северный ветер"));
        assertFalse(Storage.CheckHistory(app, "Город огней"));
    }

    @Test
    public void storagePermissionGrantedOrRequested() {
        Activity activity = Robolectric.buildActivity(MWSeasons.class).setup().get();
        // Without the grant the check returns false and requests the permission with request code
        // 1 and write-external-storage as its first permission. After the grant it returns true.
        assertFalse(Storage.haveStoragePermission(activity));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Storage.haveStoragePermission(activity));
    }
}
