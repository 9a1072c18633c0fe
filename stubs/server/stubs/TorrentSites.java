/*
 * Serves torrent search pages and .torrent downloads for four hosts, all built from releases.
 * releases gives each film two releases, 1080p with n=1 and 720p with n=2, whose ids are film id *
 * 10 + n; film 42, for example, gives 421 and 422. release maps such an id back by dividing by 10,
 * rebuilding that film's releases and matching the id. Sizes scale with the film's duration and
 * its summed episode count, at least one. Seeder and peer counts come from the film's views and
 * votes_down. Because hash depends on the id alone, an id always yields the same hash and magnet.
 */
package stubs;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Stub of the torrent sites: rutor, yohoho, torrentom and the Filmix torrent page, rendered from stubs/data. */
class TorrentSites {
    static void register() {
        StubServer.route(TorrentSites::rutor, "rutor.example");
        StubServer.route(TorrentSites::yohoho, "4h0y.yohoho.cc");
        StubServer.route(TorrentSites::torrentom, "torrentom.com");
        StubServer.route(TorrentSites::filmix, "filmix.example");
    }

    /** One release of a film: torrent id = film id * 10 + n. */
    static class Release {
        JsonObject film;
        int n;
        String resolution;
        long bytes;
        int seeders;
        int peers;

        long id() {
            return film.get("id").getAsLong() * 10 + n;
        }

        String title() {
            return film.get("title").getAsString() + " / " + film.get("original").getAsString()
                    + " (" + film.get("year").getAsInt() + ") " + film.get("quality").getAsString() + " " + resolution;
        }

        String hash() {
            try {
                StringBuilder s = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(("torrent:" + id()).getBytes(StandardCharsets.UTF_8))) {
                    s.append(String.format("%02x", b));
                }
                return s.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * In BitTorrent the btih of a magnet link is the SHA-1 of the bencoded info dictionary.
         * Here it is the SHA-1 of "torrent:" plus the id, so it differs from the hash of the info
         * dictionary that sendTorrent serves.
         */
        String magnet() {
            return "magnet:?xt=urn:btih:" + hash() + "&dn=" + URLEncoder.encode(film.get("original").getAsString(), StandardCharsets.UTF_8);
        }

        /** The film's "bare_release": listed with no magnet link, and on Filmix with no quality in its name. */
        boolean bare() {
            return film.has("bare_release") && film.get("bare_release").getAsString().equals(resolution);
        }

        String size() {
            return String.format(Locale.US, "%.2f&nbsp;GB", bytes / 1073741824.0);
        }
    }

    static List<Release> releases(JsonObject film) {
        List<Release> list = new ArrayList<>();
        int episodes = 0;
        if (film.has("seasons")) for (var s : film.getAsJsonArray("seasons")) episodes += s.getAsJsonObject().get("episodes").getAsInt();
        String[] resolutions = {"1080p", "720p"};
        for (int n = 1; n <= resolutions.length; n++) {
            Release r = new Release();
            r.film = film;
            r.n = n;
            r.resolution = resolutions[n - 1];
            r.bytes = film.get("duration").getAsLong() * (n == 1 ? 24 : 12) * 1048576L * Math.max(1, episodes);
            r.seeders = film.get("views").getAsInt() % 97 + n;
            r.peers = film.get("votes_down").getAsInt() % 23 + n;
            list.add(r);
        }
        return list;
    }

    static List<Release> search(String query, boolean serialsOnly) {
        List<Release> list = new ArrayList<>();
        for (JsonObject f : StubServer.Data.search(query)) {
            if (!serialsOnly || f.get("serial").getAsBoolean()) list.addAll(releases(f));
        }
        return list;
    }

    static Release release(String id) {
        try {
            long tid = Long.parseLong(id);
            JsonObject film = StubServer.Data.film(tid / 10);
            for (Release r : film == null ? new ArrayList<Release>() : releases(film)) if (r.id() == tid) return r;
        } catch (NumberFormatException ignored) {
        }
        return null;
    }

    /** A tiny bencoded single-file .torrent (ASCII only, so characters equal bytes). */
    static boolean sendTorrent(StubServer.Request request, String id) throws java.io.IOException {
        Release r = release(id);
        if (r == null) return false;
        String name = r.film.get("original").getAsString().replace(' ', '.') + "." + r.resolution + ".mkv";
        String announce = "http://" + request.host + "/announce";
        // A BitTorrent metainfo pieces string holds one raw 20-byte SHA-1 for each piece of the
        // data. This one holds a single 20-byte value, the first 20 hex characters of hash, even
        // though the length calls for many 262144-byte pieces.
        String text = "d8:announce" + announce.length() + ":" + announce + "4:infod6:lengthi" + r.bytes + "e4:name"
                + name.length() + ":" + name + "12:piece lengthi262144e6:pieces20:" + r.hash().substring(0, 20) + "ee";
        request.header("Content-Disposition", "attachment; filename=\"" + r.id() + ".torrent\"");
        request.send(200, "application/x-bittorrent", text);
        return true;
    }

    /** /search/0/{category}/000/2/{query}: category 4 lists serials only. /download/{id}: the file. */
    static boolean rutor(StubServer.Request request) throws java.io.IOException {
        if (request.path.startsWith("/download/")) return sendTorrent(request, request.path.substring(10));
        String[] parts = request.path.split("/", 7);
        if (!request.path.startsWith("/search/") || parts.length < 7) return false;
        StringBuilder html = new StringBuilder("<html><body><div id=\"index\"><table width=\"100%\">"
                + "<tr class=\"backgr\"><td>Добавлен</td><td colspan=\"2\">Название</td><td>Размер</td><td>Пиры</td></tr>\n");
        for (Release r : search(StubServer.Request.decode(parts[6]), parts[3].equals("4"))) {
            html.append("<tr class=\"gai\"><td>").append(r.film.get("date_added").getAsString()).append("</td><td>")
                    .append("<a class=\"downgif\" href=\"/download/").append(r.id()).append("\"><img src=\"/s/i/d.gif\" alt=\"D\" /></a>")
                    .append(r.bare() ? "" : "<a href=\"" + r.magnet() + "\"><img src=\"/s/i/m.png\" alt=\"M\" /></a>").append("\n")
                    .append("<a href=\"/torrent/").append(r.id()).append("/\">").append(r.title()).append("</a></td>")
                    .append("<td align=\"right\">").append(r.film.get("comments").getAsInt()).append("<img src=\"/s/i/com.gif\" alt=\"C\" /></td>")
                    .append("<td align=\"right\">").append(r.size()).append("</td>")
                    .append("<td align=\"center\"><span class=\"green\"><img src=\"/s/t/arrowup.gif\" alt=\"S\" />&nbsp;")
                    .append(r.seeders).append("</span>&nbsp;<span class=\"red\">&nbsp;").append(r.peers).append("</span></td></tr>\n");
        }
        request.html(html.append("</table></div></body></html>").toString());
        return true;
    }

    /** /?title={query}: magnet buttons only. */
    static boolean yohoho(StubServer.Request request) throws java.io.IOException {
        if (!request.path.equals("/") || !request.params.containsKey("title")) return false;
        StringBuilder html = new StringBuilder("<html><body><div class=\"torrents\">\n");
        for (Release r : search(request.param("title", ""), false)) {
            html.append("<div class=\"tr\"><span class=\"td-btn\" onclick=\"window.open('").append(r.magnet()).append("')\">")
                    .append(r.title()).append("</span><div style=\"white-space: nowrap;\">").append(r.size()).append("</div></div>\n");
        }
        request.html(html.append("</div></body></html>").toString());
        return true;
    }

    /** /ajax.php?action=quicksearch&keyword=…: film links; /torrent/{film id}: its releases; /downloadt.php?id=…: the file. */
    static boolean torrentom(StubServer.Request request) throws java.io.IOException {
        if (request.path.equals("/downloadt.php")) return sendTorrent(request, request.param("id", ""));
        if (request.path.equals("/ajax.php") && "quicksearch".equals(request.param("action", ""))) {
            StringBuilder html = new StringBuilder("<table class=\"quicksearch\">");
            for (JsonObject f : StubServer.Data.search(request.param("keyword", ""))) {
                html.append("<tr><td><a href=\"/torrent/").append(f.get("id").getAsLong()).append("\">")
                        .append(f.get("title").getAsString()).append(" (").append(f.get("year").getAsInt()).append(")</a></td></tr>");
            }
            request.html(html.append("</table>").toString());
            return true;
        }
        if (!request.path.startsWith("/torrent/")) return false;
        JsonObject film = null;
        try {
            film = StubServer.Data.film(Long.parseLong(request.path.substring(9)));
        } catch (NumberFormatException ignored) {
        }
        if (film == null) return false;
        StringBuilder html = new StringBuilder("<html><body><table class=\"torrents\">\n");
        for (Release r : releases(film)) {
            html.append("<tr><td width=\"200\">").append(r.title()).append("<br/></td>\n")
                    .append("<td class=\"center\">").append(film.get("date_added").getAsString()).append("</td>")
                    .append("<td data-sort-value=\"").append(r.bytes).append("\">").append(r.size().replace("&nbsp;", " ")).append("</td>")
                    .append("<td>").append(r.bare() ? "" : "<a href=\"" + r.magnet() + "\">magnet</a>").append(" <a href=\"/downloadt.php?id=")
                    .append(r.id()).append("\">torrent</a></td></tr>\n");
        }
        request.html(html.append("</table></body></html>").toString());
        return true;
    }

    /** /download/{film id}: the film's torrent files; /torrent-file/{id}: the file. */
    static boolean filmix(StubServer.Request request) throws java.io.IOException {
        if (request.path.startsWith("/torrent-file/")) return sendTorrent(request, request.path.substring(14));
        if (!request.path.startsWith("/download/")) return false;
        JsonObject film = null;
        try {
            film = StubServer.Data.film(Long.parseLong(request.path.substring(10)));
        } catch (NumberFormatException ignored) {
        }
        StringBuilder html = new StringBuilder("<html><body><div class=\"files\">\n");
        for (Release r : film == null ? new ArrayList<Release>() : releases(film)) {
            html.append("<div class=\"file-item\">").append(film.get("title").getAsString()).append(" ")
                    .append(film.get("year").getAsInt()).append(r.bare() ? "" : " (" + r.resolution + ")").append("</div>")
                    .append("<button onclick=\"window.location.href='http://").append(request.host).append("/torrent-file/")
                    .append(r.id()).append("'\">Скачать</button>\n");
        }
        request.html(html.append("</div></body></html>").toString());
        return true;
    }
}
