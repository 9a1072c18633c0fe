/*
 * Downloads a film page's comment markup with the stored cookies and a random user agent. Each
 * entry is cut out by fixed string markers, and its author and text are listed. The protected
 * LAYOUT, LIST, TITLE and ITEM fields drive both the screen and the parsing. A subclass sets them
 * in its constructor to reuse the same flow for another kind of entry. A failed request only shows
 * a toast and leaves the list without an adapter.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The comments of a film page ("u": the page's comments link, "t": the film title): author and
 * text of each, read from the site's markup.
 */
public class CommentsFilmix extends AppCompatActivity {
    /**
     * These start from field initialisers; a subclass constructor runs afterwards and can replace
     * them before onCreate reads them.
     */
    protected int LAYOUT = R.layout.activity_comments_filmix;
    protected int LIST = R.id.filmix_comments_list;
    protected int TITLE = R.string.comments_title;
    /**
     * The start marker of one entry, matched literally, so the page's attribute spelling and
     * quoting must match exactly.
     */
    protected String ITEM = "<div class=\"comment-item\"";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(LAYOUT);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // TITLE is a format string that takes the film title as its argument.
        setTitle(getString(TITLE, getIntent().getStringExtra("t")));
        Ion.with(this)
                .load(getIntent().getStringExtra("u"))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(this))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String page) {
                        // With an error there is no page to parse, so Show is skipped.
                        if (e != null) {
                            Toast.makeText(CommentsFilmix.this, R.string.comments_load_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Show(page);
                    }
                });
    }

    /**
     * Walks the page from one ITEM marker to the next. For each, the author is the text after the
     * name span up to the next '<'. The body is everything up to the first "</div>" after the text
     * div, with "<br />" turned into newlines. Both are decoded by Text.Beautifier.HTML and
     * trimmed.
     */
    private void Show(String page) {
        ArrayList<Map<String, String>> items = new ArrayList<>();
        // Each entry: <div class="...-item"> <span class="name">author</span> <div class="text">text</div>
        int left = page.indexOf(ITEM);
        while (left >= 0) {
            String rest = page.substring(left + ITEM.length());
            // 19 and 18 are the lengths of the two opening tags, so each cut starts right after
            // its tag.
            String name = rest.substring(rest.indexOf("<span class=\"name\">") + 19);
            name = name.substring(0, name.indexOf("<"));
            String text = rest.substring(rest.indexOf("<div class=\"text\">") + 18);
            text = text.substring(0, text.indexOf("</div>")).replace("<br />", "\n");
            Map<String, String> item = new HashMap<>();
            item.put("author", Text.Beautifier.HTML(name).trim());
            item.put("text", Text.Beautifier.HTML(text).trim());
            items.add(item);
            // The next search starts past the current marker, so each entry is read once; the loop
            // ends when indexOf returns -1.
            left = page.indexOf(ITEM, left + ITEM.length());
        }
        ((ListView) findViewById(LIST)).setAdapter(new SimpleAdapter(this, items, R.layout.filmix_comment_item,
                new String[]{"author", "text"}, new int[]{R.id.filmix_comment_author, R.id.filmix_comment_text}));
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.checkCache(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
