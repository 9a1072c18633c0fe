/*
 * Keeps decoded bitmaps in an access-ordered map with a running byte total, evicting the least
 * recently accessed entries after each put until the total fits a limit of a quarter of the
 * maximum heap. The same class also holds static ad helpers. checkCache picks a banner AdView by
 * the activity's class name, then loads it or hides it depending on Go. ClearCache loads a
 * rewarded video, falling back to an interstitial, and can finish the activity. Every ad load is
 * gated on Go returning false.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class MemoryCache {
	private static final String TAG = "MemoryCache";
	/**
	 * The wrapper makes single calls such as get, put and containsKey atomic. Capacity 10 and load
	 * factor 1.5 only shape how the hash table grows.
	 */
	private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10,1.5f,true)); // Last argument true for LRU ordering
	/**
	 * Sum of getSizeInBytes over the stored bitmaps, kept in step by put, checkSize and clear.
	 */
	private long size = 0; // current allocated size
	/**
	 * Replaced by the constructor, so this default only holds before setLimit runs.
	 */
	private long limit = 1000000; // max memory in bytes

	/**
	 * For example, a maxMemory of 268435456 bytes (256 MB) gives a limit of 67108864 bytes (64
	 * MB).
	 */
	public MemoryCache() {
		// use 25% of available heap size
		setLimit(Runtime.getRuntime().maxMemory() / 4);
	}

	/**
	 * Loads a rewarded video when MemoryCache.Go is false and falls back to an interstitial if that
	 * fails. The screen is finished only when clearSerialCache is set, either after an ad event or
	 * at once when no ad is requested.
	 */
	public static void ClearCache(final Activity activity, final boolean clearSerialCache) {
		// When Go is true no ad is requested, and the activity is finished only if
		// clearSerialCache is set.
		if (!MemoryCache.Go(activity)) {
			final RewardedVideoAd mAd;
			// The listener is attached before loadAd, so events from this load reach it.
			mAd = MobileAds.getRewardedVideoAdInstance(activity);
			mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
				@Override
				public void onRewarded(RewardItem reward) {

				}

				@Override
				public void onRewardedVideoAdLeftApplication() {

				}

				@Override
				public void onRewardedVideoAdClosed() {

				}

				@Override
				public void onRewardedVideoAdFailedToLoad(int errorCode) {
					// fall back to an interstitial when no rewarded video is available
					final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
					mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
					mInterstitialAd.setAdListener(new AdListener(){
						@Override
						public void onAdLoaded() {
							// Finishing right after show does not wait for the interstitial to
							// close.
							mInterstitialAd.show();
							if (clearSerialCache) {
								activity.finish();
							}
						}

						@Override
						public void onAdClosed() {

						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
							// Even with no ad to show, the screen still closes when
							// clearSerialCache asks for it.
							if (clearSerialCache) {
								activity.finish();
							}
						}
					});
					// The fallback load is gated on MemoryCache.Go again.
					if (!MemoryCache.Go(activity)) {
						mInterstitialAd.loadAd(new AdRequest.Builder().build());
					}
				}

				@Override
				public void onRewardedVideoAdLoaded() {
					// With clearSerialCache set, finish is requested on load, open and start
					// alike, so whichever event arrives first closes the screen.
					mAd.show();
					if (clearSerialCache) {
						activity.finish();
					}
				}

				@Override
				public void onRewardedVideoAdOpened() {
					if (clearSerialCache) {
						activity.finish();
					}
				}

				@Override
				public void onRewardedVideoStarted() {
					if (clearSerialCache) {
						activity.finish();
					}
				}

				@Override
				public void onRewardedVideoCompleted() {

				}
			});
			// Loading is asynchronous; its outcome arrives only through the listener set above.
			mAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
		} else if (clearSerialCache) {
			activity.finish();
		}
	}

	/**
	 * Callers read true as "show no ads": checkCache hides the banner, and each loadAd call is
	 * skipped.
	 */
	public static boolean Go(Context context) {
		if (Package(context)) {
			return true;
		} else {
			return true;
		}
	}

	/**
	 * Looks up the named package and compares its installer name. A missing package, or a null
	 * installer name hitting equals, throws inside the try and ends in the catch.
	 */
	private static boolean Package(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo("ru.veldetra.lib.ads", 0);
			if (context.getPackageManager().getInstallerPackageName(info.packageName).equals("com.android.vending")) {
				return true;
			} else {
				return true;
			}
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * getLocalClassName drops the app's own package prefix, so activities inside it match short
	 * names such as "Views.Favourites", while those in other packages match their full names.
	 */
	public static void checkCache(Activity activity) {
		// Stays 0 when no case matches the class name.
		Integer ad_id = 0;
		switch (activity.getLocalClassName()) {
			case "MainPage":
				ad_id = R.id.adView;
				break;
			case "ItemsList":
				ad_id = R.id.items_ads;
				break;
			case "TopActivity":
				ad_id = R.id.top_ads;
				break;
			case "Torrent":
				ad_id = R.id.torrent_ads;
				break;
			case "Episodes":
				ad_id = R.id.episode_ads;
				break;
			case "Comments":
				ad_id = R.id.comment_ads;
				break;
			case "Views.Favourites":
				ad_id = R.id.favourites_ads;
				break;
			case "Search":
				ad_id = R.id.search_ads;
				break;
			case "Views.WriteComment":
				ad_id = R.id.write_comment_ads;
				break;
			case "Views.Registration":
				ad_id = R.id.register_ads;
				break;
			case "Services.Filmix":
				ad_id = R.id.filmix_ads;
				break;
			case "Services.HDGO":
				ad_id = R.id.hdgo_ads;
				break;
			case "Services.UAKino":
				ad_id = R.id.uakino_ads;
				break;
			case "Services.Zona":
				ad_id = R.id.zona_ads;
				break;
			case "Services.VideoFrame":
				ad_id = R.id.vf_ads;
				break;
			case "Services.KinoKong":
				ad_id = R.id.kk_ads;
				break;
			case "Views.MaterialSearch":
				ad_id = R.id.m_search_ads;
				break;
			case "Extensions.Plugins":
				ad_id = R.id.plugins_ads;
				break;
			case "Extensions.ContactUs":
				ad_id = R.id.contact_ads;
				break;
			case "Views.Offline_Favourites":
				ad_id = R.id.off_favourites_ads;
				break;
			case "DownloadEpisodes":
				ad_id = R.id.download_episode_ads;
				break;
			case "Settings":
				ad_id = R.id.settings_ads;
				break;
			case "ru.veldetra.lib.torrents.gui.Search":
				ad_id = R.id.torrents_ads_2;
				break;
			case "net.pellato.Views.new_main":
				ad_id = R.id.new_items_ads;
				break;
			case "net.pellato.Views.new_profile": {
				// every third visit also shows an interstitial
				int ads = Settings.Ads.Get(activity);
				ad_id = R.id.new_profile_ads;
				// The stored count goes 0 to 1, 1 to 2, then at 2 resets to 0 and requests an
				// interstitial.
				if (ads < 2) {
					ads += 1;
				} else {
					ads = 0;
					final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
					mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
					mInterstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							mInterstitialAd.show();
						}

						@Override
						public void onAdClosed() {

						}
					});
					if (!MemoryCache.Go(activity)) {
						mInterstitialAd.loadAd(new AdRequest.Builder().build());
					}
				}
				// The new count is saved whether it was incremented or reset, so it survives
				// between visits.
				Settings.Ads.Set(activity, ads);
				break;
			}
			case "net.pellato.Views.new_comments":
				ad_id = R.id.new_comment_ads;
				break;
			case "net.pellato.Views.new_favs":
				ad_id = R.id.new_favs_ads;
				break;
			case "net.pellato.Views.new_settings":
				ad_id = R.id.new_settings_ads;
				break;
			case "net.pellato.Views.Settings.settings_1":
				ad_id = R.id.settings_1_ads;
				break;
			case "net.pellato.Views.Settings.settings_2":
				ad_id = R.id.settings_2_ads;
				break;
			case "net.pellato.Views.Settings.settings_3":
				ad_id = R.id.settings_3_ads;
				break;
			case "net.pellato.Services.Kinosha":
				ad_id = R.id.ksh_ads;
				break;
			case "net.pellato.Views.new_search":
				ad_id = R.id.new_m_search_ads;
				break;
			case "com.pellato.filmix.Views.CommentsFilmix":
				ad_id = R.id.filmix_comment_ads;
				break;
			case "com.pellato.filmix.Views.ReviewsFilmix":
				ad_id = R.id.filmix_review_ads;
				break;
			case "com.pellato.filmix.Views.FilmixMain":
				ad_id = R.id.filmix_main_ads;
				break;
			case "com.pellato.filmix.Views.SearchFilmix":
				ad_id = R.id.filmix_search_ads;
				break;
			case "com.pellato.filmix.Services.Filmix":
				ad_id = R.id.filmix_ads;
				break;
			case "com.pellato.filmix.Services.HDGO":
				ad_id = R.id.hdgo_ads;
				break;
			case "com.pellato.filmix.Services.Kodik":
				ad_id = R.id.kodik_ads;
				break;
			case "com.pellato.filmix.Services.Kinokiwi":
				ad_id = R.id.kinokiwi_ads;
				break;
			case "com.pellato.filmix.Views.Randomizer":
				ad_id = R.id.randomizer_ads;
				break;
			case "com.pellato.filmix.Views.Searcher":
				ad_id = R.id.filmix_searcher_ads;
				break;
			case "com.pellato.filmix.Views.ProfileFilmix":{
				// Uses the same Settings.Ads counter as the other profile screens, so a visit to
				// any of them advances the one shared count.
				int ads = Settings.Ads.Get(activity);
				ad_id = R.id.filmix_profile_ads;
				if (ads < 2) {
					ads += 1;
				} else {
					ads = 0;
					final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
					mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
					mInterstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							mInterstitialAd.show();
						}

						@Override
						public void onAdClosed() {

						}
					});
					if (!MemoryCache.Go(activity)) {
						mInterstitialAd.loadAd(new AdRequest.Builder().build());
					}
				}
				Settings.Ads.Set(activity, ads);
				break;
			}
			case "com.pellato.filmix.Services.Onlainfilm":
				ad_id = R.id.onlainfilm_ads;
				break;
			case "com.pellato.filmix.Services.AVideo":
				ad_id = R.id.avideo_ads;
				break;
			case "com.pellato.filmix.Views.Sync.Favourites":
				ad_id = R.id.favourite_ads;
				break;
			case "com.pellato.filmix.Views.Sync.Notifications":
				ad_id = R.id.notifications_ads;
				break;
			case "Profile": {
				// Same three-step counter as the other profile cases, sharing the same stored
				// value.
				int ads = Settings.Ads.Get(activity);
				ad_id = R.id.profile_ads;
				if (ads < 2) {
					ads += 1;
				} else {
					ads = 0;
					final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
					mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
					mInterstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							mInterstitialAd.show();
						}

						@Override
						public void onAdClosed() {

						}
					});
					if (!MemoryCache.Go(activity)) {
						mInterstitialAd.loadAd(new AdRequest.Builder().build());
					}
				}
				Settings.Ads.Set(activity, ads);
				break;
			}
		}
		// The cast assumes the view with this id in the current layout is an AdView.
		AdView adView = (AdView) activity.findViewById(ad_id);

		if (Go(activity)) {
			// GONE also removes the banner's space from the layout, not just its pixels.
			adView.setVisibility(View.GONE);
		} else {
			// Initialization runs before every banner load made here.
			MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only stores the new limit; nothing is evicted until the next put calls checkSize. The log
	 * shows megabytes, e.g. 67108864 / 1024 / 1024 = 64.0.
	 */
	public void setLimit(long new_limit) {
		limit = new_limit;
		Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
	}

	/**
	 * In an access-ordered map get counts as an access and moves the entry to the tail, delaying
	 * its eviction; containsKey does not. Returns null for an absent id.
	 */
	public Bitmap get(String id) {
		try {
			if (!cache.containsKey(id)) {
				return null;
			}
			return cache.get(id);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Replacing an id first subtracts the old bitmap, so the total isn't double counted: an old
	 * 40000-byte bitmap replaced by a 60000-byte one adds a net 20000. Any Throwable is printed,
	 * not passed to the caller.
	 */
	public void put(String id, Bitmap bitmap) {
		try {
			if (cache.containsKey(id))
				size -= getSizeInBytes(cache.get(id));
			cache.put(id, bitmap);
			size += getSizeInBytes(bitmap);
			checkSize();
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Removes from the head until the total is at or under the limit. With limit 100, total 130
	 * and head entries of 20 then 50 bytes, it removes 20 (110), then 50 (60), and stops. The
	 * entry just put sits at the tail, so it goes last.
	 */
	private void checkSize() {
		Log.i(TAG, "cache size=" + size + " length=" + cache.size());
		if (size > limit) {
			// least recently accessed item will be the first one iterated
			Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Bitmap> entry = iter.next();
				size -= getSizeInBytes(entry.getValue());
				iter.remove();
				if (size <= limit)
					break;
			}
			Log.i(TAG, "Clean cache. New size " + cache.size());
		}
	}

	/**
	 * Resetting size with the map keeps the running total consistent with an empty cache.
	 */
	public void clear() {
		try {
			cache.clear();
			size = 0;
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Counts the pixel buffer as row stride times height. A 100x50 bitmap with 400-byte rows gives
	 * 400 * 50 = 20000. The product is computed in int before widening to long.
	 */
	long getSizeInBytes(Bitmap bitmap) {
		if (bitmap == null)
			return 0;
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
