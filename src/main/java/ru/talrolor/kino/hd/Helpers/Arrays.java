/*
 * Plain field holders that Gson fills from two JSON answers. Field names must match the JSON keys
 * exactly. A key missing from the answer leaves its field null, or false for founded.
 */
package ru.talrolor.kino.hd.Helpers;

/**
 * Gson shapes of the Moonwalk answers: the manifest JSON of the player and visearch.info's
 * get-film search.
 */
public class Arrays {

    public static class Moonwalk {
        public static class Manifest {
            public Mans mans;
        }

        public static class Mans {
            public String manifest_m3u8;
        }
    }

    public static class MoonwalkSearch {
        public static class Founded {
            public boolean founded;
            public Result result;
        }

        public static class Result {
            public String kinopoisk_id;
            public String iframe_url;
        }
    }
}
