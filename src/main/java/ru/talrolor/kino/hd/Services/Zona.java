/*
 * Fills in the source-specific values of a SourceScreen for Zona. The film name comes from the "u"
 * extra. The search url is built from the domain stored in the settings plus the title, year and
 * serial flag.
 */
package ru.talrolor.kino.hd.Services;

import com.pellato.filmix.Services.SourceScreen;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/** Video from Zona (domain in the settings). Extras: "u" the title, "y" the year, "s" true for a serial. */
public class Zona extends SourceScreen {
    @Override
    protected int Layout() { return R.layout.source_zona; }

    @Override
    protected int Title() { return R.string.source_zona; }

    @Override
    protected String Name() { return getIntent().getStringExtra("u"); }

    @Override
    protected String Uri() {
        // The domain is read from the settings on each call, so a changed domain applies without a
        // restart. The serial flag is sent as 1 or 0, and is 0 when the "s" extra is missing. For
        // example, a serial with title T and year Y gives domain + "/api/search?q=" + Q(T) + "&y="
        // + Q(Y) + "&s=1".
        return Settings.DEFAULT_ZONA_DOMAIN.get(this) + "/api/search?q=" + Q(Name()) + "&y=" + Q(getIntent().getStringExtra("y"))
                + "&s=" + (getIntent().getBooleanExtra("s", false) ? 1 : 0);
    }

    @Override
    protected String Prefix() { return "zona_"; }
}
