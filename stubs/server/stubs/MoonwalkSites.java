package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stub of moonwalk.cc and visearch.info, rendered from stubs/data. */
class MoonwalkSites {
    static final String HOST = "moonwalk.cc";

    static void register() {
        StubServer.route(MoonwalkSites::iframe, HOST);
        StubServer.route(MoonwalkSites::manifest, HOST);
        StubServer.route(MoonwalkSites::master, HOST);
        StubServer.route(MoonwalkSites::search, "visearch.info");
    }

    // ---- data helpers ----

    /** Voice-overs a serial or a multi-voice film is offered in: its own translation first, then every other one in the data. */
    static List<String> translators(JsonObject f) {
        List<String> list = new ArrayList<>();
        list.add(f.get("translation").getAsString());
        for (JsonObject o : StubServer.Data.films()) {
            String t = o.get("translation").getAsString();
            if ((serial(f) || list.get(0).equals("Многоголосый")) && !list.contains(t)) list.add(t);
        }
        return list;
    }

    static boolean serial(JsonObject f) {
        return f.get("serial").getAsBoolean() && f.has("seasons");
    }

    static String type(JsonObject f) {
        return serial(f) ? "serial" : "movie";
    }

    static String token(JsonObject f, int translator) {
        return String.format("%016x%016x", f.get("id").getAsLong() * 2654435761L, translator * 40503L + 17);
    }

    /** Film and translator index of a video token, or null. */
    static Object[] byToken(String token) {
        for (JsonObject f : StubServer.Data.films()) {
            List<String> t = translators(f);
            for (int i = 0; i < t.size(); i++) if (token(f, i).equals(token)) return new Object[]{f, i};
        }
        return null;
    }

    static String secret(String kind, String token) {
        return Integer.toHexString((kind + token).hashCode());
    }

    static int episodes(JsonObject f, int season) {
        for (JsonElement e : f.getAsJsonArray("seasons")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("season").getAsInt() == season) return s.get("episodes").getAsInt();
        }
        return 0;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Highest height the film's release quality offers: CAMRip 360, a named height, else 720. */
    static int maxHeight(JsonObject f) {
        String q = f.get("quality").getAsString();
        if (q.contains("CAM")) return 360;
        String digits = q.replaceAll("\\D", "");
        return digits.isEmpty() ? 720 : Integer.parseInt(digits);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String select(String id, Map<String, String> options, String selected) {
        StringBuilder b = new StringBuilder("<select id=\"" + id + "\" name=\"" + id + "\">\n");
        for (Map.Entry<String, String> o : options.entrySet()) {
            b.append("<option ").append(o.getKey().equals(selected) ? "selected=\"selected\" " : "")
                    .append("value=\"").append(o.getKey()).append("\">").append(esc(o.getValue())).append("</option>\n");
        }
        return b.append("</select>\n").toString();
    }

    // ---- moonwalk.cc ----

    /** Player page: /movie|serial/<token>/iframe, for a serial with ?season=&episode=. */
    static boolean iframe(StubServer.Request r) throws IOException {
        String[] p = r.path.split("/");
        if (p.length != 4 || !p[3].equals("iframe") || !r.method.equals("GET")) return false;
        Object[] found = byToken(p[2]);
        if (found == null || !type((JsonObject) found[0]).equals(p[1])) {
            r.notFound();
            return true;
        }
        JsonObject f = (JsonObject) found[0];
        String token = p[2];
        int season = 0, episode = 0;
        if (serial(f)) {
            season = number(r.param("season", "1"));
            episode = number(r.param("episode", "1"));
            if (episode < 1 || episode > episodes(f, season)) {
                r.notFound();
                return true;
            }
        }
        String surl = "manifests/video/" + token + "/all" + (season > 0 && r.params.containsKey("season")
                ? "?season=" + season + "&episode=" + episode : "");
        StringBuilder b = new StringBuilder("<!DOCTYPE html>\n<html><head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"csrf-token\" content=\"").append(secret("csrf", token)).append("\">\n")
                .append("<title>").append(esc(f.get("title").getAsString())).append("</title>\n<script>\n")
                .append("var mw_key = '").append(secret("key", token)).append("';\n")
                .append("var window_surl = '").append(surl).append("';\n")
                .append("var async_method = 'POST';\n")
                .append("var r = document.referrer;\n")
                .append("$.ajaxSetup({ headers: { 'X-Format-Token': '").append(secret("format", token)).append("' } });\n")
                .append("var condition_detected = {\n")
                .append("    video_token: '").append(token).append("',\n")
                .append("    content_type: '").append(type(f)).append("',\n")
                .append("    mw_pid: ").append(f.get("kp_id").getAsLong()).append(",\n")
                .append("    p_domain_id: ").append(f.get("year").getAsInt()).append(",\n")
                .append("    referer: r || 'http://").append(HOST).append(r.path).append("',\n")
                .append("};\n</script>\n</head><body>\n");
        if (serial(f)) {
            Map<String, String> translators = new LinkedHashMap<>(), seasons = new LinkedHashMap<>(), episodes = new LinkedHashMap<>();
            List<String> names = translators(f);
            for (int i = 0; i < names.size(); i++) translators.put(token(f, i), names.get(i));
            for (JsonElement e : f.getAsJsonArray("seasons")) {
                int s = e.getAsJsonObject().get("season").getAsInt();
                seasons.put(String.valueOf(s), "Сезон " + s);
            }
            for (int e = 1; e <= episodes(f, season); e++) episodes.put(String.valueOf(e), "Серия " + e);
            b.append(select("translator", translators, token))
                    .append(select("season", seasons, String.valueOf(season)))
                    .append(select("episode", episodes, String.valueOf(episode)));
        }
        if (!serial(f) && translators(f).size() > 1) {
            Map<String, String> voices = new LinkedHashMap<>();
            for (String name : translators(f)) voices.put(token(f, voices.size()), name);
            b.append(select("translator", voices, token));
        }
        r.html(b.append("<div id=\"player\"></div>\n</body></html>\n").toString());
        return true;
    }

    /** POST to window_surl: checks the page's tokens and answers the manifest JSON. */
    static boolean manifest(StubServer.Request r) throws IOException {
        String[] p = r.path.split("/");
        if (p.length != 5 || !p[1].equals("manifests") || !p[4].equals("all")) return false;
        Object[] found = byToken(p[3]);
        String token = p[3];
        if (!r.method.equals("POST") || found == null) {
            r.notFound();
            return true;
        }
        JsonObject f = (JsonObject) found[0];
        if (!token.equals(r.param("video_token", "")) || !type(f).equals(r.param("content_type", ""))
                || !secret("key", token).equals(r.param("mw_key", ""))
                || !f.get("kp_id").getAsString().equals(r.param("mw_pid", ""))
                || !secret("csrf", token).equals(r.exchange.getRequestHeaders().getFirst("X-CSRF-Token"))
                || !secret("format", token).equals(r.exchange.getRequestHeaders().getFirst("X-Format-Token"))) {
            r.send(403, "application/json", "{\"error\":\"bad token\"}");
            return true;
        }
        String part = "";
        if (serial(f)) {
            int season = number(r.param("season", "1")), episode = number(r.param("episode", "1"));
            if (episode < 1 || episode > episodes(f, season)) {
                r.notFound();
                return true;
            }
            part = "/s" + season + "e" + episode;
        }
        JsonObject mans = new JsonObject();
        mans.addProperty("manifest_m3u8", "http://" + HOST + "/video/" + token + part + "/index.m3u8");
        JsonObject answer = new JsonObject();
        answer.add("mans", mans);
        r.json(answer);
        return true;
    }

    /** Master playlist /video/<token>[/sXeY]/index.m3u8: one variant per height up to the film's quality. */
    static boolean master(StubServer.Request r) throws IOException {
        String[] p = r.path.split("/");
        if (p.length < 4 || !p[1].equals("video") || !p[p.length - 1].equals("index.m3u8")) return false;
        Object[] found = byToken(p[2]);
        JsonObject f = found == null ? null : (JsonObject) found[0];
        boolean ok = f != null && (serial(f) ? p.length == 5 && p[3].matches("s\\d+e\\d+") : p.length == 4);
        if (ok && serial(f)) {
            String[] se = p[3].substring(1).split("e");
            int episode = number(se[1]);
            ok = episode >= 1 && episode <= episodes(f, number(se[0]));
        }
        if (!ok) {
            r.notFound();
            return true;
        }
        String base = "http://" + HOST + r.path.substring(0, r.path.lastIndexOf('/'));
        StringBuilder m = new StringBuilder("#EXTM3U\n");
        int[][] sizes = {{640, 360}, {854, 480}, {1280, 720}, {1920, 1080}};
        for (int[] s : sizes) {
            if (s[1] > maxHeight(f)) continue;
            m.append("#EXT-X-STREAM-INF:RESOLUTION=").append(s[0]).append('x').append(s[1])
                    .append(",BANDWIDTH=").append(s[1] * 2500).append('\n')
                    .append(base).append('/').append(s[1]).append("/index.m3u8\n");
        }
        r.send(200, "application/vnd.apple.mpegurl", m.toString());
        return true;
    }

    // ---- visearch.info ----

    /** /get-film?title=…: the film whose title or original title matches, else the first containing it. */
    static boolean search(StubServer.Request r) throws IOException {
        if (!r.path.equals("/get-film")) return false;
        String title = r.param("title", "").trim();
        JsonObject film = null;
        for (JsonObject f : StubServer.Data.films()) {
            if (f.get("title").getAsString().equalsIgnoreCase(title) || f.get("original").getAsString().equalsIgnoreCase(title)) {
                film = f;
                break;
            }
        }
        if (film == null && !StubServer.Data.search(title).isEmpty()) film = StubServer.Data.search(title).get(0);
        JsonObject answer = new JsonObject();
        answer.addProperty("founded", film != null);
        if (film != null) {
            JsonObject result = new JsonObject();
            result.addProperty("kinopoisk_id", film.get("kp_id").getAsString());
            result.addProperty("iframe_url", "http://" + HOST + "/" + type(film) + "/" + token(film, 0) + "/iframe");
            answer.add("result", result);
        }
        r.json(answer);
        return true;
    }
}
