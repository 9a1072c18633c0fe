/*
 * Shows the profile page of one film or series. onCreate takes the page address from the launching
 * intent, GetPage downloads it with OkHttp, and Parse, running on the UI thread, fills the views
 * by cutting each detail out of the raw HTML at fixed text markers. Parse also starts a title
 * lookup (GetKPID) that fills the list of playback source labels, and for series it can start a
 * latest-episode check (UpdateEpisodes). The click handlers read fields set by Parse and the
 * lookup: ID, FilmID, the titles, KPID, SERVICES, IMAGES and the sync action flags. They therefore
 * rely on the page having loaded first. The buttons toggle favourites, watch-later and history,
 * either through the Sync helper or through the local Sql tables, and the play, download and cast
 * entries go through VideoSources.Search or the source dispatcher on_play_checked.
 */
package com.pellato.filmix.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.pm.ShortcutInfoCompat;
import android.support.v4.content.pm.ShortcutManagerCompat;
import android.support.v4.graphics.drawable.IconCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Framework.Sync;
import com.pellato.filmix.Framework.VideoSources;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.CircleTransform;
import com.pellato.filmix.Helpers.Decoder;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.Text;
import com.pellato.filmix.Helpers.Trailer;
import com.pellato.filmix.Helpers.WebLauncher;
import com.pellato.filmix.Services.AVideo;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;
import ru.veldetra.lib.torrents.gui.Search;

/**
 * Most fields are filled asynchronously after onCreate: some by Parse once the page arrives,
 * others by the lookup and episode callbacks. Several fields are static, so every instance of this
 * activity shares them, and the latest onCreate or Parse decides their values. Opening another
 * profile from this one therefore replaces URI, FILM_TITLE, TYPE, the people lists and IMAGES for
 * all live instances.
 */
public class ProfileFilmix extends AppCompatActivity {
    /**
     * Numeric post id cut from the article's class attribute in Parse. It is sent as post_id or id
     * to the site's ajax endpoints, the rating script, the torrent search screen and the Sync
     * helper. It stays null until Parse reaches that block.
     */
    private String ID;
    /**
     * Holds ID with the prefix "f_". It is the key for the local history, favourites and
     * watch-later tables, and it forms part of the pinned shortcut id.
     */
    private String FilmID;
    /**
     * Id returned by the title lookup in GetKPID. It stays null when the lookup fails or finds
     * nothing. In that case the menu opens a search link instead, and the id-based sources receive
     * null.
     */
    private String KPID;
    /**
     * Short HTML summary saved with list and history entries. Parse builds it from the year, then
     * the translation, then the actors, each piece appended after the one before.
     */
    private String DESC;
    /**
     * Comma-separated genre text taken from the page and saved with history, favourites and
     * watch-later entries.
     */
    private String GENRES;
    /**
     * Poster address from the page's og:image meta tag. It may be a relative path, which
     * PinShortcut handles by adding the site domain in front.
     */
    private String POSTER;
    /**
     * Address of the page being shown, set in onCreate from the intent. It is the request target
     * in GetPage and is stored in list and history rows. It is also the shortcut's "u" extra and
     * the Referer for the person and episode requests.
     */
    private static String URI;
    /**
     * Review page link, or null when the page has no reviews tab. The menu checks for null before
     * opening the reviews screen.
     */
    private static String REVIEW_URI;
    /**
     * Comment page link, or null when the page has no comments tab. The menu checks for null
     * before opening the comments screen.
     */
    private static String COMMENTS_URI;
    /**
     * Names of the actors that have a data-id. The list is kept index-aligned with PERSONS_ID, so
     * a position picked in the actor dialog maps to the matching id.
     */
    private static ArrayList<String> PERSONS;
    /**
     * Latest episode as [episode, season, date, id], or empty until UpdateEpisodes succeeds. Each
     * page has its own, so a film page (which never loads episodes) stays empty.
     */
    private ArrayList<String> SERIAL_EPISODE_INFO = new ArrayList<>();
    private static ArrayList<String> PERSONS_ID;
    /**
     * Full-size image addresses for the image viewer: the poster first, when the page has one,
     * then each frame in page order. onCreate creates the list empty before GetPage so that Parse
     * can append to it.
     */
    private static ArrayList<String> IMAGES;
    /**
     * Trimmed page title. It is the shortcut label, the extra passed to the comments and reviews
     * screens, the history and list title, and the fallback for R_FilmName.
     */
    private static String FILM_TITLE;
    /**
     * Set to "S" when the page carries the serial flag and "M" otherwise. It decides whether
     * UpdateEpisodes runs, and it is passed to VideoSources.Search, the torrent search and the
     * series flag for Zona.
     */
    private static String TYPE;
    /**
     * Original-language title. The play, download and cast paths use it instead of FILM_TITLE when
     * it is non-empty. Before that check they turn a null value into an empty string.
     */
    private String O_FilmName;
    /**
     * Title returned by AnyHelper.ZonaHelper.RightFilmName, or FILM_TITLE when that step failed.
     * It is the query for the lookup, web, video and torrent searches, and the name handed to each
     * source activity.
     */
    private String R_FilmName;
    /**
     * Release year text from the page. It goes to VideoSources.Search and to the Zona and Kinokiwi
     * screens, and it stays null when the page has no year link.
     */
    private String FilmYear;
    /**
     * iframe address from the lookup result. It is set only when the lookup reports a match, and
     * it is what the Moonwalk launch branches pass on.
     */
    private String MOONWALK_URI;
    private String HDGO_URI;
    /**
     * Path part of URI without scheme or host. It is stored with episode notification
     * subscriptions in place of the full address.
     */
    private static String LINK_WITHOUT_DOMAIN;
    /**
     * Next action for the synced watch-later button, either "add" or "rm". Parse reads it from the
     * page's onclick handler, and on_eye_clicked flips it after each click.
     */
    private String WATCH_LATER_ACTION;
    /**
     * Next action for the synced favourites button, either "plus" or "minus". Parse reads it from
     * the page's onclick handler, and on_heart_clicked flips it after each click.
     */
    private String FAVS_ACTION;
    /**
     * Trailer reference cut from the page's script and passed through Decoder.Decode. It stays
     * null when the marker is absent and is handed to Trailer.Show.
     */
    private String TRAILER;
    /**
     * The three icon buttons are looked up once in onCreate. Parse and the click handlers then
     * swap their images to show whether the title is in favourites, watch-later or history.
     */
    ImageView _fav_btn;
    ImageView _eye_btn;
    ImageView _check_btn;
    /**
     * Source labels offered by the ask-every-time chooser. GetKPID's callbacks fill it on the UI
     * thread, so it stays empty until the lookup has answered.
     */
    private ArrayList<String> SERVICES;
    /**
     * One client is shared by GetPage and GetKPID. Both enqueue their calls, so the callbacks run
     * off the UI thread and must post any view work back with runOnUiThread.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Downloads URI behind a spinner that cannot be dismissed by the user, then hands the HTML to
     * Parse. The body is read on OkHttp's worker thread, and Parse is posted to the UI thread
     * because it touches views. The activity is finished on a network failure, a non-2xx status, a
     * body read error or an exception thrown out of Parse. A page that cannot be loaded or parsed
     * is never left open half-filled.
     */
    private void GetPage(){
        // Уведомление
        final MaterialDialog md = new MaterialDialog.Builder(this)
                .cancelable(false)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        // Запрос
        Request.Builder builder = new Request.Builder()
                .url(URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this));
        // Session cookies are attached only when the target host matches the configured site
        // domain. A profile address on any other host is fetched without them.
        if (isSiteUri(URI)) {
            builder.addHeader("Cookie", Auth.GetCookies(this));
        }
        Request request = builder.build();
        // Клиент, хмм
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The spinner is dismissed before finish() on the failure path as well, so it does
                // not stay attached to the closing activity.
                md.dismiss();
                finish();
            }
            @Override
            public void onResponse(Call call, final Response response) {
            // Only 2xx responses are read; any other status closes the response and ends the
            // activity.
            if (response.isSuccessful()){
                try {
                    final String page = response.body().string();
                    ProfileFilmix.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Parse(page);
                            } catch (Exception e) {
                                finish();
                            }
                        }
                    });
                } catch (IOException e) {
                    finish();
                }
            } else {
                // Closing the unread response releases its connection. On the success path the
                // body is consumed by string() instead.
                response.close();
                finish();
            }
                // Runs after both branches, so the spinner goes away on success and on HTTP errors
                // alike. On success the Parse runnable may still be queued at this point.
                md.dismiss();
            }
        });
    }

    /**
     * Compares the host of uri with the host of Domain.Get, ignoring case. A uri without a host,
     * such as a relative path, gives null and returns false, so no cookies are sent for it.
     */
    private boolean isSiteUri(String uri){
        String host = Uri.parse(uri).getHost();
        String siteHost = Uri.parse(Domain.Get(this)).getHost();
        return host != null && host.equalsIgnoreCase(siteHost);
    }

    /**
     * Fills the layout from raw HTML. Each detail is extracted in its own try block, so a missing
     * or changed marker hides or skips only that one view. Markers are found with indexOf, and the
     * check left > 0 treats a match at position 0 like no match. The number added to left is the
     * marker's length, so the substring starts right after the marker.
     */
    private void Parse(String page){
        // Проверка на тип ("сериал" или "фильм")
        try{
            // TYPE is decided first because the ID block further down reads it to decide whether
            // to check for new episodes.
            if (page.contains("data-serial=\"yes\"")){
                TYPE = "S";
            } else {
                TYPE = "M";
            }
        } catch (Exception e){}
        // Название фильма
        try{
            TextView _filmix_title = findViewById(R.id.filmix_title);
            // The title is read from the h1 marker up to the next tag. If the marker is missing,
            // the title view is hidden and FILM_TITLE keeps its previous value.
            int left = page.indexOf("<h1 class=\"name\" itemprop=\"name\">");
            if (left > 0){
                // 33 is the length of the h1 marker (3 + 1 + 12 + 1 + 15 + 1 characters), so the
                // cut starts at the title text and stops at the next '<'.
                String clear_filmix_title = page.substring(left+33);
                String full_filmix_title =  clear_filmix_title.substring(0, clear_filmix_title.indexOf("<"));
                String filmix_title = Text.Beautifier.HTML(full_filmix_title);
                _filmix_title.setText(filmix_title.trim());
                FILM_TITLE = filmix_title.trim();
                // Правильное название фильма
                R_FilmName = AnyHelper.ZonaHelper.RightFilmName(filmix_title);
            } else {
                _filmix_title.setVisibility(View.GONE);
            }
        } catch (Exception e){
            // Unlike the other blocks, a title failure is logged with the exception message.
            Log.e("filmix_profile_title", e.getMessage()+"/");
        }
        // Runs before the title lookup that follows, which encodes R_FilmName into its query. If
        // the title block failed, FILM_TITLE is used instead and may itself still be null.
        try { if (R_FilmName == null){ R_FilmName = FILM_TITLE; } }
        catch (Exception ignored){}
        // Получение КП ID
        GetKPID();
        // Подзаголовок (оригинальное название)
        try{
            TextView _filmix_subtitle = findViewById(R.id.filmix_subtitle);
            int left = page.indexOf("<div class=\"origin-name\" itemprop=\"alternativeHeadline\">");
            if (left > 0){
                // 56 skips the origin-name div marker. An empty result hides the subtitle, but
                // O_FilmName is still set to the empty string, which the play paths treat as "use
                // FILM_TITLE".
                String clear_filmix_subtitle = page.substring(left+56);
                String full_filmix_subtitle =  clear_filmix_subtitle.substring(0, clear_filmix_subtitle.indexOf("<"));
                String filmix_subtitle = Text.Beautifier.HTML(full_filmix_subtitle.trim());
                _filmix_subtitle.setText(filmix_subtitle.trim());
                O_FilmName = filmix_subtitle.trim();  // Оригинальное название
                if (filmix_subtitle.length() == 0)
                { _filmix_subtitle.setVisibility(View.GONE); }
            } else {
                _filmix_subtitle.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Рейтинг Кинопоиск
        try{
            TextView _filmix_kp = findViewById(R.id.filmix_kp);
            // The rating is the text of the first <p> after the tooltip marker. The +3 skips the
            // "<p>" tag itself, and the value ends at the following "</p>".
            int left = page.indexOf("kinopoisk btn-tooltip icon-kinopoisk");
            if (left> 0){
                String clear_filmix_kp = page.substring(left);
                String full_filmix_kp = clear_filmix_kp.substring(clear_filmix_kp.indexOf("<p>")+3);
                String filmix_kp = full_filmix_kp.substring(0, full_filmix_kp.indexOf("</p>"));
                String fl_filmix_kp = Text.Beautifier.HTML(filmix_kp.trim());
                _filmix_kp.setText(fl_filmix_kp);
            } else {
                _filmix_kp.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Рейтинг IMDB
        try{
            TextView _filmix_imdb = findViewById(R.id.filmix_imdb);
            // Same extraction as the rating block above, using the IMDb tooltip marker.
            int left = page.indexOf("imdb btn-tooltip icon-imdb");
            if (left > 0){
                String clear_filmix_imdb = page.substring(left);
                String full_filmix_imdb = clear_filmix_imdb.substring(clear_filmix_imdb.indexOf("<p>")+3);
                String filmix_imdb = full_filmix_imdb.substring(0, full_filmix_imdb.indexOf("</p>"));
                String fl_filmix_imdb = Text.Beautifier.HTML(filmix_imdb.trim());
                _filmix_imdb.setText(fl_filmix_imdb);
            } else {
                _filmix_imdb.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Величина положительного рейтинга
        try{
            TextView _filmix_prositive = findViewById(R.id.filmix_prositive);
            int left = page.indexOf("rateinf ratePos\">");
            if (left > 0){
                // 17 is the length of the marker rateinf ratePos"> (7 + 1 + 7 + 2 characters). The
                // vote count runs up to the next tag.
                String clear_filmix_prositive = page.substring(left+17);
                String full_filmix_prositive = clear_filmix_prositive.substring(0, clear_filmix_prositive.indexOf("<"));
                String fl_filmix_prositive = Text.Beautifier.HTML(full_filmix_prositive);
                _filmix_prositive.setText(fl_filmix_prositive.trim());
            } else {
                _filmix_prositive.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Величина отрицательного рейтинга
        try{
            TextView _filmix_negative = findViewById(R.id.filmix_negative);
            int left = page.indexOf("rateinf rateNeg\">");
            if (left > 0){
                // The negative vote count uses the same 17-character cut with the rateNeg marker.
                String clear_filmix_negative = page.substring(left+17);
                String full_filmix_negative = clear_filmix_negative.substring(0, clear_filmix_negative.indexOf("<"));
                String fl_filmix_negative = Text.Beautifier.HTML(full_filmix_negative);
                _filmix_negative.setText(fl_filmix_negative.trim());
            } else {
                _filmix_negative.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Величина отрицательного рейтинга (процент)
        try{
            TextView _filmix_negative_percentage = findViewById(R.id.filmix_negative_percentage);
            int left = page.indexOf("data-percent-n=\"");
            if (left > 0){
                // 16 is the length of data-percent-n=" and the value ends at the closing quote.
                // The value is parsed to int before any view changes, so non-numeric text throws
                // and leaves both the label and the bar as laid out.
                String clear_filmix_negative_percentage = page.substring(left+16);
                String fl_filmix_negative_percentage = clear_filmix_negative_percentage.substring(0, clear_filmix_negative_percentage.indexOf("\""));
                int val = Integer.parseInt(fl_filmix_negative_percentage);
                _filmix_negative_percentage.setText(String.format("%s%%", fl_filmix_negative_percentage.trim()));
                RelativeLayout.LayoutParams params;
                View view = findViewById(R.id.filmix_negative_slider);
                int bar_width_dp = 160;
                float density = getResources().getDisplayMetrics().density;
                // Sizes the negative bar to val percent of a 160 dp track and converts dp to
                // pixels with rounding. For 33% at density 2.0: 33 * 160 / 100 = 52 dp after
                // integer division, then 52 * 2.0 + 0.5 = 104.5, which is cast to 104 px.
                val = ((val * bar_width_dp)/100);
                int finalVal = (int)(val * density + 0.5f);
                // Fresh LayoutParams replace the layout-file ones, so only ALIGN_PARENT_RIGHT,
                // added next, keeps the bar pinned to the right edge. The height comes from a
                // dimension resource.
                params = new RelativeLayout.LayoutParams(finalVal, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                view.setLayoutParams(params);
            } else {
                _filmix_negative_percentage.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Величина положительного рейтинга (процент)
        try{
            TextView _filmix_prositive_percentage = findViewById(R.id.filmix_prositive_percentage);
            int left = page.indexOf("data-percent-p=\"");
            if (left > 0){
                // Only the positive percentage text is set. The single bar width is derived from
                // the negative value above.
                String clear_filmix_prositive_percentage = page.substring(left+16);
                String fl_filmix_prositive_percentage = clear_filmix_prositive_percentage.substring(0, clear_filmix_prositive_percentage.indexOf("\""));
                _filmix_prositive_percentage.setText(String.format("%s%%", fl_filmix_prositive_percentage.trim()));
            } else {
                _filmix_prositive_percentage.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Получение постера фильма
        try{
            int left = page.indexOf("<meta property=\"og:image\" content=\"");
            if (left > 0){
                // 35 is the length of the og:image meta marker. The address runs up to the closing
                // quote of the content attribute.
                String clear_filmix_profile_poster = page.substring(left+35);
                String fl_filmix_profile_poster = clear_filmix_profile_poster.substring(0, clear_filmix_profile_poster.indexOf("\""));
                POSTER = fl_filmix_profile_poster;
                // POSTER keeps the original address, while the viewer copy swaps the thumbs/w220
                // path segment for big. It is added before any frame, which makes the poster index
                // 0 in IMAGES.
                IMAGES.add(fl_filmix_profile_poster.replace("thumbs/w220","big"));
                // With images disabled, the poster view is hidden but the address is still
                // recorded for lists, history and the shortcut.
                if (Settings.DISABLE_IMAGES.get(this)){
                    findViewById(R.id.filmix_poster).setVisibility(View.GONE);
                } else {
                    Picasso.with(this).load(fl_filmix_profile_poster).error(R.drawable.null_poster).into(((ImageView) findViewById(R.id.filmix_poster)));
                }
            }
        } catch (Exception ignored){}
        // Установка MPAA рейтинга
        try{
            int left = page.indexOf("MPAA:</span><span class=\"item-content\">");
            TextView _filmix_mpaa = findViewById(R.id.filmix_mpaa);
            if (left > 0){
                String rest = page.substring(left+39);
                // Keeps only the digits, so a rating text such as "PG-13" becomes "13" and is
                // shown as "13+". Text without any digit hides the view.
                String fl_filmix_mpaa = rest.substring(0, rest.indexOf("<")).trim().replaceAll("[^0-9]", "");
                if (fl_filmix_mpaa.length() > 0){
                    _filmix_mpaa.setText(fl_filmix_mpaa + "+");
                } else {
                    _filmix_mpaa.setVisibility(View.GONE);
                }
            } else {
                _filmix_mpaa.setVisibility(View.GONE);
            }
        } catch (Exception ignored){}
        // Установка максимально доступного разрешения
        try{
            int left = page.indexOf("<div class=\"quality\">");
            if (left > 0){
                String rest = page.substring(left+21);
                String fl_filmix_quality = rest.substring(0, rest.indexOf("<"));
                // Removes the resolution numbers so only the quality word remains. For example "HD
                // 1080" becomes "HD ", which the trim and upper-casing below turn into "HD".
                fl_filmix_quality = fl_filmix_quality.replace("360", "");
                fl_filmix_quality = fl_filmix_quality.replace("480", "");
                fl_filmix_quality = fl_filmix_quality.replace("720", "");
                fl_filmix_quality = fl_filmix_quality.replace("1080", "");
                fl_filmix_quality = fl_filmix_quality.replace("1440", "");
                fl_filmix_quality = fl_filmix_quality.replace("2160", "");
                TextView _filmix_quality = findViewById(R.id.filmix_quality);
                _filmix_quality.setText(fl_filmix_quality.trim().toUpperCase());
            }
        } catch (Exception ignored){}
        // Установка статуса сериала (для сериалов)
        try{
            int left = page.indexOf("<span class=\"ico\">");
            if (left > 0){
                String rest = page.substring(left+18);
                String fl_filmix_serial_status = rest.substring(0, rest.indexOf("<")).trim();
                TextView _filmix_serials_status = findViewById(R.id.filmix_serials_status);
                _filmix_serials_status.setText(fl_filmix_serial_status.toUpperCase());
                LinearLayout _filmix_serials_status_panel = findViewById(R.id.filmix_serials_status_panel);
                // The panel is shown, with a colored background, only for the two exact status
                // strings. Any other status text is still written to the view, but the panel keeps
                // its visibility from the layout.
                switch (fl_filmix_serial_status) {
                    case "В эфире":
                        // The background is only changed on Jelly Bean and newer; older devices
                        // show the text without it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            _filmix_serials_status.setBackgroundResource(R.drawable.filmix_profile_serial_status_green);
                        }
                        _filmix_serials_status_panel.setVisibility(View.VISIBLE);
                        break;
                    case "Закрыт":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            _filmix_serials_status.setBackgroundResource(R.drawable.filmix_profile_serial_status_red);
                        }
                        _filmix_serials_status_panel.setVisibility(View.VISIBLE);
                        break;
                }
            }
        } catch (Exception ignored){}
        // Установка информации о последнем добавленном эпизоде
        try{
            int left = page.indexOf("<span class=\"added-info\">");
            if (left > 0){
                String rest = page.substring(left+25);
                String fl_filmix_added_episodes = rest.substring(0, rest.indexOf("<")).trim();
                // Wrapped in <u> and rendered with Html.fromHtml so the last-added-episode text
                // appears underlined.
                String _episodes = "<u>"+fl_filmix_added_episodes+"</u>";
                TextView _filmix_added_episodes = findViewById(R.id.filmix_added_episodes);
                _filmix_added_episodes.setText(Html.fromHtml(_episodes));
            }
        } catch (Exception ignored){}
        // Установка слогана (тайзер)
        try{
            int left = page.indexOf("Слоган:</span><span class=\"item-content\">");
            if (left > 0){
                String rest = page.substring(left+41);
                String fl_filmix_tizer = rest.substring(0, rest.indexOf("<")).trim();
                fl_filmix_tizer = Text.Beautifier.HTML(fl_filmix_tizer);
                TextView _filmix_tizer = findViewById(R.id.filmix_tizer);
                _filmix_tizer.setText(fl_filmix_tizer);
                LinearLayout _filmix_tizer_panel = findViewById(R.id.filmix_tizer_panel);
                // A single dash stands for no tagline. The panel then stays hidden, although the
                // view text is still set.
                if (!fl_filmix_tizer.equals("-")){
                    _filmix_tizer_panel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored){}
        // Получение страны
        try{
            int left = page.indexOf("Страна:</span><span class=\"item-content\"><span><a");
            if (left > 0){
                String rest = page.substring(left+49);
                // The marker ends inside the first <a tag, so the code jumps past that tag's
                // closing '>' and keeps only the text of the first country link.
                rest = rest.substring(rest.indexOf(">")+1);
                String fl_filmix_country = rest.substring(0, rest.indexOf("<")).trim();
                fl_filmix_country = Text.Beautifier.HTML(fl_filmix_country);
                TextView _filmix_country = findViewById(R.id.filmix_country);
                _filmix_country.setText(fl_filmix_country);
                LinearLayout _filmix_country_panel = findViewById(R.id.filmix_country_panel);
                _filmix_country_panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
        // Получение года выхода фильма
        try{
            int left = page.indexOf("<a itemprop=\"copyrightYear\"");
            if (left > 0){
                String rest = page.substring(left+27);
                rest = rest.substring(rest.indexOf(">")+1);
                String fl_filmix_year = rest.substring(0, rest.indexOf("<")).trim();
                fl_filmix_year = Text.Beautifier.HTML(fl_filmix_year);
                TextView _filmix_year = findViewById(R.id.filmix_year);
                _filmix_year.setText(fl_filmix_year);
                LinearLayout _filmix_year_panel = findViewById(R.id.filmix_year_panel);
                _filmix_year_panel.setVisibility(View.VISIBLE);
                // FilmYear is handed to VideoSources.Search, Zona and Kinokiwi. DESC is started
                // here, and the translation and actor blocks append to it, so this block must stay
                // ahead of them.
                FilmYear = fl_filmix_year;
                // Начало описания для истории и списков
                DESC = "Год: "+fl_filmix_year+"<br/>";
            }
        } catch (Exception ignored){}
        // Получение списка режиссеров
        try{
            int left = page.indexOf("Режиссер:</span><span class=\"item-content\">");
            String _directors = "";
            if (left > 0){
                String _TAIL = page.substring(left+43);
                // Only the text up to the closing div is scanned, so links in later sections
                // cannot be counted as directors.
                String _BLOCK = _TAIL.substring(0, _TAIL.indexOf("</div>"));
                // Each pass consumes one link. It skips href =" (7 characters, with a space before
                // '='), jumps to itemprop="name"> (16 characters), reads the name up to the next
                // tag and restarts from that tag. Names are joined as " A, B," and the trailing
                // comma is cut below.
                while (_BLOCK.contains("href =\"")){
                    String _LINK = _BLOCK.substring(_BLOCK.indexOf("href =\"")+7);
                    String _URI = _LINK.substring(0, _LINK.indexOf("\""));
                    _LINK = _LINK.substring(_LINK.indexOf("\""));
                    _LINK = _LINK.substring(_LINK.indexOf("itemprop=\"name\">")+16);
                    String _NAME = _LINK.substring(0, _LINK.indexOf("<")).trim();
                    _BLOCK = _LINK.substring(_LINK.indexOf("<"));
                    _directors += " "+_NAME+",";
                }
                if (_directors.endsWith(",")) {
                    _directors = _directors.substring(0, _directors.length() - 1);
                }
                _directors = _directors.trim();
                TextView __filmix_directors = findViewById(R.id.filmix_directors);
                __filmix_directors.setText(_directors.trim());
                // The text view is filled even when empty, but the panel appears only when at
                // least one name was found.
                if (_directors.length()>0){
                    LinearLayout _filmix_directors_panel = findViewById(R.id.filmix_directors_panel);
                    _filmix_directors_panel.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored){}
        // Получение перевода фильма
        try{
            int left = page.indexOf("Перевод:</span><span class=\"item-content\">");
            if (left > 0){
                String rest = page.substring(left+42);
                String fl_filmix_translate = rest.substring(0, rest.indexOf("<")).trim();
                fl_filmix_translate = Text.Beautifier.HTML(fl_filmix_translate);
                TextView _filmix_translate = findViewById(R.id.filmix_translate);
                _filmix_translate.setText(fl_filmix_translate);
                LinearLayout _filmix_translate_panel = findViewById(R.id.filmix_translate_panel);
                // The translation text is appended to DESC after the year, followed by a line
                // break.
                _filmix_translate_panel.setVisibility(View.VISIBLE);
                // Дополнение описания
                DESC = DESC+fl_filmix_translate+"<br/>";
            }
        } catch (Exception ignored){}
        // Получение списка актеров фильма
        try{
            int left = page.indexOf("В ролях:</span><span class=\"item-content\">");
            String _actors = "";
            if (left > 0){
                String _TAIL = page.substring(left+42);
                String _BLOCK = _TAIL.substring(0, _TAIL.indexOf("</div>"));
                // Both lists are recreated on each parse. Because they are static, a later page
                // replaces them for every instance.
                PERSONS = new ArrayList<>();
                PERSONS_ID = new ArrayList<>();
                while (_BLOCK.contains("href =\"")){
                    // The data-id search starts at the beginning of the remaining block. It finds
                    // the first id still in the block, which matches the current link as long as
                    // links and ids appear in the same order.
                    String _idt = _BLOCK.substring(_BLOCK.indexOf("data-id=\"")+9);
                    String _ID = _idt.substring(0, _idt.indexOf("\""));
                    String _LINK = _BLOCK.substring(_BLOCK.indexOf("href =\"")+7);
                    String _URI = _LINK.substring(0, _LINK.indexOf("\""));
                    _LINK = _LINK.substring(_LINK.indexOf("\""));
                    _LINK = _LINK.substring(_LINK.indexOf("itemprop=\"name\">")+16);
                    String _NAME = _LINK.substring(0, _LINK.indexOf("<")).trim();
                    // Actors without an id are shown in the text but left out of the dialog lists.
                    // This keeps PERSONS and PERSONS_ID the same length, which on_person_click
                    // relies on.
                    if (_ID.length()>0) {
                        PERSONS.add(_NAME);
                        PERSONS_ID.add(_ID);
                    }
                    _BLOCK = _LINK.substring(_LINK.indexOf("<"));
                    _actors += " "+_NAME+",";
                }
                if (_actors.endsWith(",")) {
                    _actors = _actors.substring(0, _actors.length() - 1);
                }
                TextView _filmix_actors = findViewById(R.id.filmix_actors);
                _filmix_actors.setText(_actors.trim());
                LinearLayout _filmix_actors_panel = findViewById(R.id.filmix_actors_panel);
                // The panel is shown whenever the cast marker exists. DESC receives the raw actor
                // string, which starts with a space and has no trailing comma.
                _filmix_actors_panel.setVisibility(View.VISIBLE);
                // Дополнение описания
                DESC = DESC+_actors;
            }
        } catch (Exception ignored){}
        // Получение жанров фильма
        try{
            int left = page.indexOf("Жанр:</span> <span class=\"item-content\">");
            String _genres = "";
            if (left > 0){
                String _TAIL = page.substring(left+40);
                String _BLOCK = _TAIL.substring(0, _TAIL.indexOf("</div>"));
                // Unlike the credit lists, this marker has no space before '='. Each pass skips to
                // the end of the <a ...> tag, reads the label up to the next tag and continues
                // from there.
                while (_BLOCK.contains("href=\"")){
                    String _LINK = _BLOCK.substring(_BLOCK.indexOf("href=\""));
                    String _LABEL = _LINK.substring(_LINK.indexOf(">")+1);
                    String _NAME = _LABEL.substring(0, _LABEL.indexOf("<")).trim();
                    _BLOCK = _LABEL.substring(_LABEL.indexOf("<"));
                    _genres += " "+_NAME+",";
                }
                if (_genres.endsWith(",")) {
                    _genres = _genres.substring(0, _genres.length() - 1);
                }
                TextView _filmix_genres = findViewById(R.id.filmix_genres);
                _filmix_genres.setText(_genres.trim());
                LinearLayout _filmix_genres_panel = findViewById(R.id.filmix_genres_panel);
                // GENRES keeps the same trimmed, comma-separated text that is saved with history,
                // favourites and watch-later entries.
                _filmix_genres_panel.setVisibility(View.VISIBLE);
                // Закладываем жанры в переменную
                GENRES = _genres.trim();
            }
        } catch (Exception ignored){}
        // Установка длительности фильма
        try{
            int left = page.indexOf("Время:</span><span class=\"item-content\">");
            if (left > 0){
                String rest = page.substring(left+40);
                String fl_filmix_duration = rest.substring(0, rest.indexOf("<")).trim();
                fl_filmix_duration = Text.Beautifier.HTML(fl_filmix_duration);
                TextView _filmix_duration = findViewById(R.id.filmix_duration);
                _filmix_duration.setText(fl_filmix_duration);
                LinearLayout _filmix_duration_panel = findViewById(R.id.filmix_duration_panel);
                _filmix_duration_panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
        // Получение информации о фильме (описание)
        try{
            int left = page.indexOf("<div class=\"full-story\">");
            if (left > 0){
                String rest = page.substring(left+24);
                String fl_filmix_description = rest.substring(0, rest.indexOf("</div>"));
                // Line breaks are converted before Beautifier.HTML so that they survive as
                // newlines.
                fl_filmix_description = fl_filmix_description.replace("<br />", "\n");
                // Replacements run from the longest phrase down. If the bare word "сайте" were
                // replaced first, the longer phrases containing it would no longer match. The last
                // step removes the remaining occurrences of "онлайн".
                fl_filmix_description = fl_filmix_description.replace("Смотрите на сайте онлайн фильм", "Смотрите на Кино HD фильм");
                fl_filmix_description = fl_filmix_description.replace("на сайте", "на \"Кино HD\"");
                fl_filmix_description = fl_filmix_description.replace("сайте", "Кино HD");
                fl_filmix_description = fl_filmix_description.replace("онлайн", "");
                fl_filmix_description = Text.Beautifier.HTML(fl_filmix_description.trim());
                TextView _filmix_description = findViewById(R.id.filmix_description);
                _filmix_description.setText(fl_filmix_description);
                LinearLayout _filmix_description_panel = findViewById(R.id.filmix_description_panel);
                _filmix_description_panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
        // Получение даты добавления фильма
        try{
            int left = page.indexOf("<meta itemprop=\"dateCreated\" content=\"");
            if (left > 0){
                String rest = page.substring(left+38);
                // The marker ends inside the meta tag's content attribute. The code skips to the
                // first "> after it and shows the text up to the next tag, not the attribute
                // value.
                String datetime = rest.substring(rest.indexOf("\">")+2);
                datetime = datetime.substring(0, datetime.indexOf("<"));
                TextView _filmix_added = findViewById(R.id.filmix_added);
                _filmix_added.setText(datetime);
                LinearLayout _filmix_added_panel = findViewById(R.id.filmix_added_panel);
                _filmix_added_panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
        // Получение кадров из фильма
        try{
            int left = page.indexOf("<ul class=\"frames-list\">");
            if (left > 0){
                String rest = page.substring(left);
                String frames = rest.substring(0, rest.indexOf("</ul>"));
                int i = 0;
                // Frame addresses are relative, so the site domain is put in front. The small copy
                // is loaded into the three fixed slots, while IMAGES gets the big/original version
                // for the viewer. Frames after the third are only added to IMAGES.
                while (frames.contains("<img src=\"")){
                    i++;
                    String ls = frames.substring(frames.indexOf("<img src=\"")+10);
                    String DT = ls.substring(0, ls.indexOf("\""));
                    frames = ls.substring(ls.indexOf("\""));
                    String _IMAGE = Domain.Get(this)+ DT;
                    IMAGES.add(_IMAGE.replace("thumbs/w220","big").replace("_small.jpg", "_original.jpg"));
                    // The counter maps the first three frames to the three fixed image views in
                    // page order.
                    switch (i){
                        case 1:
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                findViewById(R.id.filmix_screen_1).setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(_IMAGE).error(R.drawable.null_poster).into((ImageView) findViewById(R.id.filmix_screen_1));
                            }
                            break;
                        case 2:
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                findViewById(R.id.filmix_screen_2).setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(_IMAGE).error(R.drawable.null_poster).into((ImageView) findViewById(R.id.filmix_screen_2));
                            }
                            break;
                        case 3:
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                findViewById(R.id.filmix_screen_3).setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(_IMAGE).error(R.drawable.null_poster).into((ImageView) findViewById(R.id.filmix_screen_3));
                            }
                            break;
                    }
                }
                // The strip is shown whenever the frame list marker exists, even if it contained
                // no images.
                HorizontalScrollView _filmix_screen_panel = findViewById(R.id.filmix_screen_panel);
                _filmix_screen_panel.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored){}
        // Получение ссылки на комментарии
        try {
            int left = page.indexOf("data-id=\"comments\"><a rel=\"nofollow\" href=\"");
            if (left > 0){
                // This local String URI shadows the static URI field inside the block, so the page
                // address is not touched. 43 is the marker length (8 + 10 + 1 + 2 + 1 + 4 + 10 + 1
                // + 6 characters).
                String URI = page.substring(left+43);
                URI = URI.substring(0, URI.indexOf("\""));
                URI = URI.trim();
                COMMENTS_URI = URI;
            } else {
                // Reset to null when the tab is absent, so the menu shows a toast instead of a
                // link left in this static field by an earlier profile.
                COMMENTS_URI = null;
            }
        } catch (Exception ignored) {}
        // Получение ссылки на обзоры
        try {
            int left = page.indexOf("data-id=\"reviews\"><a rel=\"nofollow\" href=\"");
            if (left > 0){
                // Same extraction as for comments, with the 42-character reviews marker. The local
                // URI again shadows the field.
                String URI = page.substring(left+42);
                URI = URI.substring(0, URI.indexOf("\""));
                URI = URI.trim();
                REVIEW_URI = URI;
            } else {
                REVIEW_URI = null;
            }
        } catch (Exception ignored) {}
        // Получение ID фильма
        try{
            // 31 is the length of the article class prefix (8 + 1 + 7 + 9 + 1 + 5 characters). The
            // id is the rest of the class value up to its closing quote.
            String ls = page.substring(page.indexOf("<article class=\"fullstory news-")+31);
            String id = ls.substring(0, ls.indexOf("\"")).trim();
            // FilmID is the key for all three local tables, and everything after this point
            // depends on it. An exception here also skips the episode check and the initial icon
            // state. Without sync, the favourites and watch-later icons come from the local
            // tables; the history icon always does.
            ID = id;
            FilmID = "f_"+id;
            // Проверка "сериал" ли это и если да, то включены ли уведомления
            if (TYPE.equals("S") && Settings.NOTIFICATIONS_STATE.get(this)){
                // Only series with notifications enabled fetch the latest episode. The
                // notification menu item needs that data before it can subscribe.
                UpdateEpisodes();
            }
            // Локальные списки (без синхронизации)
            if (!Auth.SYNC_STATE(this)){
                // Проверка, есть ли фильм в избранном
                if (Sql.Profile.Favourites.exists(FilmID)){
                    _fav_btn.setImageResource(R.drawable.a_heart);
                    Log.e("ss", "ss");
                }
                // Проверка, есть ли фильм в списке  на потом
                if (Sql.Profile.NextList.exists(FilmID)){
                    _eye_btn.setImageResource(R.drawable.eye_light);
                }
            }
            // Проверка, есть ли фильм в истории
            if (Sql.Profile.History.exists(FilmID)){
                _check_btn.setImageResource(R.drawable.check_all);
            }
        } catch (Exception ignored){}
        // Получение ссылки на трейлер
        try{
            int left = page.indexOf("trailerVideoLink5 =");
            if (left > 0){
                // The 19-character marker and the next two characters are skipped. The value then
                // runs up to the next single quote and is passed through Decoder.Decode before
                // being stored.
                String lt = page.substring(left+21).trim();
                TRAILER = lt.substring(0, lt.indexOf("'")).trim();
                TRAILER = Decoder.Decode(TRAILER);
            }
        } catch (Exception ignored){}
        // Заполнение слайдера фильмов
        try{
            // Fills up to five fixed cards from the slider list; any further entries are parsed
            // but not shown. Each card's container gets the linked page address as its tag, and
            // on_item_click opens that address.
            int left = page.indexOf("<div id=\"careers-actor\" class=\"slider slider-main\">");
            if (left>0){
                String CAST = page.substring(left);
                CAST = CAST.substring(0, CAST.indexOf("</ul>"));
                int i = 0;
                while (CAST.contains("href=\"")){
                    i++;
                    CAST = CAST.substring(CAST.indexOf("href=\"")+6);
                    String USER_URI = CAST.substring(0, CAST.indexOf("\""));
                    CAST = CAST.substring(CAST.indexOf("\""));
                    CAST = CAST.substring(CAST.indexOf("<img src=\"")+10);
                    String IMAGE_URI = CAST.substring(0, CAST.indexOf("\""));
                    // Relative image paths get the site domain in front; absolute ones are used as
                    // they are.
                    if (IMAGE_URI.startsWith("/")){
                        IMAGE_URI = Domain.Get(this)+IMAGE_URI;
                    }
                    CAST = CAST.substring(CAST.indexOf("\""));
                    // 23 is the length of the film-name div marker. The name runs up to the next
                    // tag, and the scan continues from that tag.
                    CAST = CAST.substring(CAST.indexOf("<div class=\"film-name\">")+23);
                    String PERSON_NAME = CAST.substring(0, CAST.indexOf("<"));
                    CAST = CAST.substring(CAST.indexOf("<"));
                    switch (i){
                        // Cards are filled in page order. With images disabled, each photo view is
                        // hidden while the name and tag are still set.
                        case 1:
                            ((TextView) findViewById(R.id.t_1)).setText(PERSON_NAME);
                            ImageView p_1 = findViewById(R.id.p_1);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                p_1.setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(IMAGE_URI).error(R.drawable.null_poster).into(p_1);
                            }
                            LinearLayout n_1 = findViewById(R.id.n_1);
                            n_1.setTag(USER_URI);
                            break;
                        case 2:
                            ((TextView) findViewById(R.id.t_2)).setText(PERSON_NAME);
                            ImageView p_2 = findViewById(R.id.p_2);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                p_2.setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(IMAGE_URI).error(R.drawable.null_poster).into(p_2);
                            }
                            LinearLayout n_2 = findViewById(R.id.n_2);
                            n_2.setTag(USER_URI);
                            break;
                        case 3:
                            ((TextView) findViewById(R.id.t_3)).setText(PERSON_NAME);
                            ImageView p_3 = findViewById(R.id.p_3);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                p_3.setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(IMAGE_URI).error(R.drawable.null_poster).into(p_3);
                            }
                            LinearLayout n_3 = findViewById(R.id.n_3);
                            n_3.setTag(USER_URI);
                            break;
                        case 4:
                            ((TextView) findViewById(R.id.t_4)).setText(PERSON_NAME);
                            ImageView p_4 = findViewById(R.id.p_4);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                p_4.setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(IMAGE_URI).error(R.drawable.null_poster).into(p_4);
                            }
                            LinearLayout n_4 = findViewById(R.id.n_4);
                            n_4.setTag(USER_URI);
                            break;
                        case 5:
                            ((TextView) findViewById(R.id.t_5)).setText(PERSON_NAME);
                            ImageView p_5 = findViewById(R.id.p_5);
                            if (Settings.DISABLE_IMAGES.get(this)) {
                                p_5.setVisibility(View.GONE);
                            } else {
                                Picasso.with(this).load(IMAGE_URI).error(R.drawable.null_poster).into(p_5);
                            }
                            LinearLayout n_5 = findViewById(R.id.n_5);
                            n_5.setTag(USER_URI);
                            break;
                    }
                }
            }
        } catch (Exception ignored){}
        // Состояние "Избранное" и "Просмотреть позже" при синхронизации
        if (Auth.SYNC_STATE(this)) {
            // Добавление в "Избранное"
            try {
                // In synced mode the icons follow the site's own state. 27 skips
                // onclick="common.doFavorites. If the handler's arguments contain "plus", the
                // title is not yet a favourite and the next click adds it; otherwise the next
                // click removes it.
                int W_INDEX = page.indexOf("onclick=\"common.doFavorites");
                if (W_INDEX > 0){
                    String WL = page.substring(W_INDEX+27);
                    WL = WL.substring(0, WL.indexOf(");"));
                    if (WL.contains("plus")){
                        FAVS_ACTION = "plus";
                        _fav_btn.setImageResource(R.drawable.a_heart_outline);
                    } else {
                        FAVS_ACTION = "minus";
                        _fav_btn.setImageResource(R.drawable.a_heart);
                    }
                }
            } catch (Exception ignored){}
            // Добавление в "Просмотреть позже"
            try {
                // 20 skips onclick="watch_later. "true" in the arguments means the next click adds
                // the title; any other value means it removes it.
                int W_INDEX = page.indexOf("onclick=\"watch_later");
                if (W_INDEX > 0){
                    String WL = page.substring(W_INDEX+20);
                    WL = WL.substring(0, WL.indexOf(");"));
                    if (WL.contains("true")){
                        WATCH_LATER_ACTION = "add";
                        _eye_btn.setImageResource(R.drawable.eye_outline);
                    } else {
                        WATCH_LATER_ACTION = "rm";
                        _eye_btn.setImageResource(R.drawable.eye_light);
                    }
                }
            } catch (Exception ignored){}
        }
    }

    /*
    * Создание кнопки Добавить на рабочий стол
    */
    private void PinShortcut(){
        // Формируем ссылку на постер
        String poster = POSTER;
        // Relative poster paths get the domain in front. Ion fetches the poster without its cache,
        // scales it to 128x128 and passes it to AddShortcut. On failure the error is logged and
        // AddShortcut is called with null.
        if (poster.startsWith("/")) {
            poster = String.format("%s%s", Domain.Get(this), poster);
        }
        Ion.with(this)
                .load(poster)
                .noCache()
                .asBitmap()
                .setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        if (e == null){
                            AddShortcut(Bitmap.createScaledBitmap(result, 128, 128, true));
                        } else {
                            Log.e("err", e.getMessage()+"/");
                            AddShortcut(null);
                        }
                    }
                });
    }

    /**
     * Crops the bitmap with CircleTransform. If the transform throws, result keeps its previous
     * value and only a log line is written.
     */
    private void AddShortcut(Bitmap result){
        try {
            result = new CircleTransform().transform(result);
        } catch (Exception e) {
            Log.e("profile", "icon_transform_error");
        }
        if (ShortcutManagerCompat.isRequestPinShortcutSupported(this)) {
            // The shortcut id is "id" plus FilmID, so pinning the same title again uses the same
            // id. Its intent carries the page address as extra "u", the key onCreate reads first.
            ShortcutInfoCompat pinShortcutInfo = new ShortcutInfoCompat.Builder(this, "id"+FilmID)
                    .setIntent(new Intent(this, ProfileFilmix.class)
                            .setAction(Intent.ACTION_MAIN)
                            .putExtra("u", URI))
                    .setShortLabel(FILM_TITLE)
                    .setLongLabel(FILM_TITLE)
                    .setIcon(IconCompat.createWithBitmap(result))
                    .build();
            ShortcutManagerCompat.requestPinShortcut(this, pinShortcutInfo, null);
        } else {
            // Launchers that do not support pinning get a toast instead.
            Toast.makeText(this, R.string.shortcut_launcher_err, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    * Установка просмотренно
    */

    private void SetCheck(String service){
        // Добавление в историю
        if (Sql.Profile.History.exists(FilmID)){
            // Removing and re-adding replaces an existing history row with fresh data and the
            // given source label. Both branches end with the checked icon. Each source launch and
            // the combined search call this, so starting playback marks the title as seen.
            Sql.Profile.History.remove(FilmID);
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", service);
            _check_btn.setImageResource(R.drawable.check_all);
        } else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", service);
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    /*
    * Загрузка нового эпизода и сохранение в SERIAL_EPISODE_INFO
    */
    private void UpdateEpisodes(){
        // A fresh list is assigned before the request, so data from an earlier call is never mixed
        // in. If the request fails, the list stays empty and the subscribe menu item does nothing.
        SERIAL_EPISODE_INFO = new ArrayList<>();
        Ion.with(this)
                .load("POST", Domain.Get(this)+"/api/movies/get_episodes")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", Domain.Get(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null){
                            try{
                                // Список серий
                                JSONArray message = new JSONObject(result.getResult())
                                        .getJSONArray("message");
                                // Only the last element of message is used, as the newest episode.
                                // An empty array makes getJSONObject(-1) throw; the error is
                                // logged and the list is left partly or fully empty.
                                JSONObject last_index = message.getJSONObject(message.length()-1);
                                // Информация об последнем эпизоде
                                    SERIAL_EPISODE_INFO.add(last_index.getString("episode")); // Эпизод
                                    // The list order is episode, season, date, id. The
                                    // notification record below takes them as season, episode,
                                    // date, id.
                                    SERIAL_EPISODE_INFO.add(last_index.getString("season")); // Сезон
                                    SERIAL_EPISODE_INFO.add(last_index.getString("date")); // Дата выхода
                                    SERIAL_EPISODE_INFO.add(last_index.getString("id")); // id эпизода
                                // An existing subscription is refreshed by removing it and writing
                                // it again with the latest episode. Titles without a subscription
                                // are not added here.
                                if (Sql.Notification.Serials.exists(ID)){
                                    Sql.Notification.Serials.remove(ID);
                                    Sql.Notification.Serials.set(ID, LINK_WITHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                }
                            } catch (Exception ex){
                                Log.e("ex", ex.getMessage()+"/");
                            }
                        } else {
                            Log.e("e", e.getMessage()+"/");
                        }
                    }
                });
    }

    /*
    * Инстилируем иконки
    */

    private void icomoon(){
        // Loads the icon font from assets and puts one glyph from it into each of the two rating
        // icons.
        TextView kp_icon = findViewById(R.id.kp_icon);
        Typeface typeface = Typeface.createFromAsset( getAssets(),"fonts/icomoon.ttf");
        kp_icon.setTypeface(typeface);
        kp_icon.setText("\uE91D");
        TextView imdb_icon = findViewById(R.id.imdb_icon);
        imdb_icon.setTypeface(typeface);
        imdb_icon.setText("\uE91E");
    }

    /**
     * The theme is applied before super.onCreate and setContentView so the inflated views use it.
     * A theme name that contains neither White nor Dark keeps the activity's default theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_filmix);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Общие findViewById
        _fav_btn = findViewById(R.id.filmix_heart_btn);
        _eye_btn = findViewById(R.id.filmix_eye_btn);
        _check_btn = findViewById(R.id.filmix_check_btn);
        icomoon();
        // URI
        if (getIntent().hasExtra("u")){
            // Extra "u" comes from in-app navigation and pinned shortcuts. Otherwise the intent's
            // data string is used. Either way LINK_WITHOUT_DOMAIN is derived from the same
            // address.
            URI = getIntent().getExtras().getString("u");
            LINK_WITHOUT_DOMAIN = Uri.parse(URI).getPath();
        } else if (getIntent() == null){
            Toast.makeText(this, R.string.filmix_profile_uri_error_404, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            URI = getIntent().getDataString();
            LINK_WITHOUT_DOMAIN = Uri.parse(URI).getPath();
        }
        // Inital
        SERVICES = new ArrayList<>();
        // SERVICES and IMAGES must exist before GetPage, because Parse and the lookup callbacks
        // only append to them.
        IMAGES = new ArrayList<>();
        // Запись последней просмотренной записи в базу
        Sql.Profile.LastItem.set(URI);
        // The page load starts last, after the buttons are found, because Parse updates their
        // icons. The address is also saved with Sql.Profile.LastItem before this.
        setTitle(getString(R.string.filmix_profile_info));
        GetPage();
    }

    // Кнока действия
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix_profile, menu);
        return true;
    }

    // Действие при нажатии кнопки меню
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch falls through to the superclass call, so its result is returned for handled
        // items too.
        switch (item.getItemId()){
            case R.id.menu_open_yt:
                Intent ytIntent = new Intent(Intent.ACTION_VIEW);
                // The title is URL-encoded into a YouTube search query.
                ytIntent.setData(Uri.parse("https://www.youtube.com/results?search_query="+Uri.encode(R_FilmName)));
                startActivity(ytIntent);
                break;
            case R.id.filmix_menu_notification:
                // Toggles a subscription for this series. Removing it lowers the stored count.
                // Adding is refused at 10 subscriptions and happens only once UpdateEpisodes has
                // filled SERIAL_EPISODE_INFO; otherwise the tap does nothing.
                if (Settings.NOTIFICATIONS_STATE.get(this)){
                    if (Sql.Notification.Serials.exists(ID)){
                        Sql.Notification.Serials.remove(ID);
                        Settings.NOTIFICATIONS_COUNT.set(this, (Settings.NOTIFICATIONS_COUNT.get(this)-1));
                    } else {
                        // Проверяем количество подписок на уведомления
                        if (Settings.NOTIFICATIONS_COUNT.get(this) >= 10) {
                            Toast.makeText(this, R.string.service_limit_error, Toast.LENGTH_SHORT).show();
                        } else {
                            if (SERIAL_EPISODE_INFO.size() > 0) {
                                Sql.Notification.Serials.set(ID, LINK_WITHOUT_DOMAIN, R_FilmName, SERIAL_EPISODE_INFO.get(1), SERIAL_EPISODE_INFO.get(0), SERIAL_EPISODE_INFO.get(2), SERIAL_EPISODE_INFO.get(3));
                                Settings.NOTIFICATIONS_COUNT.set(this, (Settings.NOTIFICATIONS_COUNT.get(this)+1));
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.service_disabled_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_open_kp:
                String kplink;
                // With a lookup id the link opens the film's page; without one it falls back to a
                // title search.
                if (KPID != null) { // Если фильм найден, формируем нормальную ссылку
                    kplink = String.format("https://www.kinopoisk.ru/film/%s", KPID);
                } else { // Иначе, формируем ссылку на поиск
                    kplink = String.format("https://www.kinopoisk.ru/index.php?kp_query=%s", R_FilmName);
                }
                WebLauncher.Open(this, kplink);
                break;
            case R.id.menu_create_shortcut:
                PinShortcut();
                break;
            case R.id.filmix_menu_cast_to_tv:
                // Uses the original title when it is non-empty. With no cast plugin a notice is
                // shown. With a remembered player, play action 1 is stored and the flow continues.
                // Otherwise the user first picks a player, which is saved.
                String _filmName = FILM_TITLE;
                if (O_FilmName == null) { O_FilmName = ""; }
                if (O_FilmName.length() > 0) { _filmName = O_FilmName; }
                final String finalName = _filmName;
                // An empty result from Cast.Get is treated as no cast plugin installed.
                if (Cast.Get(this).size() < 1){
                    // Если плагин не установлен
                    new MaterialDialog.Builder(this)
                            .content(R.string.cast_to_tv_not_found_message_text)
                            .positiveText(R.string.ok_button)
                            .title(R.string.cast_app_not_found)
                            .show();
                } else {
                    if (Cast.Has(this)) {
                        // Если плагин установлен и плеер выбран
                        Settings.DEFAULT_PLAY_ACTION.set(this, 1);
                        // BETA_SEARCH chooses between VideoSources.Search, after which the title
                        // is marked as seen, and the per-source dispatcher on_play_checked.
                        if (Settings.BETA_SEARCH.get(this)) {
                            VideoSources.Search(this, _filmName, FilmYear, R_FilmName, TYPE, URI);
                            SetCheck("Filmix");
                        } else {
                            on_play_checked();
                        }
                    } else {
                        // Если плагин установлен, но плеер не выбран
                        new MaterialDialog.Builder(this)
                                .items(Cast.Get(this))
                                .title(R.string.choose_cast_player)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // The chosen name is stored as DEFAULT_CAST_PLAYER, then
                                        // the same flow as the remembered-player branch runs.
                                        Settings.DEFAULT_CAST_PLAYER.set(ProfileFilmix.this, text.toString());
                                        Settings.DEFAULT_PLAY_ACTION.set(ProfileFilmix.this, 1);
                                        if (Settings.BETA_SEARCH.get(ProfileFilmix.this)) {
                                            VideoSources.Search(ProfileFilmix.this, finalName, FilmYear, R_FilmName, TYPE, URI);
                                            SetCheck("Filmix");
                                        } else {
                                            on_play_checked();
                                        }
                                    }
                                })
                                .show();
                    }
                }
                break;
            case R.id.filmix_menu_comments:
                // A null link means Parse found no comments tab on this page.
                if (COMMENTS_URI == null){
                    Toast.makeText(this, R.string.filmix_profile_comments_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Intent cmt = new Intent(this, CommentsFilmix.class);
                    cmt.putExtra("u", COMMENTS_URI);
                    cmt.putExtra("t", FILM_TITLE);
                    startActivity(cmt);
                }
                break;
            case R.id.filmix_menu_reviews:
                // A null link means Parse found no reviews tab on this page.
                if (REVIEW_URI == null){
                    Toast.makeText(this, R.string.filmix_profile_review_empty, Toast.LENGTH_SHORT).show();
                } else {
                    Intent rev = new Intent(this, ReviewsFilmix.class);
                    rev.putExtra("u", REVIEW_URI);
                    rev.putExtra("t", FILM_TITLE);
                    startActivity(rev);
                }
                break;
            case R.id.menu_open_site:
                WebLauncher.Open(this, URI);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // MemoryCache.checkCache runs each time the activity starts or comes back into view.
        MemoryCache.checkCache(this);
    }

    // Нажатие на кнопку "назад" в панели действий
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Обработка нажатия на кнопку истории
    public void on_check_clicked(View view){
        // Toggles the local history row by FilmID. A manual check records the source label
        // "Filmix".
        if (Sql.Profile.History.exists(FilmID)) {
            Sql.Profile.History.remove(FilmID);
            _check_btn.setImageResource(R.drawable.a_check);
        } else {
            Sql.Profile.History.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE, "0", "0", "Filmix");
            _check_btn.setImageResource(R.drawable.check_all);
        }
    }

    // Обработка нажатия на кнопку добавления в избранное
    public void on_heart_clicked(View view){
        // With sync on, the site call receives the current action before it is flipped, and the
        // icon changes right away without waiting for a result. With sync off, the local
        // favourites table is toggled by FilmID.
        if (Auth.SYNC_STATE(this)) {
            switch (FAVS_ACTION) {
                case "plus":
                    Sync.Favourites(this, FAVS_ACTION, ID);
                    FAVS_ACTION = "minus";
                    _fav_btn.setImageResource(R.drawable.a_heart);
                    break;
                case "minus":
                    Sync.Favourites(this, FAVS_ACTION, ID);
                    FAVS_ACTION = "plus";
                    _fav_btn.setImageResource(R.drawable.a_heart_outline);
                    break;
            }
        } else {
            if (Sql.Profile.Favourites.exists(FilmID)) {
                Sql.Profile.Favourites.remove(FilmID);
                _fav_btn.setImageResource(R.drawable.a_heart_outline);
            } else {
                Sql.Profile.Favourites.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
                _fav_btn.setImageResource(R.drawable.a_heart);
            }
        }
    }

    // Обработка нажатия на кнопку добавления в список "на потом"
    public void on_eye_clicked(View view){
        // Same pattern as on_heart_clicked for the watch-later list, using the "add"/"rm" actions
        // with sync on and the local NextList table with sync off.
        if (Auth.SYNC_STATE(this)) {
            switch (WATCH_LATER_ACTION) {
                case "add":
                    Sync.WatchLater(this, WATCH_LATER_ACTION, ID);
                    WATCH_LATER_ACTION = "rm";
                    _eye_btn.setImageResource(R.drawable.eye_light);
                    break;
                case "rm":
                    Sync.WatchLater(this, WATCH_LATER_ACTION, ID);
                    WATCH_LATER_ACTION = "add";
                    _eye_btn.setImageResource(R.drawable.eye_outline);
                    break;
            }
        } else {
            if (Sql.Profile.NextList.exists(FilmID)) {
                Sql.Profile.NextList.remove(FilmID);
                _eye_btn.setImageResource(R.drawable.eye_outline);
            } else {
                Sql.Profile.NextList.set(FilmID, URI, POSTER, GENRES, DESC, FILM_TITLE);
                _eye_btn.setImageResource(R.drawable.eye_light);
            }
        }
    }

    public void on_image_clicked(View view){
        // The tapped view's tag must parse as an int index into IMAGES. Index 0 is the poster when
        // the page had one, and the frames follow it.
        int index = Integer.parseInt(view.getTag().toString());
        new ImageViewer.Builder<>(this, IMAGES)
                .setStartPosition(index)
                .show();
    }

    public void on_item_click(View view){
        try {
            // The tag holds a page address set by Parse on a cast card. A view without a tag
            // throws on toString, and the toast is shown instead. The current profile is finished,
            // so the new one replaces it.
            String loc_uri = view.getTag().toString();
            Intent i = new Intent(this, ProfileFilmix.class);
            i.putExtra("u", loc_uri);
            startActivity(i);
            finish();
        } catch (Exception e){
            Toast.makeText(this, R.string.object_link_missing, Toast.LENGTH_SHORT).show();
        }
    }

    public void on_download_clicked(View view){
        String _filmName = FILM_TITLE;
        if (O_FilmName == null) { O_FilmName = ""; }
        if (O_FilmName.length() > 0) { _filmName = O_FilmName; }
        // Same flow as on_play_clicked, but it stores play action 2 before searching or
        // dispatching.
        Settings.DEFAULT_PLAY_ACTION.set(this, 2);
        if (Settings.BETA_SEARCH.get(this)){
            VideoSources.Search(this, _filmName, FilmYear, R_FilmName, TYPE, URI);
            SetCheck("Filmix");
        } else {
            on_play_checked();
        }
    }

    // Поиск ТОРРЕНТОВ
    public void on_torrent_finder_click(View view) {
        // Passes the title, TYPE and post id to the torrent search screen.
        Intent tf = new Intent(this, Search.class);
        tf.putExtra("q", R_FilmName);
        tf.putExtra("type", TYPE);
        tf.putExtra("fid", ID);
        startActivity(tf);
    }

    public void on_person_click(View view){
        // Nothing happens when the page listed no actors with an id.
        if (PERSONS != null && PERSONS.size()>0) {
            new MaterialDialog.Builder(this)
                    .title(R.string.actors)
                    .items(PERSONS)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            // The selected position maps straight into PERSONS_ID because both
                            // lists were filled together.
                            // Получаем информацию об актере
                            GetPersonInfo(PERSONS_ID.get(which));
                        }
                    }).cancelable(true).show();
        }
    }

    /**
     * POSTs the actor id and builds a dialog from the message object: name, original name, birth
     * date, age with zodiac sign, career, birth place and a round photo. The negative button opens
     * a list of the person's films. Picking one opens its profile and finishes this one, using the
     * matching index in the address list.
     */
    private void GetPersonInfo(String person_id){
        Ion.with(this)
                .load("POST", Domain.Get(this)+"/api/person/short_info")
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(this)).getHost())
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("id", person_id)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        try{
                            if (e==null){
                                JSONObject _person_ = new JSONObject(result.getResult());
                                final JSONObject _person_final = _person_.getJSONObject("message");
                                // The view is inflated with a null parent because the dialog takes
                                // it as its custom content.
                                View template = getLayoutInflater().inflate(R.layout.person_info, null);
                                TextView person_name = template.findViewById(R.id.person_name);
                                TextView person_orig_name = template.findViewById(R.id.person_orig_name);
                                TextView person_bday = template.findViewById(R.id.person_bday);
                                TextView person_career = template.findViewById(R.id.person_career);
                                TextView person_birth_place = template.findViewById(R.id.person_location);
                                TextView person_age = template.findViewById(R.id.person_age);
                                ImageView person_image = template.findViewById(R.id.person_image);
                                JSONArray person_movies = _person_final.getJSONArray("movies");
                                final ArrayList<String> movies = new ArrayList<>();
                                final ArrayList<String> movies_uri = new ArrayList<>();
                                // movies and movies_uri are filled together, so a position in the
                                // film list maps to the matching address.
                                for (int z=0;z<person_movies.length();z++){
                                    JSONObject _movie_info = person_movies.getJSONObject(z);
                                    movies.add(_movie_info.getString("title"));
                                    movies_uri.add(_movie_info.getString("url"));
                                }
                                person_age.setText(String.format("%s, %s", _person_final.getString("age_text"), _person_final.getString("zodiak")));
                                person_bday.setText(String.format("%s", _person_final.getString("birth")));
                                person_career.setText(_person_final.getString("career"));
                                person_birth_place.setText(_person_final.getString("birth_place"));
                                person_name.setText(_person_final.getString("name"));
                                person_orig_name.setText(_person_final.getString("original_name"));
                                if (Settings.DISABLE_IMAGES.get(ProfileFilmix.this)) {
                                    person_image.setVisibility(View.GONE);
                                } else {
                                    Picasso.with(ProfileFilmix.this).load(_person_final.getString("poster")).transform(new CircleTransform()).error(R.drawable.noavatar).into(person_image);
                                }
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .customView(template, true)
                                        .negativeText(R.string.with_acot)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    new MaterialDialog.Builder(ProfileFilmix.this)
                                                            .title(_person_final.getString("name"))
                                                            .items(movies)
                                                            .itemsCallback(new MaterialDialog.ListCallback() {
                                                                @Override
                                                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                                    Intent i = new Intent(ProfileFilmix.this, ProfileFilmix.class);
                                                                    i.putExtra("u", movies_uri.get(which));
                                                                    startActivity(i);
                                                                    ProfileFilmix.this.finish();
                                                                }
                                                            }).show();
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        })
                                        .show();
                            }
                        } catch (Exception ex){
                            Log.e("err", ex.getMessage()+"/");
                        }
                    }
                });
    }

    public void on_episodes_info_click(View view){
        // Requests the episode schedule and shows only the season under the first key that names()
        // returns. An episode with a non-empty "sd" gets a bold line with the remaining time,
        // otherwise a plain line. The "n" and "d" fields follow, then a blank line. Any parse
        // error only prints a stack trace.
        Ion.with(this)
                .load("POST", Domain.Get(this)+"/api/episodes/get")
                .noCache()
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Connection", "keep-alive")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Host", Uri.parse(Domain.Get(this)).getHost())
                .addHeader("Origin", Domain.Get(this))
                .addHeader("Referer", URI)
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("post_id", ID)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if (e == null){
                            String JSON = result.getResult();
                            String html = "";
                            try {
                                JSONObject data = new JSONObject(JSON);
                                JSONObject message = data.getJSONObject("message");
                                JSONObject episodes = message.getJSONObject("episodes");
                                Object season = episodes.names().get(0);
                                JSONArray season_episodes = episodes.getJSONArray(season.toString());
                                for (int _i=0;_i<season_episodes.length();_i++){
                                    if (season_episodes.getJSONObject(_i).getString("sd").length()>0){
                                        html = html + "<b>" + season_episodes.getJSONObject(_i).getString("e") + " серия, осталось " + season_episodes.getJSONObject(_i).getString("sd") + "</b>";
                                    } else {
                                        html+=season_episodes.getJSONObject(_i).getString("e") + " серия";
                                    }
                                    html+= "<br/>" + season_episodes.getJSONObject(_i).getString("n");
                                    html+= "<br/>" + season_episodes.getJSONObject(_i).getString("d") + "<br/> <br/>";
                                }
                                new MaterialDialog.Builder(ProfileFilmix.this)
                                        .content(Html.fromHtml(html))
                                        .title(season+" сезон")
                                        .positiveText(R.string.ok_button)
                                        .show();
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        } else {
                            Log.e("e", e.getMessage()+"/");
                        }
                    }
                });
    }

    public void on_filmix_rating_up(View view){
        // Votes +1 with a GET to the rating script. The reply carries the new counts under
        // "error". They update the percentages, the vote counts and the negative bar with the same
        // 160 dp arithmetic as Parse. Any failure, including a network error that leaves the
        // result null, is swallowed and the display stays unchanged.
        Ion.with(this)
                .load(Domain.Get(this)+"/engine/ajax/rating.php?go_rate=1&news_id="+ID+"&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        try{
                            JSONObject _error = new JSONObject(result.getResult());
                            JSONObject _error_object = _error.getJSONObject("error");
                            String p_votes = _error_object.getString("p_votes");
                            String n_votes = _error_object.getString("n_votes");
                            String p_rate = _error_object.getString("p_rate");
                            String n_rate = _error_object.getString("n_rate");
                            TextView _filmix_negative_percentage = findViewById(R.id.filmix_negative_percentage);
                            _filmix_negative_percentage.setText(String.format("%s%%", n_rate.trim()));
                            int val = Integer.parseInt(n_rate);
                            View view = findViewById(R.id.filmix_negative_slider);
                            int bar_width_dp = 160;
                            float density = getResources().getDisplayMetrics().density;
                            val = ((val * bar_width_dp)/100);
                            int finalVal = (int)(val * density + 0.5f);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalVal, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            view.setLayoutParams(params);
                            // Установка положительного рейтинга
                            TextView _filmix_prositive_percentage = findViewById(R.id.filmix_prositive_percentage);
                            _filmix_prositive_percentage.setText(String.format("%s%%", p_rate.trim()));
                            TextView _filmix_negative = findViewById(R.id.filmix_negative);
                            _filmix_negative.setText(n_votes);
                            TextView _filmix_prositive = findViewById(R.id.filmix_prositive);
                            _filmix_prositive.setText(p_votes);
                        } catch (Exception ex){}
                    }
                });
    }

    public void on_filmix_rating_down(View view){
        // Same as on_filmix_rating_up except that it sends go_rate=-1.
        Ion.with(this)
                .load(Domain.Get(this)+"/engine/ajax/rating.php?go_rate=-1&news_id="+ID+"&skin=Filmix&module=showfull")
                .userAgent(AnyHelper.RNDUserAgent(this))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        try{
                            JSONObject _error = new JSONObject(result.getResult());
                            JSONObject _error_object = _error.getJSONObject("error");
                            String p_votes = _error_object.getString("p_votes");
                            String n_votes = _error_object.getString("n_votes");
                            String p_rate = _error_object.getString("p_rate");
                            String n_rate = _error_object.getString("n_rate");
                            TextView _filmix_negative_percentage = findViewById(R.id.filmix_negative_percentage);
                            _filmix_negative_percentage.setText(String.format("%s%%", n_rate.trim()));
                            int val = Integer.parseInt(n_rate);
                            View view = findViewById(R.id.filmix_negative_slider);
                            int bar_width_dp = 160;
                            float density = getResources().getDisplayMetrics().density;
                            val = ((val * bar_width_dp)/100);
                            int finalVal = (int)(val * density + 0.5f);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(finalVal, getResources().getDimensionPixelSize(R.dimen.filmix_profile_negative_slider_heaight));
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            view.setLayoutParams(params);
                            // Установка положительного рейтинга
                            TextView _filmix_prositive_percentage = findViewById(R.id.filmix_prositive_percentage);
                            _filmix_prositive_percentage.setText(String.format("%s%%", p_rate.trim()));
                            TextView _filmix_negative = findViewById(R.id.filmix_negative);
                            _filmix_negative.setText(n_votes);
                            TextView _filmix_prositive = findViewById(R.id.filmix_prositive);
                            _filmix_prositive.setText(p_votes);
                        } catch (Exception ex){}
                    }
                });
    }

    // Получение кинопоиск ID
    private void GetKPID(){
        // Формируем запрос
        // visearch.info/get-film?title=ТИТЛ
        Request request = new Request.Builder()
                .url("http://visearch.info/get-film?title="+Uri.encode(R_FilmName))
                .build();
        // Asks the lookup service about R_FilmName. A match sets KPID and MOONWALK_URI and offers
        // eight sources. A no-match answer offers the four sources that need no id. Failures, a
        // bad status and unparsable JSON add the same four, but only while the list is still
        // empty. Every change to SERVICES runs on the UI thread, where the chooser reads it.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("err", e.getMessage()+"/");
                ProfileFilmix.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SERVICES.size() == 0){
                            SERVICES.add("Filmix");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Onlainfilm");
                            SERVICES.add("Zona");
                        }
                    }
                });
            }
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
            if(response.isSuccessful()){
            String read = "";
            // A body read error leaves read empty. JSON parsing then fails and the fallback labels
            // are added.
            try { read = response.body().string(); } catch (IOException ignored) {}
            final String res = read;
            ProfileFilmix.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                try {
                    try {
                        JSONObject jo = new JSONObject(res);
                        boolean searched = jo.getBoolean("founded");
                        if (searched){
                            JSONObject result = jo.getJSONObject("result");
                                // If either key is missing, getString throws and the catch adds
                                // the fallback labels. KPID may already be set at that point, but
                                // the eight-source list is added only when both values were read.
                                KPID = result.getString("kinopoisk_id");
                                MOONWALK_URI = result.getString("iframe_url");
                            SERVICES.add("AVideo");
                            SERVICES.add("Filmix");
                            SERVICES.add("HDGo");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Kodik");
                            SERVICES.add("Moonwalk");
                            SERVICES.add("Onlainfilm");
                            SERVICES.add("Zona");
                        } else {
                            SERVICES.add("Filmix");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Onlainfilm");
                            SERVICES.add("Zona");
                        }
                    } catch (Exception ex){
                        if (SERVICES.size() == 0){
                            SERVICES.add("Filmix");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Onlainfilm");
                            SERVICES.add("Zona");
                        }
                    }
                } catch (Exception ex){
                    if (SERVICES.size() == 0){
                        SERVICES.add("Filmix");
                        SERVICES.add("Kinokiwi");
                        SERVICES.add("Onlainfilm");
                        SERVICES.add("Zona");
                    }
                }
                }
            });
            } else {
                ProfileFilmix.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SERVICES.size() == 0){
                            SERVICES.add("Filmix");
                            SERVICES.add("Kinokiwi");
                            SERVICES.add("Onlainfilm");
                            SERVICES.add("Zona");
                        }
                    }
                });
            }
            }
        });
    }

    public void on_play_clicked(View view){
        // Stores play action 0. It then either runs the combined search and marks the title as
        // seen, or hands over to on_play_checked.
        String _filmName = FILM_TITLE;
        if (O_FilmName == null) { O_FilmName = ""; }
        if (O_FilmName.length() > 0) { _filmName = O_FilmName; }
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        if (Settings.BETA_SEARCH.get(this)){
            VideoSources.Search(this, _filmName, FilmYear, R_FilmName, TYPE, URI);
            SetCheck("Filmix");
        } else {
            on_play_checked();
        }
    }

    /**
     * Dispatches on the default-source setting. Each branch records history with that source's
     * label through SetCheck, then starts the matching activity with the title, year, type or
     * lookup id it needs. The ask-every-time value shows SERVICES in a dialog and dispatches the
     * chosen label the same way.
     */
    public void on_play_checked(){
        // Выбор следующих действий при нажатии на кнопку "смотреть"
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(this)){
            // The dialog lists whatever GetKPID has added so far; before the lookup answers, the
            // list is empty.
            case "Всегда спрашивать":
                // Если в настройках выбрано "всегда спрашивать", показываем диалоговое окно
                MaterialDialog md = new MaterialDialog.Builder(this)
                        .items(SERVICES)
                        .title(R.string.change_source)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, final CharSequence text) {
                                // Диалоговое окно со сменой источника
                                // Определяем источник и действуем в зависимости от значения
                                switch (text.toString()){
                                    case "Filmix":
                                        // Добавление в историю
                                        SetCheck("Filmix");
                                        // Открываем Filmix, больше делать ничего не нужно
                                        Intent filmix = new Intent(ProfileFilmix.this, Filmix.class);
                                        filmix.putExtra("u", URI);
                                        filmix.putExtra("t", R_FilmName);
                                        startActivity(filmix);
                                        break;
                                    case "Moonwalk":
                                        // This branch needs an address from the lookup and the
                                        // installed plugin. Without the plugin the user is offered
                                        // the store: the market scheme is tried first, and the web
                                        // page opens if no app handles it.
                                        if (MOONWALK_URI.length()>0){
                                            if (Launchers.checkMW(ProfileFilmix.this)){
                                                // Добавление в историю
                                                SetCheck("Moonwalk");
                                                // Запуск плеера Moonwalk
                                                Launchers.Moonwalk(ProfileFilmix.this, MOONWALK_URI,R_FilmName);
                                            } else {
                                                new MaterialDialog.Builder(ProfileFilmix.this)
                                                        .title(R.string.profile_plugin_not_exist)
                                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                                        .positiveText(R.string.profile_yes_btn)
                                                        .negativeText(R.string.profile_no_btn)
                                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                if (which == DialogAction.POSITIVE){
                                                                    // Установка плагина
                                                                    try{
                                                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                                                Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                                                    } catch (ActivityNotFoundException anfe) {
                                                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                                                Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                                                    }
                                                                }
                                                            }
                                                        })
                                                        .show();
                                            }
                                        } else {
                                            // Тоста о том что в мунволке не удалось найти фильм
                                            Toast.makeText(ProfileFilmix.this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                                        }
                                        break;
                                    case "Zona": // Код зоны
                                        // Zona receives the title, the year and a boolean series
                                        // flag derived from TYPE.
                                        boolean isSerial = TYPE.equals("S");
                                        SetCheck("Zona");
                                        Intent zona = new Intent(ProfileFilmix.this, Zona.class);
                                        zona.putExtra("u", R_FilmName);
                                        zona.putExtra("y", FilmYear);
                                        zona.putExtra("s", isSerial);
                                        startActivity(zona);
                                        break;
                                    case "HDGo":
                                        SetCheck("HDGo");
                                        Intent hdgo = new Intent(ProfileFilmix.this, HDGO.class);
                                        hdgo.putExtra("t", R_FilmName);
                                        hdgo.putExtra("kpid", KPID);
                                        startActivity(hdgo);
                                        break;
                                    case "Kodik":
                                        SetCheck("Kodik");
                                        Intent kodik = new Intent(ProfileFilmix.this, Kodik.class);
                                        kodik.putExtra("t", R_FilmName);
                                        kodik.putExtra("kp", KPID);
                                        startActivity(kodik);
                                        break;
                                    case "VideoFrame":
                                        SetCheck("VideoFrame");
                                        Intent vf = new Intent(ProfileFilmix.this, VideoFrame.class);
                                        vf.putExtra("t", R_FilmName);
                                        vf.putExtra("kp", KPID);
                                        startActivity(vf);
                                        break;
                                    case "Kinokiwi":
                                        SetCheck("Kinokiwi");
                                        Intent kinokiwi = new Intent(ProfileFilmix.this, Kinokiwi.class);
                                        // Kinokiwi is the only source given both R_FilmName and
                                        // O_FilmName, together with the year.
                                        kinokiwi.putExtra("ru", R_FilmName);
                                        kinokiwi.putExtra("y", FilmYear);
                                        kinokiwi.putExtra("en", O_FilmName);
                                        startActivity(kinokiwi);
                                        break;
                                    case "Onlainfilm":
                                        SetCheck("Onlainfilm");
                                        Intent onlainfilm = new Intent(ProfileFilmix.this, Onlainfilm.class);
                                        onlainfilm.putExtra("ru", R_FilmName);
                                        startActivity(onlainfilm);
                                        break;
                                    case "AVideo":
                                        SetCheck("AVideo");
                                        Intent avideo = new Intent(ProfileFilmix.this, AVideo.class);
                                        avideo.putExtra("t", R_FilmName);
                                        avideo.putExtra("kp", KPID);
                                        startActivity(avideo);
                                        break;
                                }
                            }
                        })
                        .show();
                break;
            case "Moonwalk":
                // Here MOONWALK_URI is checked for null, since it stays null whenever the lookup
                // did not report a match.
                if (MOONWALK_URI != null && MOONWALK_URI.length()>0){
                    if (Launchers.checkMW(this)){
                        // Добавление в историю
                        SetCheck("Moonwalk");
                        // Запуск плеера Moonwalk
                        Launchers.Moonwalk(this, MOONWALK_URI,R_FilmName);
                    } else {
                        new MaterialDialog.Builder(this)
                                .title(R.string.profile_plugin_not_exist)
                                .content(R.string.profile_mw_plguin_not_exist_message)
                                .positiveText(R.string.profile_yes_btn)
                                .negativeText(R.string.profile_no_btn)
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        if (which == DialogAction.POSITIVE){
                                            // Установка плагина
                                            try{
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=ru.veldetra.lib.mw")));
                                            } catch (ActivityNotFoundException anfe) {
                                                startActivity(new Intent(Intent.ACTION_VIEW,
                                                        Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));
                                            }
                                        }
                                    }
                                })
                                .show();
                    }
                } else {
                    // Тоста о том что в мунволке не удалось найти фильм
                    Toast.makeText(this, R.string.mw_profile_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case "Zona": // Код зоны
                // Добавление в историю
                SetCheck("Zona");
                // History is written before the series flag is computed and the Zona screen is
                // started.
                boolean isSerial = TYPE.equals("S");
                Intent zona = new Intent(this, Zona.class);
                zona.putExtra("u", R_FilmName);
                zona.putExtra("y", FilmYear);
                zona.putExtra("s", isSerial);
                startActivity(zona);
                break;
            case "HDGo":
                SetCheck("HDGo");
                Intent hdgo = new Intent(this, HDGO.class);
                hdgo.putExtra("t", R_FilmName);
                hdgo.putExtra("kpid", KPID);
                startActivity(hdgo);
                break;
            case "Kodik":
                SetCheck("Kodik");
                Intent kodik = new Intent(this, Kodik.class);
                kodik.putExtra("t", R_FilmName);
                kodik.putExtra("kp", KPID);
                startActivity(kodik);
                break;
            case "VideoFrame":
                SetCheck("VideoFrame");
                Intent vf = new Intent(this, VideoFrame.class);
                vf.putExtra("t", R_FilmName);
                vf.putExtra("kp", KPID);
                startActivity(vf);
                break;
            case "Kinokiwi":
                SetCheck("Kinokiwi");
                Intent kinokiwi = new Intent(this, Kinokiwi.class);
                kinokiwi.putExtra("ru", R_FilmName);
                kinokiwi.putExtra("y", FilmYear);
                kinokiwi.putExtra("en", O_FilmName);
                startActivity(kinokiwi);
                break;
            case "Onlainfilm":
                SetCheck("Onlainfilm");
                Intent onlainfilm = new Intent(this, Onlainfilm.class);
                onlainfilm.putExtra("ru", R_FilmName);
                startActivity(onlainfilm);
                break;
            case "AVideo":
                SetCheck("AVideo");
                Intent avideo = new Intent(this, AVideo.class);
                avideo.putExtra("t", R_FilmName);
                avideo.putExtra("kp", KPID);
                startActivity(avideo);
                break;
            // The setting uses a different label from the chooser's "Filmix" entry, but both open
            // the same activity with the page address and the title.
            case "Filmix (рекомендуем)":
                // Добавление в историю
                SetCheck("Filmix");
                // Открываем Filmix, больше делать ничего не нужно
                Intent filmix = new Intent(this, Filmix.class);
                filmix.putExtra("u", URI);
                filmix.putExtra("t", R_FilmName);
                startActivity(filmix);
                break;
        }
    }

    public void on_trailer_click(View view){
        // Stores play action 0 before showing the trailer. KPID and TRAILER may still be null if
        // the lookup has not answered or the page had no trailer marker.
        Settings.DEFAULT_PLAY_ACTION.set(this, 0);
        Trailer.Show(this, FILM_TITLE, KPID, TRAILER);
    }
}
