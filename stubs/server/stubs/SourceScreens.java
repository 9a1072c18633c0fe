/*
 * Answers player-link lookups for several video-source hosts. Each handler claims its own path and
 * picks a film from the data set in one of three ways: by numeric id, by the kp_id field, or by
 * title and optional year. It then passes that film to answer. When the film is a serial with
 * seasons, answer builds a file list for each episode of each season; otherwise it builds one flat
 * list. For every list, files picks the heights from the film's quality and uhd fields.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stub of the sites of the Filmix, HDGO, VideoFrame, Kinokiwi, Onlainfilm and Zona source screens,
 * rendered from stubs/data. Each lookup answers {"id", "files": [{"quality", "url"}]} for a film,
 * {"id", "seasons": [{"season", "episodes": [{"episode", "files"}]}]} for a serial and {} for an
 * unknown title. Filmix's links are Base64, as its trailer link is.
 */
class SourceScreens {
    static void register() {
        StubServer.route(SourceScreens::filmix, "filmix.example");
        StubServer.route(SourceScreens::hdgo, "hdgo.example");
        StubServer.route(SourceScreens::videoframe, "videoframe.example");
        StubServer.route(SourceScreens::kinokiwi, "kinokiwi.example");
        StubServer.route(SourceScreens::onlainfilm, "onlainfilm.example");
        StubServer.route(SourceScreens::zona, "zona.example");
    }

    /** /api/player/<film id>: the film's player links, mp4. */
    static boolean filmix(StubServer.Request r) throws IOException {
        if (!r.path.startsWith("/api/player/")) return false;
        JsonObject f = null;
        try {
            f = StubServer.Data.film(Long.parseLong(r.path.substring(12)));
        } catch (NumberFormatException ignored) {
        }
        r.json(answer(f, r.host, "s", ".mp4", true));
        return true;
    }

    /** /api/video.json?kp=<kinopoisk id>: HLS. */
    static boolean hdgo(StubServer.Request r) throws IOException {
        if (!r.path.equals("/api/video.json")) return false;
        r.json(answer(byKp(r.param("kp", "")), r.host, "hls", ".m3u8", false));
        return true;
    }

    /** /api/kp/<kinopoisk id>: HLS. */
    static boolean videoframe(StubServer.Request r) throws IOException {
        if (!r.path.startsWith("/api/kp/")) return false;
        r.json(answer(byKp(r.path.substring(8)), r.host, "hls", ".m3u8", false));
        return true;
    }

    /** /api/search?ru=&en=&y=: either title, and the year when given; mp4. */
    static boolean kinokiwi(StubServer.Request r) throws IOException {
        if (!r.path.equals("/api/search")) return false;
        JsonObject found = null;
        for (JsonObject f : StubServer.Data.films()) {
            if ((named(f, r.param("ru", "")) || named(f, r.param("en", ""))) && year(f, r.param("y", ""))) found = f;
        }
        r.json(answer(found, r.host, "video", ".mp4", false));
        return true;
    }

    /** /api/search?q=<title>: mp4. */
    static boolean onlainfilm(StubServer.Request r) throws IOException {
        if (!r.path.equals("/api/search")) return false;
        JsonObject found = null;
        for (JsonObject f : StubServer.Data.films()) if (named(f, r.param("q", ""))) found = f;
        r.json(answer(found, r.host, "video", ".mp4", false));
        return true;
    }

    /** /api/search?q=<title>&y=<year>&s=<1 for a serial>: HLS. */
    static boolean zona(StubServer.Request r) throws IOException {
        if (!r.path.equals("/api/search")) return false;
        JsonObject found = null;
        for (JsonObject f : StubServer.Data.films()) {
            if (named(f, r.param("q", "")) && year(f, r.param("y", ""))
                    && f.get("serial").getAsBoolean() == r.param("s", "0").equals("1")) found = f;
        }
        r.json(answer(found, r.host, "hls", ".m3u8", false));
        return true;
    }

    static JsonObject byKp(String kp) {
        for (JsonObject f : StubServer.Data.films()) if (f.get("kp_id").getAsString().equals(kp)) return f;
        return null;
    }

    static boolean named(JsonObject f, String name) {
        return !name.trim().isEmpty() && (f.get("title").getAsString().equalsIgnoreCase(name.trim())
                || f.get("original").getAsString().equalsIgnoreCase(name.trim()));
    }

    static boolean year(JsonObject f, String y) {
        return y.trim().isEmpty() || f.get("year").getAsString().equals(y.trim());
    }

    /** The lookup answer for film f (null: {}), links at http://host/kind/<id>[/s<S>e<E>]/<quality><ext>. */
    static JsonObject answer(JsonObject f, String host, String kind, String ext, boolean encode) {
        JsonObject a = new JsonObject();
        if (f == null) return a;
        String id = f.get("id").getAsString();
        a.addProperty("id", id);
        String base = "http://" + host + "/" + kind + "/" + id;
        if (!f.get("serial").getAsBoolean() || !f.has("seasons")) {
            a.add("files", files(f, base, ext, encode));
            return a;
        }
        JsonArray seasons = new JsonArray();
        for (JsonElement e : f.getAsJsonArray("seasons")) {
            int s = e.getAsJsonObject().get("season").getAsInt();
            JsonArray episodes = new JsonArray();
            for (int n = 1; n <= e.getAsJsonObject().get("episodes").getAsInt(); n++) {
                JsonObject episode = new JsonObject();
                episode.addProperty("episode", n);
                episode.add("files", files(f, base + "/s" + s + "e" + n, ext, encode));
                episodes.add(episode);
            }
            JsonObject season = new JsonObject();
            season.addProperty("season", s);
            season.add("episodes", episodes);
            seasons.add(season);
        }
        a.add("seasons", seasons);
        return a;
    }

    /** 360p only for CAMRip; else 480p and 720p, and 1080p for a 1080 or UHD release. */
    static JsonArray files(JsonObject f, String base, String ext, boolean encode) {
        String quality = f.get("quality").getAsString();
        String[] heights = quality.contains("CAMRip") ? new String[]{"360"}
                : quality.contains("1080") || f.get("uhd").getAsBoolean() ? new String[]{"480", "720", "1080"}
                : new String[]{"480", "720"};
        JsonArray files = new JsonArray();
        for (String h : heights) {
            String url = base + "/" + h + ext;
            JsonObject file = new JsonObject();
            file.addProperty("quality", h + "p");
            file.addProperty("url", encode ? Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8)) : url);
            files.add(file);
        }
        return files;
    }
}
