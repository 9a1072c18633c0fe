/*
 * Runs the AVideo screen for one title under each of the three DEFAULT_PLAY_ACTION values and
 * checks what leaves the app. Action 0 starts a player intent with a resume position, action 1
 * starts a cast intent to the chosen package, and action 2 queues a DownloadManager request. play
 * stores the action, builds the screen with the t and kp extras, then chooses 480p through
 * PlayFlow.pick. PlayFlow.started supplies the intent that was launched.
 */
package ru.talrolor.kino.hd.Extensions;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import com.pellato.filmix.Services.AVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.StubSites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ru.talrolor.kino.hd.PlayFlow.pick;
import static ru.talrolor.kino.hd.PlayFlow.started;

/** The three play actions, reached from a film on AVideo ("Тихая гавань", kp 400000). */
@RunWith(RobolectricTestRunner.class)
public class VideoLauncherTest {
    /**
     * The 480p stream address for this title; every action must hand over exactly this address.
     */
    static final String URL = "https://apivideo.ru/hls/1000/480.m3u8";
    Context context;

    @Before
    public void setUp() throws Exception {
        StubSites.start();
        context = RuntimeEnvironment.getApplication();
    }

    AVideo play(int action) throws Exception {
        // Written before the screen is built, so the pick below is handled by this action.
        Settings.DEFAULT_PLAY_ACTION.set(context, action);
        AVideo screen = Robolectric.buildActivity(AVideo.class,
                new Intent().putExtra("t", "Тихая гавань").putExtra("kp", "400000")).setup().get();
        pick("480p");
        return screen;
    }

    @Test
    public void playResumesAndStoresReturnedPosition() throws Exception {
        // A position stored under "avi_" plus the kp id goes to the player as its start, 4200. The
        // player's returned 91000 then replaces it.
        Sql.Set("avi_400000", "4200");
        AVideo screen = play(0);
        Intent player = started(screen);
        assertEquals(URL, player.getDataString());
        assertEquals(4200, player.getIntExtra("position", -1));
        shadowOf(screen).receiveResult(player, Activity.RESULT_OK, new Intent().putExtra("position", 91000));
        assertEquals(91000, (int) Sql.Get("avi_400000"));
    }

    @Test
    public void castSendsToChosenPlayer() throws Exception {
        Settings.DEFAULT_CAST_PLAYER.set(context, "org.example.castplayer");
        Intent cast = started(play(1));
        // The cast intent is addressed to the package saved in DEFAULT_CAST_PLAYER.
        assertEquals("org.example.castplayer", cast.getPackage());
        assertEquals(URL, cast.getDataString());
        assertEquals("Тихая гавань", cast.getStringExtra("title"));
    }

    @Test
    public void downloadQueuesTitledRequest() throws Exception {
        play(2);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(dm);
        // The wait's result is ignored; the assert below reports a missing request.
        StubSites.waitFor(() -> downloads.getRequestCount() == 1);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(URL, shadowOf(request).getUri().toString());
        assertEquals("Тихая гавань", shadowOf(request).getTitle());
    }
}
