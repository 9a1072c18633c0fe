/*
 * Checks the six source screens reach a player. The profile test polls the film profile's play
 * chooser until its lookup lists HDGo. It then starts each source, builds the activity from the
 * intent the profile sent, and checks the subtitle and the player intent. The serial test builds
 * Zona directly, plays an episode and reopens the season to see the watched mark. setUp starts
 * StubSites and sets DEFAULT_PLAY_ACTION to 0 before every test.
 */
package com.pellato.filmix.Services;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Views.ProfileFilmix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.Zona;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.kino.hd.PlayFlow.click;
import static ru.talrolor.kino.hd.PlayFlow.pick;
import static ru.talrolor.kino.hd.PlayFlow.started;

/**
 * The six source screens (Filmix, HDGO, VideoFrame, Kinokiwi, Onlainfilm, Zona): each, started by
 * the film profile, plays the film; a serial episode plays and is marked watched; an unknown title
 * closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceScreenTest {

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        Settings.DEFAULT_PLAY_ACTION.set(RuntimeEnvironment.getApplication(), 0);
    }

    /** Picks the quality and checks the player intent VideoLauncher starts. */
    static void assertPlays(Activity screen, String quality, String url, String title) throws Exception {
        // The quality dialog is answered first; started then returns the intent the screen
        // launched for the player.
        pick(quality);
        Intent player = started(screen);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(url, player.getDataString());
        assertEquals(title, player.getStringExtra("title"));
    }

    @Test
    public void profileStartsEachSourceThatPlaysTheFilm() throws Exception {
        ProfileFilmix profile = Robolectric.buildActivity(ProfileFilmix.class,
                new Intent().putExtra("u", "http://filmix.example/films/1001-north-wind.html")).setup().get();
        // The chooser lists the sources found by kinopoisk id once the profile's lookup is done.
        assertTrue(StubSites.waitFor(() -> {
            // Each poll opens the chooser and dismisses it again, so only the dialog opened later
            // for a pick stays on screen.
            profile.on_play_clicked(null);
            MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
            chooser.dismiss();
            return chooser.getItems().toString().contains("HDGo");
        }));
        String[][] sources = {{"Filmix", "http://filmix.example/s/1001/720.mp4"},
                {"HDGo", "http://hdgo.example/hls/1001/720.m3u8"},
                {"Kinokiwi", "http://kinokiwi.example/video/1001/720.mp4"},
                {"Onlainfilm", "http://onlainfilm.example/video/1001/720.mp4"},
                {"Zona", "http://zona.example/hls/1001/720.m3u8"},
                {"VideoFrame", "http://videoframe.example/hls/1001/720.m3u8"}};
        // Each pass reads one started activity from the profile, so every pass must start exactly
        // one source screen.
        for (String[] source : sources) {
            if (source[0].equals("VideoFrame")) {
                // Not in the chooser: started as the default source.
                Settings.VIDEO_SOURCES_DEFAULT.set(profile, "VideoFrame");
                profile.on_play_clicked(null);
            } else {
                profile.on_play_clicked(null);
                pick(source[0]);
            }
            Intent intent = shadowOf(profile).getNextStartedActivity();
            // The screen class is resolved by name from the intent, so whichever source activity
            // the profile chose is built; it must be an AppCompatActivity for the subtitle check.
            AppCompatActivity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(AppCompatActivity.class), intent).setup().get();
            assertEquals("Северный ветер", screen.getSupportActionBar().getSubtitle());
            // All six sources are asked for 720p and must yield their own stub URL with the
            // Russian film title.
            assertPlays(screen, "720p", source[1], "Северный ветер");
        }
    }

    @Test
    public void serialEpisodePlaysAndIsMarkedWatched() throws Exception {
        // Zona gets a title in extra u, a year in y and the serial flag s.
        Intent intent = new Intent().putExtra("u", "Морской волк").putExtra("y", "2013").putExtra("s", true);
        Zona zona = Robolectric.buildActivity(Zona.class, intent).setup().get();
        ListView list = zona.findViewById(R.id.source_list_view);
        click(list, 2, 1);
        click(list, 2, 0);
        // The suffix (2x1) ties the two clicks above to season 2, episode 1.
        assertPlays(zona, "480p", "http://zona.example/hls/1013/s2e1/480.m3u8", "Морской волк (2x1)");
        // Going back and clicking season 2 again rebuilds the episode rows: episode 1 now carries
        // the eye mark, episode 2 does not.
        zona.onBackPressed();
        click(list, 2, 1);
        assertEquals(zona.getString(R.string.eye) + " Серия 1", list.getAdapter().getItem(0));
        assertEquals("Серия 2", list.getAdapter().getItem(1));
    }

    @Test
    public void unknownTitleClosesWithToast() throws Exception {
        // Onlainfilm takes its title from extra ru rather than the keys used by the other screens.
        Onlainfilm screen = Robolectric.buildActivity(Onlainfilm.class, new Intent().putExtra("ru", "Нет такого")).setup().get();
        assertTrue(StubSites.waitFor(screen::isFinishing));
        assertEquals("Видео не найдено", ShadowToast.getTextOfLatestToast());
    }
}
