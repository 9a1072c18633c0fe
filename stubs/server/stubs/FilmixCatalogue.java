/*
 * Serves the catalogue listing pages, generated poster images and the app's API host, all from the
 * stub data. A path is first tried as a poster, then split into a base and an optional /page/N.
 * The base picks a category or a genre, the films are sorted by dlenewssortby and dledirection,
 * and 20 article blocks a page are written out.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Stub of the Filmix site's catalogue pages and the app's own API host (messages, updates, domains), rendered from stubs/data. */
class FilmixCatalogue {
    static final String SITE = "http://filmix.example";
    static final int PAGE_SIZE = 20;

    /** Category path → the films.json category it lists ("uhd": films with uhd set). */
    static final Map<String, String> CATEGORIES = new LinkedHashMap<>();
    static {
        CATEGORIES.put("", "");
        CATEGORIES.put("/films", "films");
        CATEGORIES.put("/serialy", "serials");
        CATEGORIES.put("/multfilmy", "cartoons");
        CATEGORIES.put("/anime/s14", "anime");
        CATEGORIES.put("/tv/s7", "tv");
        CATEGORIES.put("/films/q4", "uhd");
    }
    static final Pattern PAGE = Pattern.compile("^(.*?)(?:/page/(\\d+))?/?$");
    static final Pattern GENRE = Pattern.compile("^/(films|serialy|multfilmy)/([a-z]+)$");
    static final Pattern POSTER = Pattern.compile("^/uploads/posters/(\\d+)\\.png$");

    static void register() {
        StubServer.route(FilmixCatalogue::catalogue, "filmix.example");
        StubServer.route(FilmixCatalogue::api, "pellato.example");
    }

    /** The film page address that the catalogue links to. */
    static String link(JsonObject film) {
        String slug = film.get("original").getAsString().toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return SITE + "/" + film.get("category").getAsString() + "/" + film.get("id").getAsString() + "-" + slug + ".html";
    }

    static boolean catalogue(StubServer.Request request) throws IOException {
        Matcher poster = POSTER.matcher(request.path);
        if (poster.matches()) {
            sendPoster(request, Long.parseLong(poster.group(1)));
            return true;
        }
        Matcher m = PAGE.matcher(request.path);
        if (!m.matches()) return false;
        String base = m.group(1);
        int page = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
        List<JsonObject> films = new ArrayList<>();
        if (CATEGORIES.containsKey(base)) {
            String category = CATEGORIES.get(base);
            for (JsonObject f : StubServer.Data.films()) {
                if (category.isEmpty() || f.get("category").getAsString().equals(category)
                        || (category.equals("uhd") && f.get("category").getAsString().equals("films") && f.get("uhd").getAsBoolean())) {
                    films.add(f);
                }
            }
        } else {
            Matcher g = GENRE.matcher(base);
            JsonObject genres = StubServer.Data.file("pellato.json").getAsJsonObject("genres");
            if (!g.matches() || !genres.has(g.group(2))) return false;
            String genre = genres.get(g.group(2)).getAsString();
            for (JsonObject f : StubServer.Data.films()) {
                for (JsonElement e : f.getAsJsonArray("genres")) {
                    if (e.getAsString().equals(genre)) films.add(f);
                }
            }
        }
        films.sort(order(request.param("dlenewssortby", "date"), request.param("dledirection", "desc")));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Filmix</title></head><body><div class=\"content\">\n");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(films.size(), page * PAGE_SIZE); i++) {
            html.append(article(films.get(i)));
        }
        html.append("</div></body></html>");
        request.html(html.toString());
        return true;
    }

    static Comparator<JsonObject> order(String sortBy, String direction) {
        Comparator<JsonObject> c;
        switch (sortBy) {
            case "title": c = Comparator.comparing(f -> f.get("title").getAsString()); break;
            case "rating": c = Comparator.comparingInt(f -> f.get("votes_up").getAsInt() - f.get("votes_down").getAsInt()); break;
            case "news_read": c = Comparator.comparingInt(f -> f.get("views").getAsInt()); break;
            case "comm_num": c = Comparator.comparingInt(f -> f.get("comments").getAsInt()); break;
            case "year": c = Comparator.comparingInt(f -> f.get("year").getAsInt()); break;
            default: c = Comparator.comparing(f -> {
                String[] d = f.get("date_added").getAsString().split("\\.");
                return d[2] + d[1] + d[0];
            });
        }
        c = c.thenComparingInt(f -> f.get("id").getAsInt());
        return direction.equals("asc") ? c : c.reversed();
    }

    static String article(JsonObject f) {
        String title = escape(f.get("title").getAsString());
        List<String> genres = new ArrayList<>();
        for (JsonElement e : f.getAsJsonArray("genres")) genres.add(e.getAsString());
        return "<article class=\"shortstory line\" data-id=\"" + f.get("id").getAsString() + "\">\n"
                + "<a class=\"fancybox\" itemprop=\"url\" href=\"" + link(f) + "\">"
                + "<img src=\"" + SITE + "/uploads/posters/" + f.get("id").getAsString() + ".png\" class=\"poster\" alt=\"" + title + "\"></a>\n"
                + "<div class=\"quality\">" + escape(f.get("quality").getAsString()) + "</div>\n"
                + "<h2 class=\"name\" itemprop=\"name\" content=\"" + title + "\">" + title + "</h2>\n"
                + "<div class=\"origin-name\">" + escape(f.get("original").getAsString()) + "</div>\n"
                + "<div class=\"item-info\">" + f.get("year").getAsString() + ", " + escape(String.join(", ", genres)) + "</div>\n"
                + "</article>\n";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A poster: a plain image in a colour of its own per film. */
    static void sendPoster(StubServer.Request request, long id) throws IOException {
        // Posters are plain 20×30 fills, not artwork: the hue is the film id modulo 30, so ids 3
        // and 33 get the same colour.
        BufferedImage image = new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id % 30) / 30f, 0.6f, 0.8f);
        for (int x = 0; x < 20; x++) for (int y = 0; y < 30; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        byte[] bytes = out.toByteArray();
        request.exchange.getResponseHeaders().set("Content-Type", "image/png");
        request.exchange.sendResponseHeaders(200, bytes.length);
        request.exchange.getResponseBody().write(bytes);
    }

    /** The app's API host: the message to show once, the newest version, the current domains. */
    static boolean api(StubServer.Request request) throws IOException {
        JsonObject data = StubServer.Data.file("pellato.json");
        switch (request.path) {
            case "/api/domains.json": request.json(data.get("domains")); return true;
            case "/api/message.json": request.json(data.get("message")); return true;
            case "/api/version.json": request.json(data.get("version")); return true;
        }
        return false;
    }
}
