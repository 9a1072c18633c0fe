/*
 * Serves film pages, their comments and reviews pages, generated images and the APIs the pages
 * call, all from the stub data. These APIs cover rating, persons, episodes, favourites and watch
 * later. handle tries a film page first, then a list page, then an image, then the API paths by
 * exact match. Votes, favourites and watch-later marks are kept in static maps, and page() reads
 * them back, so a page shows the running counts and the asking user's own marks.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Stub of the Filmix site's film pages and their APIs (rating, persons, episodes, favourites, comments, reviews), rendered from stubs/data. */
class FilmixProfile {
    static final String SITE = "http://filmix.example";
    static final Pattern PAGE = Pattern.compile("^/(films|serials|cartoons|anime|tv)/(\\d+)-[^/]*\\.html$");
    static final Pattern LIST = Pattern.compile("^/film/(\\d+)/(comments|reviews)$");
    /** Votes cast since start, per film: {up, down}. */
    static final Map<Long, int[]> VOTES = new HashMap<>();
    /** Per user id: favourites and watch-later film ids. */
    static final Map<String, Set<Long>> FAVS = new HashMap<>();
    static final Map<String, Set<Long>> LATER = new HashMap<>();

    static void register() {
        StubServer.route(FilmixProfile::handle, "filmix.example");
    }

    static boolean handle(StubServer.Request r) throws java.io.IOException {
        Matcher m = PAGE.matcher(r.path);
        if (m.matches() && film(m.group(2)) != null) {
            r.html(page(film(m.group(2)), user(r)));
            return true;
        }
        m = LIST.matcher(r.path);
        if (m.matches() && film(m.group(1)) != null) {
            r.html(list(film(m.group(1)), m.group(2).equals("reviews")));
            return true;
        }
        if (r.path.startsWith("/uploads/") && r.path.endsWith(".jpg")) {
            image(r);
            return true;
        }
        // The film id comes from news_id, else post_id, else fav_id; if none of them parses, f is
        // null.
        JsonObject f = film(r.param("news_id", r.param("post_id", r.param("fav_id", ""))));
        switch (r.path) {
            case "/engine/ajax/rating.php":
                if (f == null) return false;
                int[] v = VOTES.computeIfAbsent(id(f), k -> new int[2]);
                // A go_rate of -1 counts a down vote, and any other value, or none, counts an up
                // vote.
                v[r.param("go_rate", "1").equals("-1") ? 1 : 0]++;
                int up = up(f), down = down(f);
                JsonObject e = new JsonObject();
                e.addProperty("p_votes", String.valueOf(up));
                e.addProperty("n_votes", String.valueOf(down));
                e.addProperty("p_rate", String.valueOf(100 - negative(up, down)));
                e.addProperty("n_rate", String.valueOf(negative(up, down)));
                JsonObject o = new JsonObject();
                o.add("error", e);
                r.json(o);
                return true;
            case "/api/person/short_info":
                return person(r);
            case "/api/episodes/get":
                if (f == null || !f.get("serial").getAsBoolean()) return false;
                r.json(message(episodesBySeason(f)));
                return true;
            case "/api/movies/get_episodes":
                if (f == null || !f.get("serial").getAsBoolean()) return false;
                r.json(message(episodeList(f)));
                return true;
            case "/engine/ajax/favorites.php":
                return toggle(r, FAVS, f, r.param("action", "").equals("plus"));
            case "/api/movies/watch_later":
                return toggle(r, LATER, f, r.param("action", "").equals("add"));
        }
        return false;
    }

    static JsonObject film(String id) {
        try {
            return StubServer.Data.film(Long.parseLong(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static long id(JsonObject f) {
        return f.get("id").getAsLong();
    }

    static int up(JsonObject f) {
        return f.get("votes_up").getAsInt() + VOTES.getOrDefault(id(f), new int[2])[0];
    }

    static int down(JsonObject f) {
        return f.get("votes_down").getAsInt() + VOTES.getOrDefault(id(f), new int[2])[1];
    }

    static int negative(int up, int down) {
        return up + down == 0 ? 0 : Math.round(100f * down / (up + down));
    }

    /** The film page's address, as the catalogue links to it. */
    static String link(JsonObject f) {
        String slug = f.get("original").getAsString().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return SITE + "/" + f.get("category").getAsString() + "/" + id(f) + "-" + slug + ".html";
    }

    /** The logged-in user's id (by the account stub's session cookies), or null. */
    static String user(StubServer.Request r) {
        JsonObject user = FilmixAccount.user(r);
        return user == null ? null : user.get("id").getAsString();
    }

    static boolean toggle(StubServer.Request r, Map<String, Set<Long>> lists, JsonObject f, boolean add) throws java.io.IOException {
        String user = user(r);
        if (f == null) return false;
        if (user == null) {
            r.send(403, "application/json", "{\"type\":\"error\",\"message\":\"not logged in\"}");
            return true;
        }
        Set<Long> set = lists.computeIfAbsent(user, k -> new HashSet<>());
        if (add) set.add(id(f)); else set.remove(id(f));
        r.json("{\"type\":\"success\"}");
        return true;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static List<String> persons() {
        List<String> names = new ArrayList<>();
        for (JsonElement p : StubServer.Data.file("persons.json").getAsJsonArray("persons")) {
            names.add(p.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    static String names(JsonObject f, String field, boolean withId) {
        StringBuilder s = new StringBuilder();
        for (JsonElement n : f.getAsJsonArray(field)) {
            // A person's id is the name's 1-based place in persons.json, so a name missing from
            // that list gets id 0.
            int pid = persons().indexOf(n.getAsString()) + 1;
            if (s.length() > 0) s.append(", ");
            s.append("<span itemprop=\"").append(withId ? "actor" : "director").append("\" itemscope><a")
                    .append(withId ? " data-id=\"" + pid + "\"" : "")
                    .append(" href =\"").append(SITE).append("/person/").append(pid).append("\" itemprop=\"url\"><span itemprop=\"name\">")
                    .append(esc(n.getAsString())).append("</span></a></span>");
        }
        return s.toString();
    }

    static String item(String label, String content) {
        return "<div class=\"item\"><span class=\"label\">" + label + ":</span><span class=\"item-content\">" + content + "</span></div>\n";
    }

    static String page(JsonObject f, String user) {
        long id = id(f);
        boolean serial = f.get("serial").getAsBoolean();
        int up = up(f), down = down(f), neg = negative(up, down);
        StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n");
        s.append("<meta property=\"og:image\" content=\"").append(SITE).append("/uploads/posters/thumbs/w220/").append(id).append(".jpg\">\n");
        s.append("<title>").append(esc(f.get("title").getAsString())).append("</title></head><body>\n");
        s.append("<article class=\"fullstory news-").append(id).append("\" data-serial=\"").append(serial ? "yes" : "no").append("\">\n");
        s.append("<h1 class=\"name\" itemprop=\"name\">").append(esc(f.get("title").getAsString())).append(" (").append(f.get("year").getAsInt()).append(")</h1>\n");
        s.append("<div class=\"origin-name\" itemprop=\"alternativeHeadline\">").append(esc(f.get("original").getAsString())).append("</div>\n");
        s.append("<div class=\"quality\">").append(esc(f.get("quality").getAsString())).append("</div>\n");
        s.append("<span class=\"kinopoisk btn-tooltip icon-kinopoisk\"><p>").append(f.get("kp_rating").getAsString()).append("</p></span>\n");
        s.append("<span class=\"imdb btn-tooltip icon-imdb\"><p>").append(f.get("imdb_rating").getAsString()).append("</p></span>\n");
        s.append("<div class=\"rating\" data-percent-p=\"").append(100 - neg).append("\" data-percent-n=\"").append(neg).append("\">")
                .append("<span class=\"rateinf ratePos\">").append(up).append("</span><span class=\"rateinf rateNeg\">").append(down).append("</span></div>\n");
        Set<Long> favs = FAVS.getOrDefault(user, new HashSet<>()), later = LATER.getOrDefault(user, new HashSet<>());
        s.append("<a class=\"fav\" onclick=\"common.doFavorites(this, ").append(id).append(", '").append(favs.contains(id) ? "minus" : "plus").append("');\"></a>\n");
        s.append("<a class=\"later\" onclick=\"watch_later(this, ").append(id).append(", ").append(!later.contains(id)).append(");\"></a>\n");
        if (serial) {
            JsonArray seasons = f.getAsJsonArray("seasons");
            JsonObject last = seasons.get(seasons.size() - 1).getAsJsonObject();
            s.append("<div class=\"serial-status\"><span class=\"ico\">").append(f.get("status").getAsString().equals("Выходит") ? "В эфире" : "Закрыт").append("</span>")
                    .append("<span class=\"added-info\">Добавлена ").append(last.get("episodes").getAsInt()).append(" серия (")
                    .append(last.get("season").getAsInt()).append(" сезон)</span></div>\n");
        }
        s.append(item("MPAA", esc(f.get("mpaa").getAsString())));
        String slogan = f.get("slogan").getAsString();
        s.append(item("Слоган", slogan.isEmpty() ? "-" : esc(slogan)));
        s.append(item("Страна", "<span><a href=\"" + SITE + "/country/\">" + esc(f.get("country").getAsString()) + "</a></span>"));
        s.append("<div class=\"item\"><span class=\"label\">Год:</span><span class=\"item-content\"><a itemprop=\"copyrightYear\" href=\"")
                .append(SITE).append("/year/").append(f.get("year").getAsInt()).append("\">").append(f.get("year").getAsInt()).append("</a></span></div>\n");
        s.append(item("Режиссер", names(f, "directors", false)));
        s.append(item("Перевод", esc(f.get("translation").getAsString())));
        s.append(item("В ролях", names(f, "actors", true)));
        StringBuilder genres = new StringBuilder();
        for (JsonElement g : f.getAsJsonArray("genres")) {
            genres.append(genres.length() > 0 ? ", " : "").append("<a href=\"").append(SITE).append("/").append(f.get("category").getAsString())
                    .append("/\">").append(esc(g.getAsString())).append("</a>");
        }
        s.append("<div class=\"item\"><span class=\"label\">Жанр:</span> <span class=\"item-content\">").append(genres).append("</span></div>\n");
        s.append(item("Время", f.get("duration").getAsInt() + " мин."));
        String[] date = f.get("date_added").getAsString().split("\\.");
        s.append("<div class=\"date\"><meta itemprop=\"dateCreated\" content=\"").append(date[2]).append("-").append(date[1]).append("-").append(date[0])
                .append("\">").append(f.get("date_added").getAsString()).append("</div>\n");
        s.append("<div class=\"full-story\">").append(esc(f.get("description").getAsString())).append("</div>\n");
        s.append("<ul class=\"frames-list\">");
        // Every film gets exactly four frame links, whatever its data says.
        for (int i = 1; i <= 4; i++) {
            s.append("<li><img src=\"/uploads/frames/").append(id).append("/").append(i).append("_small.jpg\"></li>");
        }
        s.append("</ul>\n<ul class=\"tabs\">\n");
        int comments = f.get("comments").getAsInt();
        if (comments > 0) {
            s.append("<li data-id=\"comments\"><a rel=\"nofollow\" href=\"").append(SITE).append("/film/").append(id).append("/comments\">Комментарии (").append(comments).append(")</a></li>\n");
        }
        // The review count is made up as a tenth of the comment count, rounded down, so 25
        // comments give 2 reviews and fewer than 10 give none.
        if (comments / 10 > 0) {
            s.append("<li data-id=\"reviews\"><a rel=\"nofollow\" href=\"").append(SITE).append("/film/").append(id).append("/reviews\">Рецензии (").append(comments / 10).append(")</a></li>\n");
        }
        s.append("</ul>\n</article>\n");
        if (f.get("trailer").getAsBoolean()) {
            String trailer = SITE + "/trailers/" + id + ".mp4";
            s.append("<script>var trailerVideoLink5 = '").append(Base64.getEncoder().encodeToString(trailer.getBytes(StandardCharsets.UTF_8))).append("';</script>\n");
        }
        s.append("<div id=\"careers-actor\" class=\"slider slider-main\"><ul>\n");
        int n = 0;
        for (JsonObject o : StubServer.Data.films()) {
            if (id(o) == id || !o.get("category").getAsString().equals(f.get("category").getAsString()) || n++ >= 5) continue;
            s.append("<li><a href=\"").append(link(o)).append("\"><img src=\"/uploads/posters/thumbs/w220/").append(id(o)).append(".jpg\">")
                    .append("<div class=\"film-name\">").append(esc(o.get("title").getAsString())).append("</div></a></li>\n");
        }
        return s.append("</ul></div>\n</body></html>\n").toString();
    }

    /** Comments page (film's "comments" count) or reviews page (a tenth of it), from persons.json's texts. */
    static String list(JsonObject f, boolean reviews) {
        JsonObject data = StubServer.Data.file("persons.json");
        JsonArray authors = data.getAsJsonArray("comment_authors");
        JsonArray texts = data.getAsJsonArray(reviews ? "reviews" : "comments");
        // Entries are generated, not stored: authors and texts are taken in turn by index modulo
        // their lists' sizes, and each text is a format string given the film's title.
        int count = f.get("comments").getAsInt() / (reviews ? 10 : 1);
        StringBuilder s = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body>\n");
        for (int i = 0; i < count; i++) {
            s.append("<div class=\"").append(reviews ? "review" : "comment").append("-item\" id=\"c").append(i + 1).append("\">")
                    .append("<span class=\"name\">").append(esc(authors.get(i % authors.size()).getAsString())).append("</span>")
                    .append("<div class=\"text\">").append(esc(String.format(texts.get(i % texts.size()).getAsString(), f.get("title").getAsString())))
                    .append("</div></div>\n");
        }
        return s.append("</body></html>\n").toString();
    }

    static boolean person(StubServer.Request r) throws java.io.IOException {
        int pid;
        try {
            pid = Integer.parseInt(r.param("id", ""));
        } catch (NumberFormatException e) {
            return false;
        }
        JsonArray all = StubServer.Data.file("persons.json").getAsJsonArray("persons");
        if (pid < 1 || pid > all.size()) return false;
        JsonObject p = all.get(pid - 1).getAsJsonObject();
        String name = p.get("name").getAsString();
        JsonArray movies = new JsonArray();
        boolean actor = false, director = false;
        for (JsonObject f : StubServer.Data.films()) {
            boolean a = f.getAsJsonArray("actors").toString().contains("\"" + name + "\"");
            boolean d = f.getAsJsonArray("directors").toString().contains("\"" + name + "\"");
            actor |= a;
            director |= d;
            if (a || d) {
                JsonObject m = new JsonObject();
                m.addProperty("title", f.get("title").getAsString());
                m.addProperty("url", link(f));
                movies.add(m);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", pid);
        o.addProperty("name", name);
        o.addProperty("original_name", p.get("original_name").getAsString());
        o.addProperty("birth", p.get("birth").getAsString());
        o.addProperty("birth_place", p.get("birth_place").getAsString());
        o.addProperty("age_text", p.get("age").getAsInt() + " лет");
        o.addProperty("zodiak", p.get("zodiak").getAsString());
        o.addProperty("career", actor && director ? "Актёр, Режиссёр" : director ? "Режиссёр" : "Актёр");
        o.addProperty("poster", SITE + "/uploads/persons/" + pid + ".jpg");
        o.add("movies", movies);
        r.json(message(o));
        return true;
    }

    static JsonObject message(JsonElement message) {
        JsonObject o = new JsonObject();
        o.add("message", message);
        return o;
    }

    /** The serial's episodes, oldest first, one a week from the day it was added. */
    static JsonArray episodeList(JsonObject f) {
        JsonArray list = new JsonArray();
        String[] date = f.get("date_added").getAsString().split("\\.");
        // Episode dates are made up as well: the first episode falls on date_added and each later
        // one a week after the one before, across seasons.
        java.time.LocalDate day = java.time.LocalDate.of(Integer.parseInt(date[2]), Integer.parseInt(date[1]), Integer.parseInt(date[0]));
        for (JsonElement se : f.getAsJsonArray("seasons")) {
            int season = se.getAsJsonObject().get("season").getAsInt();
            for (int e = 1; e <= se.getAsJsonObject().get("episodes").getAsInt(); e++) {
                JsonObject o = new JsonObject();
                o.addProperty("season", String.valueOf(season));
                o.addProperty("episode", String.valueOf(e));
                o.addProperty("translation", f.get("translation").getAsString());
                o.addProperty("date", day + " 12:00:00");
                // The episode id is id×100 + season×10 + episode, so film 7, season 2, episode 3
                // gives 723.
                o.addProperty("id", String.valueOf(id(f) * 100 + season * 10 + e));
                list.add(o);
                day = day.plusWeeks(1);
            }
        }
        return list;
    }

    /** {"episodes": {season: [{e, n, d, sd}]}}, the latest season first. */
    static JsonObject episodesBySeason(JsonObject f) {
        Map<String, JsonArray> seasons = new LinkedHashMap<>();
        for (JsonElement el : episodeList(f)) {
            JsonObject ep = el.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("e", ep.get("episode").getAsString());
            o.addProperty("n", "Серия " + ep.get("episode").getAsString());
            o.addProperty("d", ep.get("date").getAsString().substring(0, 10));
            o.addProperty("sd", "");
            seasons.computeIfAbsent(ep.get("season").getAsString(), k -> new JsonArray()).add(o);
        }
        JsonObject episodes = new JsonObject();
        List<String> keys = new ArrayList<>(seasons.keySet());
        for (int i = keys.size() - 1; i >= 0; i--) episodes.add(keys.get(i), seasons.get(keys.get(i)));
        JsonObject o = new JsonObject();
        o.add("episodes", episodes);
        return o;
    }

    /** Posters, frames and person photos: a small picture in a colour of its own path. */
    static void image(StubServer.Request r) throws java.io.IOException {
        // Every image under /uploads is a plain 60×90 fill whose colour comes from the path's
        // hash, so the same path always draws the same colour.
        BufferedImage img = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(new Color(r.path.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 60, 90);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        r.header("Content-Type", "image/jpeg");
        r.exchange.sendResponseHeaders(200, out.size());
        r.exchange.getResponseBody().write(out.toByteArray());
        r.exchange.getResponseBody().close();
    }
}
