/*
 * Configures SourceScreen for HDGO. The lookup asks the site's video API for the kpid extra, and Q
 * encodes it so a missing extra becomes an empty parameter. Watched marks use the hdgo_ prefix.
 */
package com.pellato.filmix.Services;

import ru.talrolor.kino.hd.R;

/** Video from HDGO, looked up by kinopoisk id. Extras: "t" the title, "kpid". */
public class HDGO extends SourceScreen {
    final static String DOMAIN = "http://hdgo.example";

    @Override
    protected int Layout() { return R.layout.source_hdgo; }

    @Override
    protected int Title() { return R.string.source_hdgo; }

    @Override
    protected String Name() { return getIntent().getStringExtra("t"); }

    @Override
    protected String Uri() { return DOMAIN + "/api/video.json?kp=" + Q(getIntent().getStringExtra("kpid")); }

    @Override
    protected String Prefix() { return "hdgo_"; }
}
