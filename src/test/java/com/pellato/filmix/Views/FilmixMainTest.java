/*
 * Drives the catalogue screen under Robolectric against the stub site and reads what the screen
 * shows through its list or grid adapters. Each test builds a fresh activity and waits with
 * waitRows until loading has settled. It then acts through the drawer, the options menu, the
 * action-bar navigation or list selection, and checks the rows, view visibility and stored
 * Settings. waitRows reads FilmixMain's static NEXT flag by reflection, so paging state can be
 * checked without a public accessor. The error-page test points the domain setting at a port with
 * nothing listening, then opens a relay on that same port.
 */
package com.pellato.filmix.Views;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FilmixMain's catalogue jobs against the stub Filmix site (stubs/data/films.json). */
@RunWith(RobolectricTestRunner.class)
public class FilmixMainTest {
    /**
     * Application context used to read and write Settings around each activity.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each activity built afterwards can reach the stub site.
        StubSites.start();
        app = RuntimeEnvironment.getApplication();
    }

    private FilmixMain start() {
        // setup() carries the activity through create, start and resume, so it is already showing
        // when the test acts on it.
        return Robolectric.buildActivity(FilmixMain.class).setup().get();
    }

    /** The titles the list (or grid) shows, as its adapter renders them. */
    private static List<String> titles(android.widget.AbsListView view, int titleId) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = view.getAdapter();
        // A null adapter, as before any page arrives, yields an empty list rather than a
        // NullPointerException. Each row is inflated with a null convertView, so the text is what
        // the adapter renders now, not recycled view state.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((TextView) adapter.getView(i, null, view).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private static List<String> rows(FilmixMain activity) {
        // Reads only the ListView; grid mode is compared separately through titles(grid, ...).
        return titles((ListView) activity.findViewById(R.id.new_main_items_list), R.id.main_item_title);
    }

    /** Waits for the screen to settle (no page on its way, NEXT given back) with this many rows. */
    private static void waitRows(FilmixMain activity, int count) throws Exception {
        // All three conditions must hold at once. A row count alone could pass while a further
        // page is still being fetched, and the loading view and NEXT show that the fetch is over.
        assertTrue("rows: " + rows(activity), StubSites.waitFor(() -> rows(activity).size() == count
                && activity.findViewById(R.id.new_items_loading).getVisibility() == View.GONE
                && (boolean) ReflectionHelpers.getStaticField(FilmixMain.class, "NEXT")));
    }

    private static void drawer(FilmixMain activity, int id) {
        // Calls the selection listener directly with the drawer's menu item, as a tap would,
        // without opening the drawer.
        activity.onNavigationItemSelected(((android.support.design.widget.NavigationView)
                activity.findViewById(R.id.nav_view)).getMenu().findItem(id));
    }

    @Test
    public void startShowsFirstPageOfCatalogue() throws Exception {
        FilmixMain activity = start();
        // A first page holds 20 rows.
        waitRows(activity, 20);
        // Newest first: 1023 was added last (24.12.2018).
        assertEquals("Космический кот", rows(activity).get(0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.new_main_items_list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error_page).getVisibility());
    }

    @Test
    public void drawerCategoryShowsThatCategory() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        drawer(activity, R.id.nav_serials);
        // The serials category has 6 items. The film 1000 ("Тихая гавань") appears only in the
        // full catalogue.
        waitRows(activity, 6);
        assertTrue(rows(activity).contains("Морской волк"));
        assertFalse(rows(activity).contains("Тихая гавань"));
        // The drawer also marks the chosen category as checked.
        assertTrue(((android.support.design.widget.NavigationView) activity.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_serials).isChecked());
    }

    @Test
    public void genreDialogLoadsGenrePage() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        drawer(activity, R.id.nav_films);
        // The films category has 13 items, which fits on a single page.
        waitRows(activity, 13);
        shadowOf(activity).clickMenuItem(R.id.filmix_genres);
        MaterialDialog dialog = null;
        // Scans every dialog shown so far and keeps the one titled with the films genre string. If
        // none matches, dialog stays null and the next line fails the test.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && ((MaterialDialog) d).getTitleView().getText().toString()
                    .equals(activity.getString(R.string.title_genres_films))) dialog = (MaterialDialog) d;
        }
        // "Документальные" (index 4) lists the three documentary programmes.
        assertEquals("Документальные", dialog.getItems().get(4).toString());
        // Copied to a local that is never reassigned, so the lambda below can capture it; dialog
        // itself is assigned in the loop.
        MaterialDialog genres = dialog;
        // The dialog's RecyclerView lays out its rows later, so the holder at position 4 can be
        // null until then.
        assertTrue(StubSites.waitFor(() -> genres.getRecyclerView().findViewHolderForAdapterPosition(4) != null));
        genres.getRecyclerView().findViewHolderForAdapterPosition(4).itemView.performClick();
        waitRows(activity, 3);
        assertTrue(rows(activity).contains("Призрачный самурай"));
    }

    @Test
    public void sortingByTitleIsStoredAndReloads() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        shadowOf(activity).clickMenuItem(R.id.menu_sorting_abc);
        // Waiting for the first row to change, not just for 20 rows, tells the reloaded
        // title-sorted page apart from the old one.
        assertTrue(StubSites.waitFor(() -> rows(activity).size() == 20 && rows(activity).get(0).equals("Белая ночь")));
        assertEquals("Весёлые соседи", rows(activity).get(1));
        // The sort choice persists in Settings as the string "title".
        assertEquals("title", Settings.DEFAULT_NEW_SORTING.get(app));
    }

    @Test
    public void listTypeTogglesToGridAndIsStored() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        shadowOf(activity).clickMenuItem(R.id.filmix_list_type);
        GridView grid = activity.findViewById(R.id.grid_items_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.new_main_items_list).getVisibility());
        assertEquals("Сетка", Settings.DEFAULT_NEW_LIST_TYPE.get(app));
        // Both adapters render the same items in the same order, even though the list is now
        // hidden.
        assertEquals(rows(activity), titles(grid, R.id.grid_item_title));
    }

    @Test
    public void scrollingToTheEndAppendsNextPage() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        ListView list = activity.findViewById(R.id.new_main_items_list);
        // Selecting the last of 20 rows reaches the list's end, which requests the next page. The
        // stub has 30 items in all, so the total becomes 30 with the newest still first.
        list.setSelection(19);
        waitRows(activity, 30);
        assertEquals("Космический кот", rows(activity).get(0));
        // Oldest of all 30: 1000 (01.01.2018).
        assertEquals("Тихая гавань", rows(activity).get(29));
    }

    @Test
    public void categorySwitchAtTheListsEndShowsOnlyThatCategorysFirstPage() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        ListView list = activity.findViewById(R.id.new_main_items_list);
        // Three rounds give the race between a category switch and an end-of-list page request
        // several chances to show up.
        for (int i = 0; i < 3; i++) {
            // Navigation item 1 gives 13 rows, as the films drawer entry does.
            activity.getSupportActionBar().setSelectedNavigationItem(1);
            waitRows(activity, 13);
            // The old list stands at its end while the new category loads: no next page of it.
            list.setSelection(12);
            waitRows(activity, 13);
            // Returns to the full catalogue, whose first page must arrive alone and not with a
            // page appended from the old list.
            drawer(activity, R.id.nav_new_items);
            waitRows(activity, 20);
            // After the 20 rows settle, a 300 ms pause lets any late page append before the count
            // is checked again. The wait's result is ignored because it serves only as a delay.
            long quiet = System.currentTimeMillis() + 300;
            StubSites.waitFor(() -> System.currentTimeMillis() > quiet);
            assertEquals(20, rows(activity).size());
            assertEquals("Космический кот", rows(activity).get(0));
        }
    }

    @Test
    public void camFilterDropsCamRips() throws Exception {
        // With the CAM filter on and start page 1, the first screen is the 13-item category, and
        // dropping one item leaves 12.
        Settings.CAMRIP_SETTINGS.set(app, true);
        Settings.DEFAULT_TOPBAR_PAGE.set(app, 1);
        FilmixMain activity = start();
        // 13 films, one of them (1003 "Город огней") a CAMRip.
        waitRows(activity, 12);
        assertFalse(rows(activity).contains("Город огней"));
    }

    @Test
    public void errorPageRetryLoadsOnceSiteAnswers() throws Exception {
        // The stub.address property can move the bind address; loopback is the default.
        String address = System.getProperty("stub.address", "127.0.0.1");
        int port;
        // Port 0 asks the OS for a free port. Closing the socket at once leaves that port with no
        // listener, so the first load fails.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(address))) {
            port = free.getLocalPort();
        }
        // Only the port differs from the stub's address, so nothing answers until the relay below
        // binds it.
        Settings.DEFAULT_FILMIX_DOMAIN.set(app, "http://filmix.example:" + port);
        FilmixMain activity = start();
        assertTrue(StubSites.waitFor(() -> activity.findViewById(R.id.error_page).getVisibility() == View.VISIBLE));
        assertEquals(0, rows(activity).size());
        // The site comes back on that port: a relay to the stub site.
        HttpServer relay = HttpServer.create(new InetSocketAddress(address, port), 5);
        relay.createContext("/", exchange -> {
            // Forwards the request path and query to the stub host without a port, keeping the
            // request method.
            HttpURLConnection c = (HttpURLConnection) new URL("http://filmix.example" + exchange.getRequestURI()).openConnection();
            c.setRequestMethod(exchange.getRequestMethod());
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The request body is streamed through unchanged as form data.
            exchange.getRequestBody().transferTo(c.getOutputStream());
            byte[] body = c.getInputStream().readAllBytes();
            // Every answer goes back with status 200 and the exact body length, so the client
            // reads a fixed-length body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        try {
            // The retry button reloads the first page, which the relay now serves.
            activity.findViewById(R.id.error_page_retry).performClick();
            waitRows(activity, 20);
            assertEquals(View.GONE, activity.findViewById(R.id.error_page).getVisibility());
        } finally {
            // stop(0) frees the port at once, even when an assertion above fails.
            relay.stop(0);
        }
    }

    @Test
    public void itemClickOpensFilmPage() throws Exception {
        FilmixMain activity = start();
        waitRows(activity, 20);
        ListView list = activity.findViewById(R.id.new_main_items_list);
        // Clicking position 0 with no view opens the newest item. Its page address travels in the
        // u extra, the same extra ProfileFilmixTest uses to open profiles.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileFilmix.class.getName(), next.getComponent().getClassName());
        assertEquals("http://filmix.example/anime/1023-space-cat.html", next.getStringExtra("u"));
    }
}
