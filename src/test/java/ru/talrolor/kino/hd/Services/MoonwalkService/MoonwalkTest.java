/*
 * Drives Search.GetMoonwalk and Worker against the stub server inside an MWSeasons activity.
 * GetMoonwalk turns a title into a result carrying a kinopoisk id and an iframe url. Worker.Start
 * loads that url and leads through list dialogs: voice-over, then season and episode for serials,
 * then quality. The chosen stream url is read back from the last log line tagged FILE. setUp
 * starts the server before building the activity, and each dialog is awaited by its title before a
 * row is tapped.
 */
package ru.talrolor.kino.hd.Services.MoonwalkService;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MoonwalkTest {
    private MWSeasons activity;

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        activity = Robolectric.buildActivity(MWSeasons.class).setup().get();
    }

    /** Looks the title up on visearch.info through Search, as often as it takes to answer. */
    private static ru.talrolor.kino.hd.Helpers.Arrays.MoonwalkSearch.Founded lookup(String title, String kp) throws Exception {
        final ru.talrolor.kino.hd.Helpers.Arrays.MoonwalkSearch.Founded[] found = {null};
        assertTrue(StubSites.waitFor(() -> {
            found[0] = Search.GetMoonwalk(title);
            // Retries the search until it reports a find with the expected kinopoisk id, so a slow
            // or mismatched answer is tried again for up to waitFor's ten seconds.
            return found[0] != null && found[0].founded && kp.equals(found[0].result.kinopoisk_id);
        }));
        return found[0];
    }

    /** Waits for the list dialog with this title and returns its items. */
    private static MaterialDialog dialog(String title) throws Exception {
        assertTrue(title, StubSites.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the latest dialog is checked, and it must be showing and carry exactly this
            // title, so a dialog from an earlier step never satisfies the wait.
            return d instanceof MaterialDialog && d.isShowing()
                    && title.contentEquals(((MaterialDialog) d).getTitleView().getText());
        }));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(MaterialDialog d) {
        List<String> list = new ArrayList<>();
        for (CharSequence c : d.getItems()) list.add(c.toString());
        return list;
    }

    /** Taps the item's row in the dialog's list. */
    private static void pick(MaterialDialog d, int position) {
        RecyclerView list = d.getRecyclerView();
        // Measures the list 800 wide and at most 2000 tall and lays it out so its rows get view
        // holders; without layout the holder for the position would be null.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String pickedFile() {
        String file = null;
        // Keeps the last message logged under FILE, so after several picks it holds the most
        // recent file; returns null if nothing was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FILE")) file = item.msg;
        return file;
    }

    @Test
    public void getMoonwalkFillsResultFromVisearch() throws Exception {
        ru.talrolor.kino.hd.Helpers.Arrays.MoonwalkSearch.Founded found = lookup("Тихая гавань", "400000");
        assertTrue(found.result.iframe_url.matches("http://moonwalk\\.cc/movie/[0-9a-f]{32}/iframe"));
        found = lookup("Far Shore", "400370");
        assertTrue(found.result.iframe_url.matches("http://moonwalk\\.cc/serial/[0-9a-f]{32}/iframe"));
    }

    @Test
    public void getMoonwalkAnswersEachSearchAtOnce() {
        // Unlike lookup, this makes no retries: each title must resolve on the first call.
        assertEquals("400000", Search.GetMoonwalk("Тихая гавань").result.kinopoisk_id);
        assertEquals("400370", Search.GetMoonwalk("Far Shore").result.kinopoisk_id);
    }

    @Test
    public void filmReachesQualityDialog() throws Exception {
        String url = lookup("Северный ветер", "400037").result.iframe_url;
        new Worker().Start(url, activity, null);
        MaterialDialog quality = dialog("Качество");
        assertEquals(Arrays.asList("360p", "480p", "720p (HD)", "1080p (HD)"), items(quality));
        pick(quality, 2);
        String token = url.split("/")[4];
        assertEquals("http://moonwalk.cc/video/" + token + "/720/index.m3u8", pickedFile());
    }

    @Test
    public void filmWithVoicesAsksTranslatorBeforeQuality() throws Exception {
        String url = lookup("Железный век", "400148").result.iframe_url;
        new Worker().Start(url, activity, null);
        pick(dialog("Озвучка"), 1);
        MaterialDialog quality = dialog("Качество");
        assertEquals(Arrays.asList("360p", "480p", "720p (HD)", "1080p (HD)"), items(quality));
        pick(quality, 0);
        // One quality list, the chosen voice-over's, not the first page's as well.
        assertFalse(pickedFile(), pickedFile().contains(url.split("/")[4]));
    }

    @Test
    public void pageMissingAMarkerStillReachesQuality() throws Exception {
        String url = lookup("Северный ветер", "400037").result.iframe_url, page;
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            page = r.body().string();
        }
        Worker worker = new Worker(); // a dead page only gives it the context
        worker.Start("http://moonwalk.cc/movie/00000000000000000000000000000000/iframe", activity, null);
        // The page is fetched directly and fed to ParseWalk with its p_domain_id line removed, and
        // the quality dialog must still offer all four rows.
        worker.ParseWalk(page.replaceFirst("p_domain_id: \\d+,\n", ""));
        assertEquals(4, items(dialog("Качество")).size());
    }

    @Test
    public void serialAsksTranslatorSeasonAndEpisodeInTurn() throws Exception {
        String url = lookup("Дальний берег", "400370").result.iframe_url;
        new Worker().Start(url, activity, null);
        MaterialDialog translator = dialog("Озвучка");
        // The serial offers three voice-overs; picking the second leads to two seasons, then two
        // episodes.
        assertEquals(Arrays.asList("Многоголосый", "Дублированный", "Оригинал"), items(translator));
        pick(translator, 1);
        MaterialDialog season = dialog("Сезон");
        assertEquals(Arrays.asList("Сезон 1", "Сезон 2"), items(season));
        pick(season, 1);
        MaterialDialog episode = dialog("Эпизод");
        assertEquals(Arrays.asList("Серия 1", "Серия 2"), items(episode));
        pick(episode, 1);
        MaterialDialog quality = dialog("Качество");
        // This serial's quality list has three rows, without the 1080p row the films offer.
        assertEquals(Arrays.asList("360p", "480p", "720p (HD)"), items(quality));
        pick(quality, 0);
        // The file is the chosen voice-over's second episode of season 2, not the first page's.
        String file = pickedFile();
        assertTrue(file, file.endsWith("/s2e2/360/index.m3u8"));
        assertFalse(file, file.contains(url.split("/")[4]));
    }

    @Test
    public void deadUrlShowsToast() throws Exception {
        new Worker().Start("http://moonwalk.cc/movie/00000000000000000000000000000000/iframe", activity, null);
        String text = activity.getString(R.string.moonwalk_is_not_working);
        // A dead url ends in this toast and no dialog at all, so getLatestDialog stays null.
        assertTrue(StubSites.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
