/*
 * Builds the JSON strings stored per row of the torrent search. Get holds what the Torrents
 * adapter shows, and Magnet holds the links a tap opens. The two are separate objects with
 * different keys.
 */
package ru.veldetra.lib.torrents.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON strings the search screen stores per row: Get for what the list shows, Magnet for
 * what a tap opens.
 */
public class Json {

    public static String Get(String name, String a, String b, String c, String server) {
        JSONObject j = new JSONObject();
        try {
            // put with a null value removes the key instead of storing it, so a null argument
            // leaves that key out, and the adapter's getString for it then throws. A String put
            // only throws for a null key, so with these fixed keys the catch is not reached.
            j.put("name", name);
            j.put("a", a);
            j.put("b", b);
            j.put("c", c);
            j.put("server", server);
        } catch (JSONException ignored) {
        }
        return j.toString();
    }

    public static String Magnet(String torrent, String magnet) {
        JSONObject j = new JSONObject();
        try {
            j.put("torrent", torrent);
            j.put("magnet", magnet);
        } catch (JSONException ignored) {
        }
        return j.toString();
    }
}
