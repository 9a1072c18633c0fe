/*
 * Configures SourceScreen for Onlainfilm. Its base address is read from the settings on every
 * lookup instead of being fixed. The title from the ru extra is encoded into the q parameter, and
 * marks use of_.
 */
package com.pellato.filmix.Services;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/** Video from Onlainfilm (domain in the settings), looked up by title. Extra: "ru" the title. */
public class Onlainfilm extends SourceScreen {
    @Override
    protected int Layout() { return R.layout.source_onlainfilm; }

    @Override
    protected int Title() { return R.string.source_onlainfilm; }

    @Override
    protected String Name() { return getIntent().getStringExtra("ru"); }

    @Override
    protected String Uri() { return Settings.DEFAULT_ONLAINFILM_DOMAIN.get(this) + "/api/search?q=" + Q(Name()); }

    @Override
    protected String Prefix() { return "of_"; }
}
