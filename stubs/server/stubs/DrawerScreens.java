package stubs;

import com.google.gson.JsonObject;

import java.io.IOException;

/** Stub of the Filmix site's search, rendered from stubs/data like the catalogue. (Randomizer reads the catalogue.) */
class DrawerScreens {
    static void register() {
        StubServer.route(DrawerScreens::search, "filmix.example");
    }

    /** /search/{query}: the catalogue's article blocks of every film whose title matches. */
    static boolean search(StubServer.Request request) throws IOException {
        if (!request.path.startsWith("/search/")) return false;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Поиск</title></head><body><div class=\"content\">\n");
        for (JsonObject f : StubServer.Data.search(StubServer.Request.decode(request.path.substring(8)))) {
            html.append(FilmixCatalogue.article(f));
        }
        html.append("</div></body></html>");
        request.html(html.toString());
        return true;
    }
}
