/*
 * Configures SourceScreen for Kinokiwi. The lookup sends the Russian title, the original title and
 * the year as query parameters, each encoded by Q, so a missing extra becomes an empty value. The
 * Russian title also serves as the subtitle, and marks use kiwi_.
 */
package com.pellato.filmix.Services;

import ru.talrolor.kino.hd.R;

/** Video from Kinokiwi, looked up by title and year. Extras: "ru" the title, "y" the year, "en" the original title. */
public class Kinokiwi extends SourceScreen {
    final static String DOMAIN = "http://kinokiwi.example";

    @Override
    protected int Layout() { return R.layout.source_kinokiwi; }

    @Override
    protected int Title() { return R.string.source_kinokiwi; }

    @Override
    protected String Name() { return getIntent().getStringExtra("ru"); }

    @Override
    protected String Uri() {
        return DOMAIN + "/api/search?ru=" + Q(Name()) + "&en=" + Q(getIntent().getStringExtra("en"))
                + "&y=" + Q(getIntent().getStringExtra("y"));
    }

    @Override
    protected String Prefix() { return "kiwi_"; }
}
