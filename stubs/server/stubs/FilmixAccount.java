/*
 * Serves login, a registration form and the notifications API from the stub data. Login sets three
 * cookies, and user() matches them against every user to find who is asking. The notification page
 * and the read marks then act only on that user's entries, held in one shared list that of() loads
 * on first use.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** Stub of the Filmix site's login, registration and notifications API, rendered from stubs/data. */
class FilmixAccount {
    /** The notifications of every user, newest last; read marks change here, in memory only. */
    static List<JsonObject> notifications;

    static void register() {
        StubServer.route(FilmixAccount::handle, "filmix.example");
    }

    static boolean handle(StubServer.Request request) throws IOException {
        switch (request.path) {
            case "/engine/ajax/user_auth.php": login(request); return true;
            // Every request to /register, a POST included, gets this same empty form back, and no
            // user is ever created.
            case "/register": registerPage(request); return true;
            case "/api/notifications/get": notificationsPage(request); return true;
            case "/api/notifications/set_read": setRead(request); return true;
            default: return false;
        }
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** AUTH_OK with the three session cookies for a right login and password, else an error text. */
    static void login(StubServer.Request request) throws IOException {
        String login = request.param("login_name", "");
        String password = request.param("login_password", "");
        for (JsonElement e : StubServer.Data.users()) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("login").getAsString().equals(login) && user.get("password").getAsString().equals(password)) {
                request.header("Set-Cookie", "dle_user_id=" + user.get("id").getAsString() + "; path=/; HttpOnly");
                request.header("Set-Cookie", "dle_password=" + md5(password) + "; path=/; HttpOnly");
                request.header("Set-Cookie", "dle_hash=" + user.get("hash").getAsString() + "; path=/; HttpOnly");
                request.send(200, "text/html", "AUTH_OK");
                return;
            }
        }
        request.send(200, "text/html", "Ошибка авторизации: неверный логин или пароль");
    }

    static void registerPage(StubServer.Request request) throws IOException {
        request.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body>"
                + "<h1>Регистрация</h1><form method=\"post\" action=\"/register\">"
                + "<input name=\"login_name\"><input name=\"email\"><input type=\"password\" name=\"login_password\">"
                + "<button type=\"submit\">Зарегистрироваться</button></form></body></html>");
    }

    /** The user the request's cookies belong to, or null when they match no user. */
    static JsonObject user(StubServer.Request request) {
        for (JsonElement e : StubServer.Data.users()) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("id").getAsString().equals(request.cookies.get("dle_user_id"))
                    && md5(user.get("password").getAsString()).equals(request.cookies.get("dle_password"))
                    && user.get("hash").getAsString().equals(request.cookies.get("dle_hash"))) {
                return user;
            }
        }
        return null;
    }

    static synchronized List<JsonObject> of(JsonObject user) {
        if (notifications == null) {
            notifications = new ArrayList<>();
            // Read marks live only in this in-memory copy, so a restart drops them and they come
            // back as notifications.json has them.
            for (JsonElement e : StubServer.Data.file("notifications.json").getAsJsonArray("notifications")) {
                notifications.add(e.getAsJsonObject().deepCopy());
            }
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject n : notifications) {
            if (n.get("user_id").getAsLong() == user.get("id").getAsLong()) list.add(0, n);
        }
        return list;
    }

    static int unread(List<JsonObject> list) {
        int count = 0;
        for (JsonObject n : list) if (!n.get("read").getAsBoolean()) count++;
        return count;
    }

    static void notAuthorized(StubServer.Request request) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "error");
        answer.addProperty("message", "Вы не авторизованы");
        request.json(answer);
    }

    /** One page of the user's notifications, newest first, with the unread count. */
    static void notificationsPage(StubServer.Request request) throws IOException {
        JsonObject user = user(request);
        if (user == null) {
            notAuthorized(request);
            return;
        }
        List<JsonObject> list = of(user);
        int size = StubServer.Data.file("notifications.json").get("page_size").getAsInt();
        int page;
        try {
            page = Math.max(1, Integer.parseInt(request.param("page", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
            JsonObject n = list.get(i);
            JsonObject film = StubServer.Data.film(n.get("film").getAsLong());
            JsonObject data = new JsonObject();
            data.addProperty("movie_name", film.get("title").getAsString());
            data.addProperty("movie_link", FilmixCatalogue.link(film));
            if (n.get("type").getAsString().equals("new_episode")) {
                data.addProperty("season", n.get("season").getAsString());
                data.addProperty("episode", n.get("episode").getAsString());
            } else {
                data.addProperty("user_name", n.get("user_name").getAsString());
                data.addProperty("comm_text", n.get("comm_text").getAsString());
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", n.get("id").getAsString());
            item.addProperty("type", n.get("type").getAsString());
            item.addProperty("date_string", n.get("date_string").getAsString());
            item.addProperty("is_read", n.get("read").getAsBoolean());
            item.add("data", data);
            items.add(item);
        }
        JsonObject message = new JsonObject();
        message.add("items", items);
        message.addProperty("unreaded", unread(list));
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "success");
        answer.add("message", message);
        request.json(answer);
    }

    /** Marks the given notification and every older one of the user read. */
    static void setRead(StubServer.Request request) throws IOException {
        JsonObject user = user(request);
        if (user == null) {
            notAuthorized(request);
            return;
        }
        long id;
        try {
            id = Long.parseLong(request.param("id", ""));
        } catch (NumberFormatException e) {
            id = -1;
        }
        List<JsonObject> list = of(user);
        synchronized (FilmixAccount.class) {
            for (JsonObject n : list) {
                if (n.get("id").getAsLong() <= id) n.addProperty("read", true);
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("unreaded", unread(list));
        JsonObject answer = new JsonObject();
        answer.addProperty("type", "success");
        answer.add("message", message);
        request.json(answer);
    }
}
