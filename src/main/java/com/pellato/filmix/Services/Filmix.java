/*
 * Configures SourceScreen for the Filmix site. The lookup goes to the domain's player API with the
 * id taken from the film's page uri. Watched marks use the fx_ prefix, and Link decodes each file
 * url with Decoder before it is offered.
 */
package com.pellato.filmix.Services;

import android.net.Uri;

import com.pellato.filmix.Helpers.Decoder;
import com.pellato.filmix.Helpers.Domain;

import ru.talrolor.kino.hd.R;

/**
 * The film's own player links on the Filmix site. Extras: "u" the film's page
 * (.../<category>/<id>-<slug>.html), "t" the title. The site hides each link as it hides the
 * trailer's, so every link goes through Decoder.
 */
public class Filmix extends SourceScreen {
    @Override
    protected int Layout() { return R.layout.source_filmix; }

    @Override
    protected int Title() { return R.string.source_filmix; }

    @Override
    protected String Name() { return getIntent().getStringExtra("t"); }

    @Override
    protected String Uri() {
        // For example, a last segment of 123-some-film.html gives the id 123. When
        // getLastPathSegment returns null, the id is empty.
        String page = Uri.parse(String.valueOf(getIntent().getStringExtra("u"))).getLastPathSegment();
        String id = page == null ? "" : page.split("-")[0];
        return Domain.Get(this) + "/api/player/" + Q(id);
    }

    @Override
    protected String Prefix() { return "fx_"; }

    @Override
    protected String Link(String url) throws Exception {
        return Decoder.Decode(url);
    }
}
