package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;

/** Stub of the Kodik, apivideo.ru and my-hit.org video sites and their HLS playlists, rendered from stubs/data. */
class PlaySources {
    static final String KODIK = "kodik.example";
    static final int[][] HEIGHTS = {{640, 360}, {854, 480}, {1280, 720}, {1920, 1080}};

    static void register() {
        StubServer.route(PlaySources::hls, KODIK, "apivideo.ru", "my-hit.org");
        StubServer.route(PlaySources::kodik, KODIK);
        StubServer.route(PlaySources::apivideo, "apivideo.ru");
        StubServer.route(PlaySources::myhit, "my-hit.org");
    }

    // ---- shared data helpers ----

    static JsonObject byKp(String kp) {
        for (JsonObject f : StubServer.Data.films()) if (f.get("kp_id").getAsString().equals(kp)) return f;
        return null;
    }

    static JsonObject byId(String id) {
        try {
            return StubServer.Data.film(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static boolean serial(JsonObject f) {
        return f.get("serial").getAsBoolean() && f.has("seasons");
    }

    /** Episode count of a season, 0 when the film has no such season. */
    static int episodes(JsonObject f, int season) {
        if (!serial(f)) return 0;
        for (JsonElement e : f.getAsJsonArray("seasons")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("season").getAsInt() == season) return s.get("episodes").getAsInt();
        }
        return 0;
    }

    /** Video key: film id, or film id * 10000 + season * 100 + episode for an episode. */
    static long key(JsonObject f, int season, int episode) {
        long id = f.get("id").getAsLong();
        return season == 0 ? id : id * 10000 + season * 100 + episode;
    }

    static JsonObject filmOfKey(long key) {
        return StubServer.Data.film(key >= 10000 ? key / 10000 : key);
    }

    static String hash(long key) {
        return Long.toHexString((key * 2654435761L) & 0xffffffffL);
    }

    static String scheme(StubServer.Request r) {
        return r.exchange instanceof HttpsExchange ? "https" : "http";
    }

    /** HLS master playlist of a video: /hls/<key>/master.m3u8, 1080p only for UHD films. */
    static boolean hls(StubServer.Request r) throws IOException {
        String[] p = r.path.split("/");
        if (p.length != 4 || !p[1].equals("hls") || !p[3].equals("master.m3u8")) return false;
        JsonObject f;
        try {
            f = filmOfKey(Long.parseLong(p[2]));
        } catch (NumberFormatException e) {
            f = null;
        }
        if (f == null) {
            r.notFound();
            return true;
        }
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        // A CAMRip also offers its source size first, a width the app has no quality name for.
        if (f.get("quality").getAsString().equals("CAMRip"))
            m.append("#EXT-X-STREAM-INF:RESOLUTION=720x304,BANDWIDTH=760000\n").append(scheme(r)).append("://").append(r.host)
                    .append("/hls/").append(p[2]).append("/304.m3u8\n");
        for (int[] h : HEIGHTS) {
            if (h[1] == 1080 && !f.get("uhd").getAsBoolean()) continue;
            m.append("#EXT-X-STREAM-INF:RESOLUTION=").append(h[0]).append('x').append(h[1])
                    .append(",BANDWIDTH=").append(h[1] * 2500).append('\n')
                    .append(scheme(r)).append("://").append(r.host).append("/hls/").append(p[2]).append('/').append(h[1]).append(".m3u8\n");
        }
        r.send(200, "application/vnd.apple.mpegurl", m.toString());
        return true;
    }

    // ---- Kodik ----

    static boolean kodik(StubServer.Request r) throws IOException {
        String[] p = r.path.split("/");
        if (r.path.equals("/api.js")) {
            JsonObject f = byKp(r.param("kp_id", ""));
            if (f == null) {
                r.send(200, "application/javascript", "// no player\n");
                return true;
            }
            long k = key(f, 0, 0);
            String src = "//" + KODIK + (serial(f) ? "/serial/" : "/video/") + k + "/" + hash(k) + "/720p";
            r.send(200, "application/javascript", "var player_iframe = document.createElement(\"iframe\");\n"
                    + "player_iframe.setAttribute(\"src\", \"" + src + "\");\n"
                    + "player_iframe.setAttribute(\"allowfullscreen\", \"\");\n");
            return true;
        }
        if (r.path.equals("/get-video")) {
            long k;
            try {
                k = Long.parseLong(r.param("id", ""));
            } catch (NumberFormatException e) {
                k = -1;
            }
            JsonObject f = k < 0 ? null : filmOfKey(k);
            if (f == null || !hash(k).equals(r.param("hash", ""))) {
                r.json("{\"error\":\"video not found\"}");
                return true;
            }
            if ("seria".equals(r.param("type", ""))) {
                r.json("{\"link\":\"http://" + KODIK + "/hls/" + k + "/master.m3u8\"}");
                return true;
            }
            JsonObject links = new JsonObject();
            for (int[] h : HEIGHTS) {
                if (h[1] == 1080 && !f.get("uhd").getAsBoolean()) continue;
                JsonObject l = new JsonObject();
                l.addProperty("src", "//" + KODIK + "/s/" + k + "/" + h[1] + ".mp4:hls:manifest.m3u8");
                links.add(String.valueOf(h[1]), l);
            }
            JsonObject o = new JsonObject();
            o.add("links", links);
            r.json(o);
            return true;
        }
        // /video/<key>/<hash>/720p, /go/video/<key>/<hash>, /serial/<key>/<hash>/720p
        int at = p.length > 1 && p[1].equals("go") ? 2 : 1;
        if (p.length < at + 3 || !(p[at].equals("video") || p[at].equals("serial"))) return false;
        JsonObject f = byId(p[at + 1]);
        if (f == null || !hash(f.get("id").getAsLong()).equals(p[at + 2])) {
            r.notFound();
            return true;
        }
        String title = f.get("title").getAsString();
        if (p[at].equals("video") && at == 1) {
            r.html("<html><head><title>" + title + "</title></head><body>\n<iframe src=\"//" + KODIK + "/go/video/"
                    + p[2] + "/" + p[3] + "\" frameborder=\"0\"></iframe>\n</body></html>");
            return true;
        }
        if (p[at].equals("video")) {
            r.html("<html><head><title>" + title + "</title></head><body><div class=\"player\"></div>\n<script>\n"
                    + "var domain = \"" + KODIK + "\";\nvar videoInfo = {\n  type: 'video',\n  hash: '" + p[at + 2]
                    + "',\n  id: '" + p[at + 1] + "'\n};\n</script></body></html>");
            return true;
        }
        if (!p[1].equals("serial") || !serial(f)) return false;
        StringBuilder h = new StringBuilder("<html><head><title>" + title + "</title></head><body>\n<div class=\"serial-panel\">\n");
        h.append("<div class=\"serial-translations-box\"><select>");
        h.append("<option value=\"//" + KODIK + "/serial/" + p[2] + "/" + p[3] + "/720p?translation=1\">")
                .append(f.get("translation").getAsString()).append("</option>");
        h.append("</select></div>\n<div class=\"serial-seasons-box\"><select>");
        JsonArray seasons = f.getAsJsonArray("seasons");
        for (JsonElement e : seasons) {
            int s = e.getAsJsonObject().get("season").getAsInt();
            h.append("<option value=\"").append(s).append("\">").append(s).append(" сезон</option>");
        }
        h.append("</select></div>\n");
        for (JsonElement e : seasons) {
            int s = e.getAsJsonObject().get("season").getAsInt();
            h.append("<div class=\"season-").append(s).append("\"><select>");
            for (int ep = 1; ep <= episodes(f, s); ep++) {
                long k = key(f, s, ep);
                h.append("<option value=\"//" + KODIK + "/seria/").append(k).append('/').append(hash(k))
                        .append("/720p\">").append(ep).append(" серия</option>");
            }
            h.append("</select></div>\n");
        }
        r.html(h.append("</div></body></html>").toString());
        return true;
    }

    // ---- apivideo.ru ----

    static boolean apivideo(StubServer.Request r) throws IOException {
        if (!r.path.equals("/videos.json")) return false;
        JsonObject f = byKp(r.param("kpid", ""));
        int season = parse(r.param("season", ""));
        int episode = parse(r.param("episode", ""));
        String identifier = r.param("identifier", "");
        String voice = f == null ? "" : "t" + f.get("id").getAsString();
        if (f == null || (season > 0 && episodes(f, season) == 0) || (episode > 0 && episode > episodes(f, season))
                || (!identifier.isEmpty() && !identifier.equals(voice))) {
            r.json("{\"error\":\"video not found\"}");
            return true;
        }
        JsonObject o = new JsonObject();
        JsonArray translator = new JsonArray();
        if (serial(f)) {
            JsonObject t = new JsonObject();
            t.addProperty("name", f.get("translation").getAsString());
            t.addProperty("url", "/videos.json?kpid=" + f.get("kp_id").getAsString() + "&identifier=" + voice);
            translator.add(t);
        }
        o.add("translator", translator);
        JsonObject playlist = new JsonObject();
        JsonArray seasons = new JsonArray();
        JsonArray episodes = new JsonArray();
        if (serial(f)) {
            for (JsonElement e : f.getAsJsonArray("seasons")) {
                JsonObject s = new JsonObject();
                s.addProperty("name", e.getAsJsonObject().get("season").getAsInt());
                seasons.add(s);
            }
            for (int ep = 1; ep <= episodes(f, season); ep++) {
                JsonObject e = new JsonObject();
                e.addProperty("name", ep);
                episodes.add(e);
            }
        }
        playlist.add("seasons", seasons);
        playlist.add("episodes", episodes);
        o.add("playlist", playlist);
        if (!serial(f) || episode > 0) {
            JsonObject manifest = new JsonObject();
            manifest.addProperty("m3u8", "https://apivideo.ru/hls/" + key(f, serial(f) ? season : 0, episode) + "/master.m3u8");
            o.add("manifest", manifest);
        }
        r.json(o);
        return true;
    }

    static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- my-hit.org ----

    static boolean myhit(StubServer.Request r) throws IOException {
        String[] p = r.path.split("/");
        if (r.path.equals("/search/")) {
            StringBuilder h = new StringBuilder("<html><body><h1>Поиск: " + r.param("q", "") + "</h1>\n");
            for (JsonObject f : StubServer.Data.search(r.param("q", ""))) {
                h.append("<div class=\"film-list\"><div style=\"margin-top: 8px;\"><a href=\"/")
                        .append(serial(f) ? "serial" : "film").append('/').append(f.get("id").getAsString()).append("/\">")
                        .append(f.get("title").getAsString()).append("</a></div></div>\n");
            }
            r.html(h.append("</body></html>").toString());
            return true;
        }
        if (p.length < 3) return false;
        JsonObject f = byId(p[2]);
        if (p[1].equals("f4m") && p.length == 4 && p[3].equals("manifest.f4m")) {
            // /f4m/<key>/manifest.f4m
            JsonObject v;
            try {
                v = filmOfKey(Long.parseLong(p[2]));
            } catch (NumberFormatException e) {
                v = null;
            }
            if (v == null) return false;
            StringBuilder m = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">\n");
            for (int[] h : HEIGHTS) {
                if (h[1] == 1080 && !v.get("uhd").getAsBoolean()) continue;
                m.append("<media bitrate=\"").append(h[1] * 2).append("\" width=\"").append(h[0]).append("\" height=\"")
                        .append(h[1]).append("\" url=\"media_").append(h[1]).append(".abst/\"/>\n");
            }
            r.send(200, "application/f4m+xml", m.append("</manifest>").toString());
            return true;
        }
        if (f == null) return false;
        String base = "https://my-hit.org";
        if (p[1].equals("serial") && p.length == 4 && p[3].equals("playlist.txt") && serial(f)) {
            JsonArray seasons = new JsonArray();
            for (JsonElement e : f.getAsJsonArray("seasons")) {
                int s = e.getAsJsonObject().get("season").getAsInt();
                JsonObject season = new JsonObject();
                season.addProperty("pltitle", s + " сезон");
                JsonArray list = new JsonArray();
                for (int ep = 1; ep <= episodes(f, s); ep++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("comment", ep + " серия");
                    o.addProperty("file", base + "/f4m/" + key(f, s, ep) + "/manifest.f4m");
                    list.add(o);
                }
                season.add("playlist", list);
                seasons.add(season);
            }
            JsonObject o = new JsonObject();
            o.add("playlist", seasons);
            r.json(o);
            return true;
        }
        if (p.length != 3 || !p[1].equals(serial(f) ? "serial" : "film")) return false;
        // A film only in CAMRip has no player on the page.
        String player = "";
        if (serial(f)) {
            player = "var flashvars = {'st':'/st/uppod.txt','pl':'/serial/" + p[2] + "/playlist.txt'};";
        } else if (!f.get("quality").getAsString().equals("CAMRip")) {
            player = "var player = new Uppod({m:'video', uid:'player', file:'" + base + "/f4m/" + p[2] + "/manifest.f4m'});";
        }
        r.html("<html><head><title>" + f.get("title").getAsString() + "</title></head><body>\n<h1>"
                + f.get("title").getAsString() + "</h1>\n<div id=\"player\"></div>\n<script>" + player + "</script>\n</body></html>");
        return true;
    }
}
