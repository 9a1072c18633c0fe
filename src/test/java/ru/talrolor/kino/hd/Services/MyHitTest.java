/*
 * Runs the MyHit activity against the stub server. It takes a title from the q extra, searches,
 * offers qualities in a list dialog and starts the player with the stream url and a display title.
 * Serials first go through two list views, season then episode, via PlayFlow.click. A page without
 * a player and a search without results both end the activity with a toast.
 */
package ru.talrolor.kino.hd.Services;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pellato.filmix.Framework.VideoSources;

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

/** MyHit, as the beta search starts it: film and serial episode to the player, no player closes. */
@RunWith(RobolectricTestRunner.class)
public class MyHitTest {

    @Before
    public void setUp() throws Exception {
        StubSites.start();
    }

    static MyHit open(String title) {
        // Builds and resumes MyHit with the title in q, the same extra the source chooser sets.
        return Robolectric.buildActivity(MyHit.class, new Intent().putExtra("q", title)).setup().get();
    }

    @Test
    public void betaSearchStartsMyHitAndFilmPlays() throws Exception {
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the source chooser from a plain activity. Picking MyHit must start MyHit with the
        // Russian title as q, and the test then builds MyHit from that very intent.
        VideoSources.Search(profile, "Quiet Harbor", "2000", "Тихая гавань", "M", "http://filmix.example/film/1000");
        pick("MyHit");
        Intent search = started(profile);
        assertEquals(MyHit.class.getName(), search.getComponent().getClassName());
        assertEquals("Тихая гавань", search.getStringExtra("q"));
        MyHit myhit = Robolectric.buildActivity(MyHit.class, search).setup().get();
        pick("720p");
        Intent player = started(myhit);
        assertEquals("https://my-hit.org/f4m/1000/chunklist_720.m3u8", player.getDataString());
        assertEquals("Тихая гавань", player.getStringExtra("title"));
        // After handing over to the player, MyHit finishes itself.
        assertTrue(myhit.isFinishing());
    }

    @Test
    public void serialEpisodePlays() throws Exception {
        MyHit myhit = open("Дальний берег");
        ListView list = myhit.findViewById(R.id.myhit_list_view);
        // Two rows each time: the second season, then, once the list holds a new adapter, the
        // second episode; the player title then ends in 2x2.
        click(list, 2, 1);
        click(list, 2, 1);
        pick("360p");
        Intent player = started(myhit);
        assertEquals("https://my-hit.org/f4m/10100202/chunklist_360.m3u8", player.getDataString());
        assertEquals("Дальний берег (2x2)", player.getStringExtra("title"));
    }

    @Test
    public void pageWithoutPlayerClosesWithToast() throws Exception {
        MyHit myhit = open("Город огней");
        // Both failure paths wait for the activity to finish and expect the same not-found toast.
        assertTrue(StubSites.waitFor(myhit::isFinishing));
        assertEquals("Файл не найден", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWithoutResultClosesWithToast() throws Exception {
        MyHit myhit = open("Нет такого фильма");
        assertTrue(StubSites.waitFor(myhit::isFinishing));
        assertEquals("Файл не найден", ShadowToast.getTextOfLatestToast());
    }
}
