/*
 * Runs the Kodik and AVideo source screens against StubSites. open builds a screen from a title
 * and a kp id, then the PlayFlow helpers pick dialog items and click list rows. started returns
 * the intent handed to the external player, which assertPlayer checks field by field. Serial tests
 * choose a voice, a season and an episode before the quality. Unknown titles must make the screen
 * finish with a toast.
 */
package com.pellato.filmix.Services;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.talrolor.kino.hd.PlayFlow.click;
import static ru.talrolor.kino.hd.PlayFlow.pick;
import static ru.talrolor.kino.hd.PlayFlow.started;

/** Kodik and AVideo: a film and a serial episode reach the player, an unknown title closes the screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaySourcesTest {

    @Before
    public void setUp() throws Exception {
        StubSites.start();
    }

    static <T extends Activity> T open(Class<T> screen, String title, String kp) {
        // The screens take the title from extra t and the id from extra kp; setup runs the whole
        // create-to-resume lifecycle.
        Intent intent = new Intent().putExtra("t", title).putExtra("kp", kp);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void assertPlayer(Intent player, String url, String title) {
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(url, player.getDataString());
        // The type is set together with the data, so both must match for the player intent to
        // pass.
        assertEquals("video/*", player.getType());
        assertEquals(title, player.getStringExtra("title"));
    }

    static void assertClosedWith(Activity screen, String toast) throws Exception {
        // The screen closes only after its lookup fails, so finishing is polled; the toast
        // compared is the most recent one shown.
        assertTrue(StubSites.waitFor(screen::isFinishing));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kodikFilmPlaysChosenQuality() throws Exception {
        Kodik kodik = open(Kodik.class, "Тихая гавань", "400000");
        pick("720p");
        // A film needs only the quality choice; the title passes through unchanged as the player's
        // title extra.
        assertPlayer(started(kodik), "https://kodik.example/s/1000/720.mp4", "Тихая гавань");
    }

    @Test
    public void kodikSerialEpisodePlaysFromMasterPlaylist() throws Exception {
        Kodik kodik = open(Kodik.class, "Дальний берег", "400370");
        pick("Многоголосый");
        ListView list = kodik.findViewById(R.id.kodik_list_view);
        click(list, 2, 0);
        click(list, 3, 1);
        pick("480p");
        // The expected title suffix (1x2) ties the two list clicks above to season 1, episode 2.
        assertPlayer(started(kodik), "http://kodik.example/hls/10100102/480.m3u8", "Дальний берег (1x2)");
    }

    @Test
    public void kodikUnknownTitleClosesWithToast() throws Exception {
        assertClosedWith(open(Kodik.class, "Нет такого", "1"), "Видео не найдено на Kodik");
    }

    @Test
    public void avideoFilmPlaysChosenQuality() throws Exception {
        AVideo avideo = open(AVideo.class, "Дом у озера", "400185");
        pick("720p");
        assertPlayer(started(avideo), "https://apivideo.ru/hls/1005/720.m3u8", "Дом у озера");
        // The AVideo screen must already be finishing once it has handed the stream to the player.
        assertTrue(avideo.isFinishing());
    }

    @Test
    public void avideoPlaysChosenQualityWhenPlaylistHasUnnamedSize() throws Exception {
        // This title's playlist includes a size without a name, and choosing 360p must still
        // resolve to the named 360 stream.
        AVideo avideo = open(AVideo.class, "Город огней", "400111");
        pick("360p");
        assertPlayer(started(avideo), "https://apivideo.ru/hls/1003/360.m3u8", "Город огней");
    }

    @Test
    public void avideoSerialEpisodePlaysAfterVoiceAndSeason() throws Exception {
        AVideo avideo = open(AVideo.class, "Звёздный путь домой", "400407");
        pick("Дублированный");
        ListView list = avideo.findViewById(R.id.avideo_list_view);
        click(list, 2, 1);
        click(list, 2, 0);
        pick("360p");
        // Suffix (2x1) ties the clicks above to season 2, episode 1, after the Дублированный voice
        // was picked.
        assertPlayer(started(avideo), "https://apivideo.ru/hls/10110201/360.m3u8", "Звёздный путь домой (2x1)");
    }

    @Test
    public void avideoUnknownTitleClosesWithToast() throws Exception {
        assertClosedWith(open(AVideo.class, "Нет такого", "1"), "Файл не найден");
    }
}
