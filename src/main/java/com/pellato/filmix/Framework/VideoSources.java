/*
 * Lets the user pick one of five video sources in a dialog and starts that source's screen with
 * the extras it reads. The order of SOURCES is tied to the case indexes in Search, so adding or
 * reordering a name means changing both. Each started screen runs its own lookup; this class only
 * maps the film's details onto extra keys.
 */
package com.pellato.filmix.Framework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Onlainfilm;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.MyHit;
import ru.talrolor.kino.hd.Services.Zona;

/**
 * Beta search: the sources that find a video from the title alone, each started with the extras
 * its screen reads.
 */
public class VideoSources {

    /**
     * The dialog lists these names in this order, and the which index in onSelection is a position
     * in this array.
     */
    public static final String[] SOURCES = {"Filmix", "Zona", "Kinokiwi", "Onlainfilm", "MyHit"};

    /**
     * name is the original title (or the title when there is none), ruName the Russian title,
     * type "S" for a serial, uri the Filmix page.
     */
    public static void Search(final Activity activity, final String name, final String year, final String ruName, final String type, final String uri){
        new MaterialDialog.Builder(activity)
                .title(R.string.change_source)
                .items(SOURCES)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Intent intent;
                        // Each case sets only the keys its screen reads. Filmix gets the page uri,
                        // from which it takes the id. Zona gets a boolean s that is true only for
                        // type S. Kinokiwi gets both titles and the year. Onlainfilm and MyHit get
                        // only the Russian title.
                        switch (which){
                            case 0:
                                intent = new Intent(activity, Filmix.class);
                                intent.putExtra("u", uri);
                                intent.putExtra("t", ruName);
                                break;
                            case 1:
                                intent = new Intent(activity, Zona.class);
                                intent.putExtra("u", ruName);
                                intent.putExtra("y", year);
                                // Calling equals on the literal means a null type gives false
                                // instead of throwing.
                                intent.putExtra("s", "S".equals(type));
                                break;
                            case 2:
                                intent = new Intent(activity, Kinokiwi.class);
                                intent.putExtra("ru", ruName);
                                intent.putExtra("y", year);
                                intent.putExtra("en", name);
                                break;
                            case 3:
                                intent = new Intent(activity, Onlainfilm.class);
                                intent.putExtra("ru", ruName);
                                break;
                            // Index 4, and any index past it, starts MyHit.
                            default:
                                intent = new Intent(activity, MyHit.class);
                                intent.putExtra("q", ruName);
                                break;
                        }
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
