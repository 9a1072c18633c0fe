/*
 * Tests the torrent Search activity against the stub server. It searches several sources for the q
 * extra and lists each found release as a JSON row naming its server. Helpers read the rows back
 * from the list adapter and count them by server. choose taps a row and then one of the three
 * actions in the dialog it opens; the tests use 0 to open the torrent, 1 to download it and 2 to
 * open the magnet link. The row-count setting is changed through the Settings screen.
 */
package ru.veldetra.lib.torrents.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        StubSites.start();
    }

    private Search search(String q, String fid) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Search.class)
                .putExtra("q", q).putExtra("type", "M");
        // Type M is always set; fid is added only when given, and the last test expects no FILMIX
        // rows without it.
        if (fid != null) intent.putExtra("fid", fid);
        return Robolectric.buildActivity(Search.class, intent).setup().get();
    }

    private static List<String> servers(Search activity) throws Exception {
        List<String> list = new ArrayList<>();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.torrents_list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each adapter item is a JSON string; only its server field is kept, in list order.
            list.add(new JSONObject((String) adapter.getItem(i)).getString("server"));
        }
        return list;
    }

    /**
     * The counters turn any failure into -1 so they can be used in waitFor conditions, which
     * cannot throw checked exceptions; -1 never equals an expected count.
     */
    private static long count(Search activity, String server) {
        try {
            return servers(activity).stream().filter(server::equals).count();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int count(Search activity) {
        try {
            return servers(activity).size();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Number of distinct servers that have at least one row.
     */
    private static long sources(Search activity) {
        try {
            return servers(activity).stream().distinct().count();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Taps the first row of the server, then the choice in the dialog it opens. */
    private static void choose(Search activity, String server, int choice) throws Exception {
        ListView list = activity.findViewById(R.id.torrents_list);
        int row = servers(activity).indexOf(server);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getItems().size());
        RecyclerView items = dialog.getRecyclerView();
        // The dialog's rows exist only after the looper has laid them out, so the wait is for more
        // than choice children; the idle after the click lets the chosen action run.
        StubSites.waitFor(() -> items.getChildCount() > choice);
        items.getChildAt(choice).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFillsListFromEverySource() throws Exception {
        Search activity = search("Город", "1003");
        // "Город" matches two films with two releases each; torrentom lists its first film only.
        assertTrue(StubSites.waitFor(() -> count(activity) == 12));
        List<String> servers = servers(activity);
        assertEquals(4, servers.stream().filter("RUTOR"::equals).count());
        assertEquals(4, servers.stream().filter("YOHOHO"::equals).count());
        assertEquals(2, servers.stream().filter("TORRENTOM"::equals).count());
        assertEquals(2, servers.stream().filter("FILMIX"::equals).count());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void rowCountSettingTakesOneRowPerSource() throws Exception {
        Search first = search("Гонка", "1029");
        // Opens Settings from the menu, enters 1 row per source and leaves with back; the next
        // Search is expected to use that value.
        first.onOptionsItemSelected(new RoboMenuItem(R.id.go_to_settings));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(Settings.class.getName(), next.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
        ((EditText) settings.findViewById(R.id.torrents_count)).setText("1");
        settings.onBackPressed();

        Search activity = search("Город", "1003");
        // Each source answers all its rows at once, so once all four have answered the list is whole.
        assertTrue(StubSites.waitFor(() -> sources(activity) == 4));
        // With one row per source, the four sources give exactly four rows.
        assertEquals(4, count(activity));
    }

    @Test
    public void openTorrentHandsUrlToTorrentApp() throws Exception {
        Search activity = search("Гонка", "1029");
        assertTrue(StubSites.waitFor(() -> count(activity) == 8));
        // Eight rows for this title. Action 0 on RUTOR's first row must start a view intent
        // carrying the download url with the torrent mime type.
        choose(activity, "RUTOR", 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://rutor.example/download/10291", intent.getDataString());
        assertEquals("application/x-bittorrent", intent.getType());
    }

    @Test
    public void openMagnetHandsLinkToTorrentApp() throws Exception {
        Search activity = search("Гонка", "1029");
        assertTrue(StubSites.waitFor(() -> count(activity) == 8));
        choose(activity, "TORRENTOM", 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("magnet:?xt=urn:btih:"));
    }

    @Test
    public void downloadSavesTorrentFile() throws Exception {
        Search activity = search("Гонка", "1029");
        assertTrue(StubSites.waitFor(() -> count(activity) == 8));
        // Action 1 on the FILMIX row saves into the public downloads folder and shows a toast
        // starting Сохранено; files are listed only after that toast appears.
        choose(activity, "FILMIX", 1);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(StubSites.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Сохранено")));
        // Exactly one file must match: its name starts with the title and the source host and ends
        // in a bracketed part and .torrent, and its content begins as a bencoded dictionary with
        // an announce key.
        File[] files = dir.listFiles((d, name) -> name.startsWith("Гонка_filmix.example_[") && name.endsWith("].torrent"));
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").startsWith("d8:announce"));
    }

    @Test
    public void noResultsClosesWithToast() throws Exception {
        Activity activity = search("Нет такого фильма", "0");
        assertTrue(StubSites.waitFor(activity::isFinishing));
        // No source has this title, so the activity finishes with a not-found toast.
        assertEquals("Торренты не найдены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsWithoutMagnetOrQualityKeepTheSearchGoing() throws Exception {
        // The 720p release of "Дом у озера" has no magnet link and no quality in its file name.
        Search activity = search("Дом у озера", "1005");
        // 6 = 1 + 2 + 1 + 2: RUTOR and TORRENTOM list one row where YOHOHO and FILMIX list two.
        // The search still completes, and the latest dialog must end closed.
        assertTrue(StubSites.waitFor(() -> count(activity) == 6));
        assertEquals(1, count(activity, "RUTOR"));
        assertEquals(2, count(activity, "YOHOHO"));
        assertEquals(1, count(activity, "TORRENTOM"));
        assertEquals(2, count(activity, "FILMIX"));
        assertTrue(StubSites.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void searchWithoutFilmIdSkipsFilmix() throws Exception {
        Search first = search("Гонка", "1029");
        // The first search, with the film id, gives 8 rows. The second, without it, waits for 6
        // rows and no pending Ion requests, so a late FILMIX answer can no longer arrive.
        assertTrue(StubSites.waitFor(() -> count(first) == 8));
        Search activity = search("Гонка", null);
        Ion ion = Ion.getDefault(activity);
        assertTrue(StubSites.waitFor(() -> count(activity) == 6 && ion.getPendingRequestCount(activity) == 0));
        assertEquals(0, count(activity, "FILMIX"));
    }
}
