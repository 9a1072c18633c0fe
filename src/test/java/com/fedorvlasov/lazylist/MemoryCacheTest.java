/*
 * Robolectric tests for MemoryCache. Two check the byte-bounded cache using 400-byte bitmaps, and
 * two check the static helpers on real screens built by Robolectric. The limits are multiples of
 * 400, so each test knows exactly how many bitmaps fit.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import net.pellato.Views.new_favs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.MoonwalkService.MWSeasons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {
    // 10x10 ARGB_8888: 400 bytes each.
    private static Bitmap bitmap() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void putGetAndClearKeepTheByteTotal() {
        MemoryCache cache = new MemoryCache();
        // 1200 bytes holds exactly three 400-byte bitmaps.
        cache.setLimit(1200);
        Bitmap a = bitmap();
        cache.put("a", bitmap());
        // Replacing "a" keeps the total at 400, not 800. If it were counted twice, adding "c"
        // would pass 1200 and force an eviction.
        cache.put("a", a);
        cache.put("b", bitmap());
        cache.put("c", bitmap());
        // A replaced bitmap is not counted twice, so the three fit in the limit.
        assertSame(a, cache.get("a"));
        assertTrue(cache.get("b") != null && cache.get("c") != null);
        assertNull(cache.get("x"));
        // After clear the total is back to 0, so three new bitmaps fit again.
        cache.clear();
        assertNull(cache.get("a"));
        cache.put("d", bitmap());
        cache.put("e", bitmap());
        cache.put("f", bitmap());
        assertTrue(cache.get("d") != null && cache.get("e") != null && cache.get("f") != null);
    }

    @Test
    public void evictsTheLeastRecentlyUsedPastTheLimit() {
        MemoryCache cache = new MemoryCache();
        // 800 bytes holds two bitmaps, so a third forces one out.
        cache.setLimit(800);
        cache.put("a", bitmap());
        cache.put("b", bitmap());
        // Reading "a" makes it the most recently used, so "b" is the one evicted when "c" arrives.
        cache.get("a");
        cache.put("c", bitmap());
        assertNull(cache.get("b"));
        assertTrue(cache.get("a") != null && cache.get("c") != null);
    }

    @Test
    public void checkCacheHidesTheScreensAdView() {
        // setup runs the screen through create, start and resume, so its layout and the ad view
        // exist.
        Activity screen = Robolectric.buildActivity(new_favs.class).setup().get();
        View ad = screen.findViewById(R.id.new_favs_ads);
        // Made visible first, so the assertion shows that checkCache itself hid the view.
        ad.setVisibility(View.VISIBLE);
        MemoryCache.checkCache(screen);
        assertTrue(ad.getVisibility() == View.GONE);
    }

    @Test
    public void clearCacheFinishesTheScreenOnlyWhenAsked() {
        Activity kept = Robolectric.buildActivity(MWSeasons.class).setup().get();
        // The flag alone decides the outcome: false leaves the screen running, and true makes it
        // finish.
        MemoryCache.ClearCache(kept, false);
        assertFalse(kept.isFinishing());
        Activity closed = Robolectric.buildActivity(MWSeasons.class).setup().get();
        MemoryCache.ClearCache(closed, true);
        assertTrue(closed.isFinishing());
    }
}
