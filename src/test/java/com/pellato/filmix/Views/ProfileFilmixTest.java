/*
 * Opens the item profile screen under Robolectric for one of four stub pages and checks what it
 * renders and what its buttons, menu items and dialogs lead to. open passes the page address in
 * the u extra and waits until the title is filled, which marks the page as loaded. Static helpers
 * then read texts, visibility, icon resource ids, the next started intent and the latest dialog.
 * Many actions write to Sql.Profile, Sql.Notification or Settings. Tests read these stores
 * directly, and they carry over between activities opened within one test.
 */
package com.pellato.filmix.Views;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFilmixTest {
    /**
     * SERIAL has episode and airing data, FILM is a full film page, BARE lacks the optional parts,
     * and AMPERSAND's title contains an ampersand.
     */
    static final String SERIAL = "http://filmix.example/serials/1011-star-road-home.html";
    static final String FILM = "http://filmix.example/films/1001-north-wind.html";
    static final String BARE = "http://filmix.example/films/1000-quiet-harbor.html";
    static final String AMPERSAND = "http://filmix.example/tv/1026-cat-dog.html";

    @Before
    public void setUp() throws Exception {
        StubSites.start();
    }

    ProfileFilmix open(String url) throws Exception {
        ProfileFilmix a = Robolectric.buildActivity(ProfileFilmix.class, new Intent().putExtra("u", url)).setup().get();
        // The title is set only once the page has loaded, so callers can read the other fields
        // right after. Every call builds a new activity.
        assertTrue(StubSites.waitFor(() -> text(a, R.id.filmix_title).length() > 0));
        return a;
    }

    static String text(ProfileFilmix a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int shown(ProfileFilmix a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static int icon(ProfileFilmix a, int id) {
        // getCreatedFromResId returns the drawable resource behind the icon, so button states are
        // compared by resource id.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String started(ProfileFilmix a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Returns an empty string when nothing was started, so comparisons inside waitFor simply
        // fail and retry. A view intent's data takes precedence over the u extra used for another
        // profile. Each call consumes the intent it reads.
        return i == null ? "" : i.getDataString() != null ? i.getDataString() : i.getStringExtra("u");
    }

    static MaterialDialog dialog() {
        // Returns the most recent dialog of any kind; the cast fails if that dialog is not a
        // MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageFillsEveryField() throws Exception {
        ProfileFilmix a = open(SERIAL);
        assertEquals("Звёздный путь домой (2011)", text(a, R.id.filmix_title));
        assertEquals("Star Road Home", text(a, R.id.filmix_subtitle));
        assertEquals("6.9 6.6", text(a, R.id.filmix_kp) + " " + text(a, R.id.filmix_imdb));
        // kp_icon shows a single private-use character, and the test requires a typeface to be set
        // on that view.
        assertEquals("\uE91D", text(a, R.id.kp_icon));
        assertNotNull(((TextView) a.findViewById(R.id.kp_icon)).getTypeface());
        // Worked percentages: 107 positive and 8 negative make 115 votes, 107/115 ≈ 93.04% shows
        // as 93%, and 8/115 ≈ 6.96% shows as 7%.
        assertEquals("107 8 93% 7%", text(a, R.id.filmix_prositive) + " " + text(a, R.id.filmix_negative) + " "
                + text(a, R.id.filmix_prositive_percentage) + " " + text(a, R.id.filmix_negative_percentage));
        assertEquals("HDRIP В ЭФИРЕ", text(a, R.id.filmix_quality) + " " + text(a, R.id.filmix_serials_status));
        assertEquals("Добавлена 2 серия (2 сезон)", text(a, R.id.filmix_added_episodes));
        assertEquals("«Звёздный путь домой» — история, которую стоит увидеть", text(a, R.id.filmix_tizer));
        assertEquals("Япония 2011 Иван Петров Дублированный", text(a, R.id.filmix_country) + " " + text(a, R.id.filmix_year)
                + " " + text(a, R.id.filmix_directors) + " " + text(a, R.id.filmix_translate));
        assertEquals("Сергей Белов, Павел Зайцев, Елена Соколова", text(a, R.id.filmix_actors));
        assertEquals("Драма, Детектив / 136 мин. / 12.12.2018", text(a, R.id.filmix_genres) + " / "
                + text(a, R.id.filmix_duration) + " / " + text(a, R.id.filmix_added));
        assertTrue(text(a, R.id.filmix_description).startsWith("Звёздный путь домой — фильм"));
        assertEquals(View.VISIBLE, shown(a, R.id.filmix_screen_panel));
        assertEquals("Дальний берег", text(a, R.id.t_1));
        // Opening a profile records its address as the last item.
        assertEquals(SERIAL, Sql.Profile.LastItem.get());
    }

    @Test
    public void localListsAndHistory() throws Exception {
        ProfileFilmix a = open(FILM);
        // With no user signed in, the three buttons write to local lists keyed by "f_" plus the
        // numeric id.
        a.findViewById(R.id.filmix_heart_btn).performClick();
        a.findViewById(R.id.filmix_eye_btn).performClick();
        a.findViewById(R.id.filmix_check_btn).performClick();
        assertTrue(Sql.Profile.Favourites.exists("f_1001") && Sql.Profile.NextList.exists("f_1001") && Sql.Profile.History.exists("f_1001"));
        // A fresh activity reads the stored favourite and shows the filled heart.
        assertEquals(R.drawable.a_heart, icon(open(FILM), R.id.filmix_heart_btn));
        // Tapping again on the first activity removes the entry.
        a.findViewById(R.id.filmix_heart_btn).performClick();
        assertTrue(!Sql.Profile.Favourites.exists("f_1001"));
    }

    @Test
    public void syncedListsGoToTheSite() throws Exception {
        ProfileFilmix a = open(FILM);
        // The user settings are written after a was built, so only b and c, opened later, use the
        // site.
        Settings.HAS_USER.set(a, true);
        Settings.USER_LOGIN.set(a, "dle_user_id=7");
        // %032x pads with leading zeros, so the digest is always 32 hex digits.
        Settings.USER_PASS.set(a, "dle_password=" + String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest("secret42".getBytes("UTF-8")))));
        Settings.USER_HASH.set(a, "dle_hash=h7a1b2c3");
        ProfileFilmix b = open(FILM);
        // Signed in, the heart reflects the site's list, which starts empty here.
        assertEquals(R.drawable.a_heart_outline, icon(b, R.id.filmix_heart_btn));
        b.findViewById(R.id.filmix_heart_btn).performClick();
        b.findViewById(R.id.filmix_eye_btn).performClick();
        // The site answers come back asynchronously, so the test waits until both confirmation
        // toasts have been shown.
        assertTrue(StubSites.waitFor(() -> ShadowToast.showedToast(b.getString(R.string.item_is_added_favs))
                && ShadowToast.showedToast(b.getString(R.string.watch_later_added))));
        ProfileFilmix c = open(FILM);
        assertEquals(R.drawable.a_heart, icon(c, R.id.filmix_heart_btn));
        assertEquals(R.drawable.eye_light, icon(c, R.id.filmix_eye_btn));
        // The site lists changed, and the local favourites table was not written.
        assertTrue(!Sql.Profile.Favourites.exists("f_1001"));
    }

    @Test
    public void ratingIsRedrawn() throws Exception {
        ProfileFilmix a = open(FILM);
        a.findViewById(R.id.filmix_rating_down).performClick();
        // The vote is sent and the counts are redrawn from the answer, so the test waits for the
        // new negative count.
        assertTrue(StubSites.waitFor(() -> text(a, R.id.filmix_negative).equals("8")));
        assertEquals("97%", text(a, R.id.filmix_prositive_percentage));
    }

    @Test
    public void actorCardLeadsToAnotherProfile() throws Exception {
        ProfileFilmix a = open(SERIAL);
        a.findViewById(R.id.filmix_actors_panel).performClick();
        // Calls the actor list's selection callback directly with item 1 and a throwaway view, as
        // a tap would.
        dialog().onItemSelected(dialog(), new View(a), 1, "Павел Зайцев", false);
        // The person's card replaces the list once its data arrives, as a dialog with a custom
        // view.
        assertTrue(StubSites.waitFor(() -> dialog().getCustomView() != null));
        TextView name = dialog().getCustomView().findViewById(R.id.person_name);
        assertEquals("Павел Зайцев", name.getText().toString());
        // The negative button leads to a list titled with the actor's name, and its entries start
        // other profiles.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals("Павел Зайцев", dialog().getTitleView().getText().toString());
        dialog().onItemSelected(dialog(), new View(a), 0, dialog().getItems().get(0), false);
        assertEquals("http://filmix.example/films/1002-last-flight.html", started(a));
        // n_2 starts a profile for a serials page.
        a.findViewById(R.id.n_2).performClick();
        assertEquals("http://filmix.example/serials/1012-forest-tale.html", started(a));
    }

    @Test
    public void episodesInfoForSerials() throws Exception {
        ProfileFilmix a = open(SERIAL);
        // Tapping the added-episodes line opens a dialog titled with the season, listing the
        // episode.
        a.findViewById(R.id.filmix_added_episodes).performClick();
        assertTrue(StubSites.waitFor(() -> dialog() != null && dialog().getTitleView().getText().toString().equals("2 сезон")));
        assertTrue(dialog().getContentView().getText().toString().contains("2 серия"));
    }

    @Test
    public void newEpisodeSubscription() throws Exception {
        // Built without setup(), this activity only serves as a Context for writing the setting
        // before the serial opens.
        ProfileFilmix a = Robolectric.buildActivity(ProfileFilmix.class).get();
        Settings.NOTIFICATIONS_STATE.set(a, true);
        ProfileFilmix b = open(SERIAL);
        // The tap is retried inside the wait until row 1011 exists, and is skipped once it does. A
        // page that is ready late therefore still gets exactly one subscription.
        assertTrue(StubSites.waitFor(() -> {
            if (!Sql.Notification.Serials.exists("1011")) shadowOf(b).clickMenuItem(R.id.filmix_menu_notification);
            return Sql.Notification.Serials.exists("1011");
        }));
        String row = Sql.Notification.Serials.json()[0];
        // The stored row holds the season and episode read from the page, and the page address.
        assertTrue(row, row.contains("\"season\":\"2\"") && row.contains("\"episode\":\"2\"") && row.contains("1011-star-road-home"));
        assertEquals(1, (int) Settings.NOTIFICATIONS_COUNT.get(b));
        // Each further tap toggles the subscription: off drops the count to 0, and on raises it
        // back to 1.
        shadowOf(b).clickMenuItem(R.id.filmix_menu_notification);
        assertTrue(!Sql.Notification.Serials.exists("1011"));
        assertEquals(0, (int) Settings.NOTIFICATIONS_COUNT.get(b));
        shadowOf(b).clickMenuItem(R.id.filmix_menu_notification);
        assertTrue(Sql.Notification.Serials.exists("1011"));
        assertEquals(1, (int) Settings.NOTIFICATIONS_COUNT.get(b));
        // A film page opened after the serial has no episode info: the tap stores nothing.
        ProfileFilmix film = open(FILM);
        shadowOf(film).clickMenuItem(R.id.filmix_menu_notification);
        assertTrue(!Sql.Notification.Serials.exists("1001"));
        // The count is unchanged because nothing was stored.
        assertEquals(1, (int) Settings.NOTIFICATIONS_COUNT.get(film));
        // b is subscribed here, so this tap turns it off. With the count then forced to 10, the
        // next tap, which would subscribe, is refused with a limit toast.
        shadowOf(b).clickMenuItem(R.id.filmix_menu_notification);
        Settings.NOTIFICATIONS_COUNT.set(b, 10);
        shadowOf(b).clickMenuItem(R.id.filmix_menu_notification);
        assertEquals("Превышен лимит запросов к сервису", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsAndReviews() throws Exception {
        ProfileFilmix a = open(SERIAL);
        shadowOf(a).clickMenuItem(R.id.filmix_menu_comments);
        // Comments open as CommentsFilmix with the profile's full title in the t extra.
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(Arrays.asList(CommentsFilmix.class.getName(), "Звёздный путь домой (2011)"),
                Arrays.asList(c.getComponent().getClassName(), c.getStringExtra("t")));
        // Builds the comments screen from the very intent the profile started.
        ListView list = Robolectric.buildActivity(CommentsFilmix.class, c).setup().get().findViewById(R.id.filmix_comments_list);
        assertTrue(StubSites.waitFor(() -> list.getAdapter() != null));
        // The stub page yields 36 comments, each an adapter item that is a Map with an "author"
        // key.
        assertEquals(36, list.getAdapter().getCount());
        assertEquals("kinoman", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("author"));
        shadowOf(a).clickMenuItem(R.id.filmix_menu_reviews);
        ListView reviews = Robolectric.buildActivity(ReviewsFilmix.class, shadowOf(a).getNextStartedActivity()).setup().get()
                .findViewById(R.id.filmix_reviews_list);
        assertTrue(StubSites.waitFor(() -> reviews.getAdapter() != null));
        assertEquals(3, reviews.getAdapter().getCount());
    }

    @Test
    public void shortcutWithRoundPoster() throws Exception {
        ProfileFilmix a = open(FILM);
        // Pinning completes asynchronously. The shortcut's label is the full title with year, and
        // its intent reopens the page through u.
        shadowOf(a).clickMenuItem(R.id.menu_create_shortcut);
        ShortcutManager sm = a.getSystemService(ShortcutManager.class);
        assertTrue(StubSites.waitFor(() -> !sm.getPinnedShortcuts().isEmpty()));
        assertEquals("Северный ветер (2001)", sm.getPinnedShortcuts().get(0).getShortLabel().toString());
        assertEquals(FILM, sm.getPinnedShortcuts().get(0).getIntent().getStringExtra("u"));
    }

    @Test
    public void trailerPlaysDecodedLink() throws Exception {
        ProfileFilmix a = open(FILM);
        a.findViewById(R.id.filmix_trailer_btn).performClick();
        // The trailer button starts a view intent whose data is the page's trailer address.
        assertEquals("http://filmix.example/trailers/1001.mp4", started(a));
    }

    @Test
    public void webLinksAndKinopoiskLookup() throws Exception {
        ProfileFilmix a = open(FILM);
        shadowOf(a).clickMenuItem(R.id.menu_open_site);
        assertEquals(FILM, started(a));
        shadowOf(a).clickMenuItem(R.id.menu_open_yt);
        // Uri.decode reverses the percent-encoding, so the search text can be compared as plain
        // text.
        assertEquals("https://www.youtube.com/results?search_query=Северный ветер", Uri.decode(started(a)));
        // Each try taps the menu again until the started address carries this film's id.
        assertTrue(StubSites.waitFor(() -> {
            shadowOf(a).clickMenuItem(R.id.menu_open_kp);
            return started(a).equals("https://www.kinopoisk.ru/film/400037");
        }));
        a.findViewById(R.id.filmix_play_btn).performClick();
        // The play dialog lists eight source choices for this film.
        assertEquals(8, dialog().getItems().size());
    }

    @Test
    public void titleWithAmpersandIsLookedUpWhole() throws Exception {
        ProfileFilmix a = open(AMPERSAND);
        shadowOf(a).clickMenuItem(R.id.menu_open_yt);
        // Reading the query parameter shows the ampersand was encoded inside the value instead of
        // splitting the query.
        assertEquals("Кот & Пёс", Uri.parse(started(a)).getQueryParameter("search_query"));
        // Its own id, not that of "Космический кот", which a lookup for "Кот " finds first.
        assertTrue(StubSites.waitFor(() -> {
            shadowOf(a).clickMenuItem(R.id.menu_open_kp);
            return started(a).equals("https://www.kinopoisk.ru/film/400962");
        }));
    }

    @Test
    public void moonwalkSourceNeedsItsPlugin() throws Exception {
        ProfileFilmix a = open(FILM);
        // Sets the play source before the id lookup; both are in place before on_play_checked
        // runs.
        Settings.VIDEO_SOURCES_DEFAULT.set(a, "Moonwalk");
        assertTrue(StubSites.waitFor(() -> {
            shadowOf(a).clickMenuItem(R.id.menu_open_kp);
            return started(a).equals("https://www.kinopoisk.ru/film/400037");
        }));
        a.on_play_checked();
        // With the plugin package absent, a dialog reports it missing instead of launching.
        assertEquals(a.getString(R.string.profile_plugin_not_exist), dialog().getTitleView().getText().toString());
        android.content.pm.PackageInfo plugin = new android.content.pm.PackageInfo();
        plugin.packageName = "ru.veldetra.lib.mw";
        // Registers the plugin package in the shadow package manager so the presence check finds
        // it.
        shadowOf(a.getPackageManager()).installPackage(plugin);
        a.on_play_checked();
        Intent player = shadowOf(a).getNextStartedActivity();
        assertEquals("ru.veldetra.lib.mw", player.getPackage());
        // Only the shape of the address is checked: a 32-digit lowercase hex segment between fixed
        // parts.
        assertTrue(player.getDataString().matches("http://moonwalk\\.cc/movie/[0-9a-f]{32}/iframe"));
        assertEquals("Северный ветер", player.getStringExtra("title"));
    }

    @Test
    public void imageViewerOnPosterAndFrames() throws Exception {
        ProfileFilmix a = open(FILM);
        // A frame opens the viewer on its original-size image, and the poster opens it on the big
        // poster.
        a.findViewById(R.id.filmix_screen_2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("http://filmix.example/uploads/frames/1001/2_original.jpg", viewer(d));
        a.findViewById(R.id.filmix_poster).performClick();
        assertEquals("http://filmix.example/uploads/posters/big/1001.jpg", viewer(ShadowDialog.getLatestDialog()));
    }

    static String viewer(Dialog d) {
        // The viewer's first content child carries the image address as its content description.
        return ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).getContentDescription().toString();
    }

    @Test
    public void filmWithoutOptionalParts() throws Exception {
        // Opened through ACTION_VIEW with the address as data, in place of the u extra.
        ProfileFilmix a = Robolectric.buildActivity(ProfileFilmix.class, new Intent(Intent.ACTION_VIEW, Uri.parse(BARE))).setup().get();
        assertTrue(StubSites.waitFor(() -> text(a, R.id.filmix_title).length() > 0));
        assertEquals(View.GONE, shown(a, R.id.filmix_tizer_panel));
        assertEquals(View.GONE, shown(a, R.id.filmix_serials_status_panel));
        shadowOf(a).clickMenuItem(R.id.filmix_menu_comments);
        // With no comments or reviews, the menu items show toasts and start no activity.
        assertEquals("Комментариев пока нет", ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.filmix_menu_reviews);
        assertEquals("Рецензий пока нет", ShadowToast.getTextOfLatestToast());
        // With no trailer on the page, the button falls back to the video page for id 400000 once
        // that id is known, so each try taps again.
        assertTrue(StubSites.waitFor(() -> {
            a.findViewById(R.id.filmix_trailer_btn).performClick();
            return started(a).equals("https://www.kinopoisk.ru/film/400000/video/");
        }));
    }
}
