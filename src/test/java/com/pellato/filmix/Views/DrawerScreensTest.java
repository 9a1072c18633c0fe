/*
 * Opens every drawer and toolbar screen of FilmixMain the way a user would and checks each against
 * StubSites. open builds a fresh main screen, selects the entry, checks the component of the
 * intent it started and builds that activity from the same intent. The tests then act on the
 * opened screen: stored list rows, settings, domain download, search, random pick and the plain
 * screens. Each test ends by checking the intent it hands off or what it shows. next pops the
 * oldest activity started from a screen, so each call consumes one start.
 */
package com.pellato.filmix.Views;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import net.pellato.Views.Settings.settings_4;
import net.pellato.Views.new_favs;
import net.pellato.Views.new_settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;
import ru.talrolor.kino.hd.Views.Donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every drawer and menu screen of FilmixMain, opened from its entry, against the stub sites. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Picks the drawer entry (or, for a menu id, the toolbar item) and starts the screen it asks for. */
    private <T extends Activity> T open(int id, Class<T> screen) {
        // A new FilmixMain per call, so the started-activity queue read below holds only this
        // entry's start.
        FilmixMain main = Robolectric.buildActivity(FilmixMain.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Ids present in the NavigationView menu are passed to the drawer listener directly; any
        // other id is clicked as a toolbar menu item.
        if (nav.getMenu().findItem(id) != null) {
            main.onNavigationItemSelected(nav.getMenu().findItem(id));
        } else {
            shadowOf(main).clickMenuItem(id);
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Comparing the component before building catches an entry that leads to a different
        // screen than the caller expects.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsShowStoredItemsAndOpenTheirProfiles() {
        new_favs empty = open(R.id.favs, new_favs.class);
        // Runs before any rows are stored, so the favourites screen must show its empty view.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.new_favs_empty).getVisibility());

        String link = "http://filmix.example/films/1000-x.html";
        // The description holds an HTML line break that the favourites row must show as a newline,
        // as asserted for i equal to 0.
        Sql.Profile.Favourites.set("f_1000", link, "", "Драма", "Год: 2019<br/>Дублированный", "Фильм A");
        // Links get distinct suffixes so each list's click can be traced back to its own stored
        // row.
        Sql.Profile.NextList.set("f_1001", link + "?1", "", "Драма", "Описание B", "Фильм B");
        Sql.Profile.History.set("f_1002", link + "?2", "", "Драма", "Описание C", "Фильм C", "0", "0", "Filmix");
        int[] entries = {R.id.favs, R.id.next, R.id.history};
        String[] names = {"Фильм A", "Фильм B", "Фильм C"};
        String[] links = {link, link + "?1", link + "?2"};
        // The favourites, next and history entries all open new_favs, each listing only the one
        // row stored for it.
        for (int i = 0; i < 3; i++) {
            new_favs list = open(entries[i], new_favs.class);
            ListView view = list.findViewById(R.id.new_favs_list);
            assertEquals(1, view.getAdapter().getCount());
            View row = view.getAdapter().getView(0, null, view);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.new_favs_name)).getText().toString());
            // Only the favourites row's description is compared, since it is the one carrying the
            // line break.
            if (i == 0) assertEquals("Год: 2019\nДублированный", ((TextView) row.findViewById(R.id.new_favs_desc)).getText().toString());
            // With a row present, the empty view must be gone.
            assertEquals(View.GONE, list.findViewById(R.id.new_favs_empty).getVisibility());
            // Clicking row 0 must start ProfileFilmix with that row's stored link in extra u.
            view.performItemClick(row, 0, 0);
            Intent profile = next(list);
            assertEquals(ProfileFilmix.class.getName(), profile.getComponent().getClassName());
            assertEquals(links[i], profile.getStringExtra("u"));
        }
    }

    @Test
    public void listTypeChosenInSettingsShowsTheGrid() throws Exception {
        new_settings settings = open(R.id.settings, new_settings.class);
        Spinner type = settings.findViewById(R.id.settings_list_type);
        // Position 1 of the list-type spinner; the stored value is polled for Сетка rather than
        // read at once.
        type.setSelection(1);
        assertTrue(StubSites.waitFor(() -> Settings.DEFAULT_NEW_LIST_TYPE.get(app).equals("Сетка")));

        // A fresh main screen reads the stored type during setup, showing the grid and hiding the
        // plain list.
        FilmixMain main = Robolectric.buildActivity(FilmixMain.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.grid_items_view).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.new_main_items_list).getVisibility());
    }

    private settings_4 domains() {
        // An old domain is stored first so the tests can tell whether the download replaced it or
        // left it alone.
        Settings.DEFAULT_FILMIX_DOMAIN.set(app, "http://old.example");
        new_settings settings = open(R.id.settings, new_settings.class);
        settings.on_domains_click(null);
        Intent intent = next(settings);
        assertEquals(settings_4.class.getName(), intent.getComponent().getClassName());
        settings_4 screen = Robolectric.buildActivity(settings_4.class, intent).setup().get();
        // The domains screen must open with the stored domain in its Filmix field.
        assertEquals("http://old.example", ((EditText) screen.findViewById(R.id.filmix_domain)).getText().toString());
        return screen;
    }

    @Test
    public void domainsDownloadFillsFieldsAndStoresThem() throws Exception {
        settings_4 screen = domains();
        // The download runs in the background, so the field is polled; afterwards the setting and
        // the rutor field hold the stub's values too.
        screen.findViewById(R.id.update_domains_button).performClick();
        EditText filmix = screen.findViewById(R.id.filmix_domain);
        assertTrue(StubSites.waitFor(() -> filmix.getText().toString().equals("http://filmix.example")));
        assertEquals("http://filmix.example", Settings.DEFAULT_FILMIX_DOMAIN.get(app));
        assertEquals("http://rutor.example", ((EditText) screen.findViewById(R.id.rutor_domain)).getText().toString());
    }

    @Test
    public void failedDomainsDownloadShowsToast() throws Exception {
        settings_4 screen = domains();
        // Through a proxy where nothing listens the https request fails; stopping Ion's server
        // first closes kept-alive connections, which would bypass the proxy.
        Ion.getDefault(app).getServer().stop();
        // Port 1 on localhost is taken as having no listener, so every secure request through this
        // proxy fails to connect.
        Ion.getDefault(app).configure().proxySecure("localhost", 1);
        try {
            screen.findViewById(R.id.update_domains_button).performClick();
            String error = app.getString(R.string.domains_not_downloaded_error);
            assertTrue(StubSites.waitFor(() -> ShadowToast.showedToast(error)));
        } finally {
            // Ion's default instance is shared across tests, so the proxy is cleared in finally
            // even when the wait fails.
            Ion.getDefault(app).configure().disableSecureProxy();
        }
        // A failed download leaves the stored domain as it was.
        assertEquals("http://old.example", Settings.DEFAULT_FILMIX_DOMAIN.get(app));
    }

    private Searcher search(String query) {
        Searcher searcher = open(R.id.filmix_search, Searcher.class);
        EditText field = searcher.findViewById(R.id.searcher_query);
        field.setText(query);
        // Sends the keyboard's search action to the query field, which submits the typed query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return searcher;
    }

    @Test
    public void searchShowsMatchingFilmsAndOpensOne() throws Exception {
        Searcher searcher = search("волк");
        ListView list = searcher.findViewById(R.id.searcher_list);
        // The adapter is set once results arrive, so both its presence and a non-empty count are
        // polled.
        assertTrue(StubSites.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Морской волк", ((TextView) row.findViewById(R.id.main_item_title)).getText().toString());
        // A search with results hides the empty view.
        assertEquals(View.GONE, searcher.findViewById(R.id.searcher_empty).getVisibility());
        list.performItemClick(row, 0, 0);
        // Only the serial's path prefix is asserted for the opened row.
        assertTrue(next(searcher).getStringExtra("u").startsWith("http://filmix.example/serials/1013-"));
    }

    @Test
    public void searchWithoutResultsSaysSo() throws Exception {
        Searcher searcher = search("нет такого фильма");
        View empty = searcher.findViewById(R.id.searcher_empty);
        assertTrue(StubSites.waitFor(() -> empty.getVisibility() == View.VISIBLE));
    }

    @Test
    public void randomOpensAProfile() throws Exception {
        Randomizer random = open(R.id.nav_random, Randomizer.class);
        // Randomizer finishes itself after choosing; the link must match a category word and a
        // four-digit id starting with 10, as in serials/1013-sea-wolf.html.
        assertTrue(StubSites.waitFor(random::isFinishing));
        Intent profile = next(random);
        assertEquals(ProfileFilmix.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getStringExtra("u").matches("http://filmix\\.example/\\w+/10\\d\\d-.*\\.html"));
    }

    @Test
    public void plainScreensOpen() {
        About about = open(R.id.about_app, About.class);
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().startsWith("Версия"));

        FAQ faq = open(R.id.faq, FAQ.class);
        ListView questions = faq.findViewById(R.id.faq_list);
        // The FAQ list has one row per question, and row 0's second text line holds the first
        // answer.
        assertEquals(app.getResources().getStringArray(R.array.faq_questions).length, questions.getAdapter().getCount());
        assertEquals(app.getResources().getStringArray(R.array.faq_answers)[0],
                ((TextView) questions.getAdapter().getView(0, null, questions).findViewById(android.R.id.text2)).getText().toString());

        Support support = open(R.id.email_us, Support.class);
        ((EditText) support.findViewById(R.id.support_message)).setText("Привет");
        // Called with a null view; the mail intent must carry the support address as mailto data
        // and the typed text as EXTRA_TEXT.
        support.on_send_click(null);
        Intent mail = next(support);
        assertEquals("mailto:" + app.getString(R.string.support_email), mail.getDataString());
        assertEquals("Привет", mail.getStringExtra(Intent.EXTRA_TEXT));

        Donate donate = open(R.id.donate, Donate.class);
        donate.on_donate_click(null);
        // The donate click starts a view of the donate link string.
        assertEquals(app.getString(R.string.donate_link), next(donate).getDataString());

        // One plugin package is installed in the shadow package manager so row 0 reads as
        // installed and row 1 as not.
        shadowOf(app.getPackageManager()).installPackage(new android.content.pm.PackageInfo() {{ packageName = "ru.veldetra.lib.mw"; }});
        Plugins plugins = open(R.id.plugins, Plugins.class);
        ListView list = plugins.findViewById(R.id.plugins_list);
        assertEquals(app.getString(R.string.plugin_installed), ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText());
        View ads = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.plugin_not_installed), ((TextView) ads.findViewById(android.R.id.text2)).getText());
        // Clicking the row of the plugin that is not installed opens its market details page.
        list.performItemClick(ads, 1, 1);
        assertEquals("market://details?id=ru.veldetra.lib.ads", next(plugins).getDataString());
    }
}
