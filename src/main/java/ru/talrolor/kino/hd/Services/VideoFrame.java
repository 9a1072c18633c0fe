/*
 * Fills in the source-specific values of a SourceScreen for VideoFrame. The film name comes from
 * the "t" extra, the lookup url is built from the fixed domain and the "kp" extra, and stored keys
 * use the "vf_" prefix.
 */
package ru.talrolor.kino.hd.Services;

import com.pellato.filmix.Services.SourceScreen;

import ru.talrolor.kino.hd.R;

/** Video from VideoFrame, looked up by kinopoisk id. Extras: "t" the title, "kp". */
public class VideoFrame extends SourceScreen {
    final static String DOMAIN = "http://videoframe.example";

    @Override
    protected int Layout() { return R.layout.source_vf; }

    @Override
    protected int Title() { return R.string.source_vf; }

    @Override
    protected String Name() { return getIntent().getStringExtra("t"); }

    /**
     * The kp extra passes through Q before it is appended to the fixed domain and the "/api/kp/"
     * path.
     */
    @Override
    protected String Uri() { return DOMAIN + "/api/kp/" + Q(getIntent().getStringExtra("kp")); }

    @Override
    protected String Prefix() { return "vf_"; }
}
